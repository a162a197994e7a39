/*
 * Data object carrying a message key, optional key-value arguments and optional message text.
 */
package evdatix;

import evdatix.version.version1;

@version1
@data
public class LocalizableMessage {
   String key;

   @optional
   KeyAnyValue [] arg;

   @optional
   String message;
}
