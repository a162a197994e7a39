/*
 * Fieldless runtime fault; InvalidType and MethodNotFound extend it.
 */
package evdatix.fault;

import evdatix.RuntimeFault;

public class InvalidRequest extends RuntimeFault {

}
