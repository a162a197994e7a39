package evdatix;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A string suitable for use as the name of a GUI entity associated with some
 * EVDATIX entity.
 * <p>
 * This has no effect inside the compiler; it serves a documentation function.
 * Furthermore, it provides no compile-time behavior, not even the ability to
 * internationalize the EVDATIX resource using some generic localization tool.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface displayName {
   /**
    * Required GUI name; with RUNTIME retention it can be read by reflection.
    */
   String value();
}
