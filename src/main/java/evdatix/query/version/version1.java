package evdatix.query.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.version.version0;

/**
 * A version of the APIs in the evdatix.query
 * namespace on top of the versions defined in evdatix.version.
 * The evdatix.query namespace contains the PropertyCollector
 * managed object and its data objects.
 */
@Documented
@compatible(version0.class)
public @interface version1 { }
