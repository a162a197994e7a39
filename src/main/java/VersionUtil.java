/*
 * Builds, during apt annotation processing, a static registry of versions and chooses which of
 * them to generate for. Released versions come from annotation types declared under a ".version"
 * package or type; synthetic versions come from packages carrying @metaVersion and are chained
 * onto the newest released version of their namespace. Parent links are first recorded as names or
 * namespaces, resolved once every version exists, then closed transitively into ancestor and
 * descendant sets. Options then fix the namespace, maturity level and oldest supported version,
 * and the target version selects a newest-first list of versions plus four labelled picks from it.
 * All state is static and init must run once, in its fixed order, before any query.
 */
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.MirroredTypeException;
import com.sun.mirror.type.MirroredTypesException;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import evdatix.EmitterOptions;
import evdatix.MaturityLevel;
import evdatix.compatible;
import evdatix.displayName;
import evdatix.featureList;
import evdatix.metaVersion;
import evdatix.service;
import evdatix.supportsManagedObjectsOf;
import evdatix.versionId;
import evdatix.wsdlName;

public class VersionUtil
{
   /*
    * Data base
    */
   private static final Map<String, Version> _versionMap = new HashMap<String, Version>();
   /**
    * Direct parent sets keyed by version. addVersion creates an empty set for each registered
    * version, so lookups of registered versions never return null.
    */
   private static final Map<Version, Set<Version>> _directParents = new HashMap<Version, Set<Version>>();
   private static final Map<Version, Set<Version>> _directChildren = new HashMap<Version, Set<Version>>();
   /**
    * Transitive closures of the parent and child links, filled by resolveHeritage. A version's own
    * entry does not contain the version itself.
    */
   private static final Map<Version, Set<Version>> _allParents = new HashMap<Version, Set<Version>>();
   private static final Map<Version, Set<Version>> _allChildren = new HashMap<Version, Set<Version>>();
   private static final Set<Version> _defaultVersions = new HashSet<Version>();
   /**
    * Meta versions keyed by package name. getMetaVersion also caches hits under subpackage names,
    * and "vim" is stored a second time as "hostd".
    */
   private static final Map<String, MetaVersion> _metaVersions = new HashMap<String, MetaVersion>();

   /*
    * Temporary data
    */
   private static final Map<Version, Iterable<String>> _parentsUnresolved = new HashMap<Version, Iterable<String>>();
   private static final Map<MetaVersion, String[]> _metaParentsUnresolved = new HashMap<MetaVersion, String[]>();

   /*
    * Initialization information. EVDATIX namespace can be derived from the target version but not the other way. This is
    * why both are available.
    */
   private static MaturityLevel _maturityLevel;
   /**
    * Comes from the "evdatix" option, or from the target version's namespace when a target is
    * given.
    */
   private static String _evdatixNamespace = null;
   private static MetaVersion _metaVersion = null;
   private static Version _targetVersion = null;
   private static Version _oldestSupportedVersion = null;
   /**
    * Built by initVersionLists, newest first, ending at the oldest supported version or at the
    * start of the namespace chain.
    */
   private static ArrayList<Version> _versionList = null;

   /**
    * Four labelled picks from the current version list: NEWEST, STABLE, PUBLIC and OLDEST. It is a
    * snapshot, rebuilt by setupTargetVersionContext whenever the target changes.
    */
   static class VersionsPack implements Iterable<VersionsPack.Pair>
   {
      static class Pair
      {
         final String label;
         final Version version;

         Pair(String label, Version version)
         {
            this.label = label;
            this.version = version;
         }
      }

      VersionsPack()
      {
         // Main value is in the reverse order
         ArrayList<Version> versionsList = enumerateVersions();
         ListIterator<Version> it = versionsList.listIterator();

         // The list must not be empty. When its first entry is CHANGING, a second entry is also
         // needed for STABLE.
         Version newestVersion = it.next();
         _list.add(new Pair("NEWEST", newestVersion));
         Version proposedVersion;
         // Example: the list [M (CHANGING), P1 (PROPOSED), v3 (RELEASED), v2] gives NEWEST M and
         // STABLE P1. The loop then steps from P1 to v3 for PUBLIC, and OLDEST is v2.
         if (newestVersion.getKind() != Version.Kind.CHANGING)
            proposedVersion = newestVersion;
         else
            proposedVersion = it.next();
         _list.add(new Pair("STABLE", proposedVersion));
         // Find first released version
         Version version = proposedVersion;
         // When no RELEASED version follows, the loop stops on the last entry, which then serves
         // as PUBLIC.
         while (version.getKind() != Version.Kind.RELEASED && it.hasNext())
            version = it.next();
         _list.add(new Pair("PUBLIC", version));
         // An iterator placed past the end makes previous() return the last, oldest entry.
         it = versionsList.listIterator(versionsList.size());
         _list.add(new Pair("OLDEST", it.previous()));
      }

      public Iterator<Pair> iterator()
      {
         return _list.iterator();
      }

      private final ArrayList<Pair> _list = new ArrayList<Pair>(6);
   }

   private static VersionsPack _versionsPack = null;

   /**
    * The order is required. Meta versions look up the latest released version through the resolved
    * parent links, and options need meta versions to exist. Oldest-version discovery uses ancestor
    * sets built by resolveHeritage, and the target step builds the lists last. A second call
    * throws because addVersion rejects names that are already registered.
    */
   public static void init(AnnotationProcessorEnvironment env,
         Map<String, String> options, Set<String> defaultVersions,
         String verTarget)
   {
      loadReleasedVersions(env, defaultVersions);
      resolveReleasedParents();
      loadSyntheticVersions(env);
      resolveMetaParents();
      resolveHeritage();
      processOptions(options);
      setOldestVersion();
      setDefaultVersion();
      setTargetVersion(verTarget);
   }

   /*
    * Factory of versions. This method must be called first. On a second call to the factory
    * it throws an exception
    */
   private static void loadReleasedVersions(AnnotationProcessorEnvironment env,
         Set<String> defaultVersions)
   {
      // Allows at most one default version per wsdl name. Defaults without a wsdl name are not
      // checked.
      HashSet<String> defaultWsdlNameSet = new HashSet<String>();
      for (TypeDeclaration declaration : getVersionDeclarations(env)) {
         String versionName = EvdatixApf.getBinaryName(declaration);
         Version version = new Version(versionName);
         addVersion(version);
         wsdlName wsdlNameAnnotation = (wsdlName) declaration.getAnnotation(wsdlName.class);
         String wsdlNameValue = (wsdlNameAnnotation != null) ? wsdlNameAnnotation.value() : null;
         version.setWsdlName(wsdlNameValue);
         versionId id = (versionId) declaration.getAnnotation(versionId.class);
         if (id != null)
            version.setVersionId(id.value());
         displayName displayNameAnnotation = (displayName) declaration.getAnnotation(displayName.class);
         if (displayNameAnnotation != null) {
            version.setDisplayName(displayNameAnnotation.value());
         }
         // Only records parent names here; resolveReleasedParents links them after the loop.
         processVersionTags(version, declaration);
         // Entries in defaultVersions are matched against the same binary names used as registry
         // keys.
         if (defaultVersions.contains(versionName)) {
            if (wsdlNameValue != null
                  && !defaultWsdlNameSet.add(wsdlNameValue)) {
               throw new RuntimeException("Duplicated versions for namespace : " + wsdlNameValue);
            }
            setIsDefault(version);
         }
      }
   }

   private static void loadSyntheticVersions(AnnotationProcessorEnvironment env)
   {
      for (PackageDeclaration declaration : getPackageDeclarations(env)) {
         // Instantiate virtual version for the namespace
         metaVersion metaVersionAnnotation = declaration.getAnnotation(metaVersion.class);
         // Packages without @metaVersion produce no synthetic version.
         if (metaVersionAnnotation == null) {
            continue;
         }
         String packageName = declaration.getQualifiedName();
         service svc = declaration.getAnnotation(service.class);
         EmitterOptions options = declaration.getAnnotation(EmitterOptions.class);
         MetaVersion newMetaVersion = createMetaVersion(packageName, svc, options);
         setMetaParents(newMetaVersion, metaVersionAnnotation.compatible());
         featureList validFeatures = declaration.getAnnotation(featureList.class);
         if (validFeatures != null) {
            newMetaVersion.setValidFeatures(validFeatures);
         }
      }
   }

   /**
    * Starts from each version package with a trailing ".version" removed and walks up one segment
    * at a time until the environment knows a declaration. Example: "evdatix.query.version" becomes
    * "evdatix.query", then "evdatix" if needed. A name with no declaration at any level adds
    * nothing. Only released versions exist when this runs.
    */
   private static Iterable<PackageDeclaration> getPackageDeclarations(AnnotationProcessorEnvironment env)
   {
      Set<String> packageList = new HashSet<String>();
      for (Version version : getVersions()) {
         String packageName = version.getPackage();
         if (packageName.endsWith(".version")) {
            packageName = packageName.substring(0, packageName.lastIndexOf('.'));
         }
         packageList.add(packageName);
      }
      ArrayList<PackageDeclaration> result = new ArrayList<PackageDeclaration>();
      for (String packageName : packageList) {
         while (true) {
            PackageDeclaration packageDeclaration = env.getPackage(packageName);
            if (packageDeclaration != null) {
               result.add(packageDeclaration);
               break;
            }
            int dotPos = packageName.lastIndexOf('.');
            if (dotPos == -1) {
               break;
            }
            packageName = packageName.substring(0, dotPos);
         }
      }
      return result;
   }

   /**
    * Under apt, reading a Class[] annotation element throws MirroredTypesException, and that
    * exception is the way to get the qualified names. If value() returns normally, no parents are
    * recorded.
    */
   private static void processVersionTags(Version version, Declaration declaration)
   {
      compatible compatibleAnnotation = declaration.getAnnotation(compatible.class);
      if (compatibleAnnotation != null) {
         try {
            compatibleAnnotation.value();
         } catch (MirroredTypesException mte) {
            setParents(version, mte.getQualifiedNames());
         }
      }
      supportsManagedObjectsOf supportedMO = declaration.getAnnotation(supportsManagedObjectsOf.class);
      if (supportedMO != null) {
         version.setSupportedMO(supportedMO);
      }
   }

   /**
    * Accepts annotation types that are either nested in a type whose name ends with ".version" or
    * declared in a package whose name ends with ".version".
    */
   private static Iterable<TypeDeclaration> getVersionDeclarations(AnnotationProcessorEnvironment env)
   {
      List<TypeDeclaration> declarationList = new ArrayList<TypeDeclaration>();
      for (TypeDeclaration typeDeclaration : env.getTypeDeclarations()) {
         if (!(typeDeclaration instanceof AnnotationTypeDeclaration)) {
            continue;
         }
         if ((typeDeclaration.getDeclaringType() != null
                  && typeDeclaration.getDeclaringType().getQualifiedName().endsWith(".version"))
               || typeDeclaration.getPackage().getQualifiedName().endsWith(".version")) {
            declarationList.add(typeDeclaration);
         }
      }
      return declarationList;
   }

   public static boolean isVersion(Version version)
   {
      return isVersion(version.getName());
   }

   public static boolean isVersion(String name)
   {
      return _versionMap.containsKey(name);
   }

   public static Version getVersion(String name)
   {
      return _versionMap.get(name);
   }

   public static Collection<Version> getVersions()
   {
      // Returns the registry's live value view, not a copy.
      return _versionMap.values();
   }

   public static Version getTargetVersion()
   {
      return _targetVersion;
   }

   public static String getEvdatixNamespace()
   {
      return _evdatixNamespace;
   }

   /**
    * The empty parent and child sets created here are what addDirectParent and resolveHeritage
    * expect to find for every registered version.
    */
   private static void addVersion(Version version)
   {
      String name = version.getName();
      if (_versionMap.containsKey(name)) {
         throw new RuntimeException("Version " + name
               + " is already defined");
      } else {
         _versionMap.put(name, version);
         _directParents.put(version, new HashSet<Version>());
         _directChildren.put(version, new HashSet<Version>());
      }
   }

   /**
    * Makes the meta version and chains its synthetic versions onto the newest version of the
    * namespace. Example: with latest v3 and synthetic versions [P1, M], P1 gets v3 as parent and M
    * gets P1.
    */
   private static MetaVersion createMetaVersion(String namespace, service svc, EmitterOptions emitterOptions)
   {
      // Computed before the meta version is registered, so only versions that already exist take
      // part.
      Version previousVersion = getLatestVersion(namespace);

      MetaVersion metaVersion = new MetaVersion(previousVersion, svc, emitterOptions);
      addVersion(metaVersion);
      _metaVersions.put(namespace, metaVersion);
      // The "hostd" alias matches processOptions, which maps the "hostd" option to "vim".
      if (namespace.equals("vim")) {
         _metaVersions.put("hostd", metaVersion);
      }
      for (Version version : metaVersion.getSyntheticVersions()) {
         // Kind CHANGING marks a meta version throughout this class. addDirectParent reads the
         // version's parent set, so a CHANGING entry must already be registered, as the meta
         // version is by the addVersion call above.
         if (version.getKind() != Version.Kind.CHANGING) {
            addVersion(version);
         }
         addDirectParent(version, previousVersion);
         previousVersion = version;
      }
      return metaVersion;
   }

   private static void setParents(Version version, Iterable<String> parentsList)
   {
      if (_parentsUnresolved.containsKey(version)) {
         throw new RuntimeException("Version " + version.getName()
               + " parents are already defined");
      }
      _parentsUnresolved.put(version, parentsList);
   }

   /**
    * Runs before any synthetic version exists, so every name must be a released version. The
    * temporary map is cleared afterwards.
    */
   private static void resolveReleasedParents()
   {
      for (Map.Entry<Version, Iterable<String>> entry : _parentsUnresolved.entrySet()) {
         Version version = entry.getKey();
         Set<Version> directParents = _directParents.get(version);
         for (String parentName : entry.getValue()) {
            Version parent = getVersion(parentName);
            if (parent == null)
               throw new RuntimeException(parentName + " is not a valid version name");
            addDirectParent(version, parent, directParents);
         }
      }
      _parentsUnresolved.clear();
   }

   /**
    * Only CHANGING versions, which are meta versions, may declare namespace compatibility.
    */
   private static void setMetaParents(MetaVersion version, String[] nsList)
   {
      if (version.getKind() != Version.Kind.CHANGING) {
         throw new RuntimeException("Can not use @metaVersion.compatible on non-meta "
               + version.getName());
      }
      _metaParentsUnresolved.put(version, nsList);
   }

   /**
    * Pairs synthetic versions by position: the i-th local one gets the i-th one of the referenced
    * namespace as parent. Example: local [A1, A2] and referenced [B1, B2] give A1→B1 and A2→B2.
    * The referenced list must be at least as long as the local one. These links cross namespaces,
    * so the same-namespace check in addDirectParent does not fire.
    */
   private static void resolveMetaParents()
   {
      for (Map.Entry<MetaVersion, String[]> entry : _metaParentsUnresolved.entrySet()) {
         final MetaVersion localVersion = entry.getKey();
         for (String namespace : entry.getValue()) {
            final MetaVersion nsVersion = getMetaVersion(namespace);
            if (nsVersion == null)
               throw new RuntimeException("There is no meta-version in namespace " + namespace);
            if (nsVersion.getNamespace().equals(localVersion.getNamespace())) {
               // A local class lets the message include both versions' names, captured from the
               // enclosing final locals.
               class MetaCompException extends RuntimeException
               {
                  MetaCompException(String s)
                  {
                     super("In @metaCompatible(" + nsVersion.getName() + ") "
                           + localVersion.getName() + " definition: " + s);
                  }
               }
               throw new MetaCompException("Invalid referral to the same namespace");
            }
            List<Version> localSyntheticVersions = localVersion.getSyntheticVersions();
            List<Version> nsSyntheticVersions = nsVersion.getSyntheticVersions();
            for (int i = 0; i < localSyntheticVersions.size(); i++) {
               addDirectParent(localSyntheticVersions.get(i), nsSyntheticVersions.get(i));
            }
         }
      }
      _metaParentsUnresolved.clear();
   }

   private static void addDirectParent(Version version, Version parent)
   {
      addDirectParent(version, parent, _directParents.get(version));
   }

   /**
    * Keeps the rule that a version has at most one direct parent in its own namespace, which
    * getNamespaceParent relies on. Parents from other namespaces are unlimited. The reverse child
    * link is added too, so the parent must already be registered.
    */
   private static void addDirectParent(Version version,
         Version parentVersion, Set<Version> directParents)
   {
      String namespace = version.getNamespace();
      if (namespace.equals(parentVersion.getNamespace())) {
         for (Version knownParent : directParents) {
            if (namespace.equals(knownParent.getNamespace())) {
               throw new RuntimeException(
                     "Multiple inheritance from the same namespace: both "
                           + knownParent.getName() + " and "
                           + parentVersion.getName() + " precede "
                           + version.getName());
            }
         }
      }
      directParents.add(parentVersion);
      _directChildren.get(parentVersion).add(version);
   }

   /**
    * Every root other than version0 is hung under version0, so version0 must be registered. Both
    * closures are then computed, with one shared path set for cycle detection.
    */
   private static void resolveHeritage()
   {
      Version evdatixVersion0 = getVersion(VersionUtil.EVDATIX_VERSION_0);
      HashSet<Version> traversePath = new HashSet<Version>();
      for (Version version : _versionMap.values()) {
         // Connect evdatix version0 to top of a hierarchy
         Set<Version> directParents = _directParents.get(version);
         // Any root other than version0 gets version0 as parent so every hierarchy shares one top.
         // Both the parent set and version0's child set are updated.
         if (directParents.isEmpty() && (version != evdatixVersion0)) {
            directParents.add(evdatixVersion0);
            _directChildren.get(evdatixVersion0).add(version);
         }
      }
      for (Version version : _versionMap.values()) {
         findAllNeighbours(version, _directParents, _allParents, traversePath);
         findAllNeighbours(version, _directChildren, _allChildren, traversePath);
      }
   }

   /**
    * Depth-first search with memoization. traversePath holds the current chain of calls, so
    * reaching a version already on it means a cycle, while the removal at the end keeps diamond
    * shapes from being flagged. Example: A→B→version0 gives all(A) = {B} ∪ all(B) = {B, version0}.
    */
   private static Collection<Version> findAllNeighbours(Version version,
         Map<Version, Set<Version>> directNeighbours,
         Map<Version, Set<Version>> allNeighbours, Set<Version> traversePath)
   {
      if (traversePath.contains(version)) {
         throw new RuntimeException("found a cyclic dependency for version "
               + version);
      }
      traversePath.add(version);
      Set<Version> neighbours = allNeighbours.get(version);
      if (neighbours == null) {
         Set<Version> immediateNeighbours = directNeighbours.get(version);
         neighbours = new HashSet<Version>(immediateNeighbours);
         for (Version neighbour : immediateNeighbours) {
            neighbours.addAll(findAllNeighbours(neighbour, directNeighbours,
                  allNeighbours, traversePath));
         }
         allNeighbours.put(version, neighbours);
      }
      traversePath.remove(version);
      return neighbours;
   }

   /**
    * Returns whether the second argument is the first one or one of its ancestors. A non-null
    * version must be registered, because its ancestor set is read directly.
    */
   public static boolean isAncestor(Version version, Version possibleParentVersion)
   {
      return (version == possibleParentVersion)
            || ((version != null) && _allParents.get(version).contains(possibleParentVersion));
   }

   public static boolean isAncestorTargetVersion(Version possibleParentVersion)
   {
      return isAncestor(_targetVersion, possibleParentVersion);
   }

   /**
    * An unknown name yields null, which matches only when there is no target version.
    */
   public static boolean isAncestorTargetVersion(String versionName)
   {
      return isAncestor(_targetVersion, getVersion(versionName));
   }

   /**
    * Tries the exact name, then drops trailing segments one by one. Example: "evdatix.query.sub"
    * tries "evdatix.query", then "evdatix". A hit is cached under the requested name; misses are
    * not cached.
    */
   public static MetaVersion getMetaVersion(String namespace)
   {
      MetaVersion result = _metaVersions.get(namespace);
      if (result != null) {
         return result;
      }
      String packageName = namespace;
      int dotPos;
      while ((dotPos = packageName.lastIndexOf('.')) != -1) {
         packageName = packageName.substring(0, dotPos);
         result = _metaVersions.get(packageName);
         if (result != null) {
            _metaVersions.put(namespace, result);
            return result;
         }
      }
      return null;
   }

   public static Set<Version> getDirectParents(Version version)
   {
      return _directParents.get(version);
   }

   /**
    * The TreeSet uses the version comparator, so ancestors come before descendants and unrelated
    * versions are ordered by name.
    */
   public static Set<Version> getSortedDirectParents(Version version)
   {
      Set<Version> result = new TreeSet<Version>(_versionComparator);
      result.addAll(_directParents.get(version));
      return result;
   }

   private static void setIsDefault(Version version)
   {
      _defaultVersions.add(version);
   }

   public static boolean isDefault(Version version)
   {
      return _defaultVersions.contains(version);
   }

   /**
    * Returns whichever default in the namespace the hash set yields first. A null namespace
    * matches nothing, so it returns null.
    */
   public static Version getDefaultVersion(String namespace)
   {
      for (Version version : _defaultVersions) {
         if (version.getNamespace().equals(namespace)) {
            return version;
         }
      }
      return null;
   }

   /**
    * Counts the version itself as well as all of its descendants.
    */
   public static boolean hasDefaultChild(Version version)
   {
      if (isDefault(version)) {
         return true;
      }
      for (Version child : _allChildren.get(version)) {
         if (isDefault(child)) {
            return true;
         }
      }
      return false;
   }

   /**
    * The option value "hostd" is turned into "vim". A meta version is looked up only when a
    * namespace was given. A missing oldest-supported option yields null.
    */
   private static void processOptions(Map<String, String> options)
   {
      _evdatixNamespace = options.get(EVDATIX_OPTION);
      if ("hostd".equals(_evdatixNamespace)) {
         _evdatixNamespace = "vim";
      }
      if (_evdatixNamespace != null) {
         _metaVersion = getMetaVersion(_evdatixNamespace);
      }
      String maturityLevel = options.get(MATURITY_OPTION);
      if (maturityLevel != null) {
         if (maturityLevel.equals(MATURITY_LEVEL_RELEASED)) {
            _maturityLevel = MaturityLevel.RELEASED;
         } else if (maturityLevel.equals(MATURITY_LEVEL_PROPOSED)) {
            _maturityLevel = MaturityLevel.PROPOSED;
         } else if (maturityLevel.equals(MATURITY_LEVEL_CHANGING)) {
            _maturityLevel = MaturityLevel.CHANGING;
         } else {
            throw new RuntimeException("Unknown maturity level: " + maturityLevel);
         }
      }
      _oldestSupportedVersion = getVersion(options.get(OLDEST_SUPPORTED_OPTION));
   }

   /**
    * Runs only when no oldest version was given and a meta version exists. If the discovered
    * version shares the meta version's wsdl name, it is used as is; it must have a wsdl name.
    */
   private static void setOldestVersion()
   {
      if (_oldestSupportedVersion != null || _metaVersion == null) {
         return;
      }
      Version hierarchyOldest = discoverOldestVersion(_metaVersion);
      if (hierarchyOldest == null) {
         return;
      }
      if (hierarchyOldest.getWsdlName().equals(_metaVersion.getWsdlName())) {
         _oldestSupportedVersion = hierarchyOldest;
         return;
      }
      // Otherwise the walk starts at the newest RELEASED version in the namespace chain, which
      // must exist, and moves back while the next parent still descends from the discovered
      // version. Example: chain M→P→v3→v2→v1, where v2 reaches the discovered version and v1 does
      // not; this gives v2. If the chain ends first, nothing is set.
      Version latest = _metaVersion;
      while (latest.getKind() != Version.Kind.RELEASED) {
         latest = getNamespaceParent(latest);
      }
      if (!isAncestor(latest, hierarchyOldest)) {
         return;
      }
      for (;;) {
         Version next = getNamespaceParent(latest);
         if ((next == null) || !isAncestor(next, hierarchyOldest)) {
            if (next != null) {
               _oldestSupportedVersion = latest;
            }
            return;
         }
         latest = next;
      }
   }

   /**
    * Under apt, a Class-valued element throws MirroredTypeException that carries the name.
    * Annotation.class means the option was not set. Without a value, parent meta versions are
    * searched depth first, and the first result wins.
    */
   private static Version discoverOldestVersion(MetaVersion metaVersion)
   {
      EmitterOptions emitterOptions = metaVersion.getEmitterOptions();
      if (emitterOptions != null) {
         try {
            emitterOptions.oldestSupported();
         } catch (MirroredTypeException mte) {
            String versionName = mte.getQualifiedName();
            // In case of Annotation.class treat it as not specified
            if (!versionName.equals(Annotation.class.getName())) {
               Version result = getVersion(versionName);
               if (result == null) {
                  throw new RuntimeException("Invalid oldest version: " + versionName);
               }
               return result;
            }
         }
      }
      for (Version version : _directParents.get(metaVersion)) {
         // Is Version.MetaVersion ?
         if (version.getKind() != Version.Kind.CHANGING) {
            continue;
         }
         MetaVersion parentMetaVersion = (MetaVersion) version;
         Version result = discoverOldestVersion(parentMetaVersion);
         if (result != null) {
            return result;
         }
      }
      return null;
   }

   /**
    * Applies a default from EmitterOptions only when the namespace has none yet and a meta version
    * exists, using the same mirrored-type pattern as discoverOldestVersion.
    */
   private static void setDefaultVersion()
   {
      if (getDefaultVersion(_evdatixNamespace) != null || _metaVersion == null) {
         return;
      }
      EmitterOptions emitterOptions = _metaVersion.getEmitterOptions();
      if (emitterOptions != null) {
         try {
            emitterOptions.defaultVersion();
         } catch (MirroredTypeException mte) {
            String versionName = mte.getQualifiedName();
            // In case of Annotation.class treat it as not specified
            if (!versionName.equals(Annotation.class.getName())) {
               Version result = getVersion(versionName);
               if (result == null) {
                  throw new RuntimeException("Invalid default version: " + versionName);
               }
               setIsDefault(result);
            }
         }
      }
   }

   /**
    * An explicit target overrides the namespace option. Without a target, a namespace is required
    * and the target is discovered.
    */
   private static void setTargetVersion(String verTarget)
   {
      if (verTarget != null) {
         _targetVersion = getVersion(verTarget);
         if (_targetVersion == null) {
            throw new RuntimeException(verTarget + " is not a valid target version name");
         }
         _evdatixNamespace = _targetVersion.getNamespace();
      } else {
         if (_evdatixNamespace == null || _evdatixNamespace.isEmpty()) {
            throw new RuntimeException("Neither target version not target namespace is specified");
         }
         _targetVersion = discoverTargetVersion();
      }

      // Finish maturity level default if not specified
      if (_maturityLevel == null) {
         _maturityLevel = MaturityLevel.RELEASED;
      }
      setupTargetVersionContext();
   }

   /**
    * Without a meta version, the target is the single latest version of the namespace. With one,
    * it is the last, newest synthetic version, and that list must not be empty.
    */
   private static Version discoverTargetVersion()
   {
      if (_metaVersion == null) {
         return getLatestVersion(_evdatixNamespace);
      }
      if (_maturityLevel == null) {
         _maturityLevel = discoverMaturityLevel(_metaVersion);
      }
      ArrayList<Version> list = _metaVersion.getSyntheticVersions();
      return list.listIterator(list.size()).previous();
   }

   /**
    * DEFAULT means not set, so the parent meta versions are asked depth first. Null is returned if
    * none sets a level.
    */
   private static MaturityLevel discoverMaturityLevel(MetaVersion metaVersion)
   {
      EmitterOptions emitterOptions = metaVersion.getEmitterOptions();
      if (emitterOptions != null && emitterOptions.maturityLevel() != MaturityLevel.DEFAULT) {
         return emitterOptions.maturityLevel();
      }
      for (Version version : _directParents.get(metaVersion)) {
         // Is Version.MetaVersion ?
         if (version.getKind() != Version.Kind.CHANGING) {
            continue;
         }
         MetaVersion parentMetaVersion = (MetaVersion) version;
         MaturityLevel result = discoverMaturityLevel(parentMetaVersion);
         if (result != null) {
            return result;
         }
      }
      return null;
   }

   /**
    * RELEASED moves the target back to the nearest RELEASED version. PROPOSED and CHANGING keep a
    * released target, and otherwise move back to the nearest PROPOSED one. The needed kind must
    * exist in the chain; the lists are rebuilt afterwards.
    */
   static void moveToFilteredVersion()
   {
      switch (_maturityLevel) {
      case RELEASED: {
         while (_targetVersion.getKind() != Version.Kind.RELEASED) {
            _targetVersion = getNamespaceParent(_targetVersion);
         }
         break;
      }
      case PROPOSED:
      case CHANGING: {
         if (_targetVersion.getKind() != Version.Kind.RELEASED) {
            while (_targetVersion.getKind() != Version.Kind.PROPOSED) {
               _targetVersion = getNamespaceParent(_targetVersion);
            }
         }
         break;
      }
      default: {
         throw new RuntimeException("Internal error: unhandled maturity level" + _maturityLevel);
      }
      }
      setupTargetVersionContext();
   }

   static void moveToTargetVersion(Version version)
   {
      // The version is not checked against the registry before the lists are rebuilt.
      _targetVersion = version;
      setupTargetVersionContext();
   }

   /**
    * The list must be built first, because the VersionsPack constructor reads it.
    */
   private static void setupTargetVersionContext()
   {
      initVersionLists();
      _versionsPack = new VersionsPack();
   }

   /**
    * Keeps versions of exactly this namespace that are no version's namespace parent, so
    * extensions in subpackages are ignored. Map order is arbitrary, so a parent is removed from
    * the candidates whether it is seen before or after its child. Example: v1←v2←v3 leaves only
    * v3, while two tips count as branching.
    */
   private static Version getLatestVersion(String namespace)
   {
      String prefix = namespace + '.';
      Set<String> candidateVersions = new HashSet<String>();
      Set<String> nonLatestVersions = new HashSet<String>();

      for (Map.Entry<String, Version> entry : _versionMap.entrySet()) {
         String name = entry.getKey();
         if (!name.startsWith(prefix)) {
            continue;
         }
         Version version = entry.getValue();
         if (!namespace.equals(version.getNamespace())) {
            // Extension
            continue;
         }
         Version parent = getNamespaceParent(version);
         if (parent != null) {
            String parentName = parent.getName();
            nonLatestVersions.add(parentName);
            candidateVersions.remove(parentName);
         }
         if (!nonLatestVersions.contains(name)) {
            candidateVersions.add(name);
         }
      }
      if (candidateVersions.size() > 1) {
         StringBuilder sb = new StringBuilder("Version branching is not allowed. EVDATIX namespace: ");
         sb.append(namespace);
         sb.append(", candidate versions:");
         for (String s : candidateVersions) {
            sb.append(' ');
            sb.append(s);
         }
         throw new RuntimeException(sb.toString());
      }
      Iterator<String> it = candidateVersions.iterator();
      if (!it.hasNext()) {
         throw new RuntimeException("Can not find latest version for " + _evdatixNamespace + " EVDATIX");
      }
      return getVersion(it.next());
   }

   public static ArrayList<Version> enumerateVersions()
   {
      return _versionList;
   }

   /**
    * The starting point depends on maturity. RELEASED starts at the parent of the first synthetic
    * version, which is the newest released one. PROPOSED and CHANGING start at the newest
    * synthetic version of that kind, and without a meta version the namespace's latest is used.
    */
   private static void initVersionLists()
   {
      Version version = null;
      if (_metaVersion != null) {
         ArrayList<Version> list = _metaVersion.getSyntheticVersions();
         switch (_maturityLevel) {
         case RELEASED: {
            // Skip proposed versions
            version = getNamespaceParent((Version) list.listIterator().next());
            break;
         }
         case PROPOSED: {
            version = scanForVersion(list, Version.Kind.PROPOSED);
            break;
         }
         case CHANGING: {
            version = scanForVersion(list, Version.Kind.CHANGING);
            break;
         }
         default: {
            throw new RuntimeException("Internal error: unhandled maturity level" + _maturityLevel);
         }
         }
      } else {
         version = getLatestVersion(_evdatixNamespace);
      }
      // Steps back while the target is still a strict ancestor, so the list starts at the target
      // when the target lies on this chain.
      while (_allParents.get(version).contains(_targetVersion)) {
         version = getNamespaceParent(version);
      }
      _versionList = new ArrayList<Version>(16);
      // Walks the namespace chain and skips LEGACY versions. Example: M→P→v3→v2→v1 with target v3
      // and oldest v2 gives [v3, v2].
      do {
         if (version.getKind() != Version.Kind.LEGACY) {
            _versionList.add(version);
         }
         if (version == _oldestSupportedVersion) {
            break;
         }
         version = getNamespaceParent(version);
      } while (version != null);
   }

   /**
    * Scans from the newest end; if no version of that kind exists, previous() throws
    * NoSuchElementException.
    */
   private static Version scanForVersion(ArrayList<Version> list, Version.Kind kind)
   {
      Version version;
      ListIterator<Version> it = list.listIterator(list.size());
      do {
         version = it.previous();
      } while (version.getKind() != kind);
      return version;
   }

   static VersionsPack getVersionsPack()
   {
      return _versionsPack;
   }

   /**
    * At most one parent shares the namespace, as addDirectParent enforces. Null means the version
    * starts its namespace chain.
    */
   public static Version getNamespaceParent(Version version)
   {
      String namespace = version.getNamespace();
      for (Version parent : _directParents.get(version)) {
         if (namespace.equals(parent.getNamespace())) {
            return parent;
         }
      }
      return null;
   }

   private static boolean _twoOperationsForTaskMethod = false;

   public static boolean getTwoOperationsForTaskMethod()
   {
      return _twoOperationsForTaskMethod;
   }

   public static void setTwoOperationsForTaskMethod(boolean twoOperations)
   {
      _twoOperationsForTaskMethod = twoOperations;
   }

   /*
    * Orders ancestors before their descendants and unrelated versions by name.
    */
   public static Comparator<Version> getVersionComparator()
   {
      return _versionComparator;
   }

   private static class VersionComparator implements Comparator<Version>
   {
      /**
       * Valid only after resolveHeritage, because isAncestor reads the ancestor sets. A descendant
       * compares greater, so ancestors sort first.
       */
      public int compare(Version v1, Version v2)
      {
         if (VersionUtil.isAncestor(v1, v2)) {
            return 1;
         }
         if (VersionUtil.isAncestor(v2, v1)) {
            return -1;
         }
         return v1.getName().compareTo(v2.getName());
      }
   }

   private static VersionComparator _versionComparator = new VersionComparator();

   /**
    * version0 must be registered, because resolveHeritage makes it the common root.
    */
   public static final String EVDATIX_VERSION_0         = "evdatix.version.version0";
   public static final String EVDATIX_VERSION_1         = "evdatix.version.version1";
   public static final String QUERY_VERSION_1         = "evdatix.query.version.version1";
   public static final String REFLECT_VERSION_1       = "evdatix.reflect.version.version1";

   /*
    * APT options
    */
   public static final String MATURITY_OPTION         = "maturity";
   public static final String MATURITY_LEVEL_RELEASED = "released";
   public static final String MATURITY_LEVEL_PROPOSED = "proposed";
   public static final String MATURITY_LEVEL_CHANGING = "changing";
   public static final String EVDATIX_OPTION            = "evdatix";
   public static final String OLDEST_SUPPORTED_OPTION = "oldest-supported";
   public static final String COMPAT_FILENAME_OPTION  = "compat-filename";
}
