/*
 * Generates Java source from EVDATIX type declarations. The output covers annotation types and a
 * versions class for each version, interfaces or struct classes for data objects, enums and
 * managed objects, implementation classes, and two Spring bean context XML files. The emitter runs
 * in order: the constructor, then processOptions to read the flags, then emitObjects. emitObjects
 * checks the backward-compatibility version, writes the version files, writes the interface form
 * and then the implementation form of each object, and writes the context files last. As files are
 * written, the emitters add names to _vmodltypes, _vmodlversions and _dataObjectDefaultImpl, and
 * the context files read those collections. Nested types are written inline in their container's
 * open file by recursion, with indent and unindent kept in balance. Deprecation and auditing
 * annotations come from the mirror type declarations found through _env.
 */
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import evdatix.DataObject;
import evdatix.DynamicData;
import evdatix.ManagedObject;
import evdatix.internal;
import evdatix.localizable;
import evdatix.service;
import evdatix.silent;

/**
 * Emits Java binding interfaces and implementation classes for EVDATIX types.
 */
public class JavaServerEmitter extends EvdatixEmitter {
   /*
    * Emitter options:
    *   -java-do-type=struct   Emit DO as a class instead as a interface/implementation pair
    *   -java-mo-type=async    Omit synchronous method in MO interface
    *   -java-hide-moref=true  Don't emit MoRef property in DO (and its implementation)
    *   -root-context=package.subpackage  package name (dot delimited) to hold context-generated files
    *   -java-do-persistence   build helper methods to persist Data Objects
    *   -java-hide-internal-versions Don't emit internal versions
    *   -java-backward-compat  Generate backwards compatible overloads
    */
   private static String DO_TYPE_OPTION = "do-type";
   /**
    * Option keys and values compared against _emitterOptions in processOptions. Keys and the
    * "struct" and "true" values are matched with equals, so they are case-sensitive. The mo-type
    * and do-persistence values are parsed case-insensitively by their enums.
    */
   private static String DO_TYPE_STRUCT = "struct";
   private static String MO_TYPE_OPTION = "mo-type";
   private static String HIDE_MOREF_OPTION = "hide-moref";
   private static String DO_PERSISTENCE_OPTION = "do-persistence";
   public static String HIDE_INTERNAL_VERSIONS = "hide-internal-versions";
   private static String BACKWARD_COMPAT = "backward-compat";
   private static String HIDE_MOREF_TRUE = "true";
   private static String HIDE_INTENRAL_VERSIONS_TRUE = "true";
   /**
    * Package prefix for built-in evdatix types. Together with isBuiltInEvdatixType, it sends a
    * name such as "evdatix.DynamicData" to this framework binding package instead of the user
    * package prefix.
    */
   private static final String CORE_BINDING_PACKAGE_NAME = "com.vmware.vim.binding.";
   /**
    * Text that the generated toString writes in place of a non-null secret primitive property, so
    * its value never appears in the string.
    */
   private static String SECRET_FIELD_VALUE = "(not shown)";
   private static final String KEY_PROP_NAME = "key";

   /**
    * Chooses which accessors managed-object interfaces get. SYNC gives only blocking getters and
    * methods, ASYNC gives only the forms that take a Future completion argument, and BOTH gives
    * the two side by side.
    */
   private enum MoTypeOption {
      SYNC, ASYNC, BOTH;

      /**
       * A null value, meaning the option is absent, selects ASYNC. Matching ignores case, so
       * "Both" or "BOTH" both give BOTH. Any other text throws IllegalArgumentException, and the
       * message lists the three lowercase names.
       */
      public static MoTypeOption parse(String value) {
         if (value == null) {
            return ASYNC;
         } else if (SYNC.name().equalsIgnoreCase(value)) {
            return SYNC;
         } else if (ASYNC.name().equalsIgnoreCase(value)) {
            return ASYNC;
         } else if (BOTH.name().equalsIgnoreCase(value)) {
            return BOTH;
         } else {
            throw new IllegalArgumentException(String.format(
               "For java-%1$s acceptable values are %2$s, %3$s and %4$s",
                  MO_TYPE_OPTION, SYNC.name().toLowerCase(),
                  ASYNC.name().toLowerCase(), BOTH.name().toLowerCase()));
         }
      }
   }

   /**
    * EXTERNALIZE makes data objects Externalizable through XML marshalling. SERIALIZE, the
    * default, only adds writeObject and readObject when some managed properties are hidden as
    * transient.
    */
   private enum PersistOption {
      EXTERNALIZE, SERIALIZE;

      /**
       * A null value selects SERIALIZE. Matching ignores case, and unknown text throws
       * IllegalArgumentException, which ends option processing.
       */
      public static PersistOption parse(String value) {
         if (value == null) {
            return SERIALIZE;
         } else if (EXTERNALIZE.name().equalsIgnoreCase(value)) {
            return EXTERNALIZE;
         } else if (SERIALIZE.name().equalsIgnoreCase(value)) {
            return SERIALIZE;
         } else {
            throw new IllegalArgumentException(String.format(
               "For java-%1$s acceptable values are %2$s and %3$s",
                  DO_PERSISTENCE_OPTION, EXTERNALIZE.name().toLowerCase(),
                  SERIALIZE.name().toLowerCase()));
         }
      }
   }

   /**
    * Version of the context files being generated
    */
   private enum ContextVersion {
     /**
      * The suffix is appended to the context file name, so V1 writes "context.xml" and V2 writes
      * "context_v2.xml". V1 lists the type names; V2 maps WSDL names to classes.
      */
     V1(""), V2("_v2");
     private final String _suffix;
     ContextVersion(String suffix) {
        _suffix = suffix;
     }
     public String getSuffix() {
        return _suffix;
     }
   }

   // -- User specified flags
   private String _javaVmomiPath;
   /**
    * Output paths are relative. Interfaces, version annotations and context files go under
    * "java/interface/", and implementation classes go under "java/impl/".
    */
   private String _interfacePath;
   private String _implPath;
   private String _packagePrefix;
   private String _rootContext;

   /**
    * When true, data objects become concrete classes with public fields and no separate Impl
    * class. Both emitDataObjectImpl and emitManagedObjectImpl return early in this mode.
    */
   private boolean _structDataObjects;
  
   /**
    * Stays null until processOptions runs. The managed property and method emitters compare
    * against it, so processOptions must run before emitObjects.
    */
   private MoTypeOption _moType;

   private PersistOption _persistence;

   private boolean _hideMoRef;

   /**
    * When true, each version is emitted a second time as an internal variant, and a second
    * versions class is written under an ".internal" package.
    */
   private boolean _emitInternalVersions;

   private String _filename;
   
   // -- used for the Spring context files
   private ArrayList<String> _vmodltypes = new ArrayList<String>();
   /**
    * _vmodltypes holds the fully qualified names of top-level interfaces and enums, and
    * _vmodlversions holds the names of version annotations. Both are appended as files are written
    * and sorted in place just before being listed in the context files.
    */
   private ArrayList<String> _vmodlversions = new ArrayList<String>();
   /**
    * Maps the '$'-separated binary name of each non-fault data object to its default
    * implementation. In struct mode the class maps to itself; otherwise it maps to its Impl class.
    * HashMap iteration makes the order of the written entries unspecified.
    */
   private Map<String, String> _dataObjectDefaultImpl = new HashMap<String, String>();

   private boolean _backwardCompatible = false;
   /**
    * Resolved from _backwardCompatVersionName at the start of emitObjects. It stays null when the
    * backward-compat option is absent, and then no overloads or extra constructors are generated.
    */
   private Version _backwardCompatVersion = null;
   private String _backwardCompatVersionName;
   private APIAudit _apiAuditingType;
   /**
    * Upper-cases the namespace with the ROOT locale, so the result does not depend on the default
    * locale, and replaces dots with underscores. A namespace "a.b" gives "A_B", the prefix of
    * every constant in the versions class.
    */
   private String _servicePrefix;
   
   

   /**
    * Sets defaults only. _moType and _persistence stay null, and _rootContext stays unset, until
    * processOptions runs.
    */
   JavaServerEmitter(EvdatixApf evdatixApf, String packagePrefix) {
      super(evdatixApf);
      _packagePrefix = packagePrefix;
      _filename = "java/";
      _javaVmomiPath = _filename;
      _interfacePath = _javaVmomiPath + "interface/";
      _implPath = _javaVmomiPath + "impl/";
      _structDataObjects = false; // emit interfaces by default
      _emitInternalVersions = true;
      setHideInternalDecls(false);
      // The APIAUDIT system property is read once here, and null is passed when it is not set. The
      // resulting mode decides whether @internal or @Deprecated source declarations produce the
      // @Deprecated annotation.
      String apiAuditOption = System.getProperty("APIAUDIT", null);
      _apiAuditingType = APIAudit.initAPIAuditing(apiAuditOption);
   }

   @Override
   public boolean isBindingEmitter() {
      return true;
   }

   @Override
   public void processOptions() {
      // A missing root-context option stops processing with a RuntimeException, because both
      // context file paths are built from this dotted package.
      _rootContext = _emitterOptions.get("root-context");
      if (_rootContext == null) {
         throw new RuntimeException("root-context option required");
      }

      // Only the exact value "struct" turns on struct data objects; any other value leaves the
      // interface and implementation pair.
      _structDataObjects = DO_TYPE_STRUCT.equals(_emitterOptions.get(DO_TYPE_OPTION));
      _moType = MoTypeOption.parse(_emitterOptions.get(MO_TYPE_OPTION));
      _hideMoRef = HIDE_MOREF_TRUE.equals(_emitterOptions.get(HIDE_MOREF_OPTION));
      _persistence = PersistOption.parse(_emitterOptions.get(DO_PERSISTENCE_OPTION));
      // Internal versions are emitted unless the option is exactly "true", so an absent option
      // keeps them.
      _emitInternalVersions = !HIDE_INTENRAL_VERSIONS_TRUE.equals(_emitterOptions
         .get(HIDE_INTERNAL_VERSIONS));
      // The presence of the key is enough to turn the mode on. Its value is only resolved to a
      // Version later, in emitObjects.
      if (_emitterOptions.containsKey(BACKWARD_COMPAT)) {
         _backwardCompatible = true;
         _backwardCompatVersionName = _emitterOptions.get(BACKWARD_COMPAT);
      }
      _servicePrefix = VersionUtil.getEvdatixNamespace().toUpperCase(java.util.Locale.ROOT).replace('.', '_');
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects) {

      // The name is resolved here and not in processOptions, so the version lookup happens only
      // when emission starts.
      if (_backwardCompatible) {
         _backwardCompatVersion = VersionUtil.getVersion(_backwardCompatVersionName);
      }

      /*
       * validate specified backward compatability version
       */
      if (_backwardCompatVersion != null
            && !VersionUtil.isAncestor(VersionUtil.getTargetVersion(), _backwardCompatVersion)) {
         // Stops generation when isAncestor does not relate the target version to the
         // compatibility version. The message describes this case as a compatibility version newer
         // than the target.
         throw new RuntimeException("Backward compatibility version is greater than target version");
      }

      // Versions are written before any object. Each written version name is collected into
      // _vmodlversions for the context files.
      emitVersions();
      // The public versions class is always written. The internal one follows only when internal
      // versions are enabled.
      emitVersionInfo(false); // versions.java for public versions only

      if (_emitInternalVersions) {
         emitVersionInfo(true);
      }
      
      for (EvdatixType.Object obj : objects) {
         // Types in the evdatix package come from the framework binding and are never generated
         // here.
         if (!obj.getPackage().equals("evdatix") && _serviceUtil.isObjectFromTargetService(obj)) {
            // The interface form is written first, and emitDataObject fills
            // _dataObjectDefaultImpl. The implementation form follows, and both methods recurse
            // into nested types themselves.
            emitObject(obj);
            emitObjectImpl(obj);
         }
      }

      /**
       * Emit both versions of the context config file.
       */
      emitXmlConfigFile(objects, ContextVersion.V1);
      // The context files are written last because they list what the object emitters collected.
      // V1 and V2 share the same collections.
      emitXmlConfigFile(objects, ContextVersion.V2);
   }

   /**
    * Emits @Deprecated for a deprecated declaration, or for an internal one
    * when internal API auditing is enabled.
    *
    * @return whether the annotation was emitted
    */
   private boolean emitDeprecatedOrAPIAuditingAnnotation(Declaration decl) {
      // In INTERNAL auditing mode, @internal declarations get @Deprecated and real @Deprecated is
      // not consulted. In every other mode only @Deprecated declarations get it. Callers use the
      // returned flag to skip a second member-level annotation when the type already received one.
      String annotation = null;
      boolean isAnnotated = false;
      switch (_apiAuditingType) {
         case INTERNAL:
            if (decl.getAnnotation(internal.class) != null) {
               annotation = "@Deprecated";
            }
            break;
         default:
            if (decl.getAnnotation(Deprecated.class) != null) {
               annotation = "@Deprecated";
            }
      }
      if (annotation != null) {
         emitLine(annotation);
         isAnnotated = true;
      }
      return isAnnotated;
   }
   
  
   /**
    * A deprecated type annotates every method, so member lookup happens only when the type
    * produced nothing. Methods are matched by simple name, and the first match decides, so
    * overloads share one result. Any failure is printed to standard error and emission continues
    * without the annotation.
    */
   private void emitDeprecatedOrAPIAuditingAnnotation(EvdatixType.Object obj, EvdatixType.Method method) {
      try {
         String className = obj.getQualifiedEvdatixType();
         TypeDeclaration decl = _env.getTypeDeclaration(className);
         if (decl != null) {
            boolean isAnnotated = emitDeprecatedOrAPIAuditingAnnotation(decl);
            if (!isAnnotated) {
               Collection<? extends MethodDeclaration> methods = decl.getMethods();
               for(MethodDeclaration amethod : methods) {
                  if(amethod.getSimpleName().equals(method.getName())) {
                     emitDeprecatedOrAPIAuditingAnnotation(amethod);
                     break;
                  }
               }
            }
         }
      } catch (Exception e) {
         System.err.println("Failed to emit depreated or API auditing annotation: " + e.getMessage());
      }
   }

   private void emitDeprecatedOrAPIAuditingAnnotation(EvdatixType.Object obj, EvdatixType.ManagedProperty inputProp) {
      try {
         String className = obj.getQualifiedEvdatixType();
         TypeDeclaration decl = _env.getTypeDeclaration(className);
         if (decl != null) {
            boolean isAnnotated = emitDeprecatedOrAPIAuditingAnnotation(decl);
            if (!isAnnotated) {
               Collection<FieldDeclaration> props = decl.getFields();

               for (FieldDeclaration aprop : props) {
                  if (aprop.getSimpleName().equals(inputProp.getName())) {
                     emitDeprecatedOrAPIAuditingAnnotation(aprop);
                     break;
                  }
               }
            }
         }
      } catch (Exception e) {
         System.err.println("Failed to emit depreated or API auditing annotation: " + e.getMessage());
      }
	   }
	   

   /**
    * Writes one import statement, such as "import a.b.*;".
    */
   private void emitImport(String importPackage) {
      emitLine("import " + importPackage + ";");
   }

   private void emitImportEvdatix() {
      emitImport("com.vmware.vim.binding.evdatix.*");
   }

   /**
    * Root context "a.b" with V2 gives "java/interface/a/b/context_v2.xml". Calling super.beginFile
    * skips the "// DO NOT modify" header that the overriding beginFile adds, which would otherwise
    * come before the XML declaration.
    */
   private void emitXmlConfigFile(ArrayList<EvdatixType.Object> objects, ContextVersion contextVersion) {
      String contextPath = _interfacePath +
         _rootContext.replace('.', '/') + "/context" + contextVersion.getSuffix() + ".xml";
      super.beginFile(contextPath);
      emitLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      emitLine("<beans xmlns=\"http://www.springframework.org/schema/beans\"");
      indent();
      emitLine("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
      emitLine("xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans-2.0.xsd\">");
      unindent();
      emitLine("<bean name=\"context\" class=\"com.vmware.vim.vmomi.core.types.impl.EvdatixContextLoader\">");
      indent();
      // The hideMoRef property is written only when MoRefs are hidden; when it is absent, the
      // loader keeps its own default.
      if(_hideMoRef) {
         emitLine("<property name=\"hideMoRef\" value=\"true\" />");
      }
      if (contextVersion == ContextVersion.V1) {
         emitLine("<property name=\"evdatixTypeContext\">");
         indent();
         emitLine("<list>");
         indent();
         // Sorting mutates the field itself, so it is already sorted when the V2 pass runs. The V2
         // pass skips this list anyway.
         Collections.sort(_vmodltypes);
         for(String type : _vmodltypes) {
            emitLine("<value>" + type + "</value>");
         }
         unindent();
         emitLine("</list>");
         unindent();
         emitLine("</property>");
      } else {
         // V2 maps WSDL names to classes instead of listing type names. It walks objects with the
         // same filter as emitObjects, so it covers exactly the generated types, including nested
         // ones.
         emitLine("<property name=\"wsdlNameContext\">");
         indent();
         emitLine("<map>");
         indent();
         for (EvdatixType.Object obj: objects) {
            if (!obj.getPackage().equals("evdatix") && _serviceUtil.isObjectFromTargetService(obj)) {
                emitXmlNestedObjects(obj, obj);
            }
         }
         unindent();
         emitLine("</map>");
         unindent();
         emitLine("</property>");
      }

      emitLine("<property name=\"evdatixDataObjects\">");
      indent();
      emitLine("<map>");
      indent();
      // Entries come from a HashMap, so their order is unspecified. The list is identical in both
      // context versions.
      for(String object : _dataObjectDefaultImpl.keySet()) {
         emitLine("<entry key=\"" + object + "\" value=\"" +
                  _dataObjectDefaultImpl.get(object) +"\"/>");
      }
      unindent();
      emitLine("</map>");
      unindent();
      emitLine("</property>");

      emitLine("<property name=\"evdatixVersionContext\">");
      indent();
      emitLine("<list>");
      indent();
      // Versions are sorted so that the list is ordered by name and does not depend on the order
      // in which versions were emitted.
      Collections.sort(_vmodlversions);
      for(String ver : _vmodlversions) {
         emitLine("<value>" + ver + "</value>");
      }
      unindent();
      emitLine("</list>");
      unindent();
      emitLine("</property>");

      unindent();
      emitLine("</bean>");
      emitLine("</beans>");
      super.endFile();
   }

   /**
    * Each nested type's WSDL name maps to its outermost top-level class, not to its own nested
    * class. For example, Inner nested in Outer in package p gives key Inner's WSDL name and value
    * prefix.p.Outer. The recursion depth follows the nesting depth.
    */
   private void emitXmlNestedObjects(EvdatixType.Object outerObj, EvdatixType.Object currObj) {
      emitLine("<entry key=\"" + currObj.getWsdlName()
         + "\" value=\"" + _packagePrefix + "." + outerObj.getPackage() +  "." + outerObj.getClassName() + "\"/>");
      for (EvdatixType.Object nestedObj: currObj.getNestedList()) {
         emitXmlNestedObjects(outerObj, nestedObj);
      }
   }

   private void emitVersion(Version ver, boolean internal) {
      String packageName = ver.getPackage();
      String wsdlName = ver.getWsdlName();

      service svc = null;
      try {
         // A failed service lookup leaves svc null. The version is then written without @service
         // and without the namespace consistency warning.
         svc = _serviceUtil.getService(ver);
      } catch (Exception ex) {
         /* ignore */
      }

      if (internal) {
         packageName = packageName + ".internal";
      }

      // Only a warning is printed on a mismatch; generation still continues with the version's own
      // WSDL name.
      if ((svc != null) && wsdlName != null && !wsdlName.isEmpty() && !svc.namespace().equals(wsdlName)) {
        System.out.println(String.format(
           "WARNING: Inconsistent version @wsdlName with the service namespace for %1$s.%2$s",
            packageName,
            ver.getSimpleName()));
      }
      String packagePath = wrapPackageName(packageName).replace('.', '/');
      // The collected name uses the possibly ".internal" package, so both variants of a version
      // appear in the context files.
      _vmodlversions.add(wrapPackageName(packageName) + "." + ver.getSimpleName());

      beginFile(_interfacePath + packagePath + "/" + ver.getSimpleName() + ".java");
      emitLine("package " + wrapPackageName(packageName) + ";");
      emitLine("import java.lang.annotation.*;");
      emitImportEvdatix();
      emitLine();

      if (ver.getVersionId() != null) {
         emitLine("@versionId(\"" + ver.getVersionId() + "\")");
      }

      if (ver.getDisplayName() != null) {
         emitLine("@displayName(\"" + ver.getDisplayName() + "\")");
      }

      if (wsdlName != null && wsdlName.length() > 0) {
         if (internal) {
            wsdlName = "internal" + wsdlName;
         }
         emitLine("@wsdlName(\"" + wsdlName + "\")");
      }

      if (internal) {
         emitLine("@internal");
      }

      /**
       * @compatible annotation
       */
      if (VersionUtil.getDirectParents(ver) != null) {
         // The HashSet drops duplicate parents, and its iteration order decides the order of the
         // classes in @compatible.
         HashSet<Version> parents = new HashSet<Version>(
           VersionUtil.getDirectParents(ver));
         if (internal) {
            parents.add(ver);
         }
         // The count goes down to place separators. With three parents, ", " follows the first two
         // and not the last.
         int length = parents.size();
         if (length > 0) {
           emitPartial("@compatible({");
           for (Version version: parents) {
              emitPartial(wrapPackageName(version.getName()), ".class");
              if (--length > 0) emitPartial(", ");
           }
           emitLine("})");
         }
      }

      /**
       * @service annotation
       */
      if (svc != null) {
         emitPartial("@service(name=\"");
         emitPartial(svc.name());
         emitPartial("\", namespace=\"");
         emitPartial(svc.namespace());
         emitLine("\")");
      }

      emitLine("@Documented");
      emitLine("@Retention(value=RetentionPolicy.RUNTIME)");
      emitLine("public @interface " + ver.getSimpleName() + " {}");
      endFile();
   }

   /**
    * Only versions that isAncestor relates to the target and whose package belongs to the target
    * service are written; all others are skipped.
    */
   private void emitVersions() {
      Collection<Version> versions = VersionUtil.getVersions();
      Version target = VersionUtil.getTargetVersion();

      for (Version ver : versions) {
         if (VersionUtil.isAncestor(target, ver) &&
             _serviceUtil.isPackageFromTargetService(ver.getPackage())) {
            emitVersion(ver, false);
            if (_emitInternalVersions) {
               emitVersion(ver, true);
            }
         }
      }
   }

   /**
    * Annotations taken from the type itself. Link types name their target class with '$' for
    * nested types, a managed type names its object class, and the collection kind comes last.
    */
   private void emitAnnotations(EvdatixType type) {
      if (type.isLink()) {
         emitLine("@link");
         emitLine("@linkType(\"", resolveClass(type.getObject(), '$'), "\")");
      }
      if (type.isLinkable()) {
         emitLine("@linkable");
      }
      if (type.isManaged()) {
         emitLine("@managedObjectType(\"", resolveManagedObjectType(type), "\")");
      }
      if (type.isSecret()) {
         emitLine("@secret");
      }
      emitCollectionAnnotations(type, false);
   }

   private void emitAnnotations(EvdatixType.Object obj) {
      emitLine("@versionClass(", wrapPackageName(obj.getVersion().getName()), ".class)");
      emitLine("@wsdlName(\"", obj.getWsdlName(), "\")");
      
      String className = obj.getQualifiedEvdatixType();
      TypeDeclaration decl = _env.getTypeDeclaration(className);
      if (decl != null) {
         emitDeprecatedOrAPIAuditingAnnotation(decl);
      }
   }

   /**
    * The annotations for the asynchronous getter, or for the synchronous getter in SYNC mode. The
    * managed property is always read-only, and the deprecation lookup runs last.
    */
   private void emitAnnotations(EvdatixType.Object parentObject, EvdatixType.ManagedProperty obj) {
      emitLine("@readonly ");
      emitLine("@name(\"", obj.getName(), "\")");
      if (obj.getPrivilegeId() != null) {
         emitLine("@privilege(\"", obj.getPrivilegeId(), "\") ");
      }
      emitLine("@versionClass(", wrapPackageName(obj.getVersion().getName()), ".class)");
      if(obj.getType().isOptional()) {
          emitLine("@optional ");
      }
      if(obj.getType().isManaged()) {
          emitLine("@managedObjectType(\"" + resolveManagedObjectType(obj.getType()) + "\") ");
      }
      emitCollectionAnnotations(obj.getType(), false);
	  emitDeprecatedOrAPIAuditingAnnotation(parentObject, obj);
   }

   /**
    * Parameter annotations, written only on main methods and never on backward-compatibility
    * overloads.
    */
   private void emitAnnotations(EvdatixType.Parameter param) {
      emitLine("@name(\"", param.getName(), "\") ");
      if (param.getResourceName() != null) {
         emitLine("@resource(\"" + param.getResourceName() + "\")");
      }
      emitLine("@versionClass(", wrapPackageName(param.getVersion().getName()), ".class)");
      if(param.getType().isOptional()) {
          emitLine("@optional ");
      }
      if(param.getType().isManaged()) {
          emitLine("@managedObjectType(\"" + resolveManagedObjectType(param.getType()) + "\") ");
      }
      if (param.getPrivilegeId() != null) {
         emitLine("@privilege(\"", param.getPrivilegeId(), "\")");
      }
      if (param.getType().isSecret()) {
         emitLine("@secret");
      }
      emitCollectionAnnotations(param.getType(), false);
   }

   private void emitAnnotations(EvdatixType.ManagedObject mo) {
      emitAnnotations((EvdatixType.Object) mo);
      if (mo.isSessionSpecific()) {
         emitLine("@sessionSpecific");
      }
   }

   private void emitAnnotations(EvdatixType.Object obj, EvdatixType.Property prop) {
      emitAnnotations(prop.getType());
      if (prop.getResourceName() != null) {
         emitLine("@resource(\"" + prop.getResourceName() + "\")");
      }
      if (isOptionalProperty(prop.getType(), obj.getVersion(), prop.getVersion())) {
         emitLine("@optional");
      }
      emitLine("@versionClass(", wrapPackageName(prop.getVersion().getName()), ".class)");
      if (prop.getPrivilegeId() != null) {
         emitLine("@privilege(\"", prop.getPrivilegeId(), "\") ");
      }
      
      // @silent and @localizable are copied from the matching source field. Field-level
      // deprecation is checked only when the type itself was not annotated. Any exception in the
      // lookup is ignored, and then these annotations are simply left out.
      try {
         String className = obj.getQualifiedEvdatixType();
         TypeDeclaration decl = _env.getTypeDeclaration(className);
         if (decl != null) {
            Collection<FieldDeclaration> props = decl.getFields();
            boolean isAnnotated = emitDeprecatedOrAPIAuditingAnnotation(decl);
            
            for(FieldDeclaration aprop : props) {
               if(aprop.getSimpleName().equals(prop.getName())) {
                  if (aprop.getAnnotation(silent.class) != null) {
                     emitLine("@silent");
                  }
                  
                  if (aprop.getAnnotation(localizable.class) != null) {
                     emitLine("@localizable");
                  }
                  if (!isAnnotated) {
                	  emitDeprecatedOrAPIAuditingAnnotation(aprop);
                  }
                  break;
               }
            }
         }
      } catch (Exception e) { }
   }

   private void emitAnnotations(EvdatixType.Object obj, EvdatixType.Method method) {
      emitLine("@versionClass(", wrapPackageName(method.getVersion().getName()), ".class)");
      emitLine("@wsdlName(\"", method.getWsdlName(), "\")");
      if (method.getResourceName() != null) {
         emitLine("@resource(\"" + method.getResourceName() + "\")");
      }
      if (method.getPrivilegeId() != null) {
         emitLine("@privilege(\"", method.getPrivilegeId(), "\") ");
      } else if (method.isDynamicPrivs()) {
         emitLine("@privilege(\"dynamic\")");
      } else {
         emitSubprivilege(method);
      }
      if (method.isTask()) {
         emitLine("@task");
      }
      if (method.isInternal()) {
         emitLine("@internal");
      }
      if (method.isMultibody()) {
         emitLine("@multibody");
      }
      emitCollectionAnnotations(method.getReturnType(), false);
      
      List<EvdatixType.DataObject> faults = method.getFaultList();
      if (faults != null && faults.size() > 0) {
         emitPartial("@faults({");
         boolean isFirst = true;
         for (EvdatixType.DataObject fault : faults) {
            if (!isFirst) {
               emitPartial(", ");
            } else {
               isFirst = false;
            }
            emitPartial("\"", fault.getWsdlName(), "\"");
         }
         emitLine("})");
      }
      
      emitDeprecatedOrAPIAuditingAnnotation(obj, method);
   }

   /**
    * Untyped managed references fall back to the framework ManagedObject name; typed ones use the
    * '$'-separated binary name of their object class.
    */
   private String resolveManagedObjectType(EvdatixType type) {
      EvdatixType.Object obj = type.getObject();
      if(obj == null) {
         return wrapPackageName("evdatix.ManagedObject");
      }
      return resolveClass(type.getObject(), '$');
   }

   /**
    * Any other object kind produces no interface output.
    */
   private void emitObject(EvdatixType.Object obj) {
      if (obj instanceof EvdatixType.DataObject) {
         emitDataObject((EvdatixType.DataObject)obj);
      } else if (obj instanceof EvdatixType.Enum) {
         emitEnumType((EvdatixType.Enum)obj);
      } else if (obj instanceof EvdatixType.ManagedObject) {
         emitManagedObject((EvdatixType.ManagedObject)obj);
      }
   }

   /**
    * Enums have no implementation class, so only data objects and managed objects are dispatched.
    */
   private void emitObjectImpl(EvdatixType.Object obj) {
      if (obj instanceof EvdatixType.DataObject) {
         emitDataObjectImpl((EvdatixType.DataObject)obj);
      } else if (obj instanceof EvdatixType.ManagedObject) {
         emitManagedObjectImpl((EvdatixType.ManagedObject)obj);
      }
   }


   /**
    * Prefixes the package name with the binding package prefix; built-in
    * evdatix types get the framework binding package instead.
    */
   private String wrapPackageName(String packageName) {
      // evdatix names go to the framework binding package instead of the package prefix. "evdatix.X"
      // gives "com.vmware.vim.binding.evdatix.X".
      if (isBuiltInEvdatixType(packageName)) {
         return getBuiltInClassName(packageName);
      }

      // With prefix "x.y", "vim.Foo" becomes "x.y.vim.Foo".
      return _packagePrefix + "." + packageName;
   }
   
   private String wrapImplPackageName(String packageName) {
      // Here any name starting with "evdatix" counts, not only "evdatix.". wrapPackageName needs the
      // dot.
      if (packageName.startsWith("evdatix")) {
         return "com.vmware.vim.binding.impl." + packageName;
      }
      // With prefix "x.y", "vim" becomes "x.y.impl.vim", which is where emitDataObjectImpl and
      // emitManagedObjectImpl write.
      return _packagePrefix + ".impl." + packageName;
   }
   
   /**
    * Any evdatix in the package namespace "evdatix." must
    * come from framework binding and not the specific binding
    * geneated using the evdatix.
    */
   private boolean isBuiltInEvdatixType(String name) {
      // The trailing dot keeps a name such as "evdatixfoo.X" in the user package space.
      return name.startsWith("evdatix.");
   }

   /**
    * Add in the framework binding prefix to the package if needed.
    */
   private String getBuiltInClassName(String name) {
      if (isBuiltInEvdatixType(name)) {
         return CORE_BINDING_PACKAGE_NAME + name;
      }

      return name;
   }
   
   /**
    * Identify framework class implementation
    */
   private String getBuiltInClassImpl(String name) {
      // "evdatix.DynamicData" becomes the framework prefix followed by
      // "impl.evdatix.DynamicDataImpl". Non-built-in names come back unchanged.
      if (isBuiltInEvdatixType(name)) {
         return CORE_BINDING_PACKAGE_NAME + "impl." + name + "Impl";
      }

      return name;
   }   

   /**
    * A top-level enum gets its own file and is recorded in _vmodltypes. A nested enum is written
    * as a static member inside the container's open file, one indent deeper, and the matching
    * unindent at the end restores the depth.
    */
   private void emitEnumType(EvdatixType.Enum obj) {
      if (!shouldGenerateFor(obj)) {
         return;
      }
      EvdatixType.Object container = obj.getContainer();

      String staticPrefix = "";
      if (container == null) {
         String packagePath = wrapPackageName(obj.getPackage()).replace('.', '/');
         String fullFileName = _interfacePath + packagePath + "/"
                               + obj.getClassName() + ".java";
         _vmodltypes.add(wrapPackageName(obj.getPackage()) + "." + obj.getClassName());
         beginFile(fullFileName);
         emitLine("package ", wrapPackageName(obj.getPackage()), ";");
         emitImportEvdatix();
      } else {
         staticPrefix = " static";
         indent();
         emitLine();
      }

      emitComments(obj.getComment());
      emitAnnotations(obj);

      // The staticPrefix is " static" only when nested, because a nested enum is a member of the
      // generated container type.
      emitPartial("public" + staticPrefix + " enum ", obj.getClassName());
      if (obj.getBaseObject() != null) {
         String name = wrapPackageName(obj.getBaseObject().getQualifiedEvdatixType());
         emitLine(" extends ", name);
      }
      emitLine(" {");
      indent();

      // Each value is followed by a comma, the last one too, which Java accepts in an enum
      // constant list.
      for (String value : obj.getValueList()) {
         String comment = obj.getComment(value);
         emitComments(comment);
         emitLine(value, ",");
      }

      unindent();
      emitLine("}");
      emitLine();

      if (container == null) {
         endFile();
      } else {
         unindent();
         emitLine();
      }
   }

   /**
    * Builds the completion type used by asynchronous signatures. void gives Future<Void>, and a
    * non-array primitive int gives Future<Integer>, because generics need boxed types. An int[]
    * stays Future<int[]>, and a data object gives Future<prefix.pkg.Foo>.
    */
   private String getCompletionType(EvdatixType specialization) {
      StringBuilder builder = new StringBuilder();
      builder.append("com.vmware.vim.vmomi.core.Future<");
      if (specialization.isVoid()) {
         builder.append("Void");
      } else if (specialization.isPrimitive() && !specialization.isArray()) {
         builder.append(getPrimitiveParam(specialization));
      } else {
         builder.append(evdatixTypeName(specialization));
      }
      return builder.append('>').toString();
   }

   private void emitManagedProperty(EvdatixType.ManagedObject obj, EvdatixType.ManagedProperty prop) {
      EvdatixType type = prop.getType();
      String accessor = getAccessorPrefix(prop, type.isOptional());
      if (_moType != MoTypeOption.SYNC) {
         emitAnnotations(obj, prop);
         emitPartial("public void ");
         emitPartial(accessor, capitalize(prop.getName()), "(");
         if(type.isOptional()) {
            emitPartial("@optional ");
         }
         if(type.isManaged()) {
            emitPartial("@managedObjectType(\"",
                  resolveManagedObjectType(type),
                  "\") ");
         }
         if (type.isSecret()) {
            emitPartial("@secret ");
         }
         emitPartial(getCompletionType(type));
         emitLine(" _f);");
      }
      if (_moType == MoTypeOption.SYNC || _moType == MoTypeOption.BOTH) {
         emitLine();
         if (_moType == MoTypeOption.SYNC) {
            emitAnnotations(obj, prop);
         } else {
            emitLine("@name(\"", prop.getName(), "\")");
         }
         emitPartial("public ");
         // Only optional non-array primitives are boxed, so an absent value can be returned as
         // null.
         if(type.isOptional() && type.isPrimitive() && !type.isArray()) {
           emitPartial(getPrimitiveParam(type));
         } else {
           emitPartial(evdatixTypeName(type));
         }
         emitPartial(" ", accessor, capitalize(prop.getName()));
         emitLine("();");
      }
   }

   private void emitManagedMethod(EvdatixType.ManagedObject obj, EvdatixType.Method method)
   {
      // Methods filtered out by shouldGenerateFor produce nothing, including no
      // backward-compatibility overloads.
      if (!shouldGenerateFor(obj, method)) {
         return;
      }

      /*
       * emit default implementation
       */
      if (_moType == MoTypeOption.ASYNC || _moType == MoTypeOption.BOTH) {
         emitAsyncMethod(obj, method, method.getParameterList(), true);
      }
      if (_moType == MoTypeOption.SYNC || _moType == MoTypeOption.BOTH) {
         emitSyncMethod(obj, method, method.getParameterList(), true);
      }

      /*
       * emit backwards compatible implementations
       */
      if (_backwardCompatible) {
         // One parameter list is built per candidate version. Overloads are written only for lists
         // that differ from the full current list, which the main method already covers.
         ArrayList<Version> emittingVersions = buildVersionList(method);
         List<List<EvdatixType.Parameter>> versionParams = buildParameterList(method, emittingVersions);
         
         for (int overload = 0; overload < emittingVersions.size(); overload++) {
            List<EvdatixType.Parameter> params = versionParams.get(overload);
            // List.equals compares elements in order, so an overload whose version includes every
            // parameter is skipped.
            if (!params.equals(method.getParameterList())) {
               if (_moType == MoTypeOption.ASYNC || _moType == MoTypeOption.BOTH) {
                  emitAsyncMethod(obj, method, params, false);
               }
               if (_moType == MoTypeOption.SYNC || _moType == MoTypeOption.BOTH) {
                  emitSyncMethod(obj, method, params, false);
               }
            }
         }
      }
   }

   /**
    * Parameters are each followed by ", ", and the Future argument always comes last, so no comma
    * is left dangling. foo(int a) becomes "public void foo(" then "int a, " then "Future<Void>
    * _f);". Task methods use the task return type instead of the declared one.
    */
   private void emitAsyncMethod(
      EvdatixType.ManagedObject obj,
      EvdatixType.Method method,
      List<EvdatixType.Parameter> params,
      boolean isMainMethod) {

      if (isMainMethod) {
         emitComments(method.getComment());
         emitAnnotations(obj, method);
      } else {
         emitBackwardsCompatibility(params);
      }

      emitPartial("public void");
      emitLine(" ", method.getName(), "(");
      indent();

      // Parameters rejected by shouldGenerateFor are skipped, and annotations are added only on
      // the main method, since overloads carry only @backwardCompatibility.
      int paramsize = params.size();
      for (int i = 0; i < paramsize; i++) {
         EvdatixType.Parameter param = params.get(i);
         if (!shouldGenerateFor(param)) {
            continue;
         }
         if (isMainMethod) {
            emitAnnotations(param);
         }
         EvdatixType paramType = param.getType();
         if (paramType.isOptional() && paramType.isPrimitive() && !paramType.isArray()) {
            emitPartial(getPrimitiveParam(paramType));
         } else {
            emitPartial(evdatixTypeName(paramType));
         }
         emitPartial(" ", param.getName());
         emitLine(", ");
      }

      EvdatixType returnType = (method.isTask()) ? EvdatixType.Method.taskReturnType() : method.getReturnType();
      if (isMainMethod) {
         if(returnType.isOptional()) {
             emitPartial("@optional ");
         }
         if(returnType.isManaged()) {
             emitPartial("@managedObjectType(\"", resolveManagedObjectType(returnType), "\") ");
         }
         if (returnType.isSecret()) {
            emitPartial("@secret ");
         }
         emitCollectionAnnotations(returnType, false);
      }

      emitPartial(getCompletionType(returnType));
      emitLine(" _f);");
      unindent();
      emitLine();
   }

   private void emitSyncMethod(
      EvdatixType.ManagedObject obj,
      EvdatixType.Method method,
      List<EvdatixType.Parameter> params,
      boolean isMainMethod) {
      
      if (isMainMethod) {
         if (_moType == MoTypeOption.SYNC) {
            emitComments(method.getComment());
            emitAnnotations(obj, method);
         } else {
            emitLine("@wsdlName(\"", method.getWsdlName(), "\")");
			// The null check guards the call here; the switch in the Declaration overload reads
			// _apiAuditingType.
			if (_apiAuditingType != null) {
               emitDeprecatedOrAPIAuditingAnnotation(obj, method);
			}
         }
      } else {
         emitBackwardsCompatibility(params);
      }

      EvdatixType returnType = (method.isTask()) ? EvdatixType.Method.taskReturnType() : method.getReturnType();
      if (isMainMethod) {
         if(returnType.isOptional()) {
             emitLine("@optional");
         }
         if (returnType.isSecret()) {
            emitLine("@secret");
         }
         if(returnType.isManaged()) {
             emitLine("@managedObjectType(\"", resolveManagedObjectType(returnType), "\")");
         }
      }

      emitPartial("public ");
      if(returnType.isOptional() && returnType.isPrimitive() && !returnType.isArray()) {
         emitPartial(getPrimitiveParam(returnType));
      } else {
         emitPartial(evdatixTypeName(returnType));
      }
      emitPartial(" ", method.getName(), "(");
      // The first flag puts ", " before every parameter except the first that is actually written.
      boolean first = true;

      int paramsize = params.size();
      for (int i = 0; i < paramsize; i++) {
         EvdatixType.Parameter param = params.get(i);
         if (!shouldGenerateFor(param)) {
            continue;
         }
         if (first) {
            first = false;
         } else {
            emitPartial(", "); 
         }
         if (_moType == MoTypeOption.SYNC && isMainMethod) {
            emitAnnotations(param);
         }
         EvdatixType paramType = param.getType();
         if (paramType.isOptional() && paramType.isPrimitive() && !paramType.isArray()) {
            emitPartial(getPrimitiveParam(paramType));
         } else {
            emitPartial(evdatixTypeName(paramType));
         }
         emitPartial(" ", param.getName());
      }
      emitPartial(")");
   
      // Faults become a throws clause of their wrapped class names on an indented line. Without
      // faults, the declaration ends directly with ";".
      List<EvdatixType.DataObject> faults = method.getFaultList();
      if (faults != null && faults.size() > 0) {
         emitLine();
         indent();

         emitPartial("throws ");
         boolean isFirst = true;      
         for (EvdatixType.DataObject fault : faults) {
               if (!isFirst) {
                  emitPartial(", ");
               } else {
                  isFirst = false;
               }

            String faultName = wrapPackageName(fault.getQualifiedEvdatixType());
            emitPartial(faultName);
         }
         emitLine(";");
         unindent();
        } else {
          emitLine(";");
        }
     
        emitLine();
    }

   /**
    * Builds the list of versions for which overloads may be generated.
    * Index 0 is the method version, or the backward compatibility version
    * if that is newer; the rest are the parameter versions from the
    * backward compatibility version on.
    */
   private ArrayList<Version> buildVersionList(EvdatixType.Method method) {
      // isAncestor decides whether the method's own version or the compat version is used first.
      // Only parameter versions that isAncestor relates to the compat version are added through
      // insertVersion.
      ArrayList<Version> emittingVersions = new ArrayList<Version>();
      if (VersionUtil.isAncestor(method.getVersion(), _backwardCompatVersion)) {
         emittingVersions.add(method.getVersion());
      } else {
         emittingVersions.add(_backwardCompatVersion);
      }
      
      for (EvdatixType.Parameter param : method.getParameterList()) {
         Version version = param.getVersion();
         if (VersionUtil.isAncestor(version, _backwardCompatVersion)) {
            insertVersion(emittingVersions, version);
         }
      }
      
      return emittingVersions;
   }

   /**
    * Builds the list of versions for which constructors may be generated.
    * Index 0 is the data object version, or the backward compatibility
    * version if that is newer; the rest are the property versions from the
    * backward compatibility version on.
    */
   private ArrayList<Version> buildVersionList(EvdatixType.DataObject obj) {
      // Same selection as the method overload, using the data object's version and the versions of
      // its own properties, not inherited ones.
      ArrayList<Version> emittingVersions = new ArrayList<Version>();
      if (VersionUtil.isAncestor(obj.getVersion(), _backwardCompatVersion)) {
         emittingVersions.add(obj.getVersion());
      } else {
         emittingVersions.add(_backwardCompatVersion);
      }
      
      for (EvdatixType.Property p : obj.getPropertyList()) {
         Version version = p.getVersion();
         if (VersionUtil.isAncestor(version, _backwardCompatVersion)) {
            insertVersion(emittingVersions, version);
         }
      }
      
      return emittingVersions;
   }


   /**
    * Returns a complete list of the parameters for each emitted version
    */
   private List<List<EvdatixType.Parameter>> buildParameterList(EvdatixType.Method method,
   	                                                 ArrayList<Version> emittingVersions) {
      // For each candidate version, keeps the parameters that isAncestor shows exist at that
      // version, in declared order. If a(v1) and b(v2) meet slots [v1, v2], and isAncestor(v2, v1)
      // holds while isAncestor(v1, v2) does not, the lists are [a] and [a, b].
      List<List<EvdatixType.Parameter>> versionParams = new ArrayList<List<EvdatixType.Parameter>>();
      for (int overload = 0; overload < emittingVersions.size(); overload++) {
         versionParams.add(new ArrayList());
      }
      
      List<EvdatixType.Parameter> paramList = method.getParameterList();
      for (int pIndex = 0; pIndex < paramList.size(); pIndex++) {
         EvdatixType.Parameter param = paramList.get(pIndex);
         Version paramVersion = param.getVersion();
         for (int overload = 0; overload < emittingVersions.size(); overload++) {
            Version vPos = emittingVersions.get(overload);
            if (VersionUtil.isAncestor(vPos, paramVersion)) {
               versionParams.get(overload).add(param);
            }
         }
      }
 
      return versionParams;
   }

   private List<List<EvdatixType.Property>> buildPropertyList(EvdatixType.DataObject obj,
        ArrayList<Version> emittingVersions) {
      // Same slotting as buildParameterList, applied to the object's own properties for its
      // constructor overloads.
      List<List<EvdatixType.Property>> versionProps = new ArrayList<List<EvdatixType.Property>>();
      for (int overload = 0; overload < emittingVersions.size(); overload++) {
         versionProps.add(new ArrayList());
      }

      for (EvdatixType.Property property : obj.getPropertyList()) {
         Version propertyVersion = property.getVersion();
         for (int overload = 0; overload < emittingVersions.size(); overload++) {
            Version vPos = emittingVersions.get(overload);
            if (VersionUtil.isAncestor(vPos, propertyVersion)) {
               versionProps.get(overload).add(property);
            }
         }
      }

      return versionProps;
   }


   /**
    * Managed objects are always written as interfaces. Nested types come first, then one accessor
    * group per property, then the methods, all in the same file and at the same depth.
    */
   private void emitManagedObject(EvdatixType.ManagedObject obj) {
      if (!shouldGenerateFor(obj)) {
         return;
      }
      EvdatixType.Object container = obj.getContainer();

      if (container == null) {
         String packagePath = wrapPackageName(obj.getPackage()).replace('.', '/');
         String fullFileName = _interfacePath + packagePath + "/"
                               + obj.getClassName() + ".java";
         _vmodltypes.add(wrapPackageName(obj.getPackage()) + "." + obj.getClassName());
         beginFile(fullFileName);
         emitLine("package ", wrapPackageName(obj.getPackage()), ";");
         emitImportEvdatix();
         emitLine();
      } else {
         indent();
         emitLine();
      }

      emitComments(obj.getComment());
      emitLine("@managed");

      // Service objects also get the resource name and their qualified EVDATIX type as service id.
      if (obj instanceof EvdatixType.ServiceObject) {
         String resourceName = ((EvdatixType.ServiceObject) obj).getResourceName();
         emitLine("@serviceObject(resource=\"" + resourceName + "\")");
         emitLine("@serviceId(\"" + obj.getQualifiedEvdatixType() + "\")");
      }
      emitAnnotations(obj);

      emitPartial("public interface ", obj.getClassName());
      if (obj.getBaseObject() != null) {
         String name = wrapPackageName(obj.getBaseObject().getQualifiedEvdatixType());
         emitLine(" extends ", name);
      }
      emitLine("{");
      indent();

      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
         emitObject(nestedObj);
         emitLine();
      }

      for (EvdatixType.Property property : obj.getPropertyList()) {
         // The cast assumes that every property of a managed object is a ManagedProperty.
         emitManagedProperty(obj, (EvdatixType.ManagedProperty)property);
         emitLine();
      }

      for (EvdatixType.Method method : obj.getMethodList()) {
         emitManagedMethod(obj, method);
      }

      unindent();
      emitLine("}");

      if (container == null) {
         endFile();
      } else {
         unindent();
         emitLine();
      }
   }

   /**
    * The "_Impl" holder class has only the implementations of the managed object's nested types.
    * It is skipped in struct mode and when there are no nested types. resolveImplClass adds the
    * same "_" so that references to nested impls match this name.
    */
   private void emitManagedObjectImpl(EvdatixType.ManagedObject obj) {
      if (!shouldGenerateFor(obj)) {
         return;
      }
      if (_structDataObjects) {
         return;
      }
      if (obj.getNestedList().isEmpty()) {
         return;
      }

      EvdatixType.Object container = obj.getContainer();
      if (container == null) {
         String packagePath = wrapImplPackageName(obj.getPackage()).replace('.', '/');
         String fullFileName = _implPath + packagePath + "/"
                               + obj.getClassName() + "_Impl.java";
         beginFile(fullFileName);
         emitLine("// This class does NOT implement the ManagedObject,");
         emitLine("// only the nested types defined by the ManagedObject");
         emitLine("package ", wrapImplPackageName(obj.getPackage()), ";");
         emitImportEvdatix();
         emitLine();
      } else {
         indent();
         emitLine();
      }

      emitLine("public class ", obj.getClassName() + "_Impl");
      
      emitLine("{");
      indent();

      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
         emitObjectImpl(nestedObj);
         emitLine();
      }

      unindent();
      emitLine("}");

      if (container == null) {
         endFile();
      } else {
         unindent();
         emitLine();
      }
   }

   private void emitDataObjectImpl(EvdatixType.DataObject obj) {
      // Fault classes are already concrete in their interface file, so an Impl is written only as
      // a holder for their nested types.
      if (obj.isFault() && obj.getNestedList().size() == 0) {
         return;
      }
      if (!shouldGenerateFor(obj)) {
         return;
      }
      if (_structDataObjects) {
         return;
      }

      EvdatixType.Object container = obj.getContainer();
      String isStatic = "";
      if (container == null) {
         String packagePath = wrapImplPackageName(obj.getPackage()).replace('.', '/');
         String fullFileName = _implPath + packagePath + "/"
                               + obj.getClassName() + "Impl.java";
         beginFile(fullFileName);
         emitLine("package ", wrapImplPackageName(obj.getPackage()), ";");
         emitImportEvdatix();
         emitLine();
      } else {
         isStatic = "static ";
         indent();
         emitLine();
      }

      // The fault holder has only the nested implementations, with no fields, constructors or
      // interface, and it closes the file or the nesting itself before returning.
      if (obj.isFault()) {
         emitPartial("public ", isStatic, "class ", obj.getClassName(), "Impl {");
         indent();

         for (EvdatixType.Object nestedObj : obj.getNestedList()) {
            emitObjectImpl(nestedObj);
            emitLine();
         }

         unindent();
         emitLine("}");

         if (container == null) {
            endFile();
         } else {
            unindent();
            emitLine();
         }

         return;
      }

      // The Impl extends its base's Impl, found by the '.'-separated source name, and implements
      // the generated interface.
      emitPartial("public ", isStatic, "class ", obj.getClassName(), "Impl");
      if (obj.getBaseObject() != null) {
         emitLine(" extends ", resolveImplClass(obj.getBaseObject(), '.'));
      }
      emitLine("   implements ", wrapPackageName(obj.getQualifiedEvdatixType()));
      emitLine("{");
      indent();

      // Constructors and serialVersionUID come before the nested types and properties in the class
      // body.
      emitDataObjectCtors(obj);
      emitSerialUID();

      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
         emitObjectImpl(nestedObj);
         emitLine();
      }

      Map<String, EvdatixType> managedProperties = new HashMap<String, EvdatixType>();
      for (EvdatixType.Property property : obj.getPropertyList()) {
         if (!(this.shouldGenerateFor(obj, property))) {
            continue;
         }
         String propType = resolvePropertyType(property, obj);
         EvdatixType type = property.getType();
         String accessor = getAccessorPrefix(property, type.isOptional());
         String propName = property.getName();
         String getterBody = null;
         String setterBody = null;
         String modifier = null;
         String transientKeyword = "";
         // When MoRefs are hidden, managed properties become transient and are collected, so that
         // the persistence methods can write and rebuild them as references.
         if (_hideMoRef && type.isManaged()) {
            transientKeyword = "transient ";
            managedProperties.put(propName, type);
         }

         emitLine("private ", transientKeyword, propType, " ", propName, ";");
         getterBody = "{ return " + propName + "; }";
         setterBody = "{ this." + propName + " = " + propName + "; }";
         modifier = "public ";
         // Uncapitalizing leaves "get" and "is" unchanged, so the getter reads like isEnabled() or
         // getName().
         emitLine(modifier, propType, " ", EmitterUtils.uncapitalize(accessor), capitalize(propName), "() ", getterBody);
         emitLine();

         // Only a boxed "Boolean", meaning an optional boolean, gets both isX() and getX(); a
         // primitive boolean keeps only isX().
         boolean emitBothBooleanGetters = propType.equals("Boolean");
         if(emitBothBooleanGetters) {
            emitLine(modifier, propType, " ", EmitterUtils.uncapitalize("get"), capitalize(propName), "() ", getterBody);
            emitLine();
         }
         emitLine("public void set" + capitalize(propName) + "(" + propType + " " + propName + ") ", setterBody);
         emitLine();
      }

      emitLine();
      emitToString(obj);
      emitLine();

      emitPersistenceMethods(managedProperties, obj);
      emitLine();
      unindent();
      emitLine("}");
      emitLine();

      if (container == null) {
         endFile();
      } else {
         unindent();
         emitLine();
      }
   }
   private void emitPersistenceMethods(Map<String, EvdatixType> managedProperties,
      EvdatixType.DataObject obj) {
      // Serialization hooks are written only when at least one managed property was collected,
      // which happens only with MoRefs hidden. Externalization hooks are written for every object.
      if (managedProperties.size() > 0 && _persistence == PersistOption.SERIALIZE) {
         emitSerializableMethods(managedProperties);
      } else if(_persistence == PersistOption.EXTERNALIZE) {
         emitExternalizableMethods(obj);
      }
   }

   /**
    * In the generated code, readExternal saves the unmarshalled copy in tmp, and readResolve hands
    * that copy back as the deserialized object. writeExternal marshals this object. The casts
    * require the stream to be the framework's XML object input or output.
    */
   private void emitExternalizableMethods(EvdatixType.DataObject obj) {
      String clazz = "";
      // Faults and struct classes have no Impl, so tmp uses the class itself; otherwise it uses
      // the Impl type.
      if(_structDataObjects || obj.isFault()) {
         clazz = resolveClass(obj, '.');
	   } else {
         clazz = resolveImplClass(obj, '.');
	   }
      emitLine("private ",clazz, " tmp = null;");
      emitLine("public void readExternal(java.io.ObjectInput in)");
      emitLine("{");
      indent();
      emitLine("tmp = (", clazz, ")((com.vmware.vim.vmomi.core.serialize.XmlObjectInput)in).unmarshal();");
      unindent();
      emitLine("}");
      emitLine();
      emitLine("public Object readResolve() throws java.io.ObjectStreamException");
      emitLine("{");
      indent();
      emitLine("return tmp;");
      unindent();
      emitLine("}");
      emitLine();

      emitLine("public void writeExternal(java.io.ObjectOutput out)");
      emitLine("{");
      indent();
      emitLine("((com.vmware.vim.vmomi.core.serialize.XmlObjectOutput)out).marshal(this);");
      unindent();
      emitLine("}");
   }

   /**
    * The generated writeObject writes the non-transient fields and then one reference, or
    * reference array, per managed property. readObject reads them back in the same order, and the
    * order matches because both loops walk the same unchanged HashMap.
    */
   private void emitSerializableMethods(Map<String, EvdatixType> managedProperties) {
      emitLine("private void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException");
      emitLine("{");
      indent();
      emitLine("stream.defaultWriteObject();");
      boolean emitMoRefArrayDecl = true;

      for (String p : managedProperties.keySet()) {
         if (managedProperties.get(p).isArray()) {
            // The moRefs local is declared once, before the first array property, because a second
            // declaration would not compile in the generated method.
            if (emitMoRefArrayDecl) {
               emitLine("ManagedObjectReference[] moRefs = null;");
               emitMoRefArrayDecl = false;
            }
            emitLine("if (", p, " == null) {");
            indent();
            emitLine("stream.writeObject(null);");
            unindent();
            emitLine("} else {");
            indent();
            emitLine("moRefs = new ManagedObjectReference[", p, ".length];");
            emitLine("for (int i = 0; i < ", p, ".length; i++) {");
            indent();
            emitLine("moRefs[i] = (", p, "[i] == null)?null:", p, "[i]._getRef();");
            unindent();
            emitLine("}");
            emitLine("stream.writeObject(moRefs);");
            unindent();
            emitLine("}");
         } else {
            emitLine("stream.writeObject((", p, " == null)?null:", p, "._getRef());");
         }
      }
      unindent();
      emitLine("}");
      emitLine();

      emitLine("private void readObject(java.io.ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException");
      emitLine("{");
      indent();
      emitLine("stream.defaultReadObject();");
      // References are read and resolved only inside this guard, where the stream is a
      // MoRefResolver.
      emitLine("if (stream instanceof com.vmware.vim.vmomi.core.serialize.MoRefResolver) {");
      indent();
      boolean emitMoRefDecl = true;
      emitMoRefArrayDecl = true;
      for (String p : managedProperties.keySet()) {
         String evdatixTypeName = evdatixTypeName(managedProperties.get(p));
         if (managedProperties.get(p).isArray()) {
            if (emitMoRefArrayDecl) {
               emitLine("ManagedObjectReference[] moRefs = null;");
               emitMoRefArrayDecl = false;
            }
            emitLine("moRefs = (ManagedObjectReference[])stream.readObject();");
            emitLine("if (moRefs != null) {");
            indent();
            // Strips the trailing "[]" to get the element type, so "p.Foo[]" gives "p.Foo" for the
            // new array and the casts.
            String arrayElementType = evdatixTypeName.substring(
               0, evdatixTypeName.length() - "[]".length());
            emitLine(p, " = new ", arrayElementType, "[moRefs.length];");
            emitLine("for (int i = 0; i < moRefs.length; i++) {");
            indent();
            emitResolve("moRefs[i]", p + "[i]", arrayElementType);
            unindent();
            emitLine("}");
            unindent();
            emitLine("}");
         } else {
            // The single moRef local is declared once, before the first non-array property, and
            // reused for each property after that.
            if (emitMoRefDecl) {
               emitLine("ManagedObjectReference moRef = null;");
               emitMoRefDecl = false;
            }
            emitLine("moRef = (ManagedObjectReference)stream.readObject();");

            emitResolve("moRef", p, evdatixTypeName);
         }
      }
      unindent();
      emitLine("}");
      unindent();
      emitLine("}");
   }

   /**
    * The generated text refers to a variable named stream, so it is valid only inside the
    * generated readObject. A null reference leaves the field null instead of calling resolve.
    */
   private void emitResolve(String moRefField, String moField, String cast) {
      emitLine("if (", moRefField, " == null) {");
      indent();
      emitLine(moField, " = null;");
      unindent();
      emitLine("} else {");
      indent();
      emitLine(moField, " = (", cast, ")",
         "((com.vmware.vim.vmomi.core.serialize.MoRefResolver)stream).resolve(",
         moRefField, ");");
      unindent();
      emitLine("}");
   }
   
   /**
    * The fault message and cause are left out of fault constructors.
    */
   private boolean shouldSkipPropertyInCtor(boolean isFault, EvdatixType.Property p) {
      return isFault &&
             (p.getName().equals("faultCause") ||
             p.getName().equals("faultMessage"));
   }

   /**
    * Builds the ancestor chain from obj upward, stopping before DynamicData, and reverses it root
    * first. C extends B extends A extends DynamicData gives [A, B, C]. A no-argument constructor
    * always comes first, then the full constructor at the target version.
    */
   private void emitDataObjectCtors(EvdatixType.DataObject obj) {
      List<EvdatixType.DataObject> hierarchy = new ArrayList<EvdatixType.DataObject>();
      for (EvdatixType.DataObject currentObject = obj;
           currentObject != null &&
              !currentObject.getQualifiedEvdatixType().equals(DynamicData.class.getName());
           currentObject = (EvdatixType.DataObject) currentObject.getBaseObject()) {
         hierarchy.add(currentObject);
      }
      Collections.reverse(hierarchy);

      String clazz = "";
      // Faults and struct classes are concrete under their own name; other data objects get
      // constructors on the Impl.
      if(_structDataObjects || obj.isFault()) {
         clazz = obj.getClassName();
     } else {
         clazz = obj.getClassName() + "Impl";
     }
      emitLine("public ", clazz, "() { }");
      
      emitDataObjectCtor(obj, clazz, hierarchy, VersionUtil.getTargetVersion());

      if (_backwardCompatible) {
         ArrayList<Version> emittingVersions = buildVersionList(obj);
         List<List<EvdatixType.Property>> versionProps = buildPropertyList(obj, emittingVersions);

         /*
         * emit overloaded contructor per version
         */
         for (int overload = 0; overload < emittingVersions.size(); overload++) {
            List<EvdatixType.Property> properties = versionProps.get(overload);
            Version vPos = emittingVersions.get(overload);
            // An extra constructor is written only for versions whose property subset differs from
            // the object's own full list.
            if (!obj.getPropertyList().equals(properties)) {
               emitDataObjectCtor(obj, clazz, hierarchy, vPos);
            }
         }
      }
   }

   /**
    * Parameters are every hierarchy property present at vPos, root first. Ancestor values go to
    * super() in the same order, and own values are assigned. A{x} and C{y} give C(x, y) {
    * super(x); this.y = y; }. If no property qualifies, nothing is written, since the no-argument
    * constructor covers that case.
    */
   private void emitDataObjectCtor(EvdatixType.DataObject obj, String clazz,
                                   List<EvdatixType.DataObject> hierarchy, Version vPos) {
      boolean ctorOpened = false;
      boolean emitComma = false;
      for (EvdatixType.DataObject o : hierarchy) {
         for (EvdatixType.Property p : o.getPropertyList()) {
            if (shouldSkipPropertyInCtor(o.isFault(), p)) {
               continue;
            }
            Version propertyVersion = p.getVersion();
            if (!VersionUtil.isAncestor(vPos, propertyVersion)) {
               continue;
            }
            // The header is opened lazily, so a version with no qualifying property writes no
            // empty constructor.
            if (!ctorOpened) {
               emitLine();
               emitLine("public ", clazz, "(");
               indent();
               ctorOpened = true;
            }

            if (!emitComma) {
               emitComma = true;
            } else {
               emitLine(",");
            }

            String propType = resolvePropertyType(p, obj);
            emitPartial(propType, " ", p.getName());
         }
      }
      if(ctorOpened) {
         emitLine(") {");
         emitLine();
         // The super call is written whenever ancestors exist, even when none of their properties
         // qualify; it is then an empty super().
         if (hierarchy.size() > 1) {
            emitPartial("super(");
            boolean justOpened = true;
            for (int i = 0; i < hierarchy.size() - 1; i++) {
               boolean classIsFault = hierarchy.get(i).isFault();
               for (EvdatixType.Property p : hierarchy.get(i).getPropertyList()) {
                  if (shouldSkipPropertyInCtor(classIsFault, p)) {
                     continue;
                  }
                  Version propertyVersion = p.getVersion();
                  if (!VersionUtil.isAncestor(vPos, propertyVersion)) {
                     continue;
                  }
                  if (justOpened) {
                     indent();
                     justOpened = false;
                  } else {
                     emitLine(",");
                  }
                  emitPartial(p.getName());
               }
            }
            emitLine(");");
            // The unindent happens only when the first argument indented, which keeps the indent
            // depth balanced.
            if (!justOpened) {
               unindent();
            }
         }
         for (EvdatixType.Property p : obj.getPropertyList()) {
            if (shouldSkipPropertyInCtor(obj.isFault(), p)) {
               continue;
            }
            Version propertyVersion = p.getVersion();
            if (!VersionUtil.isAncestor(vPos, propertyVersion)) {
               continue;
            }
            emitLine("this.", p.getName(), " = ", p.getName(), ";");
         }
         unindent();
         emitLine("}");
         emitLine();
      }
   }

   /**
    * The generated toString covers inherited properties too. The StringBuilder starts with 40
    * characters per property. The output looks like "(pkg.Cls) {" followed by lines such as "
    * name = value," and a closing "}".
    */
   private void emitToString(EvdatixType.DataObject obj) {
      emitLine("public String toString() {");
      indent();
      int numberProps = obj.getFullPropertyList().size();
      emitLine("StringBuilder objString = new StringBuilder(" + numberProps*40 + ");");
      emitLine();
      emitLine("objString.append(\"(" + obj.getPackage() + "." + obj.getClassName() + ") {\\n\");");
      for (int i = 0 ; i < numberProps ; i++) {
         EvdatixType.Property property = (EvdatixType.Property) obj.getFullPropertyList().get(i);
         if (!shouldGenerateFor(obj, property)) {
            continue;
         }
         EvdatixType type = property.getType();
         String getterPropertyName = getAccessorPrefix(property, type.isOptional())
                                     + capitalize(property.getName()) + "()";
         emitIndentation(false);
         emitLine("objString.append(\"" + property.getName() + " = \");");
         // Arrays print null or a bracketed block that starts with the element type, one element
         // per line indented six spaces; non-primitive elements go through StringUtil.indent.
         if (type.isArray()) {
            emitLine("if (" + getterPropertyName + " == null) {");
            indent();
            emitLine("objString.append(\"null\");");
            unindent();
            emitLine("} else {");
            indent();
            if (type.getObject() != null) {
               emitLine("objString.append(\"(" + type.getObject().getPackage() + "." + type.getObject().getClassName() + ") [\\n\");");
            } else {
               emitLine("objString.append(\"(" + type.getTypeId() + ") [\\n\");");
            }
            emitLine("for (int i = 0; i < " + getterPropertyName + ".length; i++) {");
            indent();
            emitIndentation(true);
            if(type.isPrimitive()) {
               emitLine("objString.append(" + getterPropertyName + "[i]);");
            } else {
               emitLine("objString.append(com.vmware.vim.vmomi.core.util.StringUtil.indent(\"\"+" + getterPropertyName + "[i], true));");
            }
            emitLine("if (i < " + getterPropertyName + ".length - 1) {");
            indent();
            emitLine("objString.append(\",\");");
            unindent();
            emitLine("}");
            emitLine("objString.append(\"\\n\");");
            unindent();
            emitLine("}");
            emitIndentation(false);
            emitLine("objString.append(\"]\");");
            unindent();
            emitLine("}");
         } else {
            // Secret primitives print the placeholder text when non-null, so their value never
            // appears. Objects print "null" or their indented toString.
            if (type.isPrimitive()) {
               if (!type.isSecret()) {
                  emitLine("objString.append(this." + getterPropertyName + ");");
               } else {
                  emitLine("if (this." + getterPropertyName + " == null) {");
                  indent();
                  emitLine("objString.append(\"null\");");
                  unindent();
                  emitLine("} else {");
                  indent();
                  emitLine("objString.append(\"" + SECRET_FIELD_VALUE + "\");");
                  unindent();
                  emitLine("}");
               }
            } else {
               emitLine("if (this." + getterPropertyName + " == null) {");
               indent();
               emitLine("objString.append(\"null\");");
               unindent();
               emitLine("} else {");
               indent();
               emitLine("objString.append(com.vmware.vim.vmomi.core.util.StringUtil.indent(\"\"+this."
                        + getterPropertyName + ", false));");
                unindent();
               emitLine("}");
            }
         }
         if (i < numberProps - 1) {
            emitLine("objString.append(\",\\n\");");
         }
      }
      emitLine("objString.append(\"\\n}\");");
      emitLine("return objString.toString();");
      unindent();
      emitLine("}");
   }

   /**
    * Writes a generated append of three spaces, or six for array elements, which gives the nesting
    * levels of the toString output.
    */
   private void emitIndentation(boolean isArray) {
      StringBuilder sb = new StringBuilder();
      int indentSize = 3;
      if (isArray) {
         indentSize *= 2;
      }
      for (int i = 0; i < indentSize; i++) {
         sb.append(' ');
      }
      emitLine("objString.append(\"" + sb.toString() + "\");");

   }

   /**
    * Three shapes are possible. A fault becomes a concrete class. In struct mode the object
    * becomes a class with public fields, static when nested. Otherwise it becomes an interface
    * with abstract accessors, and its Impl is recorded as the default implementation for the
    * context files.
    */
   private void emitDataObject(EvdatixType.DataObject obj) {
      if (!shouldGenerateFor(obj)) {
         return;
      }
      EvdatixType.Object container = obj.getContainer();

      if (container == null) {
         String packagePath = wrapPackageName(obj.getPackage()).replace('.', '/');
         String fullFileName = _interfacePath + packagePath + "/"
                               + obj.getClassName() + ".java";
         _vmodltypes.add(wrapPackageName(obj.getPackage()) + "." + obj.getClassName());
         beginFile(fullFileName);
         emitLine("package ", wrapPackageName(obj.getPackage()), ";");
         emitImportEvdatix();
         emitLine();
      } else {
         indent();
         emitLine();
      }

      emitComments(obj.getComment());
      emitAnnotations(obj);

      String classType = null;
      boolean isInterface = false;
      if (obj.isFault()) {
         classType = "public class ";
      } else if (_structDataObjects) {
         classType = (obj.getContainer() == null) ? "public class " : "public static class ";
         _dataObjectDefaultImpl.put(resolveClass(obj, '$'), resolveClass(obj, '$'));
        if (obj instanceof EvdatixType.ResourceModel) {
           String resource = ((EvdatixType.ResourceModel) obj).getResourceName();
           emitLine("@model(resource=\"" + resource + "\")");
        } else {
           emitLine("@data");
        }
      } else {
         classType = "public interface ";
         isInterface = true;
         _dataObjectDefaultImpl.put(resolveClass(obj, '$'), resolveImplClass(obj, '$'));
         if (obj instanceof EvdatixType.ResourceModel) {
           String resource = ((EvdatixType.ResourceModel) obj).getResourceName();
           emitLine("@model(resource=\"" + resource + "\")");
         } else {
           emitLine("@data");
         }
      }
      // @propertyOrder lists the generated own properties in declaration order, skipping those
      // rejected by shouldGenerateFor.
      if (obj.hasProperties()) {
         emitPartial("@propertyOrder({");
         boolean needComma = false;
         for (EvdatixType.Property property : obj.getPropertyList()) {
            if (!shouldGenerateFor(obj, property)) {
               continue;
            }
            if (needComma) {
               emitPartial(",");
            } else {
               needComma = true;
            }
            emitPartial("\"", property.getName(), "\"");
         }
         emitLine("})");
      }
      emitPartial(classType, obj.getClassName());
      if (obj.getBaseObject() != null) {
         String name = wrapPackageName(obj.getBaseObject().getQualifiedEvdatixType());
         // Direct DynamicData children get the persistence interface. A struct class extends
         // DynamicDataImpl and may add "implements java.io.Externalizable"; an interface appends
         // ", java.io.Externalizable" to its extends list.
         if (!obj.isFault() && obj.getBaseObject().getPackage().equals("evdatix")
               && obj.getBaseObject().getClassName().equals("DynamicData")) {
            String persistanceInterface = getPersistenceInterface();
            String prefix;
            if (_structDataObjects) {
               // struct data objects extend the DynamicData impl class
               name = "com.vmware.vim.binding.impl.evdatix.DynamicDataImpl ";
               prefix = "implements";
            } else {
               prefix = ",";
            }
            if(null != persistanceInterface) {
               name = name + prefix + persistanceInterface;
            }
         }
         emitPartial(" extends ", name);
      }
      emitLine("{");
      indent();

      // Interfaces have no constructors, serialVersionUID or persistence methods; those go in the
      // Impl class.
      if (!isInterface) {
        emitDataObjectCtors(obj);
        emitSerialUID();
      }
      
      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
         emitObject(nestedObj);
         emitLine();
      }

      Map<String, EvdatixType> managedProperties = new HashMap<String, EvdatixType>();
      for (EvdatixType.Property property : obj.getPropertyList()) {
         if (!(this.shouldGenerateFor(obj, property))) {
            continue;
         }

         // Fault fields carry their own comment and annotations, and the accessors below repeat
         // them.
         if (obj.isFault()) {
            emitComments(property.getComment());
            emitAnnotations(obj, property);
         }

         String propType = resolvePropertyType(property, obj);
         EvdatixType type = property.getType();
         String accessor = getAccessorPrefix(property, type.isOptional());
         String propName = property.getName();
         String getterBody = null;
         String setterBody = null;
         String modifier = null;
         String transientKeyword = "";
         if (_hideMoRef && type.isManaged()) {
            transientKeyword = "transient ";
            // Only non-interface shapes collect the hidden managed properties, because only they
            // write persistence methods.
            if (!isInterface) managedProperties.put(propName, type);
         }

         if (obj.isFault()) {
            emitLine("private ", transientKeyword, propType, " ", propName, ";");
            emitLine();
            getterBody = " {return " + propName + "; }";
            setterBody = " {this." + propName + " = " + propName + "; }";
            modifier = "public ";
         } else {
            if (_structDataObjects) {
               emitLine("public ", transientKeyword, propType, " ", propName, ";");
               emitLine();
               getterBody = " { return " + propName + "; }";
               setterBody = "{ this." + propName + " = " + propName + "; }";
               modifier = "public ";
            } else {
               getterBody = ";";
               setterBody = ";";
               modifier = "";
            }
         }

         boolean emitBothBooleanGetters = propType.equals("Boolean");
         // A boxed Boolean gets both isX() and getX(). isX() is marked deprecated in favour of
         // getX() unless the object or property is already deprecated, and the @Deprecated
         // annotation itself is added only when no API auditing mode is set.
         boolean emitDeprecatedAnnotation = emitBothBooleanGetters
               && !obj.isDeprecated() && !isPropertyDeprecated(obj, property);
         String comment = property.getComment();
         if (emitDeprecatedAnnotation) {
            if (comment == null) {
               comment = "";
            }
            comment = comment + "\n@deprecated Use the {@link #get" + capitalize(propName) + "()} instead.";
         }

         emitComments(comment);
         emitAnnotations(obj, property);
         if (emitDeprecatedAnnotation && _apiAuditingType == APIAudit.NOTSET) {
            emitLine("@Deprecated");
         }
         emitLine(modifier, propType, " ", EmitterUtils.uncapitalize(accessor), capitalize(propName),
                  "()",
                  getterBody);
         emitLine();

         if (emitBothBooleanGetters) {
            emitComments(property.getComment());
            emitAnnotations(obj, property);
            emitLine(modifier, propType, " ", EmitterUtils.uncapitalize("get"), capitalize(propName),
                     "()",
                     getterBody);
            emitLine();

         }
         emitComments(property.getComment());
         emitAnnotations(obj, property);
         emitLine("public void set" + capitalize(propName) + "(" + propType + " " + propName + ")", setterBody);
         emitLine();
      }

      emitLine();
      if (!isInterface) {
         emitPersistenceMethods(managedProperties, obj);
         emitLine();
      }

      // Struct classes and faults write their own toString, while interfaces leave it to the Impl.
      if (_structDataObjects || obj.isFault()) {
         emitToString(obj);
         emitLine();
      }

      unindent();
      emitLine("}");
      emitLine();

      if (container == null) {
         endFile();
      } else {
         unindent();
         emitLine();
      }
   }

   /**
    * Link properties hold string identifiers, so they are String or String []. Optional primitives
    * are boxed. A MethodFault becomes Exception.
    */
   private String resolvePropertyType(EvdatixType.Property property, EvdatixType.DataObject obj) {
      EvdatixType type = property.getType();
      String propType = null;
      if (type.isLink()) {
         propType = type.isArray() ? "String []" : "String";
      } else if (shouldBoxProperty(type, obj.getVersion(), property.getVersion())) {
         propType = getPrimitiveParam(type);
      } else {
         propType = evdatixTypeName(type);
      }
      // MethodFault is generated as Exception. evdatixTypeName applies the same mapping, so the
      // property type and the type used elsewhere stay consistent.
      if (propType.equals("com.vmware.vim.binding.evdatix.MethodFault")) {
         propType = "Exception";
      }
      return propType;
   }
   
   /**
    * Returns the interface name with surrounding spaces so that it can be appended directly after
    * "implements" or ",". Without externalization it returns null, and nothing is appended.
    */
   private String getPersistenceInterface() {
      if(_persistence == PersistOption.EXTERNALIZE) {
	     return " java.io.Externalizable ";
      }
      return null;
   }

   /**
    * Walks the containers outward and prepends each name with the separator. Inner in Outer in
    * package p gives "prefix.p.Outer$Inner" for '$' and "prefix.p.Outer.Inner" for '.'. The '$'
    * form is the binary name used in annotations and context files.
    */
   private String resolveClass(EvdatixType.Object obj, char nestedClassSeparator) {
      StringBuilder buf = new StringBuilder();

      buf.append(obj.getClassName());
      for (EvdatixType.Object container = obj.getContainer();
           container != null;
           container = container.getContainer()) {
         buf.insert(0, nestedClassSeparator);
         buf.insert(0, container.getClassName());
      }

      buf.insert(0, ".");
      buf.insert(0, wrapPackageName(obj.getPackage()));
      return buf.toString();
   }
   
   /**
    * Inner in data object Outer gives "prefix.impl.p.OuterImpl.InnerImpl". If Outer is a managed
    * object, the result is "Outer_Impl.InnerImpl", which matches the holder class from
    * emitManagedObjectImpl.
    */
   private String resolveImplClass(EvdatixType.Object obj, char nestedClassSeparator) {
      StringBuilder buf = new StringBuilder();

      buf.append(obj.getClassName());
      buf.append("Impl");

      for (EvdatixType.Object container = obj.getContainer();
            container != null;
            container = container.getContainer()) {
         buf.insert(0, nestedClassSeparator);
         buf.insert(0, "Impl");
         if (container instanceof EvdatixType.ManagedObject) {
           buf.insert(0, "_");
         }
         buf.insert(0, container.getClassName());
      }
      buf.insert(0, ".");
      buf.insert(0, wrapImplPackageName(obj.getPackage()));
      return buf.toString();
   }

   private String evdatixTypeName(EvdatixType type) {
      String typeName;
      // Maps each type id to a Java type, keeping primitives unboxed. DATETIME maps to Calendar,
      // URI to java.net.URI and ANY to Object. An unknown id throws a RuntimeException.
      switch (type.getTypeId()) {
      case BOOLEAN:
         typeName = "boolean";
         break;

      case BYTE:
         typeName = "byte";
         break;

      case SHORT:
         typeName = "short";
         break;

      case INT:
         typeName = "int";
         break;

      case LONG:
         typeName = "long";
         break;

      case FLOAT:
         typeName = "float";
         break;

      case DOUBLE:
         typeName = "double";
         break;

      case STRING:
         typeName = "String";
         break;

      case DATETIME:
         typeName = "java.util.Calendar";
         break;

      case TYPENAME:
         typeName = "TypeName";
         break;
      case METHODNAME:
         typeName = "MethodName";
         break;

      case PROPPATH:
         typeName = "String";
         break;

      case URI:
         typeName = "java.net.URI";
         break;
         
      case BINARY:
         typeName = "Binary";
         break;         

      case ANY:
         typeName = "java.lang.Object";
         break;

      case VOID:
         typeName = "void";
         break;

      case ENUM: {
         EvdatixType.Object enumobj = type.getObject();
         typeName = wrapPackageName(enumobj.getQualifiedEvdatixType());
      } break;

      case MANAGED: {
         // With MoRefs hidden, managed values are typed as their interface, or as ManagedObject
         // when untyped. Otherwise every managed value is the framework ManagedObjectReference.
         if (_hideMoRef) {
             EvdatixType.Object moobj = type.getObject();
             if (moobj != null) {
                typeName = wrapPackageName(moobj.getQualifiedEvdatixType());
             } else {
                typeName = ManagedObject.class.getSimpleName();
             }
         } else {
             typeName = wrapPackageName("evdatix.ManagedObjectReference");
         }
         break;
      }

      case DATA: {
         EvdatixType.Object obj = type.getObject();
         if (obj != null) {
            typeName = wrapPackageName(obj.getQualifiedEvdatixType());
         } else {
            typeName = DataObject.class.getSimpleName();
         }
         } break;

      default:
         throw new RuntimeException("Unexpected object type : " + type.getTypeId());
      }
      // The framework MethodFault is written as Exception, and the mapping happens before "[]" is
      // appended, so arrays become Exception[].
      if (typeName.equals("com.vmware.vim.binding.evdatix.MethodFault")) {
         typeName = "Exception";
      }
      
      if (type.isArray()) {
         typeName = typeName + "[]";
      }
      return typeName;
   }

   /**
    * Boxes the seven primitive numeric and boolean ids, so INT gives Integer and an int array
    * gives Integer[]. Any other id falls back to evdatixTypeName.
    */
   private String getPrimitiveParam(EvdatixType type) {
      String objType;
      switch (type.getTypeId()) {
         case BOOLEAN: objType = "Boolean"; break;
         case BYTE:   objType = "Byte"; break;
         case SHORT:   objType = "Short"; break;
         case INT:    objType = "Integer"; break;
         case LONG:   objType = "Long"; break;
         case FLOAT:  objType = "Float"; break;
         case DOUBLE: objType = "Double"; break;
         default: return this.evdatixTypeName(type);
      }

      if(type.isArray()) {
         objType = objType + "[]";
      }

      return objType;
   }

   /**
    * Null or empty comments write nothing. Otherwise each line, split on CRLF, CR or LF, becomes
    * one " * " line of a Javadoc block, with links rewritten.
    */
   private void emitComments(String comments) {
      if (comments == null || comments.isEmpty()) {
         return;
      }
      Pattern genericEol = Pattern.compile("\r\n?|\n");

      emitLine("/**");
      for (String line : genericEol.split(comments)) {
         emitLine(" * " + wrapLinkInComment(line));
      }
      emitLine(" */");
   }

   /**
    * Modify all linked fully-qualified-package-names in a comment to prefix
    * with evdatix/vim to allow them to work.
    */
   private String wrapLinkInComment(String line) {
      // "vim" and "evdatix" references are rewritten to binding packages, where evdatix maps to the
      // framework binding package.
      String retval = line.replaceAll("\\{@link vim", "{@link " + wrapPackageName("vim"));
      // "{@link vim.Foo}" becomes "{@link prefix.vim.Foo}", while evdatix references get the
      // framework binding prefix. replaceAll treats the replacement as a pattern replacement, so
      // the prefixes are inserted as written only when they contain no '$' or backslash.
      retval = retval.replaceAll("\\{@link evdatix", "{@link " + CORE_BINDING_PACKAGE_NAME + "evdatix");
      retval = retval.replaceAll("@see vim", "@see " + wrapPackageName("vim"));
      retval = retval.replaceAll("@see evdatix", "@see " + CORE_BINDING_PACKAGE_NAME + "evdatix");
      return retval;
   }

   private void emitSubprivilege(EvdatixType.Method method) {
      Map<String,String> subprivileges = method.getSubclassPrivileges();
      if ( subprivileges != null ) {
         emitLine("@subprivileges({");
         indent();

         Set<Map.Entry<String,String>> entries = subprivileges.entrySet();
         Iterator<Map.Entry<String,String>> it = entries.iterator();
         int size = entries.size();
         for ( int i = 0 ; i < size ; i++ ) {
            Map.Entry<String,String> entry = it.next();
            String className = wrapPackageName(entry.getKey());
            String privilegeId = entry.getValue();

            emitLine("@subprivilege (");
            indent();
            emitLine("className = \"", className, "\",");
            emitLine("privilegeId = \"", privilegeId, "\"");
            unindent();
            if ( i < size - 1 ) {
               emitLine("),");
            } else {
               emitLine(")");
            }
         }
         unindent();
         emitLine("})");
      }
   }

   /**
    * Walks target and its base chain, comparing simple class names only, so the target counts as
    * derived from itself.
    */
   private boolean isDerivedFrom(EvdatixType.Object target, EvdatixType.Object base) {
      EvdatixType.Object baseObj = target;
      do {
         if ( baseObj.getClassName().equals(base.getClassName()) ) {
            return true;
         }
         baseObj = baseObj.getBaseObject();
      } while ( baseObj != null );

      return false;
   }

   /**
    * Insertion sort for faults. Each fault is inserted before the first earlier entry it derives
    * from, so subclasses come before their bases. A fault whose WSDL name is already present is
    * reported and not added.
    */
   private ArrayList<EvdatixType.Object> sortByClassHierarchy(EvdatixType.Method method,
         ArrayList<EvdatixType.DataObject> objs) {
      int size = objs.size();
      ArrayList<EvdatixType.Object> newObjs = new ArrayList<EvdatixType.Object>();
      if (size == 0) {
         return newObjs;
      }

      newObjs.add(objs.get(0));
      for (int i = 1; i < size; i++) {
         EvdatixType.Object obj = objs.get(i);
         int j = 0;
         boolean duplicated = false;
         for ( ; j < i ; j++ ) {
            EvdatixType.Object curObj = newObjs.get(j);
            if ( curObj.getWsdlName().equals(obj.getWsdlName()) ) {
               duplicated = true;
               System.out.println("ERROR: duplicated fault " + curObj.getWsdlName() +
                                  " in " + method.getQualifiedName() + "()");
            }
            if ( isDerivedFrom(obj, curObj) ) {
               break;
            }
         }
         if ( !duplicated ) {
           newObjs.add(j, obj);
         }
      }
      return newObjs;
   }

   /**
    * Emit comment header for text files.
    */
   @Override
   protected void beginFile(String filename) {
      // Every generated Java file starts with this marker line, before its package statement.
      super.beginFile(filename);
      emitLine("// DO NOT modify, this class is auto-generated");
   }

   /**
    * A name with two leading capitals is kept, so "CPUBus" stays as it is instead of becoming
    * "cPUBus"; other names go to EmitterUtils.
    */
   protected String uncapitalize(String str) {
      // keep CPUBus as is instead of cPUBus
      if ('A' <= str.charAt(0) && str.charAt(0) <= 'Z' &&
          'A' <= str.charAt(1) && str.charAt(1) <= 'Z') {
         return str;
      } else {
         return EmitterUtils.uncapitalize(str);
      }
   }
   
   private String getAccessorPrefix(EvdatixType.Property property, boolean isOptional) {
      // Boolean properties use the "is" accessor and all others use "get". The optional flag does
      // not change the prefix.
      if(property.getType().isBoolean()) {
         return "is";
      }
      return "get";
   }
   
   private void emitSerialUID() {
      // Every generated concrete data class gets serialVersionUID 1L.
      emitLine("private static final long serialVersionUID = 1L;");
   }

   private boolean shouldBoxProperty(EvdatixType type, Version objectVersion, Version propertyVersion) {
      // Only non-array primitives that are optional by declaration or by version get boxed types.
      return type.isPrimitive() && !type.isArray() && isOptionalProperty(type, objectVersion, propertyVersion);
   }

   private boolean isOptionalProperty(EvdatixType type, Version objectVersion, Version propertyVersion) {
      if(type.isOptional()) {
         return true;
      } else {
         // A non-optional property still counts as optional when it belongs to a version other
         // than its object's, isAncestor relates it to the object's version, and neither it nor a
         // child is a default version.
         return !objectVersion.equals(propertyVersion) &&
                 VersionUtil.isAncestor(propertyVersion, objectVersion) &&
                 !VersionUtil.isDefault(propertyVersion) &&
                 !VersionUtil.hasDefaultChild(propertyVersion);
      }
   }

   /**
    * The first field whose name matches decides, and a missing declaration or field counts as not
    * deprecated.
    */
   private boolean isPropertyDeprecated(EvdatixType.Object obj, EvdatixType.Property prop) {
      String className = obj.getQualifiedEvdatixType();
      TypeDeclaration decl = _env.getTypeDeclaration(className);
      if (decl != null) {
         Collection<FieldDeclaration> props = decl.getFields();

         for (FieldDeclaration aprop : props) {
            if (aprop.getSimpleName().equals(prop.getName())) {
               if (aprop.getAnnotation(Deprecated.class) != null) {
                  return true;
               } else {
                  return false;
               }
            }
         }
      }
      return false;
   }

   private void emitCollectionAnnotations(EvdatixType type, boolean emitPartial) {
      String ann = null;
      if(type.isList()) {
         ann = "@list";
      } else if(type.isMap()) {
         ann = "@map";
      } else if(type.isSet()) {
         ann = "@set";
      } else if(type.isArray()) {
        if(isKeyedObjectType(type)) {
          ann = "@map";
        } else {
          ann = "@list";
        }
      }
      if(ann != null) {
         if(emitPartial) {
            emitPartial(ann + " ");
         } else {
            emitLine(ann);
         }
      }
   }

   /**
    * Emits the comment and @backwardCompatibility annotation naming the
    * parameters of a backwards compatible overload.
    */
   private void emitBackwardsCompatibility(List<EvdatixType.Parameter> params) {
      // Marks an overload and lists its parameter names in order, for example
      // @backwardCompatibility({"a", "b"}).
      emitLine("/**");
      emitLine(" * Backwards compatibility overload.");
      emitLine(" */");        
      emitPartial("@backwardCompatibility({");
      for (int i = 0; i < params.size(); i++) {
         emitPartial("\"", params.get(i).getName(), "\"");
         if (i < params.size() - 1) {
            emitPartial(", ");
         }
      }
      emitLine("})");
   }

   /**
    * Emit the versions class with a constant per labelled version
    */
   private void emitVersionInfo(boolean isInternal) {
      // The package comes from the first version in the pack, with ".internal" for the internal
      // variant. With service prefix "A_B" and label "X", each pair becomes "public final static
      // Class<?> A_B_VERSION_X = Ver.class;".
      VersionUtil.VersionsPack versionsPack = VersionUtil.getVersionsPack();
      String package_ = _packagePrefix + "." +
                         versionsPack.iterator().next().version.getPackage() + (isInternal ? ".internal" : "");
      // The separator is platform-dependent here, unlike the other paths, which always use '/'.
      String filePath = package_.replace('.', File.separatorChar) + File.separator  + "versions.java";

      beginFile(_interfacePath + filePath);
      emitLine("package " + package_ + ";");
      emitLine("public class versions {");      
      for (VersionUtil.VersionsPack.Pair pair: versionsPack) {
         emitLine("   public final static Class<?> " + _servicePrefix + "_VERSION_" + pair.label +
                  " = " + pair.version.getSimpleName() + ".class;");
      }
      emitLine("};");
      endFile();
   }

   /**
    * Ints, strings and managed references count as keys directly. A data object is keyed only when
    * its own property named "key" has one of those types, and inherited properties are not
    * searched.
    */
   public boolean isKeyedObjectType(EvdatixType type) {
      switch(type.getTypeId()) {
         case INT:
         case STRING:
         case MANAGED:
            return true;
         case DATA: {
            EvdatixType.DataObject dataObjectType = (EvdatixType.DataObject)type.getObject();
            if (dataObjectType == null) return false;
            EvdatixType.Property keyProperty = null;
            for(EvdatixType.Property property : dataObjectType.getPropertyList()) {
               if(property.getName().equals(KEY_PROP_NAME)) {
                  keyProperty = property;
                  break;
               }
            }

            if(keyProperty == null) return false;
           EvdatixType keyPropType = keyProperty.getType();
           if(keyPropType.getTypeId() == EvdatixType.TypeId.INT ||
              keyPropType.getTypeId() == EvdatixType.TypeId.STRING ||
              keyPropType.getTypeId() == EvdatixType.TypeId.MANAGED) {
              return true;
           }
           return false;
          }
      }
      return false;
   }
}
