package evdatix;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the API as being compatible with a specific version of the API.
 * <p>
 * An API may be decorated with this annotation in order to permit a simple
 * backwards-compatible change in situations where the API was previously
 * private. For example, the fact that some field's value changes from one data
 * object type to another is a breaking change, which may be explicitly
 * permitted in certain situations.
 * <p>
 * This annotation has no effect within the compiler, instead serving a
 * documentation function.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface compatible {
   /**
    * Accepts an array of version annotation classes, so one element can list several compatible
    * versions.
    */
   @SuppressWarnings("unchecked")
   Class<? extends Annotation>[] value();
}
