package evdatix;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Lists the alternative privilege checks of a method.
 */
@Target(ElementType.METHOD)
public @interface subprivileges {
   /**
    * For a specific operation, the alternative privilege that should be used in case the first one fails.
    *
    * @return the global alternative privilege.
    */
   subprivilege [] value();
}
