package evdatix;

/**
 * Marks a type or field as the legacy entity.
 * <p>
 * If a legacy type or field was renamed, this annotation indicates which of
 * the type or field was considered the legacy entity. In this case, the other
 * type or field should be marked as being internal.
 * <p>
 * If a legacy field is initially proposed and ultimately changes, new methods
 * should be added to the class to handle the corresponding proposed field;
 * these new methods should replace the fields on the legacy field.
 *
 */
public @interface legacy {}
