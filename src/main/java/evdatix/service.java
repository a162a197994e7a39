package evdatix;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines a set of types as being part of the same service.
 * <p>
 * The service's namespace is defined to be the snake_case representation of
 * the hungarian-style capitalized name. For example, ResourcePool becomes
 * resource_pool. A package must be annotated to have legal artifact names, but
 * types and packages do not both need to have the annotation.
 * <p>
 * This annotation acts as a means to identify a group of types, which the
 * VMOMI server is required to document and implement as a conceptual unit.
 * <p>
 * The namespace attribute is the physical SOAP namespace under which the service
 * is accessed on the wire. It is defined to be snake_case, as is the name of the
 * service. The namespace must be lowercase.
 * <p>
 * To support the transition to SOAP namespaces not derived from the package
 * hierarchy, such namespaces must be globally unique.
 *
 */
@Documented
@Target(value={ElementType.PACKAGE,ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface service {
   // Service name, written in snake_case.
   String name();
   // SOAP namespace used on the wire; it must be lowercase and globally unique. With RUNTIME
   // retention, both values can be read by reflection on packages and types.
   String namespace();
}
