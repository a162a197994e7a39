package evdatix;

import java.lang.annotation.Target;

/**
 * Describes an alternative privilege check that should be used in case this one fails.
 * This annotation is used one level above the privilege annotation. Note, it must not
 * recurse.
 *
 */
@Target({})
public @interface subprivilege {
   /**
    * The name of a privilege class that declares the alternative privilege.
    *
    * @return the containing class of the alternative privilege.
    */
   String className();

   /**
    * The alternative privilege.
    *
    * @return the alternative privilege.
    */
   String privilegeId();
}
