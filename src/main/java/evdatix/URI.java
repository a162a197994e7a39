/*
 * Empty data object type marked with the version2 annotation.
 */
package evdatix;

import evdatix.version.version2;

@data
@version2
public class URI {
}
