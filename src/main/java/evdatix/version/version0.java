package evdatix.version;

import java.lang.annotation.Documented;

/**
 * The base version of the vSphere Managed Object reflection API.
 *
 */
@Documented
public @interface version0 {
}
