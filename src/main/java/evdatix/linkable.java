package evdatix;

import java.lang.annotation.Documented;

/**
 * Marks a string field of a data object type as being a URL of a help page.
 * <p>
 * The type is still guaranteed to be a data object type, but the meaning may be
 * found at that URL.
 *
 */
@Documented
public @interface linkable {}
