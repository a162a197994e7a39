package evdatix;

import java.lang.annotation.Annotation;
import java.lang.annotation.Target;

/**
 * Defines the supertype of the a type under a given version.
 * <p>
 * Any class using this must be a subtype of the most-derived or leaf type
 * that the annotation can apply to (plus an arbitrary number of supertypes)
 * Otherwise the runtime flagset may be unable to decode the hierarchy.
 *
 */
@Target({})
public @interface versionedSupertype {
   // Version annotation that selects which base class applies.
   @SuppressWarnings("unchecked")
   Class<? extends Annotation> version();

   // Supertype to use under that version; it must fit the leaf-type rule above.
   Class<?> baseClass();
}
