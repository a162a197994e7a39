package evdatix.evdatix2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Specify the resource (resource path) which the annotated element is mapped to.
 *
 *
 */
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER })
@Documented
public @interface resource {
   // Required element with no default, so every use must give the resource path explicitly.
   String value();
}
