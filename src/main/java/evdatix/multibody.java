package evdatix;

import java.lang.annotation.Documented;

/**
 * Enables the detection of multiple SOAP body elements when decoding requests or responses.
 * <p>
 * Normally only the first body element will be decoded but this is not always sufficient to account
 * for encodings that use multiple root elements, such as coordinated streams.
 *
 */
@Documented
public @interface multibody {
}
