package evdatix;

import evdatix.version.version2;

/**
 * Non-instantiable type used to represent arrays of bytes in VMOMI.
 * <p>
 * This type acts as a placeholder in the data model; implementations of VMOMI
 * are required to use byte[] in the implementation language binding.
 * 
 */
@version2
public final class Binary {
}
