import evdatix.service;
import evdatix.supportsManagedObjectsOf;

class Version
{
   /**
    * Constructor that takes the version's EVDATIX name
    */
   public Version(String name)
   {
      _name = name;
      // The namespace is the package with one trailing ".version" removed, so "a.b.version.v1"
      // gives package "a.b.version" and namespace "a.b"; a name without a dot gets an empty
      // package and namespace.
      int pos = _name.lastIndexOf('.');
      _package = (pos != -1) ? _name.substring(0, pos) : "";
      if (_package.endsWith(VERSION_SUFFIX)) {
         int versionPos = _package.length() - VERSION_SUFFIX.length();
         _namespace =  _package.substring(0, versionPos);
      } else {
         _namespace = _package;
      }
   }

   /**
    * Specify the version's WSDL name
    */
   public void setWsdlName(String wsdlName)
   {
      // A null WSDL name is stored as the empty string, so later equals() calls on it cannot
      // throw.
      _wsdlName = (wsdlName != null) ? wsdlName : "";
   }

   /**
    * Specify the version's ID
    */
   public void setVersionId(String versionId)
   {
      _versionId = versionId;
   }

   /**
    * Specify the version's display name
    */
   public void setDisplayName(String displayName)
   {
      _displayName = displayName;
   }

   /**
    * Specify the version's supported managed objects
    */
   public void setSupportedMO(supportsManagedObjectsOf supportedMO)
   {
      _supportedMO = supportedMO;
   }

   /**
    * Determine if this object represents the specified EVDATIX version name
    */
   public boolean isVersion(String name)
   {
      // A null argument throws NullPointerException here, because equals is called on it.
      return name.equals(_name);
   }

   /**
    * Get the version's simple EVDATIX name
    */
   public String getSimpleName()
   {
      // With no dot, lastIndexOf gives -1 and the whole name is returned.
      int pos = _name.lastIndexOf('.');
      return _name.substring(pos + 1);
   }

   /**
    * Get version kind (what kind of operation do we want for this one?)
    */
   public Kind getKind()
   {
      // Every instance reports RELEASED, whatever name it was built with.
      return Kind.RELEASED;
   }

   /**
    * Get the managed service that this version belongs to
    */
   public service getService()
   {
      // Always null; callers have to cope with no service.
      return null;
   }

   /**
    * Get the version's fully-qualified EVDATIX name
    */
   public String getName()
   {
      return _name;
   }

   /**
    * Get the version's EVDATIX package
    */
   public String getPackage()
   {
      return _package;
   }

   /**
    * Get the version's EVDATIX namespace
    */
   public String getNamespace()
   {
      return _namespace;
   }

   /**
    * Get the version's WSDL name
    */
   public String getWsdlName()
   {
      return _wsdlName;
   }

   /**
    * Get the version's ID
    */
   public String getVersionId()
   {
      return _versionId;
   }

   /**
    * Get the version's display name
    */
   public String getDisplayName()
   {
      return _displayName;
   }

   /**
    * Get the version's supported managed objects
    */
   public supportsManagedObjectsOf getSupportedMO()
   {
      return _supportedMO;
   }

   /**
    * Version kinds
    */
   enum Kind
   {
      RELEASED,	/* A published version */
      PROPOSED,	/* An un-published version for development */
      CHANGING,	/* The meta-version for in-progress changes */
      LEGACY,   /* A legacy version that needs a translator */
   }

   private final String _name;
   private final String _package;
   private final String _namespace;
   private String _wsdlName = null;
   private String _versionId = null;
   private String _displayName = null;
   private supportsManagedObjectsOf _supportedMO = null;
   static final String VERSION_SUFFIX = ".version";
}
