/*
 * Finds which `service` annotation owns each version or package, and from the target version works
 * out which services' schemas, versions and operations a run includes. `init` looks up the target
 * service; if that lookup throws, it returns with `initialized` false, meaning non-WSDL
 * generation. Otherwise it builds `importTypesMap` by walking version parents, closes it
 * transitively, collects the services whose operations are included, checks they are all known
 * schema services and fills `includedVersionsMap`. Until `init` succeeds, namespace lookups return
 * `NONE_SERVICENAMESPACE` and `getTargetService` returns null. Service lookup falls back from the
 * version to enclosing types, its package and then parent packages, and results keyed by package
 * name are cached.
 */
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import evdatix.service;
import evdatix.supportsManagedObjectsOf;

public class ServiceUtil {
   /**
    * Set only in `init`; read through `getTargetService` once initialized.
    */
   private service targetService;
   private AnnotationProcessorEnvironment env;

   /**
    * Returned by both `schemaNamespaceId` overloads before `init` has succeeded.
    */
   private static final String NONE_SERVICENAMESPACE = "" ;

   /**
    * Maps a service name to the names of services it imports; after `init` each set holds the
    * transitive closure.
    */
   private HashMap<String,Set<String>> importTypesMap = new HashMap<String,Set<String>>();
   /**
    * Namespace of each service, recorded the first time the import walk reaches it.
    */
   private HashMap<String, String> namespaceMap = new HashMap<String, String>();
   /**
    * Maps each known service to the ancestors of the target version that belong to it.
    */
   private HashMap<String, List<Version>> includedVersionsMap = new HashMap<String, List<Version>>();
   /**
    * Services whose operations are generated; always contains the target service after `init`.
    */
   private HashSet<String> includedOpSet = new HashSet<String>();

   private boolean initialized = false ;

   /**
    * Cache used only by `getService(String)`; failed lookups throw and are not stored.
    */
   private HashMap<String,service> packageService = new HashMap<String,service>();

   public ServiceUtil(AnnotationProcessorEnvironment env ){
      this.env = env ;
   }

   void init(){
      Version targetVer = VersionUtil.getTargetVersion();

      try {
         // Any exception, such as the one thrown when no package up to the top level carries a
         // `service` annotation, ends `init` early with `initialized` still false.
         targetService = this.getService(targetVer);
      }
      catch (Exception e){
         // No target service is defined => non-wsdl generation
         return ;
      }
      this.buildImportSchemaMap(targetVer);
      // merge the transitive import types
      for( String srv : importTypesMap.keySet()){
         HashSet<String> results = new HashSet<String>();
         // E.g. if A imports B and B imports C, A's set becomes {B, C}; a service only appears in
         // its own set through a cycle.
         mergeImportTypes(srv,results);
         importTypesMap.put(srv,results);
      }
      this.buildIncludedOpSet(targetVer);
      // Added after the walk, so the target service is included even when `buildIncludedOpSet`
      // returned early.
      includedOpSet.add(targetService.name()) ;
      // Each included service must have been reached by the import walk, since only those have
      // namespaces and version lists.
      if( ! importTypesMap.keySet().containsAll(includedOpSet)){
         // every service with included operations must be a known schema service
         throw new RuntimeException("invalid service names : " + includedOpSet );
      }
      // Must follow `buildImportSchemaMap`, because its keys decide which services get version
      // lists.
      buildIncludedVersionsMap();
      this.initialized = true ;
   }

   public boolean isIntialized(){
      return initialized ;
   }
   private void mergeImportTypes(String targetSrv, HashSet<String> results){
      Set<String> srvs = importTypesMap.get(targetSrv);
      // skip services that were already merged
      ArrayList<String> tmp = new ArrayList<String>(srvs);
      // Dropping names already collected stops the recursion on import cycles and expands each
      // service only once per root.
      tmp.removeAll(results);
      results.addAll(tmp);
      for( String srv : tmp)
         mergeImportTypes(srv, results);
   }

   public void printSummary(){
      System.out.println("target service : " + getTargetService());
      System.out.println("target name space : " + schemaNamespaceId(getTargetService()));
      System.out.println("import type map");

      for( String srv : importTypesMap.keySet()){
         System.out.println("  Service : " + srv);
         for( String imp : importTypesMap.get(srv))
            System.out.println("     import : " + imp );
      }
      System.out.println("");
      System.out.println("namespaceMap");
      for( String srv : namespaceMap.keySet()){
         System.out.println("  service = " + srv + " : ns = " + namespaceMap.get(srv));
      }

      System.out.println("");
      System.out.println("includedVersionsMap :");
      for( String srv : includedVersionsMap.keySet()){
         System.out.println("   service : "  + srv );
         List<Version> vers = includedVersionsMap.get(srv);
         for( Version ver : vers){
            System.out.println("     version : " + ver.getName());
         }
      }

      System.out.println("");
      System.out.println("includedOpServiceSet :");
      for( String srv : this.includedOpSet){
         System.out.println(" service  :" + srv );
      }
   }

   public boolean shouldGenerateForSchema(String service, Version version){
      List<Version> vers = includedVersionsMap.get(service);
      // Versions are compared by identity, so the argument must be the same instance that
      // `VersionUtil.getVersions` yields.
      for( Version ver : vers){
         if( version == ver)
            return true ;
      }
      return false ;
   }

   public boolean shouldGenerateForOps(Version version){
      // True when the version belongs to any service whose operations are included.
      for( String service : includedOpSet){
         if( shouldGenerateForSchema(service, version)){
            return true ;
         }
      }
      return false ;
   }

   public boolean shouldGenerateForMessages(String service){
      return includedOpSet.contains(service)  ;
   }

   public HashMap<String,Set<String>> getImportTypesMap(){
      return this.importTypesMap;
   }


   /**
    * Each known service gets an empty list first; versions whose service is not a key are dropped
    * by the null check below.
    */
   private void buildIncludedVersionsMap() {
      for (String srv : this.importTypesMap.keySet()) {
         includedVersionsMap.put(srv, new ArrayList<Version>());
      }
      Version targetVer = VersionUtil.getTargetVersion();
      // collect every ancestor of the target version under its service
      for( Version ver : VersionUtil.getVersions()){
         if(VersionUtil.isAncestor(targetVer,ver)){
            service srv = this.getService(ver);
            List<Version> vers = includedVersionsMap.get(srv.name());
            if(vers != null){
               vers.add(ver);
            }
         }
      }
   }

   /**
    * Starting at the target, finds the nearest version in the same service that declares
    * `getSupportedMO`, adds each listed service and recurses from that service's parent version.
    * If no version in the chain declares it, nothing is added here.
    */
   private void buildIncludedOpSet( Version targetVer) {
      // supported managed object types for this version
      supportsManagedObjectsOf moTypes = targetVer.getSupportedMO() ;
      Version version = targetVer ;
      String serivceName = getService(version).name() ;
      // the current version does not define these supportedTypes,
      // so walk up the parents of the same service until one does.
      while(moTypes == null){
         // Searching by the starting service's name keeps this climb inside that service's own
         // versions.
         version = findParentVersion(serivceName,version);
         if ( version == null ){
            // assume all MO should be included. so do nothing....
            return ;
         }
         moTypes = version.getSupportedMO() ;
      }

      String[] services = moTypes.value();

      for( String serviceName : services){
         includedOpSet.add(serviceName);
         // find the version in the parent from the same service.
         Version ver = findParentVersion(serviceName,version) ;
         if(ver == null)
            throw new RuntimeException("No version found for service : " + serviceName );
         buildIncludedOpSet(ver);
      }
   }

   /**
    * Prefers a direct parent owned by `serviceName`; failing that, it moves to a parent in
    * `start`'s own service and searches again from there. For example, with `start` in S and
    * parents P1 (in T) and P2 (in S), a search for T returns P1 and a search for U continues from
    * P2. Returns null when there are no parents or no such path.
    */
   private Version findParentVersion(String serviceName, Version start ){
      Version parent = null;
      Set<Version> parents = VersionUtil.getDirectParents(start);
      if( parents != null) {
         Iterator<Version>  it = parents.iterator();
         // Try to find the parent version with matching service.
         while( it.hasNext()){
            Version ver = it.next();
            if (serviceName.equals(getService(ver).name())) {
               parent = ver;
               break;
            }
         }
         // we did not find a matching parent version, so try finding
         // the same service version and try to get the parent version
         if(parent == null ){
            service srv = getService(start);
            it = parents.iterator();
            while( it.hasNext()){
               Version ver  = it.next();
               // The `service` annotation instances are compared by identity.
               if( srv == getService(ver)) {
                  parent = findParentVersion(serviceName, ver);
                  break;
               }
            }
         }
      }
      return parent ;
   }

   /***
    * Find the import services of the given version,
    * checking all the parent versions.
    * @param version
    */
   private void buildImportSchemaMap(Version version){
      service srv = getService(version);
      String srvName = srv.name() ;
      // Registers a service and its namespace on first visit; later visits reuse the existing
      // import set.
      if( ! importTypesMap.containsKey(srvName)){
         importTypesMap.put(srvName,new HashSet<String>());
         namespaceMap.put(srvName,srv.namespace());
      }
      // get the import service list.
      Set<String> imports = importTypesMap.get(srvName);
      Set<Version> parents = VersionUtil.getDirectParents(version);
      if( parents != null) {
         // Iterating a copy lets `it.remove` prune it without changing the set returned by
         // `VersionUtil`.
         ArrayList<Version> tmp = new ArrayList<Version>(parents);
         // parents from other services are imported services
         Iterator<Version>  it = tmp.iterator();
         while( it.hasNext()){
            Version ver = it.next();
            service importService = getService(ver);
            String name = importService.name() ;
            // A parent in another service is recorded as an import, walked, and removed so the
            // loop below only recurses into same-service parents.
            if(! name.equals(srvName)) {
               imports.add(importService.name());
               //remove from the list, so we do not need to check
               // twice.
               this.buildImportSchemaMap(ver);
               it.remove();
            }
         }
         // the remaining parents belong to the same service
         for(Version ver : tmp){
            this.buildImportSchemaMap(ver);
         }
      }
   }

   public String schemaNamespaceId(Version version)
   {
      if( ! this.initialized){
         return NONE_SERVICENAMESPACE ;
      }
      service srv = this.getService(version);
      return this.schemaNamespaceId(srv.name());
   }

   /**
    * A non-empty WSDL name on the version takes precedence over its service's namespace.
    */
   public String effectiveNamespaceId(Version version) {
      String versionNS = version.getWsdlName() ;
      if( ! versionNS.isEmpty())
         return versionNS ;
      return this.schemaNamespaceId(version);
   }

   public String schemaNamespaceId(String serviceName){
      if( ! this.initialized){
         return NONE_SERVICENAMESPACE ;
      }
      // Returns null for a service the import walk never reached.
      return namespaceMap.get(serviceName);
   }

   /**
    * The version's own service wins; otherwise the type named by the version is resolved through
    * its enclosing types and then its package.
    */
   public service getService(Version version){
      service result = version.getService();
      if( result != null)
         return result ;
      TypeDeclaration td = env.getTypeDeclaration(version.getName());
      TypeDeclaration declaringType = td.getDeclaringType();
      if (declaringType != null) {
         // For nested types
         return getService(declaringType);
      } else {
         return getService(td.getPackage());
      }
   }



   private service getService(TypeDeclaration td)
   {
      service srv = td.getAnnotation(service.class);
      if (srv != null) {
         return srv;
      } else {
         TypeDeclaration declaringType = td.getDeclaringType();
         if (declaringType != null) {
            // For nested types
            return getService(declaringType);
         } else {
            return getService(td.getPackage());
         }
      }
   }

   private service getService(PackageDeclaration pd)
   {
      // Climbs parent packages by dropping the last segment, e.g. "a.b.c", then "a.b", then "a"; a
      // top-level package without the annotation throws.
      service srv = pd.getAnnotation(service.class);
      if (srv != null) {
         return srv;
      }
      String qualifiedName = pd.getQualifiedName();
      int lastDot = qualifiedName.lastIndexOf('.');
      if (lastDot == -1) {
         throw new RuntimeException("can not find the service tag for package : " +qualifiedName);
      }
      return getService(env.getPackage(qualifiedName.substring(0, lastDot)));
   }

   public String getTargetService(){
      if( ! this.initialized){
         return null ;
      }
      return this.targetService.name() ;
   }

   private service getService(String packageName) {
      if( packageService.containsKey(packageName)){
         return packageService.get(packageName) ;
      }
      service svc = getService(env.getPackage(packageName));
      packageService.put(packageName, svc);
      return svc ;
   }

   public boolean isObjectFromTargetService(EvdatixType.Object object){
      return this.isPackageFromTargetService(object.getPackage());
   }

   /**
    * Lookup failures leave objectService null. When initialized, a null here means the package is
    * not from the target service.
    */
   public boolean isPackageFromTargetService(String packageName){
      // A failed lookup is swallowed and leaves this null.
      service objectService = null ;
      try {
         objectService = this.getService(packageName);
      }
      catch(Exception e){
      }

      // Before `init`, only packages for which no service resolves count as included.
      if(   ! this.initialized ) {
         // no target service is specified, so non wsdl generation:
         // only objects without a service are included
         if( objectService == null )
            return true ;
         return false ;
      }

      // After `init`, the package matches only if its service name equals the target's.
      return objectService != null && this.getTargetService().equals(objectService.name());
   }

}
