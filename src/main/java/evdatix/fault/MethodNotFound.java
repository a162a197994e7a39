/*
 * Invalid-request fault carrying a read-only receiver object and method name string.
 */
package evdatix.fault;

import evdatix.ManagedObject;
import evdatix.readonly;

public class MethodNotFound extends InvalidRequest {

   @readonly
   ManagedObject receiver;

   @readonly
   String method;

}
