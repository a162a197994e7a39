/**
 * Declares the package as service core in namespace vim25, with empty wsdlName.
 */
@service(name = "core", namespace = "vim25")
@wsdlName("")
package evdatix;
