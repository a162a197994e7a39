package evdatix;

import java.lang.annotation.Documented;

/**
 * Local content in the data model is not subject to auditing and logging.
 * 
 */
@Documented
public @interface silent {
}
