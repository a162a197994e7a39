package evdatix;

/**
 * Used for cases where the field should be ignored when processing and the client should
 * do specific processing
 *
 */
public @interface skip {
   /**
    * Required reason; dynamic is the only constant the enum defines.
    */
   reason value();

   /**
    * The skip reason
    * <p>
    * This enum lists the reasons we're allowing to skip processing on a particular field.
    * Currently only dynamic is supported.
    *
    */
   public static enum reason {dynamic}
}
