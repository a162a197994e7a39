/*
 * Runtime fault carrying one read-only managed object field, obj.
 */
package evdatix.fault;

import evdatix.ManagedObject;
import evdatix.RuntimeFault;
import evdatix.readonly;

public class ManagedObjectNotFound extends RuntimeFault {

   @readonly
   ManagedObject obj;
}
