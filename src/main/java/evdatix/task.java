package evdatix;

import java.lang.annotation.Documented;

/**
 * Marks a method as starting a task.
 * <p>
 * If the method is also declared as being parented on a class implementing
 * Schedule, it may be executed asynchronously
 *
 */
@Documented
public @interface task {}
