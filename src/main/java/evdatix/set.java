package evdatix;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks an array field as having set-write semantics.
 * <p>
 * This is the default semantics of an array field, appearing here purely for
 * documentation's sake.
 *
 */
@Documented
@Target(value = {ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface set {}
