/*
 * Marks a type with an optional resource string; default class retention hides it from runtime
 * reflection.
 */
package evdatix.evdatix2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Documented
public @interface model {
   /**
    * Defaults to empty, so the annotation can be applied without arguments.
    */
   String resource() default "";
}
