package evdatix;

/**
 * Marks a property as being session-specific.
 * <p>
 * Unlike most properties, a session-specific property requires a session in
 * order for its value to make sense; there is no sensible default for the
 * property. As such, a session-specific property is the one case in which a
 * property value may have an invalid value on the wire (i.e., null).
 * <p>
 * From a language binding perspective, the value returned is guaranteed to be
 * pre-boxed; a client must test if the value is set before querying it.
 * <p>
 * Property classes are still permitted to be shared, since this annotation is
 * checked in context of the property's owner (which has a session attached) if
 * it is applied anywhere on a property which has a managed object element.
 *
 */
public @interface sessionSpecific {}
