package evdatix.reflect.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * The version of the vSphere Managed Object reflection API as pertains to the
 * evdatix.reflect subtree.
 *
 */
@versionId("1.0")
@compatible(evdatix.version.version2.class)
@wsdlName("reflect")
@Documented
public @interface version1 {
}
