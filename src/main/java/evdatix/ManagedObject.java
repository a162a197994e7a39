/*
 * Empty interface, used as the field type for objects in fault classes.
 */
package evdatix;

public interface ManagedObject {
   
}
