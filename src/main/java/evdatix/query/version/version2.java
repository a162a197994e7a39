package evdatix.query.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.displayName;

/**
 * A version of the APIs in the evdatix.query
 * namespace on top of the versions defined in evdatix.version.
 * The evdatix.query namespace contains the PropertyCollector
 * managed object and its data objects.
 *
 * vSphere API 4.0.
 */
@Documented
@compatible({evdatix.version.version1.class, version1.class})
@displayName("vSphere API 4.0")
public @interface version2 { }
