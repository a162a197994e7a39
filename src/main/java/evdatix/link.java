package evdatix;

import java.lang.annotation.Documented;

/**
 * Marks a string field of a data object type as being able to identify a link
 * to external content.
 * <p>
 * It is up to the language or client binding to use this field in an
 * appropriate fashion.
 *
 */
@Documented
public @interface link {}
