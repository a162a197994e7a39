/*
 * Runs as an apt annotation processor factory that turns annotated Java declarations into an
 * in-memory model of data objects, managed objects and enums, checks that model against version
 * rules, and hands it, sorted by dependency, to code emitters chosen by -A options.
 * getProcessorFor parses the options through an ordered chain of option processors, which create
 * emitters and fill option maps, and then returns an inner processor. That processor's process
 * method rebuilds the model from the type declarations in several passes, each with its own
 * version view and emitter list, and discards the model after each pass. Static helpers for
 * naming, paths, version lookup and dependency sorting are shared with the emitters.
 */
import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.apt.Filer;
import com.sun.mirror.apt.Messager;
import com.sun.mirror.declaration.AnnotationMirror;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.EnumConstantDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.ClassType;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.MirroredTypeException;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.type.VoidType;
import com.sun.mirror.util.DeclarationVisitor;
import com.sun.mirror.util.DeclarationVisitors;
import com.sun.mirror.util.SimpleDeclarationVisitor;
import com.sun.mirror.util.SimpleTypeVisitor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import evdatix.Any;
import evdatix.Binary;
import evdatix.DataObject;
import evdatix.DateTime;
import evdatix.DynamicArray;
import evdatix.DynamicData;
import evdatix.DynamicProperty;
import evdatix.ManagedObject;
import evdatix.MethodName;
import evdatix.PropertyPath;
import evdatix.TypeName;
import evdatix.URI;
import evdatix.changing;
import evdatix.constants;
import evdatix.data;
import evdatix.dynamic;
import evdatix.feature;
import evdatix.internal;
import evdatix.legacy;
import evdatix.link;
import evdatix.linkable;
import evdatix.list;
import evdatix.localizable;
import evdatix.managed;
import evdatix.map;
import evdatix.multibody;
import evdatix.optional;
import evdatix.privilege;
import evdatix.proposed;
import evdatix.readonly;
import evdatix.ready;
import evdatix.secret;
import evdatix.service;
import evdatix.set;
import evdatix.silent;
import evdatix.skip;
import evdatix.subprivilege;
import evdatix.subprivileges;
import evdatix.task;
import evdatix.versionedSupertype;
import evdatix.versionedSupertypes;
import evdatix.evdatix2.model;
import evdatix.evdatix2.resource;
import evdatix.wsdlName;

/**
 * State is filled in while getProcessorFor runs and is then read by the inner processor and,
 * through the accessors, by emitters. Each getProcessorFor call replaces the environment, filer,
 * messager and processor.
 */
public class EvdatixApf implements AnnotationProcessorFactory {

   /**
    * Files named by -Aemit and -Anoemit. After option parsing both sets are replaced by resolved
    * absolute paths, which are compared with each top-level object's file name.
    */
   private Set<String> _emitFileSet = new HashSet<String>();
   private Set<String> _noEmitFileSet = new HashSet<String>();
   /**
    * Version names from -Aver-is-default, passed to VersionUtil.init.
    */
   private Set<String> _defaultVersions = new HashSet<String>();
   /**
    * Value of -Aver-target. When it is set, binding emitters run together with the filtered
    * emitters instead of in a separate pass before version filtering.
    */
   private String _verTarget = null;
   private String _taskTypeName;
   /**
    * Set by -Awsdl-sharing. In processXmlEmitters it takes precedence over _wsdlRequested.
    */
   boolean _wsdl2Requested;
   /**
    * Set by any -Awsdl* or -Axsd* option other than wsdl-sharing.
    */
   boolean _wsdlRequested;
   private AnnotationProcessorEnvironment _env = null;
   private Filer _filer;
   private Messager _messager;
   /**
    * Recreated by every EvdatixAp.init, so it is replaced after each model pass.
    */
   private ServiceUtil _serviceUtil = null;
   /**
    * Looked up in process once VersionUtil is initialised; until then it is null, and version
    * comparisons against it are not meaningful.
    */
   private Version _evdatixVersion0 = null;
   /**
    * Prefix to version-name map filled from -Aver-prefix-<prefix>=<version>. Reverse ordering
    * makes getDefaultVersion see a longer prefix before any shorter prefix it extends: "com.ex.a"
    * sorts after "com.ex" naturally, so it comes first here.
    */
   private Map<String, String> _prefixDefaultVersionMap =
               new TreeMap<String, String>(Collections.reverseOrder() );
   /**
    * Static so that the static namespace method can read it. It is filled from
    * -Apackage-<component>=<name> and keeps its entries across factory instances.
    */
   private static Map<String, String> _packageMap = new HashMap<String, String>();
   /**
    * Per-language option maps, filled by the OptionGroup entries with their prefix stripped.
    * Several emitter classes share one map, so an option set for one is seen by all of them.
    */
   private Map<String, String> _cppOptions = new HashMap<String, String>();
   private Map<String, String> _cppPrivOptions = new HashMap<String, String>();
   private Map<String, String> _ldapPrivOptions = new HashMap<String, String>();
   private Map<String, String> _csOptions = new HashMap<String, String>();
   private Map<String, String> _dotOptions = new HashMap<String, String>();
   private Map<String, String> _cOptions = new HashMap<String, String>();
   private Map<String, String> _cPrivOptions = new HashMap<String, String>();
   private Map<String, String> _javaOptions = new HashMap<String, String>();
   private Map<String, String> _xmlOptions = new HashMap<String, String>();
   private Map<String, String> _versionsOptions = new HashMap<String, String>();
   /**
    * Lookup table behind getEmitterOptions. An emitter class that is not registered in the
    * constructor gets null.
    */
   Map<Class<? extends EvdatixEmitter>, Map<String, String>> _emitterOptions =
         new HashMap<Class<? extends EvdatixEmitter>, Map<String, String>>();
   /**
    * Tried in array order by parseWithProcessors; the first processor that accepts an option
    * consumes it.
    */
   private OptionProcessor[] _optionProcessors;

   /**
    * Null until getProcessorFor first runs, which the instance getObject checks before delegating.
    */
   private static EvdatixAp _evdatixAp = null;

   @Override
   public Collection<String> supportedAnnotationTypes() {
      return supportedAnnotations;
   }

   @Override
   public Collection<String> supportedOptions() {
      return supportedOptions;
   }

   /**
    * The single "*" entry claims every annotation type, so apt asks this factory for a processor
    * whatever annotations the sources use.
    */
   private static final Collection<String> supportedAnnotations =
         Collections.unmodifiableCollection(Arrays.asList("*"));

   /**
    * Reported to apt as the recognised options. getProcessorInt parses env.getOptions itself and
    * does not consult this list.
    */
   private static final Collection<String> supportedOptions =
         Collections.unmodifiableCollection(
               Arrays.asList(
                  "-Ahpp-dir",
                  "-Acpp",
                  "-Aprivhpp",
                  "-Acs"));

   /**
    * Registers the option map for each emitter class and builds the ordered option processor list.
    * Exact-name emitter factories come before the prefix groups. As a result, "cpp-dir" creates an
    * emitter instead of being stored in _cppOptions under key "dir", and "cs-priv-consts" is not
    * captured by the "cs-" group.
    */
   public EvdatixApf() {
      _emitterOptions.put(CppInterfaceEmitter.class, _cppOptions);
      _emitterOptions.put(CppImplementationEmitter.class, _cppOptions);
      _emitterOptions.put(CppPrivilegeEmitter.class, _cppPrivOptions);
      _emitterOptions.put(CsStubEmitter.class, _csOptions);
      _emitterOptions.put(CsMetaTypeEmitter.class, _csOptions);
      _emitterOptions.put(CsPrivilegeEmitter.class, _csOptions);
      _emitterOptions.put(DotEmitter.class, _dotOptions);
      _emitterOptions.put(GObjectInterfaceEmitter.class, _cOptions);
      _emitterOptions.put(GObjectImplementationEmitter.class, _cOptions);
      _emitterOptions.put(GObjectPrivilegeEmitter.class, _cPrivOptions);
      _emitterOptions.put(JtoolkitStubEmitter.class, _javaOptions);
      _emitterOptions.put(JavaServerEmitter.class, _javaOptions);
      _emitterOptions.put(ViJavaStubEmitter.class, _javaOptions);
      _emitterOptions.put(VersionsEmitter.class, _versionsOptions);

      // Each EmitterFactory creates one emitter for every matching option and passes the option
      // value to that emitter's constructor.
      _optionProcessors = new OptionProcessor[] {
         new EmitterFactory("hpp-dir") {
            @Override EvdatixEmitter newInstance(EvdatixApf evdatixApf, String value) {
               return new CppInterfaceEmitter(evdatixApf, value);
            }
         },
         new EmitterFactory("cpp") {
            @Override EvdatixEmitter newInstance(EvdatixApf evdatixApf, String value) {
               return new CppImplementationEmitter(evdatixApf, value, false);
            }
         },
         new EmitterFactory("cpp-dir") {
            @Override EvdatixEmitter newInstance(EvdatixApf evdatixApf, String value) {
               return new CppImplementationEmitter(evdatixApf, value, true);
            }
         },
         new EmitterFactory("privhpp") {
            @Override EvdatixEmitter newInstance(EvdatixApf evdatixApf, String value) {
               return new CppPrivilegeEmitter(evdatixApf, value);
            }
         },
         new EmitterFactory("cs") {
            @Override EvdatixEmitter newInstance(EvdatixApf evdatixApf, String value) {
               return new CsEmitter(evdatixApf, value);
            }
         },
         new EmitterFactory("cs-priv-consts") {
            @Override EvdatixEmitter newInstance(EvdatixApf evdatixApf, String value) {
               return new CsPrivilegeEmitter(evdatixApf, value);
            }
         },
         new EmitterFactory("py") {
            @Override EvdatixEmitter newInstance(EvdatixApf evdatixApf, String value) {
               return new PythonStubEmitter(evdatixApf, value, false);
            }
         },
         new EmitterFactory("pypublic") {
           @Override EvdatixEmitter newInstance(EvdatixApf evdatixApf, String value) {
              return new PythonStubEmitter(evdatixApf, value, true);
           }
         },
         new EmitterFactory("js") {
            @Override EvdatixEmitter newInstance(EvdatixApf evdatixApf, String value) {
               return new JavaScriptStubEmitter(evdatixApf, value);
            }
         },
         new EmitterFactory("dot") {
            @Override EvdatixEmitter newInstance(EvdatixApf evdatixApf, String value) {
               return new DotEmitter(evdatixApf, value);
            }
         },
         new EmitterFactory("xti") {
            @Override EvdatixEmitter newInstance(EvdatixApf evdatixApf, String value) {
               return new XMLTypeInfoEmitter(evdatixApf, value);
            }
         },
         new EmitterFactory("header-dir") {
            @Override EvdatixEmitter newInstance(EvdatixApf evdatixApf, String value) {
               return new GObjectInterfaceEmitter(evdatixApf, value);
            }
         },
         new EmitterFactory("c") {
            @Override EvdatixEmitter newInstance(EvdatixApf evdatixApf, String value) {
               return new GObjectImplementationEmitter(evdatixApf, value);
            }
         },
         new EmitterFactory("privheader") {
            @Override EvdatixEmitter newInstance(EvdatixApf evdatixApf, String value) {
               return new GObjectPrivilegeEmitter(evdatixApf, value);
            }
         },
         new EmitterFactory("java-package") {
            @Override EvdatixEmitter newInstance(EvdatixApf evdatixApf, String value) {
               return new JtoolkitStubEmitter(evdatixApf, value);
            }
         },
         new EmitterFactory("java-vmomi") {
            @Override EvdatixEmitter newInstance(EvdatixApf evdatixApf, String value) {
               return new JavaServerEmitter(evdatixApf, value);
            }
         },
         new EmitterFactory("vijava") {
            @Override EvdatixEmitter newInstance(EvdatixApf evdatixApf, String value) {
               return new ViJavaStubEmitter(evdatixApf, value);
            }
         },
         new EmitterFactory("versions") {
           @Override
           EvdatixEmitter newInstance(EvdatixApf evdatixApf, String value) {
              return new VersionsEmitter(evdatixApf, value);
           }
        },
         new OptionGroup("ver-prefix-", _prefixDefaultVersionMap),
         new OptionGroup("package-", _packageMap),
         new OptionGroup("cpp-", _cppOptions),
         new OptionGroup("privhpp-", _cppPrivOptions),
         new OptionGroup("cs-", _csOptions),
         new OptionGroup("dot-", _dotOptions),
         new OptionGroup("c-", _cOptions),
         new OptionGroup("privheader-", _cPrivOptions),
         new OptionGroup("java-", _javaOptions),
         new OptionGroup("xml-", _xmlOptions),
         new OptionGroup("versions-", _versionsOptions),
         new OptionSet("emit", _emitFileSet),
         new OptionSet("noemit", _noEmitFileSet),
         new OptionSet("ver-is-default", _defaultVersions),
      };
   }

   public AnnotationProcessorEnvironment getApfEnvironment() {
      return _env;
   }

   public ServiceUtil getServiceUtil() {
      return _serviceUtil;
   }

   /**
    * Returns the option map registered for the emitter class, or null for an unregistered class.
    */
   public Map<String, String> getEmitterOptions(Class<? extends EvdatixEmitter> clazz) {
      return _emitterOptions.get(clazz);
   }

   /**
    * Any runtime exception from option parsing is printed through the messager before it is
    * rethrown, so apt shows it as a compile error and still stops.
    */
   @Override
   public AnnotationProcessor getProcessorFor(
         Set<AnnotationTypeDeclaration> atds, AnnotationProcessorEnvironment env) {
      try {
         return getProcessorInt(atds, env);
      } catch (RuntimeException ex) {
         env.getMessager().printError(ex.getMessage());
         throw ex;
      }
   }

   /**
    * Binds the environment, creates a fresh processor, and parses every -A option into emitters,
    * option maps and flags.
    */
   private AnnotationProcessor getProcessorInt(Set<AnnotationTypeDeclaration> atds, AnnotationProcessorEnvironment env) {
      _env = env;
      _filer = _env.getFiler();
      _messager = _env.getMessager();
      // A new EvdatixAp is made for each getProcessorFor call, and emitter options parsed in the
      // loop below register on it. Because the field is static, the latest call is the one that
      // getObject and getObjectMap reach.
      _evdatixAp = new EvdatixAp();

      // Base directory for resolving -Aemit and -Anoemit paths. It is applied only after the loop,
      // so -Adir may appear anywhere in the option list.
      String emitDir = null;
      // Each key holds the whole option text. -Acpp-foo=bar arrives as one key and is split at its
      // first '=', giving name cpp-foo and value bar. Keys with no '=' or not starting with -A are
      // skipped.
      for ( String option : env.getOptions().keySet()) {
         String[] pair = option.split("=", 2);
         if (pair.length == 2 && pair[0].startsWith("-A")) {
            String optionName = pair[0].substring(2);
            String optionValue = pair[1];
            // The processors are tried first, so the named cases below see only options that no
            // factory, group or set accepted.
            if (parseWithProcessors(optionName, optionValue)) {
               // Handled by one of the option processors
            } else if (optionName.equals("dir")) {
               emitDir = optionValue;
            } else if (optionName.equals("task-return-type")) {
               _taskTypeName = optionValue;
            } else if (optionName.equals("ver-target")) {
               _verTarget = optionValue;
            } else if (optionName.equals("two-operations-for-task-methods")) {
               VersionUtil.setTwoOperationsForTaskMethod(Boolean.parseBoolean(optionValue));
            } else if (optionName.equals("wsdl-sharing")) {
               _wsdl2Requested = true;
            } else if (optionName.startsWith("wsdl") ||
                       optionName.startsWith("xsd")) {
               _wsdlRequested = true;
            } else if (optionName.equals("xml")) {
               _xmlOptions.put("", optionValue);
            } else if (optionName.equals("debug-digest")) {
               EvdatixType._logDigesting = Boolean.parseBoolean(optionValue);
            } else {
               // Any other -A option aborts processing; getProcessorFor reports the message.
               throw new RuntimeException("Unsupported option -A" + optionName);
            }
         }
      }
      // Both sets are turned into canonical absolute paths against -Adir, so a file is matched
      // however its name was written on the command line.
      _emitFileSet = resolve(_emitFileSet, emitDir);
      _noEmitFileSet = resolve(_noEmitFileSet, emitDir);
      // The filters exclude each other. The check runs on the resolved sets, so giving neither
      // option passes.
      if (!_emitFileSet.isEmpty() && !_noEmitFileSet.isEmpty()) {
         throw new RuntimeException("Cannot specify both -Aemit and -Anoemit");
      }

      return _evdatixAp;
   }

   /**
    * Returns true as soon as one processor consumes the option. False leaves the decision to the
    * named cases in getProcessorInt.
    */
   boolean parseWithProcessors(String optionName, String optionValue) {
      for (OptionProcessor optionProcessor : _optionProcessors) {
         if (optionProcessor.processOption(optionName, optionValue)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Handler for one family of -A options; processOption returns whether it consumed the option.
    */
   abstract class OptionProcessor {
      abstract boolean processOption(String optionName, String optionValue);
   }

   /**
    * Matches one exact option name and registers a new emitter on the current _evdatixAp.
    * getProcessorInt must therefore create that processor before it parses any option.
    */
   abstract class EmitterFactory extends OptionProcessor {

      private final String _optionName;

      EmitterFactory(String optionName) {
         _optionName = optionName;
      }

      @Override
      boolean processOption(String optionName, String optionValue) {
         if (!_optionName.equals(optionName)) {
            return false;
         }

         // A repeated option creates one more emitter each time it appears.
         EvdatixEmitter emitter = newInstance(EvdatixApf.this, optionValue);
         _evdatixAp.addEmitter(emitter);
         return true;
      }

      abstract EvdatixEmitter newInstance(EvdatixApf evdatixApf, String value);
   }

   /**
    * Matches any option that starts with the prefix and stores the remainder as the key. A later
    * option with the same key replaces the earlier value.
    */
   class OptionGroup extends OptionProcessor {

      private final String _prefix;
      private final Map<String, String> _optionsList;

      OptionGroup(String prefix, Map<String, String> optionsList) {
         _prefix = prefix;
         _optionsList = optionsList;
      }

      @Override
      boolean processOption(String optionName, String optionValue) {
         if (!optionName.startsWith(_prefix)) {
            return false;
         }

         // For example, -Aver-prefix-com.ex=com.ex.version.v2 stores key com.ex with the version
         // name as its value.
         final String innerOption = optionName.substring(_prefix.length());
         _optionsList.put(innerOption, optionValue);
         return true;
      }
   }

   /**
    * Matches one exact option name and adds each value to a set, so duplicate values collapse to
    * one.
    */
   class OptionSet extends OptionProcessor {

      private final String _optionName;
      private final Set<String> _set;

      OptionSet(String optionName, Set<String> set) {
         _optionName = optionName;
         _set = set;
      }

      @Override
      boolean processOption(String optionName, String optionValue) {
         if (!optionName.equals(_optionName)) {
            return false;
         }

         _set.add(optionValue);
         return true;
      }
   }

   private class EvdatixAp implements AnnotationProcessor {

      private Collection<EvdatixEmitter> _filteredEmitters = new ArrayList<>();
      private Collection<EvdatixEmitter> _filteredNonDynamicEmitters = new ArrayList<>();
      private Collection<EvdatixEmitter> _unfilteredEmitters = new ArrayList<>();
      private Collection<EvdatixEmitter> _unfilteredNonDynamicEmitters = new ArrayList<>();
      /**
       * Top-level objects kept by the -Aemit/-Anoemit filter during the current pass.
       */
      private Collection<EvdatixType.Object> _topLevelObjects;
      /**
       * Declaration-to-object cache. Besides the modelled types, it also holds entries created on
       * lookup, including null values for java.* types.
       */
      private Map<TypeDeclaration, EvdatixType.Object> _objDeclMap;
      /**
       * Objects keyed by qualified evdatix type name, used for lookups by name such as base types
       * and the task return type.
       */
      private Map<String, EvdatixType.Object> _objNameMap;
      private EmitterUtils.WsdlFormatter _wsdlFormatter;

      /**
       * Starts an empty model and creates a new ServiceUtil and WSDL formatter for the current
       * environment. It runs on construction and again after every pass.
       */
      void init() {
         _serviceUtil = new ServiceUtil(_env);

         _topLevelObjects = new ArrayList<>();
         _objDeclMap = new HashMap<TypeDeclaration, EvdatixType.Object>();
         _objNameMap = new HashMap<String, EvdatixType.Object>();
         _wsdlFormatter = new EmitterUtils.WsdlFormatter(_env);
      }

      /**
       * Binding emitters go to the unfiltered lists, which process may run before version
       * filtering; all others go to the filtered lists. nonDynamicEmitter selects the list that is
       * processed with skipDynamic set.
       */
      private void addEmitter(EvdatixEmitter emitter) {
         if (emitter.isBindingEmitter()) {
            if (emitter.nonDynamicEmitter()) {
               _unfilteredNonDynamicEmitters.add(emitter);
            } else {
               _unfilteredEmitters.add(emitter);
            }
         } else {
            if (emitter.nonDynamicEmitter()) {
               _filteredNonDynamicEmitters.add(emitter);
            } else {
               _filteredEmitters.add(emitter);
            }
         }
      }

      private void reset() {
         // The task return type is static state in EvdatixType.Method, so it must be cleared before
         // rebuilding the model for another pass. init() then drops all objects and maps from the
         // previous pass.
         EvdatixType.Method.resetTaskReturnType();
         init();
      }

      EvdatixAp() {
         init();
      }

      private void emitBackwardCompatibilityCheckXMLs(String filename) {
         // Emit the XML description of every non-changing version.
         ArrayList<EvdatixEmitter> noEmitters = new ArrayList<EvdatixEmitter>();

         // The versions option map is the one VersionsEmitter reads, so these puts change that
         // emitter's options as well. The empty key holds the compatibility file name.
         _versionsOptions.put("", filename);
         String outputPrefix = VersionsEmitter.VERSIONS_DIR + "previous" +
               File.separator;
         // Each non-changing version gets its own full model build in that version's view. The
         // result is written under previous/<name>/ in the versions directory, followed by a reset
         // before the next version.
         for (Version version : VersionUtil.enumerateVersions()) {

            if (version.getKind() == Version.Kind.CHANGING) {
               continue;
            }
            VersionUtil.moveToTargetVersion(version);
            // No emitters run here. The call only builds the model that the XMLGenerator below
            // reaches through this factory.
            processInt(noEmitters, true);
            String outputDir = outputPrefix +
                               version.getName() +
                               File.separator;
            _versionsOptions.put("output-dir", outputDir);
            // Internal declarations are shown for every kind of version except RELEASED.
            boolean emitInternals = version.getKind() != Version.Kind.RELEASED;
            _versionsOptions.put(
                  "show-internal-decls", Boolean.toString(emitInternals));
            // Previous versions are emitted without version id references
            _versionsOptions.put("emit-version-id-refs", Boolean.toString(false));
            new XMLGenerator(_env, EvdatixApf.this, _versionsOptions).process();
            reset();
         }
      }

      /**
       * Execute EVDATIX processors.
       */
      public void process() {
         try {
            // VersionUtil must be initialised before anything asks for a version. version0 is
            // looked up right after, because getDeclarationVersion and computeVersions compare
            // against it.
            VersionUtil.init(_env,
                             _versionsOptions,
                             _defaultVersions,
                             _verTarget);

            _evdatixVersion0 = VersionUtil.getVersion("evdatix.version.version0");

            if (_verTarget != null) {
               // With an explicit target version the binding emitters
               // run together with the filtered ones.
               _filteredEmitters.addAll(_unfilteredEmitters);
               _filteredNonDynamicEmitters.addAll(_unfilteredNonDynamicEmitters);
            } else {
               // Process binding emitters that are not affected by version filtering first
               // and then process filtered versions
               processList(_unfilteredEmitters, false);
               processList(_unfilteredNonDynamicEmitters, true);
            }
            // After either branch the unfiltered lists are no longer needed; in the target-version
            // case their emitters are already in the filtered lists.
            _unfilteredEmitters.clear();
            _unfilteredNonDynamicEmitters.clear();

            // For a LEGACY target, run the XML emitters for its namespace
            // parent as the changing version first.
            Version targetVersion = VersionUtil.getTargetVersion();
            if (targetVersion.getKind() == Version.Kind.LEGACY) {
               targetVersion = VersionUtil.getNamespaceParent(targetVersion);
               VersionUtil.moveToTargetVersion(targetVersion);
               processXmlEmitters(true);
            }

            // Switches VersionUtil to the filtered view before the main passes. Each processList
            // call rebuilds the model in that view.
            VersionUtil.moveToFilteredVersion();
            processList(_filteredEmitters, false);

            // Non-dynamic emitters run separately, with properties marked
            // @skip(dynamic) left out.
            processList(_filteredNonDynamicEmitters, true);

            // Runs the XML and WSDL generators against the filtered view, in a model build of
            // their own.
            processXmlEmitters(false);

            // Emit XML for previous versions for backward compatibility checks
            String filename = _versionsOptions.get("compat-filename");
            if(filename != null) {
               emitBackwardCompatibilityCheckXMLs(filename);
            }
         } catch (RuntimeException ex) {
            _messager.printError(ex.getMessage());
            throw ex;
         }
      }

      /**
       * Builds a model without emitters and runs the XML generator and at most one WSDL generator
       * on it. Returns at once when none was requested. With isChanging set, each generator runs
       * only if it reports that a changing run was requested.
       */
      void processXmlEmitters(boolean isChanging) {
         if (_xmlOptions.isEmpty() && !_wsdl2Requested && !_wsdlRequested) {
            return;
         }

         ArrayList<EvdatixEmitter> noEmitters = new ArrayList<EvdatixEmitter>();
         processInt(noEmitters, true);

         if (!_xmlOptions.isEmpty()) {
            runXmlEmitter(new XMLGenerator(_env, EvdatixApf.this, _xmlOptions), isChanging);
         }
         // wsdl-sharing selects WSDLGenerator2 and suppresses the plain WSDL generator, even when
         // -Awsdl* options were also given.
         if (_wsdl2Requested) {
            runXmlEmitter(new WSDLGenerator2(_env, EvdatixApf.this), isChanging);
         } else if (_wsdlRequested) {
            runXmlEmitter(new WSDLGenerator(_env, EvdatixApf.this), isChanging);
         }

         // The model built here is discarded so that the next pass starts empty.
         reset();
      }

      private void runXmlEmitter(BaseXMLGenerator xmlEmitter, boolean isChanging) {
         // Outside a changing run the generator always runs, with its normal output path.
         if (isChanging) {
            if (!xmlEmitter.isChangingRequested()) {
               return;
            }
            // If using Changing version, check if the user specified an alternate output path
            xmlEmitter.setChangingOutputDirPath();
         }
         xmlEmitter.process();
      }

      /**
       * Skips the model build entirely for an empty list. After emitting, reset drops the model so
       * the next list is rebuilt from scratch in its own version view.
       */
      private void processList(Iterable<EvdatixEmitter> emitters, boolean skipDynamic) {
         if (!emitters.iterator().hasNext()) {
            return;
         }
         processInt(emitters, skipDynamic);
         reset();
      }

      private void processInt(Iterable<EvdatixEmitter> emitters, boolean skipDynamic) {
         // ServiceUtil state is reset at the start of each build.
         _serviceUtil.init();

         // Construct objects for named types
         for (TypeDeclaration typeDecl : _env.getTypeDeclarations()) {
            // Version declarations, and types nested inside them, are not modelled.
            if (!isEvdatixType(typeDecl)) {
               continue;
            }
            EvdatixType.Object obj = createObject(typeDecl);
            _objDeclMap.put(typeDecl, obj);
            // The name map lets base types and the task type be found by qualified name. If a
            // second declaration has the same name, it replaces the first.
            _objNameMap.put(obj.getQualifiedEvdatixType(), obj);
         }

         // Now build the object hierarchy
         for (TypeDeclaration typeDecl : _env.getTypeDeclarations()) {
            if (!isEvdatixType(typeDecl)) {
               continue;
            }
            EvdatixType.Object obj = getObject(typeDecl);
            TypeDeclaration containerDecl = typeDecl.getDeclaringType();
            // Top-level types are emitted unless filtered out by -Aemit/-Anoemit
            if (containerDecl == null) {
               // Figure out where to emit the file
               String filename = obj.getFilename();
               // A non-empty emit set keeps only the files it lists. Otherwise every file not in
               // the noemit set is kept.
               if (!_emitFileSet.isEmpty()) {
                  if (_emitFileSet.contains(filename)) {
                     _topLevelObjects.add(obj);
                  }
               } else if (!_noEmitFileSet.contains(filename)) {
                  _topLevelObjects.add(obj);
               }
            } else {
               EvdatixType.Object containerObj = getObject(containerDecl);
               // Nested types never go on the top-level list. They are linked to their container
               // and reach emitters through its nested list.
               obj.setContainer(containerObj);
            }
         }

         // Now fill the superclass and managed object base interfaces.
         for (TypeDeclaration typeDecl : _env.getTypeDeclarations()) {
            if (!isEvdatixType(typeDecl)) {
               continue;
            }
            String name = typeDecl.getQualifiedName();

            EvdatixType.Object obj = getObject(typeDecl);
            switch (obj.getKind()) {
            case DataObject:
               {
                  ClassDeclaration classDecl = (ClassDeclaration) typeDecl;
                  // For a class with no explicit superclass, baseDecl is java.lang.Object, which
                  // getObject maps to the DynamicData object.
                  ClassDeclaration baseDecl = classDecl.getSuperclass().getDeclaration();
                  EvdatixType.Object baseObj;
                  // The DataObject root has no base, and the three Dynamic* types derive directly
                  // from DataObject.
                  if (name.equals(DataObject.class.getName())) {
                     baseObj = null;
                  } else if (name.equals(DynamicData.class.getName()) ||
                             name.equals(DynamicProperty.class.getName()) ||
                             name.equals(DynamicArray.class.getName())) {
                     baseObj = getObject(DataObject.class.getName(), typeDecl);
                  } else if (baseDecl == null) {
                     throw new RuntimeException("Type <" + name +
                                                ">: cannot find declaration for base type: <" +
                                                classDecl.getSuperclass().toString() + ">");
                  } else {
                     baseObj = getObject(baseDecl);
                  }
                  obj.setBaseObject(baseObj);
               }
               break;
            case ManagedObject:
               {
                  InterfaceDeclaration ifaceDecl = (InterfaceDeclaration) typeDecl;
                  Collection<InterfaceType> baseTypes = ifaceDecl.getSuperinterfaces();
                  // Managed types use single inheritance. More than one superinterface is an
                  // error, exactly one becomes the base, and none means ManagedObject unless this
                  // is ManagedObject itself.
                  if (baseTypes.size() > 1) {
                     throw new RuntimeException("ManagedObject cannot have multiple superinterfaces");
                  } else if (baseTypes.size() == 1) {
                     TypeDeclaration base = baseTypes.iterator().next().getDeclaration();
                     obj.setBaseObject(getObject(base));
                  } else if (!name.equals(ManagedObject.class.getName())) {
                     // Root managed types derive from ManagedObject
                     obj.setBaseObject(getObject(ManagedObject.class.getName(), typeDecl));
                  }
               }
               break;
            default:
               break;
            }
         }

         // Make sure we have objects for every declaration
         for (TypeDeclaration typeDecl : _env.getTypeDeclarations()) {
            if (!isEvdatixType(typeDecl)) {
               continue;
            }
            EvdatixType.Object obj = getObject(typeDecl);
            if (obj == null) {
               String name = typeDecl.getQualifiedName();
               throw new RuntimeException("Type " + name + " does not have an object");
            }
         }

         // Compute the versions of the named types
         computeVersions();

         // The task return type must be a data or managed object. Its EvdatixType is kept in
         // static state on EvdatixType.Method, which reset clears between passes.
         if (_taskTypeName != null) {
            EvdatixType.Object taskTypeObj = getObject(_taskTypeName, null);
            EvdatixType.TypeId taskTypeId;
            switch (taskTypeObj.getKind()) {
            case DataObject:
               taskTypeId = EvdatixType.TypeId.DATA;
               break;
            case ManagedObject:
               taskTypeId = EvdatixType.TypeId.MANAGED;
               break;
            default:
               String msg = "Task return type " + taskTypeObj.getQualifiedEvdatixType() +
                            " isn't a data or managed object " + getDeclarationInfo(taskTypeObj.getTypeDeclaration());
               throw new SyntaxException(msg);
            }
            EvdatixType taskType = new EvdatixType(taskTypeId, taskTypeObj);
            EvdatixType.Method.setTaskReturnType(taskType);
         }

         // Collect methods of all the managed objects
         for (TypeDeclaration typeDecl : _objDeclMap.keySet()) {
            EvdatixType.Object obj = getObject(typeDecl);
            if ((obj != null) && (obj.getKind() == EvdatixType.Object.Kind.ManagedObject)) {
               InterfaceDeclaration ifaceDecl = (InterfaceDeclaration) typeDecl;
               processManagedMethods(ifaceDecl);
            }
         }

         // Construct methods and properties of classes
         Map<String, EvdatixType.ManagedObject> managedObjects = new HashMap<String, EvdatixType.ManagedObject>();
         Map<String, EvdatixType.DataObject> dataObjects = new HashMap<String, EvdatixType.DataObject>();
         ArrayList<EvdatixType.DataObject> doWithDynamicProps = new ArrayList<EvdatixType.DataObject>();
         // Iterates over a copy because the member visitors call getObject, which can add entries
         // such as java.* types to _objDeclMap while the loop runs.
         for (TypeDeclaration typeDecl : new ArrayList<TypeDeclaration>(_objDeclMap.keySet())) {
            if (!isEvdatixType(typeDecl)) {
               continue;
            }
            EvdatixType.Object obj = getObject(typeDecl);
            // Members are built only for types visible in the target version. Hidden types stay
            // empty and take no part in the later member checks.
            if ((obj != null) && VersionUtil.isAncestorTargetVersion(obj.getVersion())) {
               switch (obj.getKind()) {
               case DataObject:
                  EvdatixType.DataObject dobj = (EvdatixType.DataObject) obj;
                  // When dynamic fields are skipped, each @dynamic data object gets a dynamic
                  // property slot before its fields are read, and is remembered for the update and
                  // removal steps.
                  if (skipDynamic && isType(typeDecl, dynamic.class)) {
                     dobj.setupDynamicProperty();
                     doWithDynamicProps.add(dobj);
                  }
                  ClassDeclaration classDecl = (ClassDeclaration) typeDecl;
                  processDataObject(dobj, classDecl, skipDynamic);
                  dataObjects.put(dobj.getQualifiedEvdatixType(), dobj);
                  break;
               case ManagedObject:
                  EvdatixType.ManagedObject mobj = (EvdatixType.ManagedObject) obj;
                  InterfaceDeclaration ifaceDecl = (InterfaceDeclaration) typeDecl;
                  processManagedObject(mobj, ifaceDecl);
                  managedObjects.put(mobj.getQualifiedEvdatixType(), mobj);
                  break;
               case Enum:
                  EvdatixType.Enum eobj = (EvdatixType.Enum) obj;
                  EnumDeclaration enumDecl = (EnumDeclaration) typeDecl;
                  processEnum(eobj, enumDecl);
                  break;
               }
            }
         }

         if (skipDynamic) {
            // Update dynamic properties
            EvdatixType.Object dynamicData = getObject(DynamicData.class.getName(), null);
            EvdatixType.Property dynamicProperty = null;
            for (EvdatixType.Property property : dynamicData._propertyListDigest) {
               if (property.getName().equals("dynamicProperty")) {
                  dynamicProperty = property;
                  break;
               }
            }
            for (EvdatixType.DataObject dataObject : doWithDynamicProps) {
               dataObject.updateDynamicProperty(dynamicProperty);
            }
         }

         for (TypeDeclaration typeDecl : _objDeclMap.keySet()) {
            if (!isEvdatixType(typeDecl)) {
               continue;
            }
            EvdatixType.Object obj = getObject(typeDecl);
            // Check for explicit version base class constraints
            versionedSupertypes versionedSupertypesArray =
                  typeDecl.getAnnotation(versionedSupertypes.class);
            if (versionedSupertypesArray != null) {
               versionedSupertype[] baseVersions =
                     versionedSupertypesArray.value();

               // An empty @versionedSupertypes array is rejected.
               if (baseVersions.length == 0) {
                  throw new SyntaxException(
                        "Class " + obj.getClassName() +
                        ": @versionedSupertypes array must have" +
                        " at least one element" +
                        getDeclarationInfo(typeDecl));
               }

               // Versions already seen in this annotation, used to reject two entries for the same
               // version.
               HashMap<Version, String> extendMap = new HashMap<>();
               for (int i = 0; i < baseVersions.length; ++i) {
                  Version version = null;
                  // Under apt, a Class-valued annotation member cannot be read as a Class object.
                  // The accessor throws MirroredTypeException carrying the qualified name, and
                  // that name is what the code keeps.
                  try {
                     baseVersions[i].version();
                  } catch (MirroredTypeException mte) {
                     version = VersionUtil.getVersion(mte.getQualifiedName());
                  }
                  String baseClass = null;
                  try {
                     baseVersions[i].baseClass();
                  } catch (MirroredTypeException mte) {
                     baseClass = mte.getQualifiedName();
                  }

                  // The version class named in the entry must be one that VersionUtil knows.
                  if (!VersionUtil.isVersion(version)) {
                     throw new SyntaxException(
                           "Class " + obj.getClassName() + ": Unknown version " + version.getName() +
                           getDeclarationInfo(typeDecl));
                  }

                  if (extendMap.containsKey(version)) {
                     throw new SyntaxException(
                           "Class " + obj.getClassName() + ": @versionedSupertypes array " +
                           "not unique" +
                           getDeclarationInfo(typeDecl));
                  }

                  extendMap.put(version, baseClass);

                  EvdatixType.Object baseObj = getObject(baseClass, typeDecl);
                  if (baseObj == null) {
                     throw new SyntaxException(
                           "Class " + obj.getClassName() + ": Unknown base class " + baseClass +
                           getDeclarationInfo(typeDecl));
                  }

                  // addVersionedBaseObject returns false when the base adds no methods or
                  // properties in that version, and that is treated as an error.
                  if (!obj.addVersionedBaseObject(baseObj, version)) {
                     throw new SyntaxException(
                           "Versioned (" + version.getName() + ") base class " + baseClass +
                           " does not provide any methods or" +
                           " properties" +
                           getDeclarationInfo(typeDecl));
                  }
               }
            }
         }

         // Check that datatype linkable properties refer to valid datatypes
         for (EvdatixType.DataObject dobj : dataObjects.values()) {
            for (EvdatixType.Property prop : dobj.getPropertyList()) {
               if (prop.getType().isLinkable()) {
                  EvdatixType ltype = prop.getType();

                  // Linked type must be data object
                  if (ltype.isData() && ltype.getObject().getKind() == EvdatixType.Object.Kind.DataObject) {
                     EvdatixType.DataObject lobj = (EvdatixType.DataObject) ltype.getObject();

                     // Linked datatype must have a key field
                     if (!lobj.hasKey()) {
                        String msg =
                           "@linkable property " + prop.getName() + " of DataObject " + dobj.getClassName() +
                           " must refer to a DataObject that" +
                           " contains a String key property" +
                           getDeclarationInfo(lobj.getTypeDeclaration());
                        throw new SyntaxException(msg);
                     }
                  } else {
                     String msg =
                        "@linkable property " + prop.getName() + " of DataObject " + dobj.getClassName() +
                        " must refer to a DataObject" +
                        getDeclarationInfo(ltype.getObject().getTypeDeclaration());
                     throw new SyntaxException(msg);
                  }
               }
            }
         }

         // Check that the subprivilege subclasses of methods are valid.
         for (EvdatixType.ManagedObject mobj : managedObjects.values()) {
            ArrayList<EvdatixType.Method> methods = mobj.getMethodList();
            for (int i = 0; i < methods.size(); ++i) {
               Map<String, String> subclassPrivs =
                     methods.get(i).getSubclassPrivileges();
               if (subclassPrivs != null) {
                  // Each subclass named in @subprivileges must be a managed object built in this
                  // pass, that is, visible in the target version.
                  for (String subclass : subclassPrivs.keySet()) {
                     if (!managedObjects.containsKey(subclass)) {
                        String msg = mobj.getQualifiedEvdatixType() + ": unknown subclass " +
                              subclass + getDeclarationInfo(mobj.getTypeDeclaration());
                        throw new SyntaxException(msg);
                     }
                     // Descend the inheritance hierarchy, and make sure that
                     // subclass derives from this class.
                     EvdatixType.Object obj =
                           managedObjects.get(subclass);
                     // Walks up the base chain from the named subclass until it reaches this
                     // object or runs past the root. Only reaching this object passes. Example:
                     // with C extends B extends this A, the walk C -> B -> A succeeds, while an
                     // unrelated D ends at null and fails.
                     while ((obj != null) && (obj != mobj))
                        obj = obj.getBaseObject();
                     if (obj != mobj) {
                        String msg = mobj.getQualifiedEvdatixType() + ": " +
                              subclass + " is not a " +
                              "subclass of this object" +
                             getDeclarationInfo(mobj.getTypeDeclaration());
                        throw new SyntaxException(msg);
                     }
                  }
               }
            }
         }

         // Calculate synthetic wire ids of proposed and unpublished versions.
         Version targetVersion = VersionUtil.getTargetVersion();
         // Released versions keep their existing wire ids. For other targets the ids are computed
         // from a digest of the model built so far, so this step must follow member construction.
         if (targetVersion.getKind() != Version.Kind.RELEASED) {
            calcSyntheticWireIds(targetVersion.getNamespace());
         }

         // Keep only the top level types, and their nested types, that
         // are visible in the target version
         ArrayList<EvdatixType.Object> _visibleTopLevelObjects = new ArrayList<EvdatixType.Object>();
         // Top-level types hidden in the target version are dropped together with all their nested
         // types. For the kept ones, filterNestedObjects prunes hidden nested types recursively.
         for (EvdatixType.Object topLevelObject : _topLevelObjects) {
            if (VersionUtil.isAncestorTargetVersion(topLevelObject.getVersion())) {
               filterNestedObjects(topLevelObject);
               _visibleTopLevelObjects.add(topLevelObject);
            }
         }
         // Orders the objects so that each one comes after the objects it hard-depends on.
         ArrayList<EvdatixType.Object> sortedObjects =
               sortObjects(_visibleTopLevelObjects);

         // We need the list of objects to be sorted in order to
         // generate good source code
         for (EvdatixEmitter emitter : emitters) {
            // processOptions runs on every pass, so changes made to an emitter's option map
            // between passes take effect.
            emitter.processOptions();
            emitter.emitObjects(sortedObjects);
         }

         if (skipDynamic) {
            // Remove dynamic property
            for (EvdatixType.DataObject dataObject : doWithDynamicProps) {
               dataObject.removeDynamicProperty();
            }
         }
      }

      /**
       * Gives the namespace's proposed version an id prefixed "s" and its meta version an id
       * prefixed "u", each derived from a digest of the whole model as seen in that version.
       */
      void calcSyntheticWireIds(String namespace) {
         MetaVersion metaVersion =
            VersionUtil.getMetaVersion(namespace);
         Version proposedVersion =
               metaVersion.getProposedVersion();
         proposedVersion.setVersionId(
               calcVersionDigest(proposedVersion, "s"));
         metaVersion.setVersionId(
               calcVersionDigest(metaVersion, "u"));
      }

      // Calculates the version id from a digest of all objects as seen in
      // the given version. The prefix is 's' for the proposed version and
      // 'u' for the meta version.
      String calcVersionDigest(Version version, String prefix) {
         try {
            // The TreeMap orders objects by qualified name, so the digest does not depend on
            // HashMap iteration order and is the same from run to run.
            Map<String, EvdatixType.Object> allObjects = new TreeMap<String, EvdatixType.Object>();
            for (EvdatixType.Object object : _objDeclMap.values()) {
               // Check for null because we may have pruned out some object
               if (object == null) {
                  continue;
               }

               String name = object.getQualifiedEvdatixType();
               allObjects.put(name, object);
            }

            // The digest version is static on EvdatixType and is set before any object feeds the
            // digest, so each object digests itself as seen in that version.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            EvdatixType.setDigestVersion(version);
            for (EvdatixType.Object object : allObjects.values()) {
               if (EvdatixType._logDigesting) {
                  System.out.println("=== " + object.getQualifiedEvdatixType());
               }
               object.updateDigestRecursive(digest);
            }
            byte[] result = digest.digest();
            // Keeps the first two digest bytes as two hex digits each, plus the low four bits of
            // the third byte as one digit. Example: bytes 3C, A7, 5E with prefix "s" give
            // "s3CA7E". Negative bytes print as unsigned, so the id is always the prefix followed
            // by five hex digits.
            String versionDigest = String.format("%s%02X%02X%X", prefix, result[0], result[1], result[2]&0xf);
            if (EvdatixType._logDigesting) {
               System.out.println(version.getName() + " wire id: " + version.getWsdlName() + "/" + versionDigest);
            }
            return versionDigest;
         } catch (NoSuchAlgorithmException e) {
            // The checked exception becomes a runtime error with a fixed message.
            throw new RuntimeException("Message digest SHA-1 is not supported");
         }
      }

      private void computeVersions() {
         // Compute the versions of the named types.
         //
         // We do this by a simple iterative method: each iteration we
         // propagate versions to subclasses. We finish when we have set
         // versions for all the classes.
         boolean versionSetForAll = false;
         // A pass that sets any version, or leaves any unset, forces another pass. The loop ends
         // after a pass in which every type already had its version. When subclasses come before
         // their bases in declaration order, propagation down a chain takes one extra pass per
         // level.
         while (!versionSetForAll) {
            versionSetForAll = true;
            for (TypeDeclaration typeDecl : _env.getTypeDeclarations()) {
               if (!isEvdatixType(typeDecl)) {
                  continue;
               }
               String name = typeDecl.getQualifiedName();
               EvdatixType.Object obj = getObject(typeDecl);
               Version objVersion = obj.getVersion();
               EvdatixType.Object baseObj = obj.getBaseObject();
               switch (obj.getKind()) {
               case DataObject:
               case ManagedObject:
               case Enum:
                  // The root types must be version0. They take it when unannotated and fail if
                  // annotated with any other version.
                  if (name.equals(ManagedObject.class.getName()) ||
                        name.equals(DataObject.class.getName()) ||
                        name.equals(DynamicData.class.getName()) ||
                        name.equals(DynamicProperty.class.getName()) ||
                        name.equals(DynamicArray.class.getName())) {
                     if (objVersion == null) {
                        objVersion = _evdatixVersion0;
                     } else if (objVersion != _evdatixVersion0) {
                        throw new RuntimeException("Version of class " + name + " ("
                               + obj.getVersion().getName() + ") should be version0");
                     }
                  } else if (baseObj != null) {
                     Version baseObjVersion = baseObj.getVersion();
                     if (baseObjVersion != null) {
                        // A subclass of a version0 base gets its package default version rather
                        // than version0; a subclass of any other versioned base inherits that
                        // base's version. An explicit version must descend from the base's
                        // version.
                        if (objVersion == null) {
                           if (baseObjVersion == _evdatixVersion0) {
                              objVersion = getDefaultVersion(typeDecl);
                           } else {
                              objVersion = baseObjVersion;
                           }
                        } else if (!VersionUtil.isAncestor(objVersion, baseObjVersion)) {
                           throw new RuntimeException("Version of Type " + name + " ("
                                 + obj.getVersion().getName() + ") is not a child of the "
                                 + "parent class " + baseObj.getQualifiedEvdatixType()
                                 + " version ("
                                 + baseObjVersion.getName() + ")");
                        }
                     }
                  } else if (objVersion == null) {
                     objVersion = getDefaultVersion(typeDecl);
                  }

                  // Null here means the base has no version yet, so another pass is needed.
                  if (objVersion == null) {
                     versionSetForAll = false;
                  } else if ((obj.getVersion() != null) &&
                        !obj.getVersion().equals(objVersion)) {
                     throw new RuntimeException("Type " + name + " already has a version" +
                           obj.getVersion() + " attempted to set" + objVersion);
                  } else if (obj.getVersion() == null) {
                     obj.setVersion(objVersion);
                     versionSetForAll = false;
                  }
                  break;
               default:
                  throw new RuntimeException("Type " + name + " is not a ManagedObject, DataObject or Enum");
               }
            }

         }

         // Every version needs either a WSDL name or a service it can be resolved to. Any
         // exception during the service lookup is treated as having no service.
         Iterator<Version> versions =
               VersionUtil.getVersions().iterator();
         while (versions.hasNext()) {
            Version version = versions.next();

            String wsdlName = version.getWsdlName();
            if (wsdlName != null && !wsdlName.isEmpty()) {
               continue;
            }

            // Check that version is associated with a service.
            service svc = null;
            try {
               svc = _serviceUtil.getService(version);
            } catch (Exception e) {}
            if (svc == null) {
               throw new SyntaxException("Either @wsdlName or service information " +
                     "is required for version " + version.getName());
            }
         }
      }

      // filter for version on nested objects, and update list for nested object
      private void filterNestedObjects(EvdatixType.Object obj) {
         ArrayList<EvdatixType.Object> nestedList = new ArrayList<EvdatixType.Object>();
         for (EvdatixType.Object nestedObject : obj.getNestedList() ) {
            if (VersionUtil.isAncestorTargetVersion(nestedObject.getVersion())) {
               filterNestedObjects(nestedObject);
               // A nested object visible in the target is still left out when it is a version
               // declaration, although its own nested list is filtered first.
               if (isEvdatixType(nestedObject.getTypeDeclaration())) {
                  nestedList.add(nestedObject);
               }
            }
         }
         obj.setNestedList(nestedList);
      }

      private EvdatixType.Object createObject(TypeDeclaration typeDecl) {
         // Reads any explicit or internal-release version now; computeVersions fills in the rest
         // later.
         Version version = getDeclarationVersion(typeDecl, typeDecl);
         boolean isEnum = (typeDecl instanceof EnumDeclaration);
         boolean isService = isType(typeDecl, evdatix.evdatix2.service.class);
         boolean isManaged =
            isType(typeDecl, managed.class) ||
            typeDecl instanceof InterfaceDeclaration;
         boolean isResourceModel = isType(typeDecl, model.class);
         boolean isData =
            isType(typeDecl, data.class) ||
            typeDecl instanceof ClassDeclaration;
         String comment = typeDecl.getDocComment();

         if (isManaged && isData) {
            throw new SyntaxException("Type declaration " + typeDecl.toString() +
                  " is both @managed/interface and" +
                  " @data/class/enum" +
                  getDeclarationInfo(typeDecl));
         } else if (isService) {
            evdatix.evdatix2.service evdatixAnnotation =
                  typeDecl.getAnnotation(evdatix.evdatix2.service.class);
            String resource = evdatixAnnotation.resource();
            InterfaceDeclaration ifaceDecl =
                  (InterfaceDeclaration) typeDecl;
            return new EvdatixType.ServiceObject(ifaceDecl, _wsdlFormatter.schemaTypeName(ifaceDecl),
                                               version, comment, resource);
         } else if (isManaged) {
            InterfaceDeclaration ifaceDecl =
               (InterfaceDeclaration) typeDecl;
            return new EvdatixType.ManagedObject(ifaceDecl, _wsdlFormatter.schemaTypeName(ifaceDecl),
                  version, comment);
         } else if (isEnum) {
            EnumDeclaration enumDecl = (EnumDeclaration) typeDecl;
            return new EvdatixType.Enum(enumDecl, _wsdlFormatter.schemaTypeName(enumDecl), version, comment);
         } else if (isResourceModel) {
            model evdatixAnnotation = typeDecl.getAnnotation(model.class);
            String resource = evdatixAnnotation.resource();
            ClassDeclaration classDecl = (ClassDeclaration) typeDecl;
            return new EvdatixType.ResourceModel(classDecl, _wsdlFormatter.schemaTypeName(classDecl),
                  version, comment, resource);
         } else if (isData) {
            ClassDeclaration classDecl = (ClassDeclaration) typeDecl;
            return new EvdatixType.DataObject(classDecl, _wsdlFormatter.schemaTypeName(classDecl),
               version, comment);
         } else {
            throw new SyntaxException("Type declaration " + typeDecl.toString() +
                  " is neither @managed/interface nor" +
                  " @data/class/enum" +
                  getDeclarationInfo(typeDecl));
         }
      }

      /**
       * Cached lookup by declaration. A declaration not created from the sources is resolved once
       * and remembered: java.lang.Object becomes DynamicData, other java.* types become null, and
       * anything else is a syntax error.
       */
      private EvdatixType.Object getObject(TypeDeclaration typeDecl) {
         if (!_objDeclMap.containsKey(typeDecl)) {
            String name = typeDecl.getQualifiedName();
            EvdatixType.Object obj;
            if (name.equals(Object.class.getName())) {
               obj = getObject(DynamicData.class.getName(), typeDecl);
            } else if (name.startsWith("java.")) {
               obj = null;
            } else {
               throw new SyntaxException("Can't find declaration of class " + name +
                                             getDeclarationInfo(typeDecl));
            }
            _objDeclMap.put(typeDecl, obj);
         }
         return _objDeclMap.get(typeDecl);
      }

      /**
       * Lookup by qualified name that throws for an unknown name instead of returning null.
       * typeDecl only supplies the source position for the message and may be null.
       */
      private EvdatixType.Object getObject(String evdatixTypeName, TypeDeclaration typeDecl) {
         if (!_objNameMap.containsKey(evdatixTypeName)) {
            String msg = "Can't find declaration of class " + evdatixTypeName +
                         getDeclarationInfo(typeDecl);
            throw new SyntaxException(msg);
         }
         return _objNameMap.get(evdatixTypeName);
      }

      Map<String, EvdatixType.Object> getObjectMap() {
         return _objNameMap;
      }

      /**
       * Scans the interface in source order with the managed-object visitor; the second visitor,
       * which runs after each member, does nothing.
       */
      private void processManagedObject(EvdatixType.ManagedObject obj,
                                        InterfaceDeclaration ifaceDecl) {
         DeclarationVisitor mdv =
               new ManagedObjectVisitor(obj, ifaceDecl);
         DeclarationVisitor ndv =
               DeclarationVisitors.NO_OP;
         DeclarationVisitor sdv =
               DeclarationVisitors.getSourceOrderDeclarationScanner(mdv, ndv);
         ifaceDecl.accept(sdv);
      }

      /**
       * Qualified names of interfaces whose methods were already collected. init does not clear
       * it.
       */
      private final Map<String, InterfaceDeclaration> _visted =
         new HashMap<String, InterfaceDeclaration>();

      private void processManagedMethods(InterfaceDeclaration ifaceDecl) {
         if (_visted.get(ifaceDecl.getQualifiedName()) == null) {
            _visted.put(ifaceDecl.getQualifiedName(), ifaceDecl);
            for (MethodDeclaration md : ifaceDecl.getMethods()) {
               // Property methods are not collected as operations
               if (!BaseXMLGenerator.methodIsProperty(md)) {
                  _wsdlFormatter.collectMethod(md);
               }
            }
         }
      }

      private void processDataObject(EvdatixType.DataObject obj,
                                     ClassDeclaration classDecl,
                                     boolean skipDynamic) {
         DeclarationVisitor ddv =
                  new DataObjectVisitor(obj, classDecl, skipDynamic);
         DeclarationVisitor ndv =
               DeclarationVisitors.NO_OP;
         DeclarationVisitor sdv =
               DeclarationVisitors.getSourceOrderDeclarationScanner(ddv, ndv);
         classDecl.accept(sdv);
      }

      private void processEnum(EvdatixType.Enum obj, EnumDeclaration enumDecl) {
         DeclarationVisitor edv = new EnumVisitor(obj, enumDecl);
         DeclarationVisitor ndv = DeclarationVisitors.NO_OP;
         DeclarationVisitor sdv =
               DeclarationVisitors.getSourceOrderDeclarationScanner(edv, ndv);
         enumDecl.accept(sdv);
      }

      /**
       * Adds each enum constant, with its doc comment and version, to the enum object in source
       * order.
       */
      private class EnumVisitor extends SimpleDeclarationVisitor {

         private final EvdatixType.Enum _enumObj;

         EnumVisitor(EvdatixType.Enum obj, EnumDeclaration typeDecl) {
            _enumObj = obj;
         }

         @Override
         public void visitEnumConstantDeclaration(EnumConstantDeclaration constDecl) {
            // Enum constants may not carry @wsdlName.
            if (isType(constDecl, wsdlName.class)) {
               throw new SyntaxException(
                     "Enum value " + _enumObj.getClassName() + "." +
                     constDecl.getSimpleName() + " has @wsdlName annotation" +
                     getDeclarationInfo(constDecl));
            }

            // The constant's version is resolved against its declaring enum, which selects the
            // meta version for internal-release annotations.
            TypeDeclaration context = constDecl.getDeclaringType();
            _enumObj.addValue(constDecl.getSimpleName(),
                  constDecl.getDocComment(),
                  getDeclarationVersion(constDecl, context));
         }
      }

      private class ManagedObjectVisitor extends SimpleDeclarationVisitor {

         private final EvdatixType.ManagedObject _obj;
         private final TypeDeclaration _typeDecl;

         ManagedObjectVisitor(EvdatixType.ManagedObject obj, TypeDeclaration typeDecl) {
            _obj = obj;
            _typeDecl = typeDecl;
         }

         @Override
         public void visitMethodDeclaration(MethodDeclaration methodDecl) {
            // The scan also reaches members of nested types; only methods declared directly on
            // this interface are processed.
            if (methodDecl.getDeclaringType() != _typeDecl) {
               return;
            }
            String name = methodDecl.getSimpleName();
            // One type visitor is reused for the return type and every parameter; init clears it
            // between uses so that a type it cannot parse shows up as null.
            EvdatixTypeVisitor tv = new EvdatixTypeVisitor();
            methodDecl.getReturnType().accept(tv);
            EvdatixType returnType = tv.getType();
            if (returnType == null) {
               throw new SyntaxException("Can't parse property method declaration " + methodDecl +
                                             getDeclarationInfo(methodDecl));
            }
            EvdatixType.Object returnObj = returnType.getObject();
            // Flags such as @optional and @list are applied to the return type as well.
            setFieldFlags(methodDecl, returnType);
            String comment = methodDecl.getDocComment();

            privilege priv = methodDecl.getAnnotation(privilege.class);
            String privId = (priv != null) ? priv.value() : null;
            // @privilege("dynamic") marks the method as having dynamic
            // privileges instead of naming a privilege; it is not allowed
            // on parameters.
            boolean isDynamicPrivs = false;
            if (privId != null && privId.equalsIgnoreCase("dynamic")) {
               isDynamicPrivs = true;
               privId = null;
            }

            // Computed for every method, including properties, which pass it to ManagedProperty.
            String wsdlOpName = _wsdlFormatter.wsdlOperationName(methodDecl);

            subprivileges subPrivArray =
                  methodDecl.getAnnotation(subprivileges.class);
            // Maps subclass name to privilege id. It stays null without @subprivileges, and must
            // stay null for @readonly properties.
            Map<String, String> subclassPrivs = null;
            if (subPrivArray != null) {
               subprivilege[] subPrivs = subPrivArray.value();
               if (subPrivs.length == 0) {
                  throw new SyntaxException(
                        "Method " + _obj.getClassName() + "." + methodDecl +
                        ": @subprivileges array must have at " +
                        "least one element" +
                        getDeclarationInfo(methodDecl));
               }

               subclassPrivs = new HashMap<String, String>();
               for (int i = 0; i < subPrivs.length; ++i) {
                  // Each subclass may appear only once in the array.
                  String className = subPrivs[i].className();
                  String subPrivId = subPrivs[i].privilegeId();
                  if (subclassPrivs.containsKey(className)) {
                     throw new SyntaxException(
                           "Method " + _obj.getClassName() + "." + methodDecl +
                           ": @subprivileges: duplicate subclass" +
                           getDeclarationInfo(methodDecl));
                  }
                  // The class name must resolve to a type declaration known to the environment.
                  TypeDeclaration td = _env.getTypeDeclaration(className);
                  if (td == null) {
                     throw new SyntaxException("Method " + _obj.getClassName() + "." +
                           methodDecl + ": unknown className " +
                           className + " in subprivilege" +
                           getDeclarationInfo(methodDecl));
                  }

                  // Only subclasses visible in the target version are recorded.
                  EvdatixType.Object subclassObj = getObject(td);
                  if (VersionUtil.isAncestorTargetVersion(subclassObj.getVersion())) {
                     subclassPrivs.put(className, subPrivId);
                  }
               }
            }

            TypeDeclaration context = methodDecl.getDeclaringType();
            Version methodVersion = getDeclarationVersion(methodDecl, context);
            // An unannotated method takes the object's version; an annotated one must descend from
            // it.
            if (methodVersion == null) {
               methodVersion = _obj.getVersion();
            } else if (!VersionUtil.isAncestor(methodVersion, _obj.getVersion())) {
               throw new SyntaxException(
                     "Version of method " + _obj.getClassName() + "." + methodDecl + " (" +
                     methodVersion.getName() + ")" + " is not a child of " +
                     _obj.getClassName() + " version (" + _obj.getVersion().getName() + ")" +
                     getDeclarationInfo(methodDecl));
            }

            // Return types without an object (void, primitives, strings and the other built-ins,
            // and ManagedObject itself) count as version0.
            Version returnVersion = null;
            if (returnObj == null) {
               returnVersion = _evdatixVersion0;
            } else {
               returnVersion = returnObj.getVersion();
            }
            if (!VersionUtil.isAncestor(methodVersion, returnVersion)) {
               throw new SyntaxException(
                     "Version of method " + _obj.getClassName() + "." + methodDecl + " (" +
                     methodVersion.getName() + ")" + " is not a child of the return type " +
                     returnObj.getClassName() + " version (" +
                     returnVersion.getName() + ")" + getDeclarationInfo(methodDecl));
            }
            // Link annotations apply only to data object fields, never to managed methods.
            if (isType(methodDecl, link.class)) {
               throw new SyntaxException("Managed object method " +
                     _obj.getClassName() + "." + methodDecl +
                     " cannot be a link" + getDeclarationInfo(methodDecl));
            } else if (isType(methodDecl, linkable.class)) {
               throw new SyntaxException("Managed object method " +
                     _obj.getClassName() + "." + methodDecl +
                     " cannot be linkable" + getDeclarationInfo(methodDecl));
            }
            // @readonly marks a property getter, which may have no parameters, no subprivileges
            // and no @wsdlName.
            if (isType(methodDecl, readonly.class)) {
               if (!methodDecl.getParameters().isEmpty()) {
                  throw new SyntaxException("Property method " +
                        _obj.getClassName() + "." + methodDecl +
                        " cannot take any arguments" +
                        getDeclarationInfo(methodDecl));
               }
               if (subclassPrivs != null) {
                  throw new SyntaxException(
                        "Property method " + _obj.getClassName() + "." + methodDecl +
                        ": @subprivileges/@contextDependentPrivs "+
                        " only valid for managed methods" +
                        getDeclarationInfo(methodDecl));
               }
               if (isType(methodDecl, wsdlName.class)) {
                  throw new SyntaxException(
                        "Property method " + _obj.getClassName() + "." + methodDecl +
                        ": @wsdlName only valid for" +
                        " managed methods" +
                        getDeclarationInfo(methodDecl));
               }
               // Properties, like methods and parameters, are added only when visible in the
               // target version; the checks above still run for hidden ones.
               if (VersionUtil.isAncestorTargetVersion(methodVersion)) {
                  EvdatixType.ManagedProperty property =
                     new EvdatixType.ManagedProperty(_obj.getQualifiedEvdatixType(),
                                                   name, wsdlOpName,
                                                   returnType, privId,
                                                   methodVersion, comment);
                  _obj.addProperty(property);
               }
            } else {
               String resourceName = null;
               if (isType(methodDecl, resource.class)) {
                  resourceName =
                     methodDecl.getAnnotation(resource.class).value();
               }
               // The method object is built and checked even when hidden, and is added only if
               // visible.
               EvdatixType.Method method =
                  new EvdatixType.Method(_obj.getQualifiedEvdatixType(),
                                       name, wsdlOpName,
                                       returnType, privId,
                                       methodVersion, comment, resourceName);
               method.setSubclassPrivileges(subclassPrivs);
               method.setIsDynamicPrivs(isDynamicPrivs);
               for (ParameterDeclaration paramDecl : methodDecl.getParameters()) {
                  tv.init();
                  paramDecl.getType().accept(tv);
                  EvdatixType paramType = tv.getType();
                  if (paramType == null) {
                     throw new SyntaxException("Can't parse method declaration " +
                           methodDecl + getDeclarationInfo(methodDecl));
                  }
                  if (isType(paramDecl, wsdlName.class)) {
                     throw new SyntaxException(
                           "Method " + _obj.getClassName() + "." + methodDecl +
                           " has wsdlName annotation for a" +
                           " parameter " + paramDecl +
                           getDeclarationInfo(paramDecl));
                  }
                  setFieldFlags(paramDecl, paramType);

                  // Parameters reuse priv and privId. @privilege("dynamic") is allowed only on the
                  // method itself.
                  priv = paramDecl.getAnnotation(privilege.class);
                  privId = (priv != null) ? priv.value() : null;
                  if (privId != null && privId.equalsIgnoreCase("dynamic")) {
                     throw new SyntaxException(
                           "Property method " + _obj.getClassName() + "." + methodDecl +
                           ": @privilege(\"dynamic\") is only " +
                           "valid on methods" +
                           getDeclarationInfo(methodDecl));
                  }

                  String paramName = paramDecl.getSimpleName();
                  Version paramVersion = null;
                  Version paramTypeVersion = null;
                  // A parameter type without an object counts as version0, as return types do.
                  if (paramType.getObject() == null) {
                     paramTypeVersion = VersionUtil.getVersion("evdatix.version.version0");
                  } else {
                     paramTypeVersion = paramType.getObject().getVersion();
                  }

                  Version paramAnnotVersion = getDeclarationVersion(paramDecl, context);
                  if (paramAnnotVersion == null) {
                     // If a paramater doesn't have its own version annotation then it has the method's version
                     // Make sure type is child of method
                     if (!VersionUtil.isAncestor(methodVersion, paramTypeVersion)) {
                        throw new SyntaxException(
                              "Version of method " + _obj.getClassName() + "." + methodDecl + " (" +
                              methodVersion.getName() + ")" +  " is not a child of the parameter's type " +
                              paramType.getObject().getClassName() + " version (" +
                              paramTypeVersion.getName() + ")" + getDeclarationInfo(methodDecl));
                     }
                     paramVersion = methodVersion;
                  } else {
                     // If a paramater has it own version annotation then it must be optional
                     // And param and its type must both be children of the method
                     if (!paramType.isOptional()) {
                        throw new SyntaxException(
                              "Method " + _obj.getClassName() + "." + methodDecl +
                              " has version annotation for a" +
                              " non-optional parameter " + paramDecl +
                              getDeclarationInfo(paramDecl));
                     }

                     paramVersion = paramAnnotVersion;
                     if (!VersionUtil.isAncestor(paramVersion, paramTypeVersion)) {
                        throw new SyntaxException(
                              "Version of method parameter " + _obj.getClassName() + "." +
                              methodDecl + ":" + paramDecl + " (" +
                              paramVersion.getName() + ")" +  " is not a child of the parameter's type " +
                              paramType.getObject().getClassName() + " version (" +
                              paramTypeVersion.getName() + ")" + getDeclarationInfo(paramDecl));
                     }

                     if (!VersionUtil.isAncestor(paramVersion, methodVersion)) {
                        throw new SyntaxException(
                              "Version of method parameter " + _obj.getClassName() + "." +
                              methodDecl + ":" + paramDecl + " (" +
                              paramVersion.getName() + ")" +  " is not a child of the methods's version (" +
                              methodVersion.getName() + ")" +
                              getDeclarationInfo(paramDecl));
                     }
                  }

                  String paramResourceName = null;
                  if (isType(paramDecl, resource.class)) {
                     paramResourceName = paramDecl.getAnnotation(resource.class).value();
                  }
                  if (VersionUtil.isAncestorTargetVersion(paramVersion)) {
                     EvdatixType.Parameter param =
                        new EvdatixType.Parameter(paramName, paramType,
                                                privId, paramVersion, comment, paramResourceName);
                     method.addParameter(param);
                  }
               }
               // Only class types among the declared exceptions are recorded. Each must be a
               // modelled data object whose version the method descends from.
               for (ReferenceType refType : methodDecl.getThrownTypes()) {
                  if (refType instanceof ClassType) {
                     ClassType classType = (ClassType) refType;
                     ClassDeclaration classDecl = classType.getDeclaration();
                     if (classDecl == null) {
                        throw new SyntaxException("method " +
                                                  _obj.getClassName() + "." + methodDecl +
                                                  " (" + methodVersion.getName() + ")" + " throw fault of unknown " +
                                                  "class type: " + classType +
                                                  getDeclarationInfo(methodDecl));
                     }
                     EvdatixType.Object faultObj = getObject(classDecl);
                     if (!VersionUtil.isAncestor(methodVersion, faultObj.getVersion())) {
                        throw new SyntaxException(
                              "Version of method " + _obj.getClassName() + "." +
                              methodDecl + " (" + methodVersion.getName() + ")" +
                              " is not a child of the fault type " + faultObj.getClassName() +
                              " version (" + faultObj.getVersion().getName() + ")" +
                              getDeclarationInfo(methodDecl));
                     }
                     method.addFault((EvdatixType.DataObject) faultObj);
                  }
               }
               // @task requires -Atask-return-type to have been given.
               if (isType(methodDecl, task.class)) {
                  if (_taskTypeName == null) {
                     throw new SyntaxException("Method " + method.getQualifiedName() +
                                               " is @task, but no task type defined" +
                                               getDeclarationInfo(methodDecl));
                  }
                  method.setTask();
               }
               if (isType(methodDecl, internal.class)) {
                  method.setInternal();
               }
               if (isType(methodDecl, Deprecated.class)) {
                  method.setDeprecated();
               }
               if (isType(methodDecl, multibody.class)) {
                  method.setMultibody();
               }
               if (VersionUtil.isAncestorTargetVersion(methodVersion)) {
                  _obj.addMethod(method);
               }
            }
         }
      }

      private class DataObjectVisitor extends SimpleDeclarationVisitor {

          private final EvdatixType.DataObject _obj;
          private final TypeDeclaration _typeDecl;
          private final boolean _skipDynamic;

          DataObjectVisitor(EvdatixType.DataObject obj, TypeDeclaration typeDecl, boolean skipDynamic) {
              _obj = obj;
              _typeDecl = typeDecl;
              _skipDynamic = skipDynamic;
          }

          /**
           * Without skipDynamic, no field is skipped.
           */
          boolean shouldSkip(Declaration declaration) {
            return _skipDynamic ? EvdatixApf.shouldSkip(declaration) : false;
         }

                  @Override
                  public void visitFieldDeclaration(FieldDeclaration fieldDecl) {
                     if (fieldDecl.getDeclaringType() != _typeDecl) {
                        return;
                     }
                     boolean isReadonly = isType(fieldDecl, readonly.class);
                     privilege priv = fieldDecl.getAnnotation(privilege.class);
                     String privId = (priv != null) ? priv.value() : null;
                     localizable localizableTag = fieldDecl.getAnnotation(localizable.class);
                     String msgIdFormat = (localizableTag != null) ? localizableTag.value() : null;

                     EvdatixTypeVisitor tv = new EvdatixTypeVisitor();
                     // Wraps a type parse error with the field name and its position.
                     try {
                        fieldDecl.getType().accept(tv);
                     } catch (SyntaxException ex) {
                        throw new SyntaxException("Parsing field " +
                              _obj.getClassName() + "." + fieldDecl +
                              " caught: " + ex.toString() +
                              getDeclarationInfo(fieldDecl));
                     }
                     EvdatixType type = tv.getType();
                     if (type == null) {
                        throw new SyntaxException("Can't parse field declaration " +
                              fieldDecl + getDeclarationInfo(fieldDecl));
                     }
                     if (isType(fieldDecl, wsdlName.class)) {
                        throw new SyntaxException(
                              "Field " + _obj.getClassName() + "." + fieldDecl +
                              " has @wsdlName annotation" + getDeclarationInfo(fieldDecl));
                     }
                     if (isType(fieldDecl, link.class)) {
                        type.setLink();
                     }
                     if (isType(fieldDecl, linkable.class)) {
                        type.setLinkable();
                     }
                     setFieldFlags(fieldDecl, type);
                     // Compute the version of the property
                     Version fieldVersion = getDeclarationVersion(fieldDecl, _typeDecl);
                     if (fieldVersion == null) {
                        // Default to version of containing class
                        fieldVersion = _obj.getVersion();
                     } else if (!VersionUtil.isAncestor(fieldVersion, _obj.getVersion())) {
                        throw new SyntaxException(
                              "Version of field " + _obj.getClassName() + "." + fieldDecl + " (" +
                              fieldVersion.getName() + ")" + " is not a child of " +
                              _obj.getClassName() + " version (" +
                              _obj.getVersion().getName() + ")" + getDeclarationInfo(fieldDecl));
                     }

                     Version typeVersion = null;
                     // A field type without an object counts as version0.
                     if (type.getObject() != null) {
                        typeVersion = type.getObject().getVersion();
                     } else {
                        typeVersion = _evdatixVersion0;
                     }
                     if (!VersionUtil.isAncestor(fieldVersion, typeVersion)) {
                        throw new SyntaxException(
                              "Version of field " + _obj.getClassName() + "." + fieldDecl + " (" +
                              fieldVersion.getName() + ")" + " is not a child of the type " +
                              type.getObject().getClassName() + " version (" + typeVersion.getName() + ")" +
                              getDeclarationInfo(fieldDecl));
                     }

                     String name = fieldDecl.getSimpleName();
                     String comment = fieldDecl.getDocComment();
                     String resourceName = null;
                     if (isType(fieldDecl, resource.class)) {
                        resourceName = fieldDecl.getAnnotation(resource.class).value();
                     }
                     // The property index is requested only for fields visible in the target,
                     // including those later put on the skipped list.
                     if (VersionUtil.isAncestorTargetVersion(fieldVersion)) {
                        EvdatixType.DataProperty property =
                           new EvdatixType.DataProperty(_obj.getQualifiedEvdatixType(),
                                                      name, BaseXMLGenerator.evdatixName(fieldDecl),
                                                      type, isReadonly,
                                                      privId, fieldVersion, msgIdFormat, comment, resourceName, _obj.getNextPropIndex());
                        if (shouldSkip(fieldDecl)) {
                           _obj.addSkippedProperty(property);
                        } else {
                           _obj.addProperty(property);
                        }
                     }
                  }
              }

      /**
       * Maps an apt type mirror to an EvdatixType. A mirror kind with no visit method below leaves
       * the result null, which callers report as a parse error.
       */
      private class EvdatixTypeVisitor extends SimpleTypeVisitor {

                  private EvdatixType _type;

                  EvdatixTypeVisitor() {
                     init();
                  }

                  public void init() {
                     _type = null;
                  }

                  public EvdatixType getType() {
                     return _type;
                  }

                  @Override
                  public void visitVoidType(VoidType t) {
                     _type = new EvdatixType(EvdatixType.TypeId.VOID);
                  }

                  @Override
                  public void visitPrimitiveType(PrimitiveType t) {
                     // char has no case here and is rejected as unknown.
                     switch (t.getKind()) {
                     case BOOLEAN:
                        _type = new EvdatixType(EvdatixType.TypeId.BOOLEAN);
                        break;
                     case BYTE:
                        _type = new EvdatixType(EvdatixType.TypeId.BYTE);
                        break;
                     case SHORT:
                        _type = new EvdatixType(EvdatixType.TypeId.SHORT);
                        break;
                     case INT:
                        _type = new EvdatixType(EvdatixType.TypeId.INT);
                        break;
                     case LONG:
                        _type = new EvdatixType(EvdatixType.TypeId.LONG);
                        break;
                     case FLOAT:
                        _type = new EvdatixType(EvdatixType.TypeId.FLOAT);
                        break;
                     case DOUBLE:
                        _type = new EvdatixType(EvdatixType.TypeId.DOUBLE);
                        break;
                     default:
                        throw new SyntaxException("Unknown primitive type: " + t);
                     }
                  }

                  @Override
                  public void visitClassType(ClassType t) {
                     // A null declaration means the class could not be resolved; the containing
                     // type, when present, supplies the position for the message.
                     ClassDeclaration classDecl = t.getDeclaration();
                     if (classDecl == null) {
                        String msg = "Unknown class type: " + t;
                        if (t.getContainingType() != null) {
                            msg += getDeclarationInfo(t.getContainingType().getDeclaration());
                        }
                        throw new SyntaxException(msg);
                     }
                     String className = classDecl.getQualifiedName();
                     // Built-in value classes map to fixed type ids; any other class must be a
                     // modelled enum or data object.
                     if (className.equals(String.class.getName())) {
                        _type = new EvdatixType(EvdatixType.TypeId.STRING);
                     } else if (className.equals(DateTime.class.getName())) {
                        _type = new EvdatixType(EvdatixType.TypeId.DATETIME);
                     } else if (className.equals(TypeName.class.getName())) {
                        _type = new EvdatixType(EvdatixType.TypeId.TYPENAME);
                     } else if (className.equals(MethodName.class.getName())) {
                        _type = new EvdatixType(EvdatixType.TypeId.METHODNAME);
                     } else if (className.equals(PropertyPath.class.getName())) {
                        _type = new EvdatixType(EvdatixType.TypeId.PROPPATH);
                     } else if (className.equals(Any.class.getName())) {
                        _type = new EvdatixType(EvdatixType.TypeId.ANY);
                     } else if (className.equals(URI.class.getName())) {
                        _type = new EvdatixType(EvdatixType.TypeId.URI);
                     } else if (className.equals(Binary.class.getName())) {
                        _type = new EvdatixType(EvdatixType.TypeId.BINARY);
                     } else {
                        // The lookup comes before the enum test, so an unknown class fails with
                        // its name; java.lang.Object maps to DynamicData.
                        EvdatixType.Object obj = getObject(classDecl);
                        if (classDecl instanceof EnumDeclaration) {
                           // Enums marked @constants cannot be used as types.
                           if (isType(classDecl, constants.class)) {
                              throw new SyntaxException("Cannot reference @constants type " +
                                 classDecl.toString() + getDeclarationInfo(classDecl));
                           }
                           _type = new EvdatixType(EvdatixType.TypeId.ENUM, obj);
                        } else {
                           _type = new EvdatixType(EvdatixType.TypeId.DATA, obj);
                        }
                     }
                  }

                  @Override
                  public void visitInterfaceType(InterfaceType t) {
                     InterfaceDeclaration ifaceDecl = t.getDeclaration();
                     String ifaceName = ifaceDecl.getQualifiedName();
                     EvdatixType.Object obj = null;
                     // ManagedObject itself maps to a managed type that has no object.
                     if (!ifaceName.equals(ManagedObject.class.getName())) {
                        obj = getObject(ifaceDecl);
                     }
                     _type = new EvdatixType(EvdatixType.TypeId.MANAGED, obj);
                  }

                  @Override
                  public void visitArrayType(ArrayType t) {
                     // Visits the element type first and then marks the result as an array; for
                     // example, String[] becomes a STRING type flagged as an array.
                     TypeMirror componentType = t.getComponentType();
                     componentType.accept(this);
                     _type.setArray();
                  }
              }
   }

   private static void setFieldFlags(Declaration decl, EvdatixType type) {
      if (isType(decl, optional.class)) {
         type.setOptional();
      }
      if (isType(decl, secret.class)) {
         checkString(decl, type);
         type.setSecret();
      }
      if (isType(decl, silent.class)) {
         type.setSilent();
      }
      if (isType(decl, list.class)) {
         checkArray(decl, type);
         type.setList();
      }
      if (isType(decl, set.class)) {
         checkArray(decl, type);
         type.setSet();
      }
      if (isType(decl, map.class)) {
         checkArray(decl, type);
         type.setMap();
      }
   }

   private static void checkArray(Declaration decl, EvdatixType type) {
      if (!type.isArray()) {
         throw new SyntaxException("Error: @list, @set, and @map only apply to array types" +
               getDeclarationInfo(decl));
      }
   }

   private static void checkString(Declaration decl, EvdatixType type) {
      if (!type.isString() || type.isArray()) {
         throw new SyntaxException("Error: @secret only supported on String" +
               getDeclarationInfo(decl));
      }
   }

   /**
    * Topological sort: each object is placed after every hard dependency that is also in the
    * input, and dependencies outside the input are ignored. edges[i][j] means object i needs
    * object j. Example: listed A, B, C where A needs B and B needs C, the sweeps place C, then B,
    * then A.
    */
   public static ArrayList<EvdatixType.Object> sortObjects(Collection<EvdatixType.Object> objects) {
      int numObjects = objects.size();
      ArrayList<EvdatixType.Object> sortedObjects =
            new ArrayList<EvdatixType.Object>();

      int k = 0;
      ArrayList<EvdatixType.Object> objList =
            new ArrayList<EvdatixType.Object>();
      Map<String, Integer> objMap = new HashMap<String, Integer>();
      for (EvdatixType.Object obj : objects) {
         objList.add(obj);
         // If two objects share a qualified name, the later index wins.
         objMap.put(obj.getQualifiedEvdatixType(), k);
         k += 1;
      }

      boolean[][] edges = new boolean[numObjects][];
      for (int i = 0; i < numObjects; ++i) {
         edges[i] = new boolean[numObjects];
         for (int j = 0; j < numObjects; ++j) {
            edges[i][j] = false;
         }
      }

      for (int i = 0; i < numObjects; ++i) {
         for (EvdatixType.Object targetObj : objList.get(i).getHardDependencies()) {
            String targetName = targetObj.getQualifiedEvdatixType();
            Integer target = objMap.get(targetName);

            if (target == null) {
               continue;
            }

            // There should be no circular dependencies
            int j = target;
            // Catches a direct two-way dependency early and names both sides; longer cycles are
            // found by the sweeps below.
            if (edges[j][i]) {
               throw new RuntimeException("Circular dependency between " +
                                          targetName +
                                          " and " +
                                          objList.get(i).getClassName());
            }
            edges[i][j] = true;
         }
      }

      int count = 0;
      // Each sweep places every object whose row has no dependency left; a sweep that places
      // nothing means a cycle remains.
      while (count < numObjects) {
         boolean found = false;
         for (int i = 0; i < numObjects; ++i) {
            if (objList.get(i) == null) {
               continue;
            }

            boolean hasDependencies = false;
            for (int j = 0; j < numObjects; ++j) {
               if (edges[i][j]) {
                  hasDependencies = true;
                  break;
               }
            }
            if (!hasDependencies) {
               sortedObjects.add(objList.get(i));
               objList.set(i, null);
               ++count;
               found = true;
               // Clearing the column releases objects that needed this one, in the same sweep or
               // the next.
               for (int j = 0; j < numObjects; ++j) {
                  edges[j][i] = false;
               }
            }
         }

         // Lists every object still unplaced, which includes the cycle's members and anything
         // waiting on them.
         if (!found) {
            String errMsg = "Error: Circular dependency exists:";

            for (int i = 0; i < numObjects; ++i) {
               if (objList.get(i) != null) {
                  errMsg += " " + objList.get(i).getClassName();
               }
            }

            throw new RuntimeException(errMsg);
         }
      }

      return sortedObjects;
   }

   /**
    * This exception may be thrown when the source code fails syntax tests.
    */
   public static class SyntaxException extends RuntimeException {

      SyntaxException() {
      }

      /**
       * Instantiates a SyntaxException with the given message
       *
       * @param msg the message of the exception
       */
      SyntaxException(String msg) {
         super(msg);
      }

      /**
       * Instantiates a SyntaxException with the given message
       *
       * @param decl the declaration to cite in the message
       * @param msg the message of the exception
       */
      SyntaxException(Declaration decl, String msg) {
         // Prefixes the declaration's text to the message.
         this("Declaration " + decl + ": " + msg);
      }
   }

   /**
    * Converts from relative to absolute path names.
    *
    * @param src source set containing relative paths
    * @param base (optional) base directory to resolve against
    *
    * @return destination set containing absolute path names
    */
   public static Set<String> resolve(Set<String> src, String base) {
      if (base != null && base.length() > 0) {
         new File(base);
      }

      HashSet<String> dst = new HashSet<String>();
      for (String filename : src) {
         // With a null base, new File(null, name) behaves like new File(name), so relative names
         // resolve against the working directory.
         File file = new File(base, filename);
         try {
            // The canonical form resolves "." and ".." so equal files compare equal. If it cannot
            // be found, the absolute path is used and a warning is printed.
            filename = file.getCanonicalPath();
         } catch (IOException ex) {
            filename = file.getAbsolutePath();
            System.err.println("Could not determine canonical path for " + filename + ": " + ex.toString());
         }
         dst.add(filename);
      }

      return dst;
   }

   /**
    * Converts a package to a namespace using techniques common to all
    * language emitters.
    *
    * @param pkg package to construct namespace for
    *
    * @return namespace corresponding to the given package
    */
   public static String namespace(String pkg) {
      // Example: with no package options, evdatix.vim.host becomes Evdatix.Vim.Host; with
      // -Apackage-vim=Vi it becomes Evdatix.Vi.Host; and mapping a component to an empty value
      // drops it.
      ArrayList<String> nsList = new ArrayList<String>();
      for (String ns : pkg.split("[.]")) {
         if (_packageMap.containsKey(ns)) {
            ns = _packageMap.get(ns);
         } else {
            ns = capitalize(ns);
         }
         if (ns.length() > 0) {
            nsList.add(ns);
         }
      }

      return EvdatixEmitter.join(nsList, ".");
   }

   /**
    * Capitlizes the first letter of the string.
    *
    * @param s string to capitalize the first letter of
    *
    * @return output with first letter capitalized
    */
   public static String capitalize(String s) {
      // Null and empty strings are returned unchanged. Locale.ROOT keeps the result the same
      // whatever the default locale is.
      if (s == null || s.isEmpty()) {
         return s;
      }
      return s.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + s.substring(1);
   }

   private static <A extends Annotation> boolean isType(Declaration d, Class<A> type) {
      A annotation = d.getAnnotation(type);
      return annotation != null;
   }

   private static <A extends Annotation> void checkType(Declaration d, Class<A> type) throws SyntaxException {
      if (!isType(d, type)) {
         throw new SyntaxException(d.toString() + " must be of type " +
                                   type.getName() + getDeclarationInfo(d));
      }
   }

   /**
    * Walks outward through the enclosing types and returns false if any of them has a binary name
    * that VersionUtil recognises as a version, so version declarations and their nested types are
    * not modelled.
    */
   public static boolean isEvdatixType(TypeDeclaration typeDecl) {
      for (TypeDeclaration td = typeDecl;
           td != null;
           td = td.getDeclaringType()) {
          if (VersionUtil.isVersion(getBinaryName(td))) {
              return false;
          }
      }
      return true;
   }

   /**
    * Reaches the name map of the latest processor.
    */
   Map<String, EvdatixType.Object> getObjectMap() {
      return _evdatixAp.getObjectMap();
   }

   /**
    * Looks for an annotation whose type is itself a registered version. Only one is allowed, and
    * it may not be version0. With none, an internal-release annotation maps to a development
    * version of the context's meta version; otherwise the result is null, which callers treat as
    * inherit.
    */
   public Version getDeclarationVersion(Declaration declaration, TypeDeclaration context) {
      Version result = null;
      for (AnnotationMirror mirror:declaration.getAnnotationMirrors()) {
          AnnotationTypeDeclaration typeDeclaration = mirror.getAnnotationType().getDeclaration();
          String annotationName = typeDeclaration.getQualifiedName();
          Version version = VersionUtil.getVersion(annotationName);
          if (version != null) {
              if (version == _evdatixVersion0) {
                  // version0 is only ever inferred
                  throw new SyntaxException(declaration, _evdatixVersion0.getName() + " can only be implicit");
              }

              if (result != null) {
                  // sanity check that we didn't double annotate
                  throw new SyntaxException(declaration, "tagged with multiple versions");
              }
              result = version;
          }
      }
      if (result != null) {
          return result;
      }

      // Check for annotations denoting an internal release
      InternalRelease release = getDeclarationRelease(declaration);
      return release != InternalRelease.NONE ?
              getSyntheticVersion(declaration, context, release) :
              null;
   }

   InternalRelease getDeclarationRelease(Declaration declaration) {
       InternalRelease release = InternalRelease.NONE;
       boolean multidef = false;
       if (declaration.getAnnotation(proposed.class) != null) {
           multidef = release != InternalRelease.NONE;
           release = InternalRelease.PROPOSED;
       }
       if (declaration.getAnnotation(ready.class) != null ||
           declaration.getAnnotation(changing.class) != null) {
           multidef = release != InternalRelease.NONE;
           release = InternalRelease.CHANGING;
       }
       if (declaration.getAnnotation(legacy.class) != null) {
           multidef = release != InternalRelease.NONE;
           release = InternalRelease.LEGACY;
       }
       if (multidef) {
           throw new SyntaxException(
               "Declaration tagged with multiple internal releases" +
               getDeclarationInfo(declaration));
       }
       return release;
   }

   Version getSyntheticVersion(Declaration declaration, TypeDeclaration context,
           InternalRelease release) {
       // Internal releases resolve to the development versions of the
       // meta version that covers the context type.
       MetaVersion metaVersion =
               VersionUtil.getMetaVersion(context.getQualifiedName());
       if (metaVersion == null) {
           throw new SyntaxException(
               "Can't find meta version for " +
               context.getQualifiedName() +
               getDeclarationInfo(declaration));
       }

       // Look for optional @feature(...) annotations
       feature featureAnnotation =
               declaration.getAnnotation(feature.class);
       if (featureAnnotation != null) {
           for (String featureName : featureAnnotation.value()) {
               if (!metaVersion.isValidFeature(featureName)) {
                   throw new SyntaxException(
                       "Invalid feature specified: " + featureName +
                       getDeclarationInfo(declaration));
               }
           }
       }

       // Get the composed version for this Declaration
       Version version = metaVersion.getDevelopmentVersion(release);
       if (version == null) {
           throw new SyntaxException(
               "There is no " +
               release.name() +
               " version in " +
               metaVersion.getName() +
               getDeclarationInfo(declaration));
       }
       return version;
   }

   protected Version getDefaultVersion(TypeDeclaration decl) {
      Version returnVersion = null;
      // The evdatix.query and evdatix.reflect checks must come before the general "evdatix." check,
      // which would also match them. A matching -Aver-prefix- entry overrides all three.
      if(decl.getQualifiedName().startsWith("evdatix.query")) {
         returnVersion = VersionUtil.getVersion(
            "evdatix.query.version.version1");
      } else if(decl.getQualifiedName().startsWith("evdatix.reflect")) {
         returnVersion = VersionUtil.getVersion(
            "evdatix.reflect.version.version1");
      } else if (decl.getQualifiedName().startsWith("evdatix.")) {
         returnVersion = _evdatixVersion0;
      }
      // Iterates the reverse-ordered map, so the first match is the longest matching prefix. A
      // match overrides the built-in defaults above.
      for (String prefix : _prefixDefaultVersionMap.keySet()) {
         if(decl.getQualifiedName().startsWith(prefix)) {
            returnVersion = VersionUtil.getVersion(_prefixDefaultVersionMap.get(prefix));
            break;
         }
      }
      // A type outside the evdatix packages that matches no -Aver-prefix- entry has no version and
      // stops processing.
      if (returnVersion == null) {
         throw new RuntimeException("Declaration " + decl +
                                    ": does not have any default version");
      }
      return returnVersion;
   }

   /**
    * Example: Inner nested in p.Outer gives p.Outer$Inner.
    */
   static String getBinaryName(TypeDeclaration td) {
       TypeDeclaration declaringType = td.getDeclaringType();
       if (declaringType != null) {
           return getBinaryName(declaringType) + "$" + td.getSimpleName();
       }

       return td.getQualifiedName();
   }

   /**
    * Delegates to the latest processor and throws if getProcessorFor has not run yet.
    */
   public EvdatixType.Object getObject(TypeDeclaration typeDecl) {
      if (_evdatixAp == null) {
          throw new RuntimeException("EvdatixApf.getObject called too early");
      }
      return _evdatixAp.getObject(typeDecl);
   }

   /**
    * This method takes an object and returns a string of the source code
    * position where this object was declared. This string can be
    * used to print meanigfull error messages.
    *
    * @param decl Class Declaration for which we want the source position
    *
    * @return A string containing the source positon of the passed in
    * parameter. Will return an empty string if the Declaration parameter
    * is null.
    */
   public static String getDeclarationInfo(Declaration decl) {
      if (decl == null) {
         return "";
      }
      return " in " + decl.getPosition();
   }

   protected static boolean shouldSkip(Declaration declaration) {
     skip skip_ = declaration.getAnnotation(skip.class);
     return (skip_ != null) && (skip_.value() == skip.reason.dynamic);
   }

   /**
    * Opens a UTF-8 text file in the source tree. An IOException with a message fails at once; one
    * without a message is retried after 2.5 seconds, up to four attempts in all, before giving up.
    */
   PrintWriter createTextFile(File file) {
      for (int i = 0; i < 4; i++) {
         try {
            return _filer.createTextFile(Filer.Location.SOURCE_TREE, "", file, "UTF-8");
         } catch(IOException e) {
            // Fail on a described error; otherwise wait and retry a
            // few times.
            String msg = e.getMessage();
            if (msg != null) {
               throw new RuntimeException("Can't create file " + file.getAbsolutePath() + ": " + msg);
            }
            try {
               // An interrupt only ends the wait early; the next attempt still happens.
               Thread.sleep(2500);
            } catch (InterruptedException ex) {
            }
         }
      }
      throw new RuntimeException("Can't create file " + file.getAbsolutePath() + " due to unknown reasons");
   }
}
