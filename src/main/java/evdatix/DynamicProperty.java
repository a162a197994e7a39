package evdatix;

/**
 * Instantiable type used in VMOMI to describe an additional property attached
 * to an instance of some {@link DynamicData}.
 * 
 */
@data
public class DynamicProperty {
   /**
    * Property name typed as the PropertyPath placeholder, so a binding maps it to a string-like
    * type.
    */
   public PropertyPath name;
   /**
    * Value typed as Any, so any type of value may be attached.
    */
   public Any          val;
}
