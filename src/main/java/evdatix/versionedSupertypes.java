package evdatix;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Defines one or more alternate supertypes of a type corresponding to previous versions.
 * All versionedSupertype annotations must be mutually exclusive.
 *
 */
@Target(ElementType.TYPE)
public @interface versionedSupertypes {
   /**
    * Entries must not overlap in version, so each version maps to at most one supertype.
    */
   versionedSupertype [] value();
}
