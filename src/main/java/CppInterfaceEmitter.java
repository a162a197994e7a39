/*
 * Generates the C++ interface headers for a set of model types. For each non-builtin object it
 * writes a "-decl.h" file and a plain header. The decl file holds class declarations for data
 * objects, managed objects, enums and managed-object stubs, plus extern type-info declarations.
 * The plain header holds the inline bodies that need full property types. processOptions must run
 * first, because it fills the include list and the API declaration prefixes that every emit method
 * reads. emitObjects then writes the optional aggregate headers and the version header and .inc
 * file.
 */
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Writes text through the inherited emitLine/beginFile/endFile calls, so exactly one output file
 * is open at a time and each begin must be paired with an end before the next file starts.
 */
public class CppInterfaceEmitter extends CppEmitter {
   /**
    * Output directory as given; it may be empty, in which case generated paths are relative.
    */
   private String _directory;
   private String _path;
   /**
    * Prefixes placed before class, member and inline declarations; processOptions sets them.
    * Member and inline stay empty unless emit-inline-api is enabled.
    */
   private String _classApiDecl;
   private String _memberApiDecl;
   private String _inlineApiDecl;
   private String _apiHeaderFile;
   private APIAudit _apiAuditingType;
   /**
    * Defaults to true; only the emit-async-stub-methods option changes it.
    */
   private boolean _emitAsyncStubMethods;
   /**
    * Defaults to true; only an explicit "0" or "false" option value turns it off.
    */
   private boolean _emitDiffMethod;
   private boolean _emitInlineApi;
   /**
    * Sorted set, so the aggregate headers are processed and written in a stable order.
    */
   private Set<String> _aggregateHeaderSet; /* aggregated header files */

   private static final String INTERNAL_API_WARNING = "REFERENCING_INTERNAL_API";
   private static final String DEPRECATED_API_WARNING = "REFERENCING_DEPRECATED_API";

   CppInterfaceEmitter(EvdatixApf evdatixApf, String dir)
   {
      super(evdatixApf);
      _directory = dir;
      // Ensures _path is either empty or ends in "/", so later code can append a relative name
      // directly. For example, "gen" gives "gen/" and "" stays "".
      _path = (_directory.length() > 0) ? _directory + "/" : "";
      _classApiDecl = "";
      _memberApiDecl = "";
      _inlineApiDecl = "";
      _apiHeaderFile = null;
      _emitAsyncStubMethods = true;
      _emitDiffMethod = true;
      _emitInlineApi = false;
      _aggregateHeaderSet = new TreeSet<String>();
      // The APIAUDIT system property is read once here; the result fixes the audit mode for every
      // message this emitter produces.
      String apiAuditOption = System.getProperty("APIAUDIT", null);
      _apiAuditingType = APIAudit.initAPIAuditing(apiAuditOption);
   }

   @Override
   public void processOptions()
   {
      // The base class's options are handled before these includes are appended, and every decl
      // file later emits getIncludeList in this order.
      super.processOptions();
      getIncludeList().add("vmomi/emitter.h");
      getIncludeList().add("vmomi/client.h");
      getIncludeList().add("vmomi/Validator.h");
      if (_apiAuditingType != APIAudit.NOTSET) {
         getIncludeList().add("vmomi/ApiAudit.h");
      }
      // Options are scanned in the map's iteration order; unknown keys are ignored here.
      for (Map.Entry<String,String> entry : _emitterOptions.entrySet()) {
         String key   = entry.getKey();
         String value = entry.getValue();

         /* The API header file to emit for each evdatix lib */
         if (key.equals("api-header-file")) {
            _apiHeaderFile = value;
         }

         /* Aggregated hpp files */
         else if (key.equals("aggregate-hpp")) {
            // The value is a comma-separated list with no trimming, so "a.hpp, b.hpp" keeps the
            // leading space on the second name.
            String[] headerArray = value.split(",");
            for (String header: headerArray) {
               _aggregateHeaderSet.add(header);
            }
         }

         /* Emit async stub methods */
         else if (key.equals("emit-async-stub-methods")) {
            // Any value other than "1" or "true" disables async stub methods, including an empty
            // value.
            if ((value.equals("1") || value.equals("true"))) {
               _emitAsyncStubMethods = true;
            } else {
               _emitAsyncStubMethods = false;
            }
         }

         /* Emit _DiffProperties and _IsEqual methods for DataObjects */
         else if (key.equals("emit-diff-method")) {
            // Asymmetric to the async option: only "0" or "false" disables diff methods, and any
            // other value leaves them on.
            if ((value.equals("0") || value.equals("false"))) {
               _emitDiffMethod = false;
            }
         }

         /* Whether to emit inline methods or generate inline
          * objects with the external API decl.
          */
         else if (key.equals("emit-inline-api")) {
            // Only "1" or "true" enables the inline API; other values keep the default of false.
            if ((value.equals("1") || value.equals("true"))) {
               _emitInlineApi = true;
            }
         }
      }

      /* If the API header file was specified then include it */
      if (_apiHeaderFile != null) {
         // The API header is added to the include list before any object file is generated, so
         // every decl file includes it. It is also written out immediately as its own file.
         getIncludeList().add(_apiHeaderFile);
         beginFile(_apiHeaderFile);
         emitLine();
         emitLine("#pragma once");
         emitLine();
         // When the API macro is not already defined, its linkage is chosen by whether
         // STATIC_<api> or EXPORT_<api> is defined. The fallback is client linkage.
         emitLine("#ifndef " + getApiName());
         emitLine("#   if defined STATIC_" + getApiName());
         emitLine("#      define " + getApiName() + " VMW_LIB_STATIC");
         emitLine("#   elif defined EXPORT_" + getApiName());
         emitLine("#      define " + getApiName() + " VMW_LIB_DYNAMIC");
         emitLine("#   else");
         emitLine("#      define " + getApiName() + " VMW_LIB_CLIENT");
         emitLine("#   endif");
         emitLine("#endif");
         emitLine();
         // These derived _CLASS, _MEMBER and _INLINE macros are what the inline-API prefixes below
         // expand to.
         emitLine("#define " + getApiName() + "_CLASS VMOMI_EXPORT_CLASS(" + getApiName() + ")");
         emitLine("#define " + getApiName() + "_MEMBER VMOMI_EXPORT_MEMBER(" + getApiName() + ")");
         emitLine("#define " + getApiName() + "_INLINE VMOMI_EXPORT_INLINE(" + getApiName() + ")");
         endFile();
      }

      // By default we don't emit inline methods or generate inline
      // objects with the external API decl.
      if (_emitInlineApi) {
         // Each prefix ends with a space so it can be concatenated straight in front of a
         // declaration.
         _classApiDecl = getApiName() + "_CLASS ";
         _memberApiDecl = getApiName() + "_MEMBER ";
         _inlineApiDecl = getApiName() + "_INLINE ";
      } else {
         // Without the inline API, only classes carry an export declaration. Member and inline
         // prefixes remain empty strings.
         _classApiDecl = getApiDecl();
      }
   }

   /**
    * Returns a warning marker for emitMethodDecl, or null for no marker. In INTERNAL mode only
    * internal items are flagged, and in DEPRECATED mode only deprecated ones. In NOTSET mode the
    * result is null. Any other audit value throws, so adding a mode requires a branch here.
    */
   public String getAPIAuditingMsg(boolean isInternal, boolean isDeprecated)
   {
      // null is the "no warning" result; callers pass it straight on to emitMethodDecl.
      String msg = null;
      if (_apiAuditingType == APIAudit.NOTSET) {
         return msg;
      }
      if (_apiAuditingType == APIAudit.INTERNAL) {
         if (isInternal) {
            return INTERNAL_API_WARNING;
         }
      } else if (_apiAuditingType == APIAudit.DEPRECATED) {
         if (isDeprecated) {
            return DEPRECATED_API_WARNING;
         }
      } else {
         throw new RuntimeException("Unexpected API audit type: " + _apiAuditingType);
      }
      return msg;
   }

   /**
    * Convenience overloads that read the internal and deprecated flags from an object or a method.
    */
   public String getAPIAuditingMsg(EvdatixType.Object obj)
   {
      return getAPIAuditingMsg(obj.isInternal(), obj.isDeprecated());
   }

   public String getAPIAuditingMsg(EvdatixType.Method method)
   {
      return getAPIAuditingMsg(method.isInternal(), method.isDeprecated());
   }

   /**
    * For every non-builtin object, writes its decl file and then its plain header. After that come
    * the aggregate headers, if any, and finally the version files.
    */
   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      // We don't emit code for builtins, so just filter them out
      // and don't worry about it anywhere else.
      ArrayList<EvdatixType.Object> emitObjects = new ArrayList<EvdatixType.Object>();
      for (EvdatixType.Object obj : objects) {
         if (!isBuiltin(obj)) {
            emitObjects.add(obj);
         }
      }
      // Reassigning the parameter means every later loop, including the aggregate header
      // registration, sees only non-builtin objects.
      objects = emitObjects;

      // Namespace is reset to "" before emitTypeDecl, so the extern type-info declarations are
      // emitted outside the object's namespace.
      for (EvdatixType.Object obj : objects) {
         beginDeclFile(obj);
         setNamespace(obj.getNamespace());
         emitObject(obj);
         setNamespace("");
         emitTypeDecl(obj);
         endFile(obj);

         // The second file opened for the same object holds inline definitions that need complete
         // types; it includes the decl file written just above.
         beginFile(obj);
         setNamespace(obj.getNamespace());
         emitOutOfDeclInlines(obj);
         setNamespace("");
         endFile(obj);
      }
      // Each aggregate header name becomes a map key once its extension is removed. The header
      // files and object headers whose directory equals a key are then collected under that key.
      // For example, aggregate "gen/Vim.hpp" gives key "gen/Vim", and an object of namespace "Vim"
      // named "Folder" registers "gen/Vim/Folder.h" under it when _path is "gen/".
      if (!_aggregateHeaderSet.isEmpty()) {
         // Map each aggregate header to the headers it includes
         TreeMap<String,Set<String>> headerMap = new TreeMap<String,Set<String>>();
         for (String header: _aggregateHeaderSet) {
            // Strip the file extension
            int index = header.lastIndexOf('.');
            // Uses the last dot anywhere in the name, so the name is expected to have an
            // extension.
            String path = header.substring(0, index);
            headerMap.put(path, new TreeSet<String>());
         }

         for (String header:  _aggregateHeaderSet) {
            // Strip the file name, keeping the directory
            int index = header.lastIndexOf('/');
            // The aggregate header is registered under its own directory. A nested aggregate such
            // as "gen/Vim/Sub.hpp" is therefore included by "gen/Vim.h" whenever "gen/Vim.hpp" is
            // also an aggregate.
            String path = header.substring(0, index);
            registerInHeaderMap(header, path, headerMap);
         }

         for (EvdatixType.Object obj:  objects) {
            // Dots in the namespace become directory separators, mirroring where the object's
            // header is placed.
            String headerPath =  _path + obj.getNamespace().replace('.','/');
            String header = headerPath  + '/' + obj.getClassName() + ".h";
            registerInHeaderMap(header, headerPath, headerMap);
         }

         // TreeMap and TreeSet ordering makes both the generated file order and the include order
         // inside each file deterministic.
         for (String path: headerMap.keySet()) {
            // The written file uses a ".h" extension, even when the aggregate was named with
            // another extension such as ".hpp".
            String aggHeader = path + ".h";
            beginFile(aggHeader);
            emitFileHeader();
            emitLine("#pragma once");
            emitLine();
            Set<String> headerSet = headerMap.get(path);
            for (String objHeader : headerSet) {
               emitLine("#include \"" + objHeader + "\"");
            }
            endFile();
         }
      }
      emitVersions();
   }

   /**
    * Adds the header only when path is already a key, so headers in directories with no matching
    * aggregate header are silently left out. Duplicate headers collapse in the set.
    */
   private void registerInHeaderMap(String header, String path, TreeMap<String,Set<String>> map)
   {
      Set<String> headerSet = map.get(path);
      if (headerSet != null) {
         headerSet.add(header);
      }
   }

   /**
    * All non-enum nested classes are forward-declared before any nested definition, so nested
    * types can refer to one another regardless of definition order. Enums are skipped because a
    * plain C++ enum without a fixed underlying type cannot be forward-declared.
    */
   private void emitNestedObjects(EvdatixType.Object obj)
   {
      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
         if (nestedObj.getKind() != EvdatixType.Object.Kind.Enum) {
            emitLine("class " + nestedObj.getClassName() + ";");
         }
      }
      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
         emitGap();
         emitObject(nestedObj);
      }
   }

   /**
    * Declares the extern TypeInfo for the object and, recursively, for each nested object. Managed
    * objects also get an extern array of ManagedMethod pointers whose size is left open.
    */
   private void emitTypeDecl(EvdatixType.Object obj)
   {
      emitLine(formatDecl("extern const " + getApiDecl() + "Vmomi::TypeInfo",
                          formatType(obj)) + ";");
      if (obj.getKind() == EvdatixType.Object.Kind.ManagedObject) {
         emitLine(formatDecl("extern " + getApiDecl() + "Vmomi::ManagedMethod *",
                             formatMethodObjects((EvdatixType.ManagedObject)obj)) + "[];");
      }
      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
         emitTypeDecl(nestedObj);
      }
   }

   /**
    * Dispatches on the object kind. Any kind other than DataObject, Enum or ManagedObject throws
    * rather than emitting nothing.
    */
   private void emitObject(EvdatixType.Object obj)
   {
      switch (obj.getKind()) {
      case DataObject:
         emitDataObject((EvdatixType.DataObject)obj);
         break;
      case Enum:
         emitEnum((EvdatixType.Enum)obj);
         break;
      case ManagedObject:
         emitManagedObject((EvdatixType.ManagedObject)obj);
         break;
      default:
         throw new RuntimeException("Unexpected object type");
      }
   }

   /**
    * Emits the abstract managed-object interface: a pure virtual accessor per property, a mutator
    * for writable properties and a pure virtual method per operation. It then writes the matching
    * stub class right after the interface.
    */
   private void emitManagedObject(EvdatixType.ManagedObject obj)
   {
      emitClassHeader(obj);
      emitLine();
      // MoType gives code inside the class a fixed alias for the concrete interface type.
      emitLine("typedef " + obj.getClassName() + " MoType;");
      emitLine();
      emitNestedObjects(obj);
      emitTypeMethod(obj);
      emitLine();
      String resultParamComment;
      String methodDecl;
      // Computed once for the whole object; when non-null it overrides each method's own audit
      // result below.
      String apiAuditMsgMO = getAPIAuditingMsg(obj);
      for (EvdatixType.Property property : obj.getPropertyList()) {
         EvdatixType type = property.getType();
         resultParamComment = getInParamString(type);
         // Managed references are documented by the referenced class name instead of the generic
         // in-parameter type string.
         if (type.isManaged() && (type.getObject() != null)){
            resultParamComment = "Reference to " + type.getObject().getClassName() + " object";
            emitLine("// Property Type: " + type.getObject().getClassName());
         }

         emitComment(property.getComment(),
                     "@param result [out] " + resultParamComment);
         methodDecl = "virtual " + formatMethodDecl(property.getAccessor());
         emitMethodDecl(methodDecl, apiAuditMsgMO);
         emitLine(" = 0;");
         // Read-only properties get only the accessor; the mutator and its comment are omitted.
         if (!property.isReadonly()) {
            emitComment(property.getComment());
            methodDecl = "virtual " + formatMethodDecl(property.getMutator());
            emitMethodDecl(methodDecl, apiAuditMsgMO);
            emitLine(" = 0;");
         }
         emitLine();
      }

      String apiAuditMsg = null;
      for (EvdatixType.Method method : obj.getMethodList()) {
         resultParamComment = null;
         apiAuditMsg = null;
         // Object-level auditing takes precedence. For example, in DEPRECATED mode every method of
         // a deprecated object is flagged, even a method that is not itself deprecated.
         if (apiAuditMsgMO != null) {
            apiAuditMsg = apiAuditMsgMO;
         } else {
            apiAuditMsg = getAPIAuditingMsg(method);
         }
         if (method.isTask()) {
            // Task methods return their result as a task reference, so that out parameter is
            // documented here.
            resultParamComment = "@param result [out] Reference to Vim::Task object";
         }
         emitComment(method.getComment(), resultParamComment);
         methodDecl = "virtual " + formatMethodDecl(method);
         emitMethodDecl(methodDecl, apiAuditMsg);
         emitLine(" = 0;");
      }

      for (EvdatixType.Method method : obj.getMethodList()) {
         String methodName = method.getName();
         // Locale.ROOT keeps the uppercasing independent of the JVM default locale, so the
         // generated constant names do not vary between machines.
         emitLine("static const char METHOD_" + methodName.toUpperCase(java.util.Locale.ROOT) + "[];");
      }
      emitClassFooter(obj);
      emitManagedObjectStub(obj);
   }

   /**
    * Declares the client-side stub for a managed object. It inherits the interface virtually and
    * the base object's stub normally, so base interfaces reached through both paths stay a single
    * subobject.
    */
   private void emitManagedObjectStub(EvdatixType.ManagedObject obj)
   {
      String methodDecl;
      EvdatixType.ManagedObject base = (EvdatixType.ManagedObject)obj.getBaseObject();
      String className = getStubName(obj);
      // A builtin base has no generated stub, so the runtime's generic StubImpl is used as the
      // base instead.
      String baseImpl = isBuiltin(base) ? "Vmomi::StubImpl" : getQualifiedStubName(base);
      String apiAuditMsgMO = getAPIAuditingMsg(obj);

      // Uses getApiDecl, not _classApiDecl, so the stub's export declaration does not depend on
      // the emit-inline-api option.
      emitLine("class " + getApiDecl() + getStubName(obj) +
               " : virtual public " +
               obj.getClassName() + ", public " + baseImpl + " {");
      emitLine("public:");
      indent();

      methodDecl = className + "(Vmomi::MoRef *moref, " +
                   "Vmomi::StubAdapter *adapter, " +
                   "Vmomi::RequestContext *context)";
      emitMethodDecl(methodDecl, apiAuditMsgMO);
      emitLine(";");

      methodDecl = "~" + className + "()";
      emitMethodDecl(methodDecl, apiAuditMsgMO);
      emitLine(";");

      // Unlike the interface, the stub lists properties including overrides, because it must
      // provide concrete accessors for every pure virtual it inherits.
      for (EvdatixType.Property property : obj.getPropertyListWithOverrides()) {
         methodDecl = formatMethodDecl(property.getAccessor());
         emitMethodDecl(methodDecl, apiAuditMsgMO);
         emitLine(";");

         // Async variants are declared right after each synchronous one, and only while async stub
         // methods are enabled.
         if (_emitAsyncStubMethods) {
            methodDecl = formatAsyncMethodDecl(property.getAccessor());
            emitMethodDecl(methodDecl, apiAuditMsgMO);
            emitLine(";");
         }
      }

      emitLine();
      String apiAuditMsg = null;
      for (EvdatixType.Method method : obj.getMethodList()) {
         apiAuditMsg = apiAuditMsgMO;
         if (apiAuditMsgMO == null) {
            apiAuditMsg = getAPIAuditingMsg(method);
         }
         methodDecl = formatMethodDecl(method);
         emitMethodDecl(methodDecl, apiAuditMsg);
         emitLine(";");

         if (_emitAsyncStubMethods) {
            methodDecl = formatAsyncMethodDecl(method);
            emitMethodDecl(methodDecl, apiAuditMsg);
            emitLine(";");
         }
      }

      unindent();
      emitLine("};");
   }

   /**
    * Emits a data object class in this order: nested types, the fault exception wrapper and throw
    * helpers, constructors and destructor, the protected copy constructor, then the Any interface
    * methods, the property accessors and finally the public member variables. Bodies for
    * non-single-value properties are only declared here; emitOutOfDeclInlines defines them.
    */
   private void emitDataObject(EvdatixType.DataObject obj)
   {
      String className = obj.getClassName();
      String apiAuditMsg = getAPIAuditingMsg(obj);

      emitClassHeader(obj);
      emitNestedObjects(obj);
      // Faults get a nested Exception class and Throw/CreateException, so a fault object can be
      // raised as a C++ exception.
      if (obj.isFault()) {
         emitException(obj);

         emitLine(_memberApiDecl + "virtual NORETURN void Throw();");

         emitLine(_inlineApiDecl + "virtual Exception *CreateException() { " +
                  "return new " + className + "::Exception(this); }");
      }
      // The default constructor is always declared. The full-property constructor below is
      // declared only when the property declaration list is non-empty.
      emitMethodDecl(_memberApiDecl + className + "()", apiAuditMsg); emitLine(";");
      ArrayList<String> declList = getPropDeclList(obj);
      // Two constructor forms are guarded by the same macro. With rvalue references, a forwarding
      // template is emitted that initialises the base from the inherited properties and then each
      // own member. Otherwise the out-of-line constructor taking the declaration list is used.
      if (declList.size() > 0) {
         emitLine("#if VM_CPP_HAS_RVALUE_REFERENCES");
         // Template parameters are numbered across both loops with one counter. With one inherited
         // and two own properties the template is T0, T1 and T2: T0 is forwarded to the base
         // constructor, and T1 and T2 initialise the own members.
         ArrayList<EvdatixType.Property> baseProps = getRecursiveConstructorProperties(obj.getBaseObject());
         ArrayList<EvdatixType.Property> props = getConstructorProperties(obj);
         String baseClassName = getQualifiedClassName(obj.getBaseObject());
         ArrayList<String> types = new ArrayList<String>();
         ArrayList<String> args = new ArrayList<String>();
         ArrayList<String> baseParams = new ArrayList<String>();
         ArrayList<String> inits = new ArrayList<String>();
         int i = 0;
         for (EvdatixType.Property prop : baseProps) {
            String type = "T" + i;
            String param = getFormalName(prop);
            types.add("class " + type);
            args.add(type + "&& " + param);
            baseParams.add("std::forward<" + type + ">(" + param + ")");
            i++;
         }
         // The base initializer is added even when the base has no constructor properties, giving
         // an empty base call.
         inits.add(baseClassName + "(" + join(baseParams) + ")");
         for (EvdatixType.Property prop : props) {
            String type = "T" + i;
            String param = getFormalName(prop);
            types.add("class " + type);
            args.add(type + "&& " + param);
            inits.add(getMemberName(prop) + "(std::forward<" + type + ">(" + param + "))");
            i++;
         }
         // Generated as a single template constructor that takes every argument as a forwarding
         // reference, so each is moved or copied per call site.
         emitLine("template<" + join(types) + ">");
         emitFunctionDecl(_inlineApiDecl + className  + "(" + join(args) +  ") :", apiAuditMsg);
         emitLine();
         indent();
         emitLine(join(inits));
         unindent();
         emitLine("{ }");
         emitLine("#else");
         emitMethodDecl(_memberApiDecl + className  + "(" + join(declList) +  ")", apiAuditMsg); emitLine(";");
         emitLine("#endif");
      }
      emitMethodDecl(_memberApiDecl + "~" + className + "()", apiAuditMsg); emitLine(";");

      emitGap();
      unindent();
      // The copy constructor is protected, so outside code copies through _Clone, which calls it
      // from inside the class.
      emitLine("protected:");
      indent();

      // Non-public copy constructor.
      emitMethodDecl(_memberApiDecl + className + "(const " + className + "& rhs)", apiAuditMsg); emitLine(";");

      emitGap();
      unindent();
      emitLine("public: // interface Any");
      indent();
      emitTypeMethod(obj);
      emitSizeMethod(obj);
      emitCloneMethod(obj);
      // _IsEqual and _DiffProperties are both gated by the emit-diff-method option;
      // _DiffProperties is also skipped for faults.
      if (_emitDiffMethod) {
         emitIsEqualMethod(obj);
         emitDiffPropertiesMethod(obj);
      }
      emitGap();
      unindent();
      emitLine("public:");
      indent();

      // Each property is a DataProperty here. The cast relies on data objects holding only data
      // properties and would throw on anything else.
      for (EvdatixType.Property p : obj.getPropertyList()) {
         EvdatixType.DataProperty property = (EvdatixType.DataProperty)p;
         String cppComment = property.getComment();
         if (cppComment == null) {
            cppComment = new String();
         }
         EvdatixType type = property.getType();
         String returnTypeName = getPropertyReturnString(type);
         String paramTypeName = getInParamString(type);
         String memberName = getMemberName(property);
         String returnComment = returnTypeName;

         if (type.isManaged() && (type.getObject() != null)){
             emitLine("// Property Type: " + type.getObject().getClassName());
             returnComment = "Reference to " + type.getObject().getClassName() + " object";
         }
         emitComment(property.getComment(), "@returns " + returnComment);
         String getterFun = formatDecl(returnTypeName, property.getAccessor().getName()) + "()";

         // Non-array properties get inline getters. Array properties get an out-of-line getter, a
         // const wrapper and an IsSet check.
         if (!type.isArray()) {
            // If the property is not array type getter
            // then emit getter inline.
            if (!type.isValue() && !type.isManaged())  {
               // Plain object-typed properties get a mutable and a const getter. Value and managed
               // types get a single const getter.
               emitMethodDecl(_inlineApiDecl + getterFun, apiAuditMsg);
               emitLine(" { return " + memberName + "; }");
               emitMethodDecl(_inlineApiDecl + "const " + getterFun + " const", apiAuditMsg);
               emitLine(" { return " + memberName + "; }");
            } else {
               emitMethodDecl(_inlineApiDecl + getterFun + " const", apiAuditMsg);
               emitLine(" { return " + memberName + "; }");
            }

            // For optional property emit property getter with out parameter for value.
            if (type.isValue() && type.isOptional()) {
               // Optional value properties also get a bool overload that copies the value into val
               // and returns false when the value is unset.
               emitMethodDecl(_inlineApiDecl + formatDecl("bool", property.getAccessor().getName()) + "(" + getBaseTypeString(type) + "& val) const", apiAuditMsg);
               emitLine(" {");
               indent();
               emitLine("if (!" + memberName + ".HasValue()) { return false; }");
               emitLine("val = " + memberName + ".GetValue();");
               emitLine("return true;");
               unindent();
               emitLine("}");
            }
         } else {
            // Otherwise emit the outline.
            emitMethodDecl(_memberApiDecl + getterFun, apiAuditMsg); emitLine(";");

            // Emit const property getter/IsSet
            emitMethodDecl(_inlineApiDecl + "const " + getterFun + " const ", apiAuditMsg); emitLine("{ return const_cast<" + className + "*>(this)->" + property.getAccessor().getName() +"(); }");
            // Declared here without a body; emitOutOfDeclInlines defines it in the plain header,
            // and only for array properties.
            String isSetFun = formatDecl("bool", property.getIsSet().getName()) + "()";
            emitMethodDecl(_inlineApiDecl + isSetFun + " const", apiAuditMsg); emitLine(";");
         }

         /* Emit the GetPtr method for arrays */
         if (type.isArray()) {
             // Arrays additionally expose their storage pointer through Ptr(), in const and
             // non-const forms, both marked VM_NOEXCEPT.
             String fun = formatDecl(getGetPtrPropertyReturnString(type), property.getGetPtr().getName()) + "() VM_NOEXCEPT";
             emitMethodDecl(_inlineApiDecl + fun, apiAuditMsg);
             indent(" {");
             emitLine("return " + memberName + ".Ptr();");
             unindent("}");

             /* Add a const method */
             String constFun  = formatDecl("const " + getGetPtrPropertyReturnString(type),  property.getGetPtr().getName()) + "() const VM_NOEXCEPT";
             emitMethodDecl(_inlineApiDecl + constFun, apiAuditMsg);
             indent(" {");
             emitLine("return " + memberName + ".Ptr();");
             unindent("}");
         }

         // Emit the peeker inline for single values, out of line otherwise.
         String peekerFun = formatDecl(getPeekPropertyReturnString(type),
                                       property.getPeeker().getName()) + "() const";
         // Single values get an inline peeker. A required value returns the member's address,
         // while an optional one returns Peek(), which the holder implements. Other types declare
         // the peeker here and define it out of line.
         if (type.isSingleValue()) {
            emitMethodDecl(_inlineApiDecl + peekerFun, apiAuditMsg);
            emitLine(" {");
            indent();
            if (type.isSingleValue() && !type.isOptional()){
                emitLine("return &" + memberName + ";");
            } else {
                emitLine("return " + memberName + ".Peek();");
            }
            unindent();
            emitLine("}");
         } else {
            emitMethodDecl(_memberApiDecl + peekerFun, apiAuditMsg); emitLine(";");
         }

         emitComment(property.getComment(), "@param val [in] new value");
         String setterFun = formatDecl("void", property.getMutator().getName()) +
                            "(" + formatDecl(paramTypeName, "val") + ")";
         // Non-single-value properties also get an rvalue setter template, so a Ref<T> can be
         // moved in after validation instead of copied.
         if (!type.isSingleValue()) {
             emitLine("#if VM_CPP_HAS_RVALUE_REFERENCES");
             emitLine("template<class T> inline void");
             emitLine(property.getMutator().getName() + "(Ref<T>&& val)");
             emitLine("{");
             indent();
             emitValidation("val.Ptr()", property.getPropIndex());
             emitLine(memberName + " = std::move(val);");
             unindent();
             emitLine("}");
             emitLine("#endif");
         }
         // Single-value setters are inline and validate before assigning. Other setters are
         // declared here and defined in the plain header.
         if (type.isSingleValue()) {
            emitMethodDecl(_inlineApiDecl + setterFun, apiAuditMsg);
            emitLine(" {");
            indent();
            emitValidation("&val", property.getPropIndex());
            emitLine(memberName + " = val;");
            unindent();
            emitLine("}");
            emitLine();

            // Add additional setter for const char* if the property
            // is a single valued string property.
            if (type.isSingleValue() && type.getTypeId() == EvdatixType.TypeId.STRING &&
                !type.isOptional() && !type.isLink()) {
               // Required, non-link string properties also accept const char*, so callers can pass
               // a literal without building a string first. This overload emits no validation
               // call.
               String setterFun2 = formatDecl("void", property.getMutator().getName()) +
                               "(const char *val)";
               emitMethodDecl(_inlineApiDecl + setterFun2, apiAuditMsg);
               emitLine(" {");
               indent();
               emitLine(memberName + " = val;");
               unindent();
               emitLine("}");
               emitLine();
            }
         } else {
            emitMethodDecl(_memberApiDecl + setterFun, apiAuditMsg); emitLine(";");
         }
         String swapperFun = formatDecl("void", property.getSwapper().getName()) +
                             "(" + formatDecl(getSwapPropertyInParamString(type), "val") + ")";
         // The swapper requires a non-null argument, validates it and then swaps it with the
         // member. It is inline for single values and out of line otherwise.
         if (type.isSingleValue()) {
            emitMethodDecl(_inlineApiDecl + swapperFun, apiAuditMsg);
            emitLine(" {");
            indent();
            emitLine("ASSERT(val != NULL);");
            emitValidation("val", property.getPropIndex());
            emitLine("Vmomi::Swap(" + memberName + ", val);");
            unindent();
            emitLine("}");
         } else {
            emitMethodDecl(_memberApiDecl + swapperFun, apiAuditMsg); emitLine(";");
         }

         // Only optional single values get an unsetter, which clears the member through Unset().
         if (type.isOptional() && type.isSingleValue()) {
            emitComment(property.getComment());
            emitMethodDecl(_inlineApiDecl + formatDecl("void", property.getUnsetter().getName()) + "()", apiAuditMsg);
            emitLine(" { " + memberName + ".Unset(); }");
         }
      }

      emitLine();
      unindent();
      emitLine("public:");
      indent();

      // Members are public and emitted in property-list order, after all the accessors.
      for (EvdatixType.Property property : obj.getPropertyList()) {
         String memberName = getMemberName(property);
         EvdatixType type = property.getType();
         emitComment(property.getComment());
         emitLine(formatDecl(getClassVariableDeclString(type), memberName) + ";");
      }
      emitClassFooter(obj);
   }

   /**
    * Emits the enum body and then one char-array declaration per value, holding that value's
    * string form.
    */
   private void emitEnum(EvdatixType.Enum obj)
   {
      emitComment(obj.getComment());
      emitLine("enum " + obj.getClassName() + " {");
      indent();
      for (String value : obj.getValueList()) {
         emitComment(obj.getComment(value));
         // VsanObjectTypeEnum has a "namespace" constant, which is a C++ keyword
         if (obj.getClassName().equals("VsanObjectTypeEnum") && value.equals("namespace")) {
            value = "namespace_";
         }
         emitLine(value + ",");
      }
      unindent();
      emitLine("};");
      emitLine();
      emitLine("// Enum value strings for enum type " + obj.getClassName());

      // Linkage depends on nesting. Inside a data object the array is a static member with the
      // member API prefix; inside another container it is a plain static member; at top level it
      // is an exported extern.
      for (String value : obj.getValueList()) {
         String valueString = obj.getValueString(value);
         String modifier;
         EvdatixType.Object container = obj.getContainer();
         if (container != null) {
            if (container.getKind() == EvdatixType.Object.Kind.DataObject) {
               modifier = _memberApiDecl + "static";
            } else {
               modifier = "static";
            }
         } else {
            modifier = getApiDecl() + "extern";
         }
         // The array size is the value's length plus one for the terminating NUL. A value "on" is
         // declared as char[3].
         String decl = String.format(
            "%s const char %s[%d];",
            modifier, valueString, value.length() + 1);
         emitLine(decl);
      }
      emitLine();
   }

   /**
    * Emits the nested Exception class for a fault. It wraps a fault pointer and derives from the
    * base class's Exception, so catch handlers for a base fault also catch derived faults.
    */
   private void emitException(EvdatixType.DataObject obj)
   {
      String className = obj.getClassName();
      String apiAuditMsg = getAPIAuditingMsg(obj);
      String baseClassName = getQualifiedClassName(obj.getBaseObject());
      emitLine("class " + _classApiDecl + " Exception : public " + baseClassName + "::Exception {");
      emitLine("public:");
      indent();
      emitMethodDecl(_inlineApiDecl + "Exception(" + className + " *fault)", apiAuditMsg);
      emitLine(" : " + baseClassName + "::Exception(fault) {}");
      ArrayList<String> declList = getPropDeclList(obj);
      ArrayList<String> argList = getPropArgList(obj);
      // The second constructor takes the same parameter list as the fault's property constructor
      // and builds a new fault object from the forwarded arguments.
      emitMethodDecl(_inlineApiDecl + "Exception(" + join(declList, ", ") + ")", apiAuditMsg);
      emitLine(" : " + baseClassName + "::Exception(new " + className + "(" +
               join(argList, ", ") + ")) {}");

      emitMethodDecl(_inlineApiDecl + "~Exception() throw()", apiAuditMsg); emitLine(" {}");
      emitMethodDecl(_inlineApiDecl + className + " *GetFault()", apiAuditMsg);
      emitLine(" {");
      indent();

      String castArg = "(_fault.Ptr())";
      String staticCast = formatTemplate("static_cast", className + " *") + castArg;
      String dynamicCast = formatTemplate("dynamic_cast", className + " *") + castArg;
      // GetFault uses the static cast, and the assert checks that it agrees with the dynamic cast
      // in checked builds.
      emitLine("ASSERT(" + staticCast + " == " + dynamicCast + ");");
      emitLine("return " + staticCast + ";");
      unindent();
      emitLine("}");
      emitMethodDecl(_inlineApiDecl + "Vmacore::Exception *Clone() const", apiAuditMsg);
      emitLine(" { return CloneImpl(this); }");
      emitMethodDecl(_memberApiDecl + "NORETURN void Throw()", apiAuditMsg); emitLine(";");
      unindent();
      emitLine("};");
   }

   /**
    * Defines the bodies that emitDataObject only declared: IsSet for arrays, plus peeker, setter
    * and swapper for every non-single-value property. It recurses into nested objects so their
    * declarations are matched too.
    */
   private void emitOutOfDeclInlines(EvdatixType.Object obj)
   {
      if (obj.getKind() == EvdatixType.Object.Kind.DataObject) {

         // Emit all the out of declaration data object functions/methods.
         for (EvdatixType.Property property : obj.getPropertyList()) {
            // These conditions must mirror the inline-versus-declared choices in emitDataObject.
            // Otherwise a declared method would lack a body, or a body would be defined twice.
            if (!property.getType().isSingleValue()) {
               if (property.getType().isArray()) {
                  emitDataObjectIsSet(obj, (EvdatixType.DataProperty)property);
               }
               emitDataObjectPeeker(obj, (EvdatixType.DataProperty)property);
               emitDataObjectSetter(obj, (EvdatixType.DataProperty)property);
               emitDataObjectSwapper(obj, (EvdatixType.DataProperty)property);
            }
         }
      }

      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
         emitOutOfDeclInlines(nestedObj);
      }
   }

   /**
    * The class name is qualified by getFullClassName because these definitions are written outside
    * the class body.
    */
   private void emitDataObjectIsSet(EvdatixType.Object obj, EvdatixType.DataProperty property)
   {
      String className = getFullClassName(obj);
      String memberName = getMemberName(property);
      emitLine("inline bool");
      emitLine(className + "::" + property.getIsSet().getName() + "() const");
      indent("{");
      emitLine("return " + memberName + ".IsSet();");
      unindent("}");
      emitLine();
   }

   private void emitDataObjectPeeker(EvdatixType.Object obj, EvdatixType.DataProperty property)
   {
      EvdatixType type = property.getType();
      String returnTypeName = getPeekPropertyReturnString(type);
      String className = getFullClassName(obj);
      String memberName = getMemberName(property);
      emitLine("inline " + returnTypeName);
      emitLine(className + "::" + property.getPeeker().getName() + "() const");
      emitLine("{");
      indent();
      emitLine("return " + memberName + ".Peek();");
      unindent();
      emitLine("}");
      emitLine();
   }

   /**
    * Unlike the inline single-value setter, this one validates val directly, since it is already
    * the holder type rather than a pointer.
    */
   private void emitDataObjectSetter(EvdatixType.Object obj, EvdatixType.DataProperty property)
   {
      EvdatixType type = property.getType();
      String paramTypeName = getInParamString(type);
      String className = getFullClassName(obj);
      String memberName = getMemberName(property);
      emitLine("inline void");
      emitLine(className + "::" + property.getMutator().getName() +
               "(" + formatDecl(paramTypeName, "val") + ")");
      emitLine("{");
      indent();
      emitValidation("val", property.getPropIndex());
      emitLine(memberName + " = val;");
      unindent();
      emitLine("}");
      emitLine();
   }

   /**
    * Mirrors the inline swapper: null is asserted, the value is validated and then swapped into
    * the member.
    */
   private void emitDataObjectSwapper(EvdatixType.Object obj, EvdatixType.DataProperty property)
   {
      EvdatixType type = property.getType();
      String paramTypeName = getSwapPropertyInParamString(type);
      String className = getFullClassName(obj);
      String memberName = getMemberName(property);
      emitLine("inline void");
      emitLine(className + "::" + property.getSwapper().getName() +
               "(" + formatDecl(paramTypeName, "val") + ")");
      emitLine("{");
      indent();
      emitLine("ASSERT(val != NULL);");
      emitValidation("val", property.getPropIndex());
      emitLine("Vmomi::Swap(" + memberName + ", val);");
      unindent();
      emitLine("}");
      emitLine();
   }

   /**
    * Managed objects return the managed type without the member API prefix. Data objects also get
    * _GetDataType, while enums get only _GetType.
    */
   private void emitTypeMethod(EvdatixType.Object obj)
   {
      String apiAuditMsg = getAPIAuditingMsg(obj);
      EvdatixType.Object.Kind kind = obj.getKind();
      if (kind == EvdatixType.Object.Kind.ManagedObject) {
         emitMethodDecl("Vmomi::ManagedObjectType *_GetType() const", apiAuditMsg); emitLine(";");
      } else {
         emitMethodDecl(_memberApiDecl + "Vmomi::Type *_GetType() const", apiAuditMsg); emitLine(";");
         if (kind == EvdatixType.Object.Kind.DataObject) {
            emitMethodDecl(_memberApiDecl + "Vmomi::DataObjectType *_GetDataType() const", apiAuditMsg); emitLine(";");
         }
      }
   }

   private void emitSizeMethod(EvdatixType.Object obj)
   {
      String apiAuditMsg = getAPIAuditingMsg(obj);
      emitMethodDecl(_memberApiDecl + "size_t _GetSize(Vmomi::SizeFn func) const", apiAuditMsg); emitLine(";");
   }

   /**
    * _Clone is inline and relies on the protected copy constructor emitted for data objects.
    */
   private void emitCloneMethod(EvdatixType.Object obj)
   {
      String apiAuditMsg = getAPIAuditingMsg(obj);
      emitMethodDecl(_inlineApiDecl + obj.getClassName() + " *_Clone() const", apiAuditMsg);
      emitLine(" { return new " + obj.getClassName() + "(*this); }");
   }

   private void emitIsEqualMethod(EvdatixType.Object obj)
   {
      String apiAuditMsg = getAPIAuditingMsg(obj);
      emitMethodDecl(_memberApiDecl + "bool _IsEqual(const Vmomi::Any *obj, bool looseMatch) const", apiAuditMsg); emitLine(";");
   }

   /**
    * Faults return early without _DiffProperties, although they still receive _IsEqual.
    */
   private void emitDiffPropertiesMethod(EvdatixType.DataObject obj)
   {
      if (obj.isFault()) {
         return;
      }
      String apiAuditMsg = getAPIAuditingMsg(obj);
      emitMethodDecl(_memberApiDecl + "void _DiffProperties(const Vmomi::Any *obj, " +
                     "const Vmomi::String& ppath, Vmomi::PropertyDiffSet& diffSet) " +
                     "const", apiAuditMsg);
      emitLine();
      emitLine(";");
   }

   @Override
   protected void emitComment(String comment)
   {
      emitComment(comment, null);
   }

   @Override
   protected void emitComment(String comment, String supplementalComment)
   {
      emitGap();
      if (comment != null) {
         comment = comment.trim();
         if (comment.isEmpty()) {
            comment = null;
         }
      }
      if (supplementalComment != null) {
         supplementalComment = supplementalComment.trim();
         if (supplementalComment.isEmpty()) {
            supplementalComment = null;
         }
      }
      // Splits on CRLF, lone CR or LF, so model comments with any line-ending style produce one "
      // * " line each.
      Pattern genericEol = Pattern.compile("\r\n?|\n");
      if (comment != null || supplementalComment != null) {
         emitLine("/**");
         if (comment != null) {
            for (String line : genericEol.split(comment)) {
               emitLine(" * " + line);
            }
         }
         if (supplementalComment != null) {
            for (String line : genericEol.split(supplementalComment)) {
               emitLine(" * " + line);
            }
         }
         emitLine(" */");
      }
   }

   /**
    * Opens a class body and leaves it indented after "public:"; emitClassFooter must close it.
    */
   private void emitClassHeader(EvdatixType.Object obj)
   {
      String typeDecl, baseDecl;
      String baseClassName = getQualifiedClassName(obj.getBaseObject());
      // Managed interfaces inherit their base virtually and always use getApiDecl. Other classes
      // inherit publicly and use _classApiDecl, which follows the inline-API option.
      if (obj.getKind() == EvdatixType.Object.Kind.ManagedObject) {
         baseDecl = "virtual public " + baseClassName;
         typeDecl = getApiDecl();
      } else {
         baseDecl = "public " + baseClassName;
         typeDecl = _classApiDecl;
      }
      emitComment(obj.getComment());
      String name = obj.getClassName();
      emitLine("class " + typeDecl + name + " : " + baseDecl + " {");
      emitLine("public:");
      indent();
   }

   private void emitClassFooter(EvdatixType.Object obj)
   {
      unindent();
      emitLine("};");
      emitLine();
   }

   private void beginFileCommon(String filename)
   {
      beginFile(filename);
      setNamespace("");
      emitFileHeader();
      emitLine("/**");
      emitLine(" * @file " + filename + " --");
      emitLine(" */");
      emitLine();
      emitLine("#pragma once");
      emitLine();
   }

   /**
    * Builds the decl file preamble from the option include list, MethodFault.h, the decl headers
    * of hard dependencies and forward declarations for soft dependencies. MethodFault.h is added
    * when the object or any nested type is a fault.
    */
   private void beginDeclFile(EvdatixType.Object obj)
   {
      // Decide file name
      String filename = getHeaderDeclFile(obj);
      beginFileCommon(filename);
      emitLine("#define VMOMI_EMITTER");
      emitLine();
      for (String includeFile : getIncludeList()) {
         emitLine("#include " + qb(includeFile));
      }
      // The break ensures MethodFault.h is included at most once, however many nested types are
      // faults.
      for (EvdatixType.Object nestedObj : EmitterUtils.allNestedTypes(obj)) {
         if (nestedObj.isFault()) {
            emitLine("#include <vmomi/MethodFault.h>");
            emitLine();
            break;
         }
      }

      // Passing this file's name as the skip header stops a decl file from including itself.
      emitDependentIncludes(obj.getHardDependencies(), filename);

      // Keyed by qualified name, so forward declarations are sorted and each dependency is
      // declared once. Each is emitted inside its own namespace.
      TreeMap<String, EvdatixType.Object> declMap = new TreeMap<String, EvdatixType.Object>();
      for (EvdatixType.Object dependObj : obj.getSoftDependencies()) {
         declMap.put(getQualifiedClassName(dependObj), dependObj);
      }
      for (Map.Entry<String, EvdatixType.Object> entry : declMap.entrySet()) {
         EvdatixType.Object dependObj = entry.getValue();
         if (!isBuiltin(dependObj)) {
            setNamespace(dependObj.getNamespace());
            emitLine("class " + dependObj.getClassName() + ";");
         }
      }

      setNamespace("");
      emitLine();
   }

   /**
    * The plain header includes its own decl file and then only the soft dependencies that appear
    * as non-value property types. The inline bodies written here need complete types for those.
    */
   private void beginFile(EvdatixType.Object obj)
   {
      // Decide file name
      String filename = getHeaderFile(obj);
      beginFileCommon(filename);
      // Include decl file
      String declFilename = getHeaderDeclFile(obj);
      emitLine("#include " + qb(declFilename));

      // Property objects come from the object and all its nested types, matching the scope of the
      // inline definitions emitted for this file.
      Set<EvdatixType.Object> propertyObjects = getPropertyObjects(obj);
      Set<EvdatixType.Object> dependentObjects = getDependentObjects(obj, propertyObjects);

      emitDependentIncludes(dependentObjects, declFilename);
      includeMethodFaultIfNeeded(obj, propertyObjects);

      emitLine();
   }

   private Set<EvdatixType.Object> getPropertyObjects(EvdatixType.Object obj)
   {
      // Construct all property object references
      Set<EvdatixType.Object> result = new HashSet<EvdatixType.Object>();
      for (EvdatixType.Object nestedObj : EmitterUtils.allNestedTypes(obj)) {
         EvdatixType type;
         EvdatixType.Object object;
         for (EvdatixType.Property property : nestedObj.getPropertyList()) {
            type = property.getType();
            object = type.getObject();
            // Value types are excluded; only object-typed property references can require a full
            // class definition.
            if (object != null && !type.isValue()) {
               result.add(object);
            }
         }
      }

      return result;
   }

   /**
    * Emits at most one MethodFault include, as soon as any property object is a fault.
    */
   private void includeMethodFaultIfNeeded(EvdatixType.Object obj, Set<EvdatixType.Object> propertyObjects)
   {
      for (EvdatixType.Object propertyObject : propertyObjects) {
         if (propertyObject.isFault()) {
            emitLine("#include <vmomi/MethodFault.h>");
            return;
         }
      }
   }

   /**
    * Intersects the soft dependencies with the property objects. Hard dependencies are already
    * reachable through the included decl file.
    */
   private Set<EvdatixType.Object> getDependentObjects(EvdatixType.Object obj,
                                                                    Set<EvdatixType.Object> propertyObjects)
   {
      Set<EvdatixType.Object> result = new HashSet<EvdatixType.Object>();
      for (EvdatixType.Object object : obj.getSoftDependencies()) {
         if (propertyObjects.contains(object)) {
            result.add(object);
         }
      }

      return result;
   }

   /**
    * Resets the namespace before closing so any open namespace block is finished inside this file.
    */
   private void endFile(EvdatixType.Object obj)
   {
      setNamespace("");
      endFile();
   }

   private String getHeaderFile(EvdatixType.Object obj)
   {
      return getHeaderFile(obj, _directory);
   }

   /**
    * The decl file name is the object's header prefix plus "-decl.h", while the plain header comes
    * from getHeaderFile.
    */
   private String getHeaderDeclFile(EvdatixType.Object obj)
   {
      return getHeaderFilePrefix(obj, _directory) + "-decl.h";
   }

   /**
    * The TreeSet removes duplicates and sorts the includes. The skip header and builtin objects,
    * which have no generated header, are left out. A blank line is always emitted, even when
    * nothing is included.
    */
   private void emitDependentIncludes(Set<EvdatixType.Object> objects, String skipHeader)
   {
      TreeSet<String> includeSet = new TreeSet<String>();
      for (EvdatixType.Object dependObj : objects) {
         String dependHeader = getHeaderDeclFile(dependObj);
         if (!dependHeader.equals(skipHeader) && !isBuiltin(dependObj)) {
            includeSet.add(dependHeader);
         }
      }
      for (String includeFile : includeSet) {
         emitLine("#include " + qb(includeFile));
      }
      emitLine();
   }

   /**
    * Writes Versions/<namespace>.h with version macros, a count and extern declarations, then the
    * .inc file holding their definitions. The namespace's dots become dashes in the file name and
    * underscores, uppercased, in macro names. For "a.b" these are "a-b" and "A_B".
    */
   private void emitVersions()
   {
      String namespace = VersionUtil.getEvdatixNamespace();
      String evdatixNs = namespace.toUpperCase(java.util.Locale.ROOT).replace('.', '_');
      String filePrefix = _path + "Versions/" + namespace.replace('.', '-');

      beginFile(filePrefix + ".h");
      emitLine("#pragma once");

      VersionUtil.VersionsPack versionsPack = VersionUtil.getVersionsPack();
      String definePrefix = "#define " + evdatixNs + "_EVDATIX_";

      emitLine();
      for (VersionUtil.VersionsPack.Pair pair : versionsPack) {
         emitLine(definePrefix + pair.label + "_VERSION " + qq(pair.version.getName()));
      }
      emitLine();
      for (VersionUtil.VersionsPack.Pair pair : versionsPack) {
         emitLine(definePrefix + pair.label + "_VERSION_ID " + qq(pair.version.getVersionId()));
      }

      ArrayList<Version> versionList = VersionUtil.enumerateVersions();

      // Emit versions index defines
      emitLine();
      // The search index is not reset between pairs, so pack versions are located in version-list
      // order and each _INDEX value is the version's position in that list.
      int index = 0;
      Version version = null;
      for (VersionUtil.VersionsPack.Pair pair : versionsPack) {
         version = pair.version;
         // Version pack versions must exist in the version list
         while (versionList.get(index) != version) {
            ++index;
         }
         emitLine(definePrefix + pair.label + "_INDEX " + Integer.toString(index));
      }

      // version holds the last pack version here. The default version is appended only when it
      // exists and that version is its ancestor.
      Version defaultVersion = VersionUtil.getDefaultVersion(namespace);
      if (defaultVersion != null && VersionUtil.isAncestor(version, defaultVersion)) {
         // The list is copied before appending, so the list object returned by enumerateVersions
         // is left unchanged.
         versionList = new ArrayList<Version>(versionList);
         versionList.add(defaultVersion);
      }

      String versionCountId = evdatixNs + "_EVDATIX_VERSIONS";
      String stringPrefix = "const std::string " + evdatixNs + "_";
      // The C array's second dimension is the longest version name plus one, measured on the final
      // list, so the default version is included in the measurement.
      String listInC = "const char " + evdatixNs + "_EVDATIX_VERSION_LIST[" + versionCountId + "][" + getMaxLength(versionList) + "]";
      String listInCpp = stringPrefix + "VERSION_LIST[" + versionCountId + "]";

      emitLine();
      // The count macro uses the final list size, so it matches the number of entries written into
      // the .inc arrays.
      emitLine("#define " + versionCountId + " " + Integer.toString(versionList.size()));

      emitLine();
      emitLine("extern " + listInC + ";");

      emitLine();
      // The std::string declarations are visible only to C++ translation units, while the char
      // array above stays usable from C.
      emitLine("#ifdef __cplusplus");

      // Emit versions
      emitLine();
      for (VersionUtil.VersionsPack.Pair pair : versionsPack) {
         emitLine("extern " + stringPrefix + pair.label + "_VERSION;");
      }
      emitLine();
      for (VersionUtil.VersionsPack.Pair pair : versionsPack) {
         emitLine("extern " + stringPrefix + pair.label + "_VERSION_ID;");
      }
      emitLine();
      emitLine("extern " + listInCpp + ";");

      emitLine();
      emitLine("#endif");
      endFile();

      // The .inc file reuses listInC and listInCpp, so its definitions match the extern
      // declarations exactly.
      emitVersionList(evdatixNs, versionList, listInC, listInCpp, filePrefix + ".inc");
   }

   /**
    * Returns the longest name length plus one for the NUL terminator. Names "1.0" and "10.2" give
    * 5, and an empty list gives 1.
    */
   private int getMaxLength(List<Version> versionList)
   {
      int maxLength = 0;
      for (Version version : versionList) {
         int length = version.getName().length();
         if (length > maxLength) {
            maxLength = length;
         }
      }
      return maxLength + 1;
   }

   /**
    * Writes the definitions for the version header: the C array first, then, for C++ only, the
    * pack version and ID strings and the std::string list, all in the same order as the header.
    */
   private void emitVersionList(String evdatixNs,
                                List<Version> versionList,
                                String versionListInC,
                                String versionListInCpp,
                                String fileName)
   {
      beginFile(fileName);
      // The array is filled in list order, so each _INDEX macro from the header selects the
      // matching entry.
      emitLine(versionListInC + " = {");
      for (Version version : versionList) {
         emitLine("   " + qq(version.getName()) + ",");
      }
      emitLine("};");
      emitLine();
      emitLine("#ifdef __cplusplus");

      VersionUtil.VersionsPack versionsPack = VersionUtil.getVersionsPack();
      String prefix = "const std::string " + evdatixNs + "_";

      emitLine();
      for (VersionUtil.VersionsPack.Pair pair : versionsPack) {
         emitLine(prefix + pair.label + "_VERSION = " + qq(pair.version.getName()) + ";");
      }
      emitLine();
      for (VersionUtil.VersionsPack.Pair pair : versionsPack) {
         emitLine(prefix + pair.label + "_VERSION_ID = " + qq(pair.version.getVersionId()) + ";");
      }

      emitLine();
      emitLine(versionListInCpp + " = {");
      for (Version version : versionList) {
         emitLine("   " + qq(version.getName()) + ",");
      }
      emitLine("};");
      emitLine();
      emitLine("#endif");
      endFile();
   }
}
