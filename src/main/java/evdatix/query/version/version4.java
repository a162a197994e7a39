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
 * vSphere API 5.0.
 *
 * @see evdatix.query.PropertyCollector
 */
@Documented
@compatible({version3.class, evdatix.version.version2.class})
@displayName("vSphere API 5.0")
public @interface version4 { }
