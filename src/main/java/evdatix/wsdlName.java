package evdatix;

import java.lang.annotation.Documented;

/**
 * String name used in generating the data model's EVDATIX Schema.
 * <p>
 * This name will be used inside the tns namespace prefix for the data type, as
 * well as as the wsdl:PortType name for an interface.
 * <p>
 * If a wsdlName is not present on an interface, the class's simple name is used
 * directly for the port type name; however, the data type name is prefixed with
 * a type. This is known up front and cannot be determined by language bindings
 * <p>
 * The main purpose is to allow its naming to be changed to avoid a conflict
 * with the data type name. As a value of the empty string is always permitted,
 * absence of the annotation can be used just as easily to suppress type name
 * prefixing.
 */
@Documented
public @interface wsdlName {
   /**
    * Required value; an empty string is always allowed and suppresses type-name prefixing for the
    * annotated element.
    */
   String value();
}
