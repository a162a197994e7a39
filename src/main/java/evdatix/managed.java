package evdatix;

import java.lang.annotation.Documented;

/**
 * States that this type is a managed object type.
 * <p>
 * This annotation must appear on all managed object types in the EVDATIX. All
 * direct subtypes of ManagedObject must specify this annotation; subtypes
 * of managed object types may also specify this annotation, but are free
 * to omit it.
 * <p>
 * With regard to VMOMI, this annotation has no direct effect, instead simply
 * serving to disambiguate managed object types from standard data object
 * types.
 * <p>
 * With regard to the type's binding to a particular language, the type will
 * be treated as a class definition which just happens to be abstract; the
 * compiler will generate a concrete subclass that implements the operations
 * (remote or local depending on the server's location for any given MID) by
 * forwarding method calls to a management target.
 *
 */
@Documented
public @interface managed {}
