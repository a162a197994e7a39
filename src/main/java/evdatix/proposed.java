package evdatix;

/**
 * Marks the API as having an unstable interface.
 * <p>
 * An API marked as proposed provides no guarantees of stable or backwards
 * compatible signatures, nor of its behavior. It should be a signal to the
 * API's consumers to upgrade their usage of the API as it changes or to avoid
 * depending on the API.
 * <p>
 * If an API is first marked as proposed in version X, then version X is the
 * previous version compared to the previous version after the API would be
 * first marked as stable; if a proposed feature could be considered stable in
 * version N+1, then marking a feature as proposed in version N means the
 * feature was proposed prior to development in version N.
 * <p>
 * When a feature is initially proposed, the implementation will be made
 * available in the system as early as possible while the documentation will
 * not be published until at least one version after the proposal; this grace
 * period enables modification based on feedback from the system
 */
public @interface proposed {}
