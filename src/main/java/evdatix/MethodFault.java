/*
 * Base fault, a checked exception with an optional cause fault and localizable messages.
 */
package evdatix;

import evdatix.version.version1;

public class MethodFault extends Exception {

   @version1 @optional
   MethodFault       faultCause;

   @version1 @optional
   LocalizableMessage [] faultMessage;

}
