/*
 * Data object pairing a string key with a value of any type, marked version1.
 */
package evdatix;

import evdatix.version.version1;

@version1
@data
public class KeyAnyValue {
   String   key;

   Any      value;
}
