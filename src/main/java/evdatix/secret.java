package evdatix;

import java.lang.annotation.Documented;

/**
 * Marks the field as containing information which shouldn't be logged by
 * internal (VC to VC) or external (VC to HTML) clients.
 * <p>
 * For example, when service A sends information to service B, if there is
 * information flowing across the service that should be hidden, then it may
 * be annotated as secret to indicate that local service logging shouldn't
 * display it.
 *
 */
@Documented
public @interface secret {}
