package evdatix.evdatix2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Use this annotation to denominate a type as being service-specialized by
 * EVDATIX 1.
 *
 *
 */
@Target(ElementType.TYPE)
@Documented
public @interface specializable {
}
