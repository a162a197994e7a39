package evdatix;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks an array field as having append-write semantics, rather than set-write
 * semantics.
 * <p>
 * The semantics of array set-write behavior differ from append-write only
 * if the field does not have the annotation set.
 *
 */
@Documented
@Target(value = {ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface list {}
