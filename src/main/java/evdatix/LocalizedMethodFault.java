/*
 * Pairs a method fault with an optional, localizable message string.
 */
package evdatix;

public class LocalizedMethodFault {
   MethodFault fault;

   @optional  @localizable
   String localizedMessage;
}
