package evdatix;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks an array field as having update semantics.
 * <p>
 * In this case, the annotated field guarantees that it is of dynamic array
 * (i.e., KeyValueArray) type, and that the semantics of updated values are
 * entirely in terms of merging on top of the current value. New key-value
 * pairs are added to the array, and existing elements are replaced by other
 * elements if the key has not changed.
 *
 */
@Documented
@Target(value = {ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface map {}
