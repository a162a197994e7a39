/*
 * Host communication fault that adds no fields of its own.
 */
package evdatix.fault;

public class HostNotReachable extends HostCommunication {
}
