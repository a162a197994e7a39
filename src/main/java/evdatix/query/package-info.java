/**
 * Registers this package as the query service in the vim25 namespace.
 */
@service(name = "query", namespace = "vim25")
@wsdlName("")
package evdatix.query;

import evdatix.service;
import evdatix.wsdlName;
