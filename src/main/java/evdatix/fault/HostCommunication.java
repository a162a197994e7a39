/*
 * Runtime fault with no fields; the host connection faults extend it.
 */
package evdatix.fault;

import evdatix.RuntimeFault;

public class HostCommunication extends RuntimeFault {
}
