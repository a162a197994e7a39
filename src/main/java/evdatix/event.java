package evdatix;

import java.lang.annotation.Documented;

/**
 * Marks a data object type as making up a hierarchy of event data types.
 * <p>
 * Inside the compiler, this provides a means of checking the proper use of a
 * an hierarchy of fault types; all fault types must either show up in at least
 * one method fault throws declaration, or appear in the value parameter of
 * this interface. At least one annotation must exist on the most-derived
 * fault type, but it need not appear on any of its subtypes.
 * <p>
 * For the purposes of the data model, fault types have identical semantics
 * to method fault types; they are backwards compatible if they (or their
 * children) are thrown by a method having similarly backwards-compatible
 * signatures, and they use a name mapping based on the package and simple name.
 * <p>
 * For the purposes of any language binding, this annotation has no effect; the
 * semantics are generally native to the language's type system.
 *
 */
@Documented
public @interface event {
   /**
    * Lists the types in the hierarchy; with no default it must always be given. Default class
    * retention means reflection cannot see it at runtime.
    */
   Class<?>[] value();
}
