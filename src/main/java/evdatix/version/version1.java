package evdatix.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.displayName;

/**
 * The version of the vSphere Managed Object reflection API.  Currently includes
 * all data objects, managed objects, etc. annotated with version1.
 *
 */
@compatible(version0.class)
@displayName("vSphere API 4.0")
@Documented
public @interface version1 {
}
