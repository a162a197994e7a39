package evdatix;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;

/**
 * Marks a proposed type or field as previously having been internal.
 * <p>
 * If a proposed type or field may have existed in some previous version of
 * the API, a language binding should treat it as if it did not. That is, it
 * should generate similar code to an internal type or field, which is referred
 * to in the type and field's language as fully qualified types and methods.
 * <p>
 * A type or field annotated with XXX.created.before should only be assumed to
 * be internal before version XXX; after that version, it may be present or
 * otherwise in still-supported versions.
 * <p>
 * This annotation has no effect on VMOMI.
 *
 */
@Documented
public @interface internalBefore {
   /**
    * The desired internal version.
    * The default internal version is implementation-dependent.
    *
    * @return The internal version, if different from the implementation.
    */
   @SuppressWarnings("unchecked")
   Class<? extends Annotation> value() default Annotation.class;
}
