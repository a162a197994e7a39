package evdatix;

/**
 * Shared base class for the fault types in evdatix.fault.
 */
public class RuntimeFault extends MethodFault {

}
