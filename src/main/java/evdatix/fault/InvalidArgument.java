/*
 * Runtime fault that can name the invalid property through an optional property path.
 */
package evdatix.fault;

import evdatix.PropertyPath;
import evdatix.RuntimeFault;
import evdatix.optional;

public class InvalidArgument extends RuntimeFault {

	@optional
	PropertyPath invalidProperty;
}
