package evdatix.fault;

import evdatix.RuntimeFault;
import evdatix.readonly;

/**
 * Runtime fault carrying a read-only reason string.
 */
public class SystemError extends RuntimeFault {

   @readonly
   String reason;

}
