package evdatix;

/**
 * The caps or serviceContent capability fields for which this method is
 * effective.
 * <p>
 * Method contracts marked with this annotation are required to successfully
 * execute on a service connection which causes any of the named capabilities'
 * values to be true. A method contract without this annotation is always
 * required to successfully execute.
 * <p>
 * This annotation also applies to all subtypes of the managed data object
 * which the annotation appears on.
 * <p>
 * On a data object field, this annotation has the same semantics as with a
 * method parameter, except that the field is not subject to the onlyParent
 * annotation. Type compatibility between base and derived managed object types
 * is determined based on the compatible flag's value.
 *
 */
public @interface feature {
   /**
    * Capability names; a method runs when any one of them is true, and leaving the annotation off
    * means the method must always run.
    */
   String [] value();
}
