package evdatix.query;

import evdatix.MethodFault;

/**
 * The collector version specified in an update request is invalid.
 */
public class InvalidCollectorVersion extends MethodFault {
}
