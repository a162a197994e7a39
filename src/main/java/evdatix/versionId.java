package evdatix;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * There is not really a field and the annotation is intended to be applied to
 * the annotation meta-type. As an example:
 *   @versionId("vsan.v2")
 *   public @interface version2 {}
 *   @version2 public class SomeType ...
 * <p>
 * This annotation is intended to mark something as having a specific API Version associated with it.
 * Java 6 and XML schema validation require a qualified namespace URL,
 * and this value is also used by slightly more generic versioning code
 *
 */
@Documented
@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface versionId {
   /**
    * Version id string, for example "vsan.v2". With RUNTIME retention, versioning code can read it
    * from the version annotation type by reflection.
    */
   String value();
}
