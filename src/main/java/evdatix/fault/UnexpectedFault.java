/*
 * Runtime fault holding a required type name and an optional nested method fault.
 */
package evdatix.fault;

import evdatix.MethodFault;
import evdatix.RuntimeFault;
import evdatix.TypeName;
import evdatix.optional;

public class UnexpectedFault extends RuntimeFault {

   TypeName faultName;

   @optional
   MethodFault fault;
}
