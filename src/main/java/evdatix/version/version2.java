package evdatix.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.displayName;

/**
 * The version of the vSphere Managed Object reflection API.  Currently includes
 * all data objects, managed objects, etc. annotated with version2.
 *
 */
@compatible(version1.class)
@displayName("vSphere API 5.0")
@Documented
public @interface version2 {
}
