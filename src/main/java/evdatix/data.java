package evdatix;

import java.lang.annotation.Documented;

/**
 * Marks the data object type as having validate-ability and equality
 * semantics.
 * <p>
 * This has no effect inside the compiler; it serves a purely documentation
 * function.
 * <p>
 * This annotation must be applied to all data objects types if they are not
 * applied to them directly, one type in the hierarchy must be annotated.
 * 
 */
@Documented
public @interface data {}
