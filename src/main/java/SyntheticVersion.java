// This is used to generate version entry for non-existing versions
// that are subclasses of existing versions.
class SyntheticVersion extends Version
{
   /**
    * The name is the base package plus the version id, and the wsdl name is copied from the base
    * version.
    */
   SyntheticVersion(Version baseVersion, String versionId)
   {
      super(baseVersion.getPackage() + "." + versionId);
      setWsdlName(baseVersion.getWsdlName());
      setVersionId(versionId);
      setDisplayName(getNamespace() + " " + versionId + " version");
   }
}
