package evdatix.fault;

/**

 * The operation cannot be performed because the host is disconnected.

 *
 */
public class HostNotConnected extends HostCommunication {
}
