/*
 * Fieldless RuntimeFault subclass; it carries only the inherited cause and messages.
 */
package evdatix.fault;

import evdatix.RuntimeFault;

public class NotEnoughLicenses extends RuntimeFault {

}
