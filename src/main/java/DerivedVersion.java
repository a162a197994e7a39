/*
 * A version whose kind is fixed at construction, while its service comes from the MetaVersion that
 * is also passed to SyntheticVersion.
 */
import evdatix.service;

class DerivedVersion extends SyntheticVersion
{
    private final MetaVersion _metaVersion;
    private final Version.Kind _kind;

    DerivedVersion(MetaVersion metaVersion, String versionId, Version.Kind kind)
    {
        super(metaVersion, versionId);
        _metaVersion = metaVersion;
        _kind = kind;
    }

    @Override
    public Version.Kind getKind()
    {
        return _kind;
    }

    @Override
    public service getService()
    {
        // Asks the meta version on each call; this class does not store a service.
        return _metaVersion.getService();
    }
}
