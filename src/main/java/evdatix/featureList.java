package evdatix;

/**
 * For internal use only (OM)
 * The list of caps or field fields enabled by this method
 *
 */
public @interface featureList {
   /**
    * Names of the caps or fields enabled by this method.
    */
   String [] value();
}
