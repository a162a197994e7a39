/*
 * Data object identifying a managed object by read-only type and value strings.
 */
package evdatix;

@data
public class ManagedObjectReference {
   @readonly
   String type;

   @readonly
   String value;
}
