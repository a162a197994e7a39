package evdatix;

import java.lang.annotation.Documented;

/**
 * Declares that the type or field is not for external use.
 * <p>
 * Unlike internal types, undocumented types and fields are declared public.
 * However, it is a declaration on behalf of the SDK that the type or field
 * is not a supported part of the API. It is discouraged for clients to use,
 * with the same caveats as the internal types.
 * <p>
 * This annotation has no effect on VMOMI.
 *
 */
@Documented
public @interface undocumented {}
