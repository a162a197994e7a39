package evdatix;

/**
 * Non-instantiable type used to represent property names in VMOMI.
 * <p>
 * This type acts as a placeholder in the data model; implementations of VMOMI
 * are required to use a suitable string-like or enumerated type in the
 * implementation language binding.
 * 
 */
public final class PropertyPath {
}
