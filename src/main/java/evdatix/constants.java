package evdatix;

import java.lang.annotation.Documented;

/**
 * Marks the type's immutable fields as having the implicit contract of the
 * constants type.
 * <p>
 * As of EVDATIX 2.0, constants types are represented in the data model as a data
 * object type whose fields are all read-only. Any instance of the type is
 * required to have the values returned of its fields to be immutably equal.
 * <p>
 * This annotation has no effect inside the compiler; it serves a key role in
 * facilitating interoperability with implementations using older (i.e.,
 * pre-2.0) versions of EVDATIX, which had native support for constants types.
 * Implementations of VMOMI based on such old versions may contain constants
 * types, and this annotation instructs code generators to ease the transition
 * to the new representation by automatically generating a singleton in the
 * implementation language.
 * <p>
 * This annotation has no effect upon VMOMI interoperability beyond supporting
 * the aforementioned migration of legacy constant types.
 *
 */
@Documented
public @interface constants {}
