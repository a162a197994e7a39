package evdatix;

/**
 * Instantiable type used in VMOMI to represent arrays of heterogeneous data
 * values.
 * <p>
 * Fields of this type are required to have append-write, not set-write,
 * behavior.
 * 
 */
@data
public class DynamicArray {
   /**
    * Marked dynamic and optional, so processing skips this field and a client may leave it unset.
    */
   @skip(skip.reason.dynamic) @optional
   String    dynamicType;

   /**
    * Public element array; per the type's contract, writes append to it rather than replace it.
    */
   public Any[]     val;
}
