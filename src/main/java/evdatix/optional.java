package evdatix;

import java.lang.annotation.Documented;

/**
 * Marks the field as optional.
 * <p>
 * The default value is a valid representation of that value.
 * <p>
 * If this field is populated with its default value, it must be written on
 * the wire, but in most client bindings it need not be automatically
 * initialized.
 * <p>
 * Numeric types default to zero.
 * <p>
 * Boolean types default to false.
 * <p>
 * String types default to the empty string.
 * <p>
 * Array, map, and reference-like types default to the empty array or null,
 * depending on what is appropriate in context. Arrays fall in the first
 * category and map and reference types fall in the second. Arrays and maps
 * must not be null on the wire, but may be in the target language if the
 * default empty value is an empty array or an empty map.
 *
 */
@Documented
public @interface optional {}
