package evdatix;

/**
 * DEFAULT defers to the package's declared level; the other three grow less stable in order.
 */
public enum MaturityLevel {
   /** Defer to the package's declared maturity level. */
   DEFAULT,

   /** This feature's interfaces are guaranteed not to change in minor releases. */
   RELEASED,

   /** This feature's interfaces may acquire new elements in minor releases. */
   PROPOSED,

   /** This feature's interfaces may change arbitrarily, even between releases. */
   CHANGING
}
