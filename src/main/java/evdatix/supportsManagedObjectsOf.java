package evdatix;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Specifies the sets of managed object types supported by the operation.
 * <p>
 * The implicit direction of the operation emulates the target or source of the annotation's
 * application.
 * <p>
 * It is illegal to make use of this annotation except on an annotation that
 * corresponds to a trait; traits are unique to method Parameter.
 *
 */
@Documented
@Target(ElementType.ANNOTATION_TYPE)
public @interface supportsManagedObjectsOf {
   /**
    * Transitive closure of all types that can be used as a targeted object.
    *
    * @return The array of supported VimObject types.
    */
   String [] value();
}
