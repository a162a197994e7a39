package evdatix;

import java.lang.annotation.Documented;

/**
 * Marks a method contract as requiring a permission.
 * <p>
 * Note that the exact behavior is implicitly defined by getPrivileges's
 * signature, which is a managed object associated with the entity (or its
 * parent, in the case of argument AnyObject) and a privilege id.
 *
 */
@Documented
public @interface privilege {
   /**
    * Privilege id; it has no default, so every use must give it.
    */
   String value();
}
