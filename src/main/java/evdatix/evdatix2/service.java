package evdatix.evdatix2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Specify the resource (resource path) which the service is mapped to.
 * 
 *
 */
@Target(ElementType.TYPE)
@Documented
public @interface service
{
   /**
    * Optional; left unset it is the empty string, so readers must handle that case.
    */
   String resource() default "";
}
