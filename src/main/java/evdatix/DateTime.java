package evdatix;

/**
 * Non-instantiable type used to represent dates in VMOMI.
 * <p>
 * This type acts as a placeholder in the data model; implementations of VMOMI
 * are required to use a suitable language-specific date class in the
 * implementation language binding.
 * 
 */
public final class DateTime {
}
