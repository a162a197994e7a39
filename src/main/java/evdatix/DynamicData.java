package evdatix;

/**
 * Instantiable type used in VMOMI to represent instances of data that may have
 * additional properties, attached temporarily or permanently.
 * <p>
 * Fields of this type are required to have append-write, not set-write,
 * behavior.
 * 
 */
@data
public class DynamicData {
   /**
    * Optional and skipped for processing under the dynamic reason, like the same field on
    * DynamicArray.
    */
   @skip(skip.reason.dynamic) @optional
   String                dynamicType;

   /**
    * Additional properties, attached temporarily or permanently; writes append to this array
    * rather than replace it.
    */
   @skip(skip.reason.dynamic) @optional
   public DynamicProperty []   dynamicProperty;
}
