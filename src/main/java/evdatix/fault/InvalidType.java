/*
 * Invalid-request fault with an optional, read-only property path named argument.
 */
package evdatix.fault;

import evdatix.PropertyPath;
import evdatix.optional;
import evdatix.readonly;

public class InvalidType extends InvalidRequest {

   @optional  @readonly
   PropertyPath argument;
}
