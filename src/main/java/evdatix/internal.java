package evdatix;

import java.lang.annotation.Documented;

/**
 * Declares that the type or field is not for external use.
 * <p>
 * Types and fields which are not declared public, but instead are made
 * accessible using reflection, are internal types; the SDK specifies that they
 * are not for external use. That is, the client APIs will break due to the
 * lack of compatibility guarantees.
 * <p>
 * This annotation has no effect on VMOMI.
 *
 */
@Documented
public @interface internal {}
