package evdatix;

/**
 * Marks the API as not having a stable interface.
 * <p>
 * An API marked as changing provides no guarantees of backwards compatibility
 * and may change arbitrarily (even between releases). It should be a signal to
 * the API's consumers to upgrade their usage of the API as it changes or to
 * avoid depending on the API entirely.
 * <p>
 * If an API is first marked as changing in version X, then version X is the
 * version after the documentation states that the feature might change. In
 * that sense, changing subsumes @proposed.
 *
 */
public @interface changing {}
