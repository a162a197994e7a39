package evdatix;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Indicates that an enumeration may have elements added dynamically, either by a server
 * administrator or service developer.
 *
 */
@Target(ElementType.TYPE)
public @interface dynamic {}
