package evdatix;

import java.lang.annotation.Documented;

/**
 * Marks a field as readonly.
 * <p>
 * The field can be read between any set operation and always returns that
 * value.
 * <p>
 * In a statically -typed language, a wholly readonly data object (including
 * nested data objects) may be treated as a constants type.
 *
 */
@Documented
public @interface readonly {}
