/**
 * Annotates the fault package with an empty wsdlName string.
 */
@wsdlName("")
package evdatix.fault;

import evdatix.wsdlName;
