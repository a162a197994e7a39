/*
 * Generates the C++ implementation sources for a set of evdatix types: type-info tables, Vmomi
 * type registration and loader data, client stubs, and out-of-line members for data and managed
 * object classes. emitObjects drives the whole run. It flattens the input through EvdatixObjects
 * into data objects, enums and managed objects, then writes type info, GetXxxType specializations,
 * the versions loader and TypeInfoLoader, stubs, and class implementations. Output goes into one
 * named file, or into typeinfo.cpp, stub.cpp and impl.cpp in a directory. The shared
 * data-enum-managed order fixes each type's sTypes slot, and method ids (methods first, then
 * property accessors) must agree across dispatch cases, method tables and stubs. processOptions
 * must run before emitObjects because it fills the include list and sets the async and diff
 * switches.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Extends CppEmitter with the implementation side of the bindings; its fields hold the output
 * location and the option switches read while emitting.
 */
class CppImplementationEmitter extends CppEmitter {
    /**
     * Header named by the api-header-file option; while it is null, nothing extra is added to the
     * include list.
     */
    private String _apiHeaderFile;
    /**
     * Exactly one of _filename and _cppDirectory is non-null, chosen by the constructor; each null
     * check on _cppDirectory below picks between single-file and split output.
     */
    private final String _filename;
    private final String _cppDirectory;
    /**
     * Directory prefix used for generated headers; the empty default turns off the namespaces.h
     * update at the end of emitObjects.
     */
    private String _hppDirectory;
    /**
     * On by default; once the option is given, only the values 1 or true keep it on.
     */
    private boolean _emitAsyncStubMethods;
    /**
     * On by default and switched off only by 0 or false; it gates the generation of _IsEqual and
     * _DiffProperties.
     */
    private boolean _emitDiffMethod;
    /**
     * Namespace of the target version, captured at the start of emitObjects; the loader code and
     * shouldSkipVersionsLoader read it, so it is unset before that call.
     */
    private String _targetNs;

    /**
     * isDirectory selects split output into the named directory instead of a single file at
     * pathname.
     */
    CppImplementationEmitter(EvdatixApf evdatixApf, String pathname,
            boolean isDirectory) {
        super(evdatixApf);
        if (isDirectory) {
            _cppDirectory = pathname;
            _filename = null;
        } else {
            _filename = pathname;
            _cppDirectory = null;
        }
        _apiHeaderFile = null;
        _hppDirectory = "";
        _emitAsyncStubMethods = true;
        _emitDiffMethod = true;
    }

    /**
     * The base class handles its options first, then the four vmomi headers are added; the api
     * header is added only after the option scan, so it follows them in the include list.
     */
    @Override
    public void processOptions() {
        super.processOptions();
        getIncludeList().add("vmomi/emitter.h");
        getIncludeList().add("vmomi/client.h");
        getIncludeList().add("vmomi/Validator.h");
        getIncludeList().add("vmomi/MethodFault.h");
        // Keys other than the four recognised ones are ignored.
        for (Map.Entry<String, String> entry : _emitterOptions.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key.equals("api-header-file")) {
                _apiHeaderFile = value;
            } else if (key.equals("hpp-dir")) {
                _hppDirectory = value;
            } else if (key.equals("emit-async-stub-methods")) {
                // Any value other than 1 or true turns async stubs off, so yes gives false.
                _emitAsyncStubMethods = (value.equals("1") ||
                                         value.equals("true"));
            } else if(key.equals("emit-diff-method")) {
                // Unlike the async switch, an unrecognised value such as yes leaves diff
                // generation on.
                if (value.equals("0") || value.equals("false")) {
                    _emitDiffMethod = false ;
                }
            }
        }
        if (_apiHeaderFile != null) {
            getIncludeList().add(_apiHeaderFile);
        }
    }

    /**
     * Writes each section in a fixed order. In directory mode the output breaks after the loader
     * (typeinfo.cpp) and after the stubs (stub.cpp), and the rest goes to impl.cpp.
     */
    @Override
    public void emitObjects(ArrayList<EvdatixType.Object> objects) {
        // Must be set first: emitVersionsLoader, emitTypeInfoLoader and shouldSkipVersionsLoader
        // all read _targetNs.
        _targetNs = VersionUtil.getTargetVersion().getNamespace();
        // The include set comes from the input objects and their dependencies and is reused for
        // every output file.
        TreeSet<String> includeSet = findHeaderSet(objects);
        if (_cppDirectory != null) {
            beginImplFile(_cppDirectory + "/typeinfo.cpp", includeSet);
        } else {
            beginImplFile(_filename, includeSet);
        }
        EvdatixObjects    evdatixObjects = new EvdatixObjects(objects);
        Iterable<EvdatixType.DataObject>  dataObjects = evdatixObjects.getDataObjects();
        Iterable<EvdatixType.Enum>          enumObjects = evdatixObjects.getEnums();
        Iterable<EvdatixType.ManagedObject> managedObjects = evdatixObjects.getManagedObjects();
        // All type-info tables come before the ManagedTypeInfo blocks, which refer to each managed
        // object's Methods, Properties and Dispatch symbols by name.
        for (EvdatixType.DataObject dobj : dataObjects) {
            emitDataObjectTypeInfo(dobj);
        }
        for (EvdatixType.Enum eobj : enumObjects) {
            emitEnumObjectTypeInfo(eobj);
        }
        for (EvdatixType.ManagedObject mobj : managedObjects) {
            emitManagedObjectTypeInfo(mobj);
        }
        // Each stub factory is written just ahead of the ManagedTypeInfo that points at it, both
        // at the empty namespace.
        for (EvdatixType.ManagedObject obj : managedObjects) {
            setNamespace("");
            emitStubFactory(obj);
            emitManagedTypeInfo(obj);
        }
        // The GetXxxType specializations read sTypes slots that getTypes fills in the same
        // data-enum-managed order.
        emitGetTypeSpecializations(evdatixObjects);
        setNamespace("Vmomi");
        emitGetTypes(evdatixObjects);
        // The versions loader returns the number of versions. When it returns 0, the
        // TypeInfoLoader receives 0 instead of &sEvdatixVersions.
        int num = emitVersionsLoader();
        emitTypeInfoLoader(num, evdatixObjects.getNumTypes());
        if (_cppDirectory != null) {
            endImplFile();
            beginImplFile(_cppDirectory + "/stub.cpp", includeSet);
        }
        setNamespace("");
        // Declares one method array per managed object, sized methods plus property accessors plus
        // one; 3 methods and 2 properties give [6]. Stub methods index it by method id.
        for (EvdatixType.ManagedObject obj : managedObjects) {
            int methodCount = obj.getMethodList().size() +
                obj.getPropertyListWithOverrides().size();
            emitLine("ManagedMethod *", formatMethodObjects(obj), "[",
                     Integer.toString(methodCount + 1), "];");
        }
        emitLine();
        for (EvdatixType.ManagedObject obj : managedObjects) {
            // Nested managed objects also sit in the flattened list, but emitManagedObjectStubImpl
            // reaches them by recursing from their container; starting only from top-level objects
            // keeps each stub class defined once.
            if (obj.getContainer() == null) {
                setNamespace(obj.getNamespace());
                emitManagedObjectStubImpl(obj);
                emitLine();
            }
        }
        if (_cppDirectory != null) {
            endImplFile();
            beginImplFile(_cppDirectory + "/impl.cpp", includeSet);
        }
        for (EvdatixType.DataObject obj : dataObjects) {
            setNamespace(obj.getNamespace());
            emitDataObjectImpl(obj);
            emitDataObjectTypeMethod(obj);
        }
        for (EvdatixType.ManagedObject obj : managedObjects) {
            setNamespace(obj.getNamespace());
            emitManagedObjectTypeMethod(obj);
        }
        // Same top-level-only rule as for stubs, since emitMethodNameConstants recurses into
        // nested managed objects itself.
        for (EvdatixType.ManagedObject obj : managedObjects) {
            if (obj.getContainer() == null) {
                setNamespace(obj.getNamespace());
                emitMethodNameConstants(obj);
            }
        }
        for (EvdatixType.Enum obj : enumObjects) {
            setNamespace(obj.getNamespace());
            emitEnumConstants(obj);
        }
        endImplFile();
        // namespaces.h is touched only when the versions loader is written and a header directory
        // is configured.
        if (!shouldSkipVersionsLoader() && !_hppDirectory.isEmpty()) {
            if (!appendFile(_hppDirectory + File.separator + "namespaces.h")) {
                emitLine("#pragma once");
                emitLine();
            }

            String evdatixNs = VersionUtil.getEvdatixNamespace();
            // Example: namespace "a.b" gives "A_B_EVDATIX_BINDINGS".
            String evdatixId = evdatixNs.toUpperCase(java.util.Locale.ROOT).replace('.', '_') + "_EVDATIX_BINDINGS" ;
            // The define is written only if it is not already in the emitted text, so runs that
            // append to the same header add it once.
            if(!emittedTextContains(evdatixId)) {
                emitLine("#define " + evdatixId);
            }
            endFile();
        }
    }

    /**
     * Flattens the input tree into three lists; their order is the order used for sTypes slots,
     * GetXxxType indices and getTypes.
     */
    static class EvdatixObjects {
        private final ArrayList<EvdatixType.DataObject>   _doList;
        private final ArrayList<EvdatixType.Enum>           _enumList;
        private final ArrayList<EvdatixType.ManagedObject>  _moList;
        private final int                               _numTypes;

        EvdatixObjects(Iterable<EvdatixType.Object> objects) {
            _doList = new ArrayList<EvdatixType.DataObject>();
            _enumList = new ArrayList<EvdatixType.Enum>();
            _moList = new ArrayList<EvdatixType.ManagedObject>();
            for (EvdatixType.Object obj : objects) {
                findObjects(obj);
            }
            // The total sizes sTypes; 4 data objects, 2 enums and 1 managed object give 7.
            _numTypes = _doList.size() + _enumList.size() + _moList.size();
        }

        Iterable<EvdatixType.DataObject> getDataObjects() {
            return _doList;
        }

        Iterable<EvdatixType.Enum> getEnums() {
            return _enumList;
        }

        Iterable<EvdatixType.ManagedObject> getManagedObjects() {
            return _moList;
        }

        int getNumTypes() {
            return _numTypes;
        }

        /**
         * Depth-first walk. A builtin is dropped together with everything nested in it, because
         * the return comes before the recursion. Each kept object gets setupNonLegacyLists before
         * it is classified, and objects of other kinds are not collected though their nested
         * objects still are.
         */
        private void findObjects(EvdatixType.Object obj) {
            if (EvdatixEmitter.isBuiltin(obj)) {
                return;
            }
            obj.setupNonLegacyLists();
            switch (obj.getKind()) {
                case DataObject:
                    _doList.add((EvdatixType.DataObject)obj);
                    break;
                case Enum:
                    _enumList.add((EvdatixType.Enum)obj);
                    break;
                case ManagedObject:
                    _moList.add((EvdatixType.ManagedObject)obj);
                    break;
            }
            for (EvdatixType.Object nestedObj : obj.getNestedList()) {
                findObjects(nestedObj);
            }
        }
    }

    /**
     * Emits the sTypes array and one GetXxxType<T> specialization per type. With zero types it
     * writes nothing, matching emitGetTypes and the 0 passed to the loader.
     */
    private void emitGetTypeSpecializations(EvdatixObjects evdatixObjects) {
        int numTypes = evdatixObjects.getNumTypes();
        if (numTypes == 0) {
            return;
        }
        setNamespace("Vmomi");
        emitLine("static Type * sTypes[", Integer.toString(numTypes), "];");
        emitLine();
        // One GetTypeEmitter keeps its running index across all three kinds, so data objects take
        // slots 0..n-1, then enums, then managed objects.
        GetTypeEmitter getTypeEmitter = new GetTypeEmitter();
        getTypeEmitter.setup("DataObjectType *", "GetDoType");
        for (EvdatixType.Object obj : evdatixObjects.getDataObjects()) {
            getTypeEmitter.emit(obj);
        }
        getTypeEmitter.setup("EnumType *", "GetEnumType");
        for (EvdatixType.Object obj : evdatixObjects.getEnums()) {
            getTypeEmitter.emit(obj);
        }
        getTypeEmitter.setup("ManagedObjectType *", "GetMoType");
        for (EvdatixType.Object obj : evdatixObjects.getManagedObjects()) {
            getTypeEmitter.emit(obj);
        }
    }

    /**
     * Emits GetXxxType specializations; setup switches the return type and function name between
     * kinds without resetting the slot index.
     */
    class GetTypeEmitter {
        private String _returnType;
        private String _methodName;

        void setup(String returnType, String methodName) {
            _returnType = returnType;
            _methodName = methodName;
        }

        /**
         * Each call uses up one sTypes slot; the generated body asserts that version info is
         * loaded before it reads the slot.
         */
        void emit(EvdatixType.Object object) {
            emitLine("template<> ", getApiDecl(), _returnType);
            emitLine(formatTemplate(_methodName,
                                    getQualifiedClassName(object)),
                     "()");
            emitLine("{");
            indent();
                emitLine("ASSERT(TypeInfoLoader::VersionInfoIsAvailable());");
                emitLine("return static_cast<", _returnType, ">(sTypes[",
                         Integer.toString(_index++), "]);");
            unindent();
            emitLine("}");
            emitLine();
        }

        /**
         * Starts at 0 for each new GetTypeEmitter and is never reset by setup.
         */
        private int _index;
    }

    /**
     * Writes sVersions, the debug-only maturity list, sParents, the optional sParentNamespaces and
     * sEvdatixVersions. Returns the number of target-namespace versions, or 0 without writing
     * anything when the loader is skipped.
     */
    private int emitVersionsLoader() {
        if (shouldSkipVersionsLoader()) {
            return 0;
        }
        Set<Version> versionSet = getVersionSet(_targetNs);
        emitLine("// Version initialization code");
        emitLine("static const VersionInfo sVersions[] = {");
        indent();
            for (Version version : versionSet) {
                String versionId = version.getVersionId();
                // The task type column is empty when no task return type is defined.
                EvdatixType returnType = EvdatixType.Method.taskReturnType();
                String taskType = returnType == null ? "" : returnType.getObject().getQualifiedEvdatixType();
                String vrmlService = _serviceUtil.schemaNamespaceId(version);
                // Row fields: name, wsdl name, version id or empty, task type, schema namespace
                // id, whether the version is the default, and the two-operations-for-task setting.
                emitLine("{",                       qq(version.getName()),  ", ",
                                                    qq(version.getWsdlName()),  ", ",
                                                    qq(versionId == null ? "" : versionId), ", ",
                                                    qq(taskType),       ", ",
                                                    qq(vrmlService),    ", ",
                                                     Boolean.toString(VersionUtil.isDefault(version)),  ", ",
                                                     Boolean.toString(VersionUtil.getTwoOperationsForTaskMethod()),
                         "},");
            }
        unindent();
        emitLine("};");

        emitLine("#ifdef VMX86_DEBUG");
        emitLine("static const MaturityInfo sMaturityInfo = {");
        indent();
            // The maturity list exists only in debug builds, matching the #ifdef around its
            // pointer in sEvdatixVersions.
            for (VersionUtil.VersionsPack.Pair pair : VersionUtil.getVersionsPack()) {
                emitLine(qq(pair.version.getName()), ",");
            }
        unindent();
        emitLine("};");
        emitLine("#endif");

        int numParents = 0;
        HashSet<String> parentNamespaces = new HashSet<String>();
        emitLine("static const VersionParent sParents[] = {");
        indent();
            for (Version version : versionSet) {
                Set<Version> directParents = VersionUtil.getSortedDirectParents(version);
                // numParents counts only the direct parents that are ancestors, which are the
                // ones written to sParents.
                for (Version parent : directParents) {
                    if (VersionUtil.isAncestor(version, parent)) {
                        numParents++;
                        String parentNs = parent.getNamespace();
                        // Parents inside the target namespace need no entry; only foreign
                        // namespaces are collected, with the set removing duplicates.
                        if (!parentNs.equals(_targetNs)) {
                            parentNamespaces.add(parentNs);
                        }
                        emitLine("{", qq(version.getName()), ", ",
                                      qq(parent.getName()), "},");
                    }
                }
            }
        unindent();
        emitLine("};");

        // When no foreign parent namespace exists, sParentNamespaces is left out and the struct
        // gets 0 with a count of 0.
        boolean hasParentNamespaces = !parentNamespaces.isEmpty();
        if (hasParentNamespaces) {
            emitLine("static const char * sParentNamespaces[] = {");
            indent();
                for (String parentNs : parentNamespaces) {
                    emitLine(qq(parentNs), ",");
                }
            unindent();
            emitLine("};");
        }

        int numVersions = versionSet.size();
        // The initializer order must match the EvdatixVersions struct: parent namespaces and
        // count, versions and count, the debug maturity pointer, then parents and count.
        emitLine("static const EvdatixVersions sEvdatixVersions = {");
        indent();
            emitLine(hasParentNamespaces ? "sParentNamespaces, " : "0, ",
                     Integer.toString(parentNamespaces.size()), ", ",
                     "sVersions, ",
                     Integer.toString(numVersions), ",");
        unindent();
        emitLine("#ifdef VMX86_DEBUG");
        indent();
            emitLine("&sMaturityInfo,");
        unindent();
        emitLine("#endif");
        indent();
            emitLine("sParents, ", Integer.toString(numParents));
        unindent();
        emitLine("};");
        emitLine();
        return numVersions;
    }

    /**
     * Keeps versions of targetNs that have a schema namespace id, ordered and de-duplicated by the
     * version comparator, which gives sVersions a stable row order.
     */
    private Set<Version> getVersionSet(String targetNs) {
        TreeSet<Version> versionSet = new TreeSet<Version>(VersionUtil.getVersionComparator());
        for (Version version : VersionUtil.getVersions()) {
            if (version.getNamespace().equals(targetNs)
                    && _serviceUtil.schemaNamespaceId(version) != null) {
                versionSet.add(version);
            }
        }
        return versionSet;
    }

    /**
     * Directory prefixes whose output never gets a versions loader.
     */
    private static final String[] evdatixNsBlackList = new String[] {"hostd"};

    /**
     * Single-file output always writes the loader. In directory mode the loader is skipped under a
     * listed prefix, and also when the directory path and the target namespace differ in length:
     * a/b with namespace a.b writes it, a/bc with a.b skips it.
     */
    private boolean shouldSkipVersionsLoader() {
        if (_cppDirectory == null) {
            return false;
        }

        // Backslashes become slashes so the prefix test treats Windows-style paths the same way.
        String cppDir = _cppDirectory.replace('\\', '/');
        if (hasPrefixMatch(cppDir, evdatixNsBlackList)) {
            return true;
        }

        return _cppDirectory.length() != _targetNs.length();
    }

   /**
    * Matches an entry only as a whole leading path component: hostd and hostd/x match, hostdx does
    * not, because the next character must be a slash or the string must end.
    */
   private boolean hasPrefixMatch(String namespace, String[] list) {
       boolean hasPrefix = false;
       int nsLength = namespace.length();
       for (String s : list) {
           if (namespace.startsWith(s)) {
               int sLength = s.length();
               if (nsLength == sLength || namespace.charAt(sLength) == '/') {
                   hasPrefix = true;
                   break;
               }
           }
       }
       return hasPrefix;
   }


    /**
     * Emits getTypes, which fills every sTypes slot in the same data-enum-managed order
     * GetTypeEmitter used and reports the count through size.
     */
    private void emitGetTypes(EvdatixObjects evdatixObjects) {
        int numTypes = evdatixObjects.getNumTypes();
        if (numTypes == 0) {
            return;
        }

        emitLine("static Type * const *getTypes(int& size)");
        emitLine("{");
        indent();
            int index = 0;
            for (EvdatixType.Object obj : evdatixObjects.getDataObjects()) {
                emitTypeArrayInitializerPrefix(index++);
                emitLine( "CreateDataObjectType(&s",
                         formatPrefix(obj), "DataInfo);");
            }
            for (EvdatixType.Object obj : evdatixObjects.getEnums()) {
                emitTypeArrayInitializerPrefix(index++);
                emitLine(
                         formatTemplate("CreateEnumType", getQualifiedClassName(obj)),
                         "(&s", formatPrefix(obj), "EnumInfo);");

            }
            for (EvdatixType.Object obj : evdatixObjects.getManagedObjects()) {
                emitTypeArrayInitializerPrefix(index++);
                emitLine( "CreateManagedObjectType(&s",
                         formatPrefix(obj), "ManagedInfo);");
            }
            emitLine("size = ", Integer.toString(numTypes), ";");
            emitLine("return sTypes;");
        unindent();
        emitLine("};");
        emitLine();
    }

    /**
     * Writes the sTypes[i] = prefix without ending the line; the caller appends the Create call.
     */
    private void emitTypeArrayInitializerPrefix(int index) {
        emitPartial("sTypes[", Integer.toString(index++), "] = ");
    }


    /**
     * The loader gets &sEvdatixVersions only when versions were written and getTypes only when
     * types exist, otherwise 0, so it never names a symbol that was not emitted.
     */
    private void emitTypeInfoLoader(int numVersions, int numTypes) {
        emitLine("static const TypeInfoLoader sTypeInfoLoader(",
                                qq(_targetNs),      ", ",
                                numVersions > 0 ? "&sEvdatixVersions" : "0", ", ",
                                numTypes > 0 ? "getTypes" : "0",
                 ");");
    }

    /**
     * The accessor functions and tables must be defined before emitDataTypeInfo, whose initializer
     * refers to them by name. Faults get the FAULT kind, other data objects DATA_OBJECT.
     */
    private void emitDataObjectTypeInfo(EvdatixType.DataObject dobj) {

        emitType(dobj, dobj.isFault() ? "Type::FAULT" : "Type::DATA_OBJECT");
        emitDataProperties(dobj);
        emitGetMethod(dobj);
        emitPeekMethod(dobj);
        emitSetMethod(dobj);
        emitSwapMethod(dobj);
        emitIsSetMethod(dobj);
        emitUnsetMethod(dobj);
        emitFactoryMethods(dobj);
        emitDataTypeInfo(dobj);
        emitLine();
    }

    private void emitEnumObjectTypeInfo(EvdatixType.Enum eobj) {
        emitType(eobj, "Type::ENUM");
        emitEnumTypeInfo(eobj);
        emitLine();
    }

    /**
     * Parameter and fault tables come before the methods table that names them; the lookup and
     * dispatch functions come before the ManagedTypeInfo written later in emitObjects.
     */
    private void emitManagedObjectTypeInfo(EvdatixType.ManagedObject mobj) {
        emitType(mobj, "Type::MOREF");
        emitMethodInfo(mobj);
        emitMethodsAndProperties(mobj);
        emitPropertyIndexLookupMethod(mobj);
        emitDispatchMethod(mobj);
        emitLine();
    }

    /**
     * The generated getter writes each property through valueOut, with the pointer type chosen by
     * kind: collections as Ref<Any>, enums as their class, links as String, anything else as the
     * primitive C++ type. Case labels use each property's own prop index.
     */
    private void emitGetMethod(EvdatixType.DataObject obj) {
        emitLine("static void");
        emitLine("s", formatPrefix(obj), "Get(DataObject *dobj, int id, void *valueOut)");
        emitLine("{");
        indent();
        if (obj.hasProperties()) {
            String typePtr = getQualifiedClassName(obj) + " * const";
            emitLine(formatDecl(typePtr, "_obj"), " =");
            indent();
                emitLine(formatTemplate("static_cast", typePtr), "(dobj);");
            unindent();
            emitLine("switch (id) {");
            for (EvdatixType.Property p : obj.getPropertyList()) {
                EvdatixType.DataProperty property = (EvdatixType.DataProperty) p;
                EvdatixType type = property.getType();
                String cast;
                if (!type.isSingleValue()) {
                    cast = "(Ref<Any> *)";
                } else if (type.isEnum()) {
                    cast = "(" + getQualifiedClassName(type.getObject()) + " *)";
                } else if (type.isLink()) {
                    cast = "(Vmomi::String *)";
                } else {
                    cast = "(" + getTypeString(type.getTypeId()) + " *)";
                }
                emitLine("case ", Integer.toString(property.getPropIndex()),
                         ": *", cast, "valueOut = _obj->", property.getAccessor().getName(),  "(); break;");
            }
            unindent();
            // Unindenting before the #ifdef and indenting after it keeps preprocessor lines at the
            // outer level; in non-debug builds the switch has no default.
            emitLine("#ifdef VMX86_DEBUG");
            indent();
                emitLine("default:"); indent();
                    emitLine("VmacoreNotReached();");
                unindent(); unindent();
            emitLine("#endif");
            indent();
            emitLine("}");
        } else {
            unindent();
            emitLine("#ifdef VMX86_DEBUG");
            indent();
                emitLine("// No properties defined for type");
                emitLine("VmacoreNotReached();");
            unindent();
            emitLine("#endif");
            indent();
        }
        unindent();
        emitLine("}");
        emitLine();
    }

    /**
     * Peek returns a const pointer from each property's peeker. Case labels are positions in the
     * property list starting at 0, and an id that matches no case reaches return NULL.
     */
    private void emitPeekMethod(EvdatixType.DataObject obj) {
        emitLine("static const void *");
        emitLine("s", formatPrefix(obj), "Peek(const DataObject * const dobj, int id)");
        emitLine("{");
        indent();
        if (obj.hasProperties()) {
            String typePtr = "const " + getQualifiedClassName(obj) + " * const";
            emitLine(formatDecl(typePtr, "_obj"), " =");
            indent();
                emitLine(formatTemplate("static_cast", typePtr), "(dobj);");
            unindent();
            int propertyId = 0;
            emitLine("switch (id) {");
            for (EvdatixType.Property property : obj.getPropertyList()) {
                 emitLine("case ", Integer.toString(propertyId),
                          ": return _obj->", property.getPeeker().getName(),  "()" ,"; break;");
                 propertyId++;
            }
            unindent();
            emitLine("#ifdef VMX86_DEBUG");
            indent();
                emitLine("default:"); indent();
                    emitLine("VmacoreNotReached();");
                unindent(); unindent();
            emitLine("#endif");
            indent();
            emitLine("}");
        } else {
            unindent();
            emitLine("#ifdef VMX86_DEBUG");
            indent();
                emitLine("// No properties defined for type");
                emitLine("VmacoreNotReached();");
            unindent();
            emitLine("#endif");
            indent();
        }
        emitLine("return NULL;");
        unindent();
        emitLine("}");
        emitLine();
    }

    /**
     * The setter reads the new value through valuePtr. Collections arrive as Any pointers and are
     * narrowed to the concrete array type; the rest are dereferenced as enum, String or primitive.
     * Case labels are list positions from 0.
     */
    private void emitSetMethod(EvdatixType.DataObject obj) {
        String typePrefix = formatPrefix(obj);
        emitLine("static void");
        emitLine("s", typePrefix, "Set(DataObject *dobj, int id, void *valuePtr)");
        emitLine("{");
        indent();
        if (obj.hasProperties()) {
            String typePtr = getQualifiedClassName(obj) + " * const";
            emitLine(formatDecl(typePtr, "_obj"), " =");
            indent();
                emitLine(formatTemplate("static_cast", typePtr), "(dobj);");
            unindent();
            int propertyId = 0;
            emitLine("switch (id) {");
            for (EvdatixType.Property property : obj.getPropertyList()) {
                 EvdatixType type = property.getType();
                 String valueExpr;
                 if (!type.isSingleValue()) {
                     valueExpr = formatNarrow(type, "(*(Any **)valuePtr)");
                 } else if (type.isEnum()) {
                     EvdatixType.Object propObj = type.getObject();
                     valueExpr = "*(" + getQualifiedClassName(propObj) + " *)valuePtr";
                 } else if (type.isLink()) {
                     valueExpr = "*(Vmomi::String *)valuePtr";
                 } else {
                     valueExpr = "*(" + getTypeString(type.getTypeId()) + " *)valuePtr";
                 }
                 emitLine("case ", Integer.toString(propertyId),
                              ": ", "_obj->", property.getMutator().getName(),  "(", valueExpr, "); ",
                              "break;");
                 propertyId++;
            }
            unindent();
            emitLine("#ifdef VMX86_DEBUG");
            indent();
                emitLine("default:"); indent();
                    emitLine("VmacoreNotReached();");
                unindent(); unindent();
            emitLine("#endif");
            indent();
            emitLine("}");
        } else {
            unindent();
            emitLine("#ifdef VMX86_DEBUG");
            indent();
                emitLine("// No properties defined for type");
                emitLine("VmacoreNotReached();");
            unindent();
            emitLine("#endif");
            indent();
        }
        unindent();
        emitLine("}");
        emitLine();
    }

    /**
     * Swap passes the opaque pointer, cast to the property's swap parameter type, to the generated
     * swapper method.
     */
    private void emitSwapMethod(EvdatixType.DataObject obj) {
        String typePrefix = formatPrefix(obj);
        emitLine("static void");
        emitLine("s", typePrefix, "Swap(DataObject * const dobj, int id, void * const ptrValueInOut)");
        emitLine("{");
        indent();
        if (obj.hasProperties()) {
            String typePtr = getQualifiedClassName(obj) + " * const";
            emitLine(formatDecl(typePtr, "_obj") + " =");
            indent();
                emitLine(formatTemplate("static_cast", typePtr) + "(dobj);");
            unindent();
            int propertyId = 0;
            emitLine("switch (id) {");
            for (EvdatixType.Property property : obj.getPropertyList()) {
                 EvdatixType type = property.getType();
                 String paramType = getSwapPropertyInParamString(type);
                 String valueExpr = formatTemplate("static_cast", paramType) + "(ptrValueInOut)";
                 emitLine("case ", Integer.toString(propertyId),
                              ": ", "_obj->", property.getSwapper().getName(),
                              "(", valueExpr, "); ",
                              "break;");
                 propertyId++;
            }
            unindent();
            emitLine("#ifdef VMX86_DEBUG");
            indent();
                emitLine("default:"); indent();
                    emitLine("VmacoreNotReached();");
                unindent(); unindent();
            emitLine("#endif");
            indent();
            emitLine("}");
        } else {
            unindent();
            emitLine("#ifdef VMX86_DEBUG");
            indent();
                emitLine("// No properties defined for type");
                emitLine("VmacoreNotReached();");
            unindent();
            emitLine("#endif");
            indent();
        }
        unindent();
        emitLine("}");
        emitLine();
    }

    /**
     * Only optional or collection properties can be unset, so only they get cases and every other
     * id falls to a default that returns true. If no such property exists, the body just returns
     * true and skips the cast.
     */
    private void emitIsSetMethod(EvdatixType.DataObject obj) {
        String typePrefix = formatPrefix(obj);
        emitLine("static bool");
        emitLine("s", typePrefix, "IsSet(const DataObject *dobj, int id)");
        emitLine("{");
        indent();
        boolean hasCase = false;
        for (EvdatixType.Property property : obj.getPropertyList()) {
            EvdatixType type = property.getType();
            if (type.isOptional() || !type.isSingleValue()) {
                hasCase = true;
                break;
            }
        }
        if (hasCase) {
            String typePtr = "const " + getQualifiedClassName(obj) + " * const";
            emitLine(formatDecl(typePtr, "_obj") + " =");
            indent();
                emitLine(formatTemplate("static_cast", typePtr) + "(dobj);");
            unindent();
            int propertyId = 0;
            emitLine("switch (id) {");
            for (EvdatixType.Property property : obj.getPropertyList()) {
                EvdatixType type = property.getType();
                if (type.isOptional() || !type.isSingleValue()) {
                    String accessorName = property.getAccessor().getName();
                    String memberName = getMemberName(property);
                    String valueExpr;
                    // Arrays count as set only when the member exists and is non-empty, read
                    // through the member rather than the accessor; value types test HasValue,
                    // other references test for non-NULL.
                    if (type.isArray()) {
                        valueExpr = "return _obj->" + memberName + " != NULL && " +
                                    "!_obj->" + memberName + "->IsEmpty();";
                    } else if (type.isValue()) {
                        valueExpr = "return _obj->" + accessorName + "().HasValue();";
                    } else {
                        valueExpr = "return _obj->" + accessorName + "() != NULL;";
                    }
                    emitLine("case ", Integer.toString(propertyId), ": ", valueExpr);
                }
                // The id advances for every property, including skipped ones, so case labels stay
                // equal to list positions.
                propertyId++;
            }
            emitLine("default:"); indent();
                emitLine("// All other properties are non-optional primitives");
                emitLine("return true;");
            unindent();
            emitLine("}");
        } else {
            emitLine("// All properties are non-optional primitives");
            emitLine("return true;");
        }
        unindent();
        emitLine("}");
        emitLine();
    }

    /**
     * Unset clears optional properties: arrays are replaced by a new empty array, value types are
     * cleared through their unsetter, other references are set to NULL. Non-optional properties
     * get no case but still use up an id.
     */
    private void emitUnsetMethod(EvdatixType.DataObject obj) {
        String typePrefix = formatPrefix(obj);
        emitLine("static void");
        emitLine("s", typePrefix, "Unset(DataObject *dobj, int id)");
        emitLine("{");
        indent();
        boolean hasOptional = false;
        for (EvdatixType.Property property : obj.getPropertyList()) {
            EvdatixType type = property.getType();
            if (type.isOptional()) {
                hasOptional = true;
                break;
            }
        }
        if (hasOptional) {
            String typePtr = getQualifiedClassName(obj) + " * const";
            emitLine(formatDecl(typePtr, "_obj") + " =");
            indent();
                emitLine(formatTemplate("static_cast", typePtr) + "(dobj);");
            unindent();
            int propertyId = 0;
            emitLine("switch (id) {");
            for (EvdatixType.Property property : obj.getPropertyList()) {
                EvdatixType type = property.getType();
                if (type.isOptional()) {
                    String valueExpr;
                    if (type.isArray()) {
                        String mutatorName = property.getMutator().getName();
                        String cppType = getTypeString(type);
                        valueExpr = "_obj->" + mutatorName + "(new " + cppType + "());";
                    } else if (type.isValue()) {
                        String unsetterName = property.getUnsetter().getName();
                        valueExpr = "_obj->" + unsetterName + "();";
                    } else {
                        String mutatorName = property.getMutator().getName();
                        valueExpr = "_obj->" + mutatorName + "(NULL);";
                    }
                    emitLine("case ", Integer.toString(propertyId), ": ", valueExpr,
                             " break;");
                }
                propertyId++;
            }
            unindent();
            emitLine("#ifdef VMX86_DEBUG");
            indent();
                emitLine("default:"); indent();
                    emitLine("// All other properties are non-optional");
                    emitLine("VmacoreNotReached();");
                unindent(); unindent();
            emitLine("#endif");
            indent();
            emitLine("}");
        } else {
            unindent();
            emitLine("#ifdef VMX86_DEBUG");
            indent();
                emitLine("// No optional properties defined for type");
                emitLine("VmacoreNotReached();");
            unindent();
            emitLine("#endif");
            indent();
        }
        unindent();
        emitLine("}");
        emitLine();
    }

    /**
     * Builds a by-length table of property names, inherited ones included, for the generated index
     * lookup. Indices follow listProperties order, and a repeated name keeps its first index
     * without using a new one: base [name], derived overriding name and adding x gives name 0, x
     * 1.
     */
    private void emitPropertyIndexLookupMethod(EvdatixType.Object obj) {
        if (!obj.hasProperties()) {
            return;
        }
        TreeMap<Integer, List<Pair>> data = new TreeMap<Integer, List<Pair>>();
        int index = 0;
        for (String name : listProperties(obj)) {
            int size = name.length();
            List<Pair> pairs = data.get(size);
            if (pairs == null) {
                pairs = new ArrayList<Pair>();
                data.put(size, pairs);
            }

            boolean alreadyExisting = false;
            for (Pair pair : pairs) {
                if (pair.label.equals(name)) {
                    alreadyExisting = true;
                    break;
                }
            }

            if(!alreadyExisting) {
                pairs.add(new Pair(name, Integer.toString(index++)));
            }
        }
        emitIndexLookupMethod(obj, data);
    }

    /**
     * Recurses to the root base first, so inherited names precede the object's own; each level
     * adds its property list with overrides.
     */
    private List<String> listProperties(EvdatixType.Object obj) {
        EvdatixType.Object baseObject = obj.getBaseObject();
        List<String> properties =
            (baseObject == null) ? new ArrayList<String>() : listProperties(baseObject) ;
        for (EvdatixType.Property property : obj.getPropertyListWithOverrides()) {
            properties.add(property.getName());
        }
        return properties;
    }

    /**
     * Two factories per data object, one allocating an instance and one an empty DataArray of it;
     * both are referenced from DataTypeInfo.
     */
    private void emitFactoryMethods(EvdatixType.DataObject obj) {
            String typePrefix = formatPrefix(obj);
            String className = getQualifiedClassName(obj);
            emitLine("static DataObject *");
            emitLine("s", typePrefix, "Factory()");
            emitLine("{");
            emitLine("   return new ", getQualifiedClassName(obj), "();");
            emitLine("}");
            emitLine();

            emitLine("static DataArrayBase *");
            emitLine("s", typePrefix, "ArrayFactory()");
            emitLine("{");
            emitLine("   return new ", formatTemplate("DataArray", className), "();");
            emitLine("}");
            emitLine();
    }

    /**
     * Dispatch maps a method id to a call on the narrowed object. Ids count every method first,
     * then property accessors, in line with the stub method array and the methods table; legacy
     * methods get no case but still use up an id.
     */
    private void emitDispatchMethod(EvdatixType.ManagedObject obj) {
        String typePrefix = formatPrefix(obj);
        String dispatchName = "s" + typePrefix + "Dispatch";
        String typeName = getQualifiedClassName(obj);
        emitLine("static void");
        emitLine(dispatchName, "(ManagedObject *mobj, int id, ",
                                "RefVector<Any>& params, Ref<Any>& resultObj /* OUT */)");
        emitLine("{");
        indent();
            // resultObj is cleared first, so void methods and unmatched ids leave it NULL.
            emitLine("resultObj = NULL;");
            // The test uses the non-legacy list, so a type with only legacy methods and no
            // properties gets the not-reached body.
            if (obj.getNonLegacyMethodList().isEmpty() && obj.getPropertyListWithOverrides().isEmpty()) {
                unindent();
                emitLine("#ifdef VMX86_DEBUG");
                indent();
                    emitLine("// No methods defined for type");
                    emitLine("VmacoreNotReached();");
                unindent();
                emitLine("#endif");
                indent();
            } else {
                emitLine(formatDecl(typeName + " *", "_obj") + " = " +
                         formatTemplate("NarrowToType", typeName) + "(mobj);");
                int methodId = 0;
                emitLine("switch (id) {");
                for (EvdatixType.Method method : obj.getMethodList()) {
                    if (method.getVersion().getKind() != Version.Kind.LEGACY) {
                        emitMethodDispatchCase(method, methodId);
                    }
                    methodId++;
                }
                for (EvdatixType.Property property : obj.getPropertyListWithOverrides()) {
                    emitMethodDispatchCase(property.getAccessor(), methodId++);
                }
                unindent();
                emitLine("#ifdef VMX86_DEBUG");
                indent();
                    emitLine("default:");
                    indent();
                        emitLine("VmacoreNotReached();");
                    unindent();
                unindent();
                emitLine("#endif");
                indent();
                emitLine("}");
            }
        unindent();
        emitLine("}");
        emitLine();
    }

    /**
     * The TypeInfo row holds the kind, qualified evdatix type, wsdl name and version name.
     */
    private void emitType(EvdatixType.Object obj, String kind) {
            emitLine(formatDecl("const TypeInfo", formatType(obj)), " = {",
                     kind, ", ",
                     qq(obj.getQualifiedEvdatixType()), ", ",
                     qq(obj.getWsdlName()), ", ",
                     qq(obj.getVersion().getName()),
                     "};");
    }

    /**
     * One PropertyTypeInfo row per property, ended by an all-NULL sentinel row with -1 flags.
     */
    private void emitDataProperties(EvdatixType.DataObject obj) {
            String typePrefix = formatPrefix(obj);
            emitLine("static const PropertyTypeInfo s" + typePrefix + "Properties[] = {");
            indent();
                for (EvdatixType.Property property : obj.getPropertyList()) {
                    String propertyName = property.getName();
                    String privId = property.getPrivilegeId();
                    String msgIdFormat = property.getMsgIdFormat();
                    String typeExpr;
                    // Link properties use the type pointer of the linked object rather than of the
                    // link type.
                    if (property.getType().isLink()) {
                        typeExpr = formatTypePtr(property.getType().getObject());
                    } else {
                        typeExpr = formatTypePtr(property.getType());
                    }
                    String propertyFlags =  formatFlags(property);
                    emitLine("{", qq(propertyName), ", ",
                                  ((privId != null) ? qq(privId) : "NULL"), ", ",
                                  ((msgIdFormat != null) ? qq(msgIdFormat) : "NULL"), ", ",
                                  typeExpr, ", ",
                                  propertyFlags, ", ",
                                  qq(property.getVersion().getName()),
                    "},");
                }
                emitLine("{NULL, NULL, NULL, NULL, -1, NULL}");
            unindent();
            emitLine("};");
            emitLine();
    }

    /**
     * For each method: a ParamTypeInfo table ended by formatTypeInit(null), a NULL-terminated
     * fault list and, if subclass privileges exist, a table ended by {NULL, NULL}.
     * emitMethodsAndProperties rebuilds these array names the same way, so both must stay in step.
     */
    private void emitMethodInfo(EvdatixType.ManagedObject obj) {
        String typePrefix = formatPrefix(obj);
        for (EvdatixType.Method method : obj.getMethodList()) {
            String paramInfo = "s" + typePrefix + capitalize(method.getName()) + "Params";
            emitLine("static const ParamTypeInfo " + paramInfo + "[] = {");
            indent();
                for (EvdatixType.Parameter param : method.getParameterList()) {
                    emitLine(formatTypeInit(param), ",");
                }
                emitLine(formatTypeInit(null));
            unindent();
            emitLine("};");

            String faultInfo = "s" + typePrefix + capitalize(method.getName()) + "Faults";
            emitLine("static const TypeInfo * const ", faultInfo, "[] = {");
            indent();
                for (EvdatixType.DataObject faultObj : method.getFaultList()) {
                    emitLine("&", formatType(faultObj), ",");
                }
                emitLine("NULL");
            unindent();
            emitLine("};");

            Map<String,String> subclassPrivs = method.getSubclassPrivileges();
            if (subclassPrivs != null) {
                String privInfo = "s" + typePrefix + capitalize(method.getName()) + "SubclassPrivileges";
                emitLine("static const SubclassPrivilegeTypeInfo ", privInfo, "[] = {");
                indent();
                    for (Map.Entry<String, String> entry : subclassPrivs.entrySet()) {
                        emitLine("{", qq(entry.getKey()), ", ", qq(entry.getValue()), "},");
                    }
                    emitLine("{NULL, NULL}");
                unindent();
                emitLine("};");
            }
            emitLine();
        }
    }

    private void emitMethodsAndProperties(EvdatixType.ManagedObject obj) {
        String typePrefix = formatPrefix(obj);
        emitLine("static const MethodTypeInfo s", typePrefix, "Methods[] = {");
        indent();
            for (EvdatixType.Method method : obj.getMethodList()) {
                String methodName = method.getName();
                String wsdlMethodName = method.getWsdlName();
                String privId = method.getPrivilegeId();
                // A method with no privilege id but dynamic privileges gets the literal privilege
                // dynamic.
                if (privId == null && method.isDynamicPrivs()) {
                    privId = "dynamic";
                }
                String paramInfo = "s" + typePrefix + capitalize(methodName) + "Params";
                String faultInfo = "s" + typePrefix + capitalize(methodName) + "Faults";
                String privInfo = (method.getSubclassPrivileges() != null) ?
                        ("s" + typePrefix + capitalize(methodName) + "SubclassPrivileges") : "NULL";
                // Return types without an object, such as primitives or void, use the version
                // looked up under this fixed name; otherwise the return type's own version
                // applies.
                Version returnVersion = VersionUtil.getVersion("evdatix.version.version0");
                if (method.getReturnType().getObject() != null) {
                    returnVersion = method.getReturnType().getObject().getVersion();
                }

                emitLine("{",
                                qq(methodName), ", ",
                                qq(wsdlMethodName),     ", ",
                                ((privId != null) ? qq(privId) : "NULL"), ", ",
                                privInfo, ", ",
                                formatTypeInit("result", null, method.getReturnType(), returnVersion), ", ",
                                paramInfo, ", ",
                                faultInfo, ", ",
                                (method.isTask() ? "true" : "false"), ", ",
                                (method.isInternal() ? "true" : "false"), ", ",
                                qq(method.getVersion().getName()),
                 "},");
            }
            // Sentinel row; its nested braces match the five-field result entry built by
            // formatTypeInit.
            emitLine("{NULL, NULL, NULL, NULL, {NULL, NULL, NULL, 0, NULL}, NULL, NULL, false, false, NULL}");
        unindent();
        emitLine("};");
        emitLine();

        emitLine("static const PropertyTypeInfo s" + typePrefix + "Properties[] = {");
        indent();
            for (EvdatixType.Property property : obj.getPropertyListWithOverrides()) {
                String propertyName = property.getName();
                // Each managed property row has NULL in the message id column, unlike the data
                // property rows.
                String privId = ((EvdatixType.ManagedProperty) property ).getPrivilegeId();
                String typeExpr = formatTypePtr(property.getType());
                String propertyFlags = formatFlags(property);
                emitLine("{", qq(propertyName), ", ",
                              ((privId != null) ? qq(privId) : "NULL"), ", ",
                              "NULL, ",
                              typeExpr, ", ",
                              propertyFlags, ", ",
                              qq(property.getVersion().getName()),
                "},");
            }
            emitLine("{NULL, NULL, NULL, NULL, -1, NULL}");
        unindent();
        emitLine("};");
        emitLine();
    }

    /**
     * Maps every wsdl name in the evdatix namespace that belongs to an ancestor of the target
     * version to its GetXxxType call, keyed by name length for the lookup switch.
     */
    private void emitWsdlLookupMethod() {
        // Entries are grouped by wsdl name length; the object kind decides which GetXxxType
        // template the matched entry returns.
        TreeMap<Integer, List<Pair>> data = new TreeMap<Integer, List<Pair>>();
        String evdatixNamespace = EvdatixApf.namespace(VersionUtil.getEvdatixNamespace());
        String evdatixNsPrefix = evdatixNamespace + ".";
        for (Map.Entry<String, EvdatixType.Object> me : _evdatixApf.getObjectMap().entrySet()) {
            EvdatixType.Object object = me.getValue();
            String objectNs = object.getNamespace();
            if (objectNs.equals(evdatixNamespace) ||
                objectNs.startsWith(evdatixNsPrefix)) {
                // Only objects whose version is an ancestor of the target version are included.
                if (VersionUtil.isAncestorTargetVersion(object.getVersion())) {
                    String wsdlName = object.getWsdlName();
                    int size = wsdlName.length();
                    List<Pair> pairs = data.get(size);
                    if (pairs == null) {
                        pairs = new ArrayList<Pair>();
                        data.put(size, pairs);
                    }
                    String methodName;
                    switch (object.getKind()) {
                    case DataObject:    methodName = "GetDoType"; break;
                    case Enum:          methodName = "GetEnumType"; break;
                    case ManagedObject: methodName = "GetMoType"; break;
                    default:            methodName =  null; break;
                    }
                    String getTypeMethod = formatTemplate(methodName, getQualifiedClassName(object)) + "()";
                    pairs.add(new Pair(wsdlName, getTypeMethod));
                }
            }
        }
        // The include must sit at file scope, so the current namespace is saved, cleared and then
        // restored around it.
        String savedNamespace = getNamespace();
        setNamespace("");
        String nsPath = evdatixNamespace.replace('.', '/');
        emitLine("#include <", _hppDirectory, "/", nsPath, ".h>");
        setNamespace(savedNamespace);
        emitLookupTypeByWsdlName(data);
    }

    /**
     * A lookup key (label) paired with the C++ expression the generated code returns when the key
     * matches (value).
     */
    static class Pair {
        final String label;
        final String value;
        Pair(String label, String value) {this.label = label; this.value = value;}
    }

    /**
     * The generated function returns the matched property's index, or -1 when the switch finds no
     * match.
     */
    private void emitIndexLookupMethod(EvdatixType.Object obj, Map<Integer, List<Pair>> data) {
        emitLine("static int");
        emitLine("s", formatPrefix(obj), "PropertyIndexLookup(const char * const key, const int size)");
        emitLine("{");
        indent();
            emitIndexLookup(data);
            emitLine("return -1;");
        unindent();
        emitLine("}");
        emitLine();
    }

    /**
     * Same lookup shape, returning the matching Type or 0.
     */
    private void emitLookupTypeByWsdlName(Map<Integer, List<Pair>> data) {
        emitLine("static Type *");
        emitLine("sLookupTypeByWsdlName(const char *key, const int size)");
        emitLine("{");
        indent();
            emitIndexLookup(data);
            emitLine("return 0;");
        unindent();
        emitLine("}");
        emitLine();
    }

    /**
     * Outer switch on key length, one case per length in ascending TreeMap order; an empty table
     * emits nothing, leaving only the caller's fallback return.
     */
    private void emitIndexLookup(Map<Integer, List<Pair>> data) {
        if (data.isEmpty()) {
            return;
        }
        emitLine("switch (size) {");
        for (Map.Entry<Integer, List<Pair>> entry : data.entrySet()) {
            int keySize = entry.getKey();
            List<Pair> pairs = entry.getValue();
            emitLine("case ", Integer.toString(keySize), ":");
            indent();
                emitPairsRecognition(keySize, pairs);
            unindent();
        }
        emitLine("}");
    }

    /**
     * Result of choosing a character position: index is the position, unique holds labels alone at
     * their character there, multiple holds groups still sharing one. The two-argument form means
     * every label was unique and multiple stays null.
     */
    private static class AnalysisResult {
        final int index;
        final List<Pair> unique;
        final Collection<List<Pair>> multiple;
        AnalysisResult(int index, List<Pair> pairs) {
            this.index = index;
            this.unique = pairs;
            this.multiple = null;
        }
        AnalysisResult(int index, List<Pair> unique, Collection<List<Pair>> multiple) {
            this.index = index;
            this.unique = unique;
            this.multiple = multiple;
        }
    }

    /**
     * Recursively emits switches on single character positions until each group holds one label,
     * which is then compared in full. The trailing break lets a miss fall out to the function's
     * fallback return.
     */
    private void emitPairsRecognition(int keySize, List<Pair> pairs) {
        if (pairs.size() == 1) {
            emitIndexLookupMethodCompareCase(pairs.get(0));
            return;
        }
        AnalysisResult analysisResult = analyzePairs(keySize, pairs);
        int index = analysisResult.index;
        emitLine("switch (key[" + index + "]) {");
        for (Pair pair : analysisResult.unique) {
            // The case label is the label's own character at the chosen position.
            emitLine("case '", pair.label.substring(index, index + 1), "':");
            indent();
            emitIndexLookupMethodCompareCase(pair);
            unindent();
        }
        if (analysisResult.multiple != null) {
            for (List<Pair> list : analysisResult.multiple) {
                Pair pair = list.get(0);
                emitLine("case '", pair.label.substring(index, index + 1), "':");
                indent();
                // Labels in a group share the character at index, so the recursive analysis has to
                // choose a different position to split them.
                emitPairsRecognition(keySize, list);
                unindent();
            }
        }
        emitLine("}");
        emitLine("break;");
    }

    /**
     * Scans positions left to right for the one with the most distinct characters, returning at
     * once if a position separates every label. For name, type, tags: position 0 gives n,t,t (2),
     * position 1 a,y,a (2, not better), position 2 m,p,g (3), so index 2 is returned with all
     * three unique.
     */
    private AnalysisResult analyzePairs(int keySize, List<Pair> pairs) {
        // One counter per character from '.' up to 'z'
        final int counterSize = 'z' - '.' + 1;
        // Starting at 1 means a position is kept only if it splits the labels into two or more
        // groups; distinct labels of equal length always have such a position.
        int bestResult = 1;
        int bestIndex = 0;
        byte[] bestCharCount = null;

        for (int index = 0; index < keySize; index++) {
            byte[] charCount = new byte[counterSize];
            int uniqueCount = 0;
            for (Pair pair : pairs) {
                // The counter slot is the character minus '.', so slots exist only for characters
                // from '.' to 'z'.
                int countIndex = pair.label.charAt(index) - '.';
                if (charCount[countIndex] == 0) {
                    uniqueCount++;
                }
                charCount[countIndex] += 1;
            }
            if (uniqueCount == pairs.size()) {
                return new AnalysisResult(index, pairs);
            }
            if (uniqueCount > bestResult) {
                bestIndex = index;
                bestCharCount = charCount;
                bestResult = uniqueCount;
            }
        }

        // If no position separates everything, labels alone at the best position become direct
        // cases and the rest are grouped by their character there, in character order through the
        // TreeMap. n,t,t at position 0 gives unique [name] and one group [type, tags].
        List<Pair> unique = new ArrayList<Pair>();
        Map<Integer, List<Pair>> multiple = new TreeMap<Integer, List<Pair>>();
        for (Pair pair : pairs) {
            int countIndex = pair.label.charAt(bestIndex) - '.';
            if (bestCharCount[countIndex] == 1) {
                unique.add(pair);
            } else {
                List<Pair> list = multiple.get(countIndex);
                if (list == null) {
                    list = new ArrayList<Pair>();
                    multiple.put(countIndex, list);
                }
                list.add(pair);
            }
        }
        return new AnalysisResult(bestIndex, unique, multiple.values());
    }

    /**
     * Each match case is a comment with the label, an if that compares the whole key, then the
     * return of the pair's value.
     */
    private void emitIndexLookupMethodCompareCase(Pair pair) {
        String label = pair.label;
        emitLine("/* ", label, " */");
        emitIndexLookupMethodValueCompare(label);
        indent();
        emitLine("return ", pair.value, ";");
        unindent();
        emitLine("break;");
    }

    /**
     * Builds one if-condition comparing the key with the label in word-sized chunks: 8-byte words
     * first, then the tail. Length 3 gives a 2-byte and a 1-byte compare; length 7 gives 4+2+1.
     * The length was already matched by the outer switch, so only the bytes are checked.
     */
    private void emitIndexLookupMethodValueCompare(String value) {
        int size = value.length();
        int i = 0;

        emitPartial("if (true");
        indent();
        while (i + 8 <= size) {
            emitHexString8(value, i);
            i += 8;
        }
        // Remaining bytes: short keys use exact-width compares, longer keys
        // step back and compare an overlapping wider word.
        int stepsBack = 0;
        switch(size - i) {
        case 1: emitHexString1(value, i); break;
        case 2: emitHexString2(value, i); break;
        // i < 4 holds only when no 8-byte word was compared, since i is a multiple of 8. Otherwise
        // the 3-byte tail is covered by one 4-byte word starting a byte earlier: length 11
        // compares bytes 0..7, then 7..10.
        case 3:
            if (i < 4) {
                emitHexString2(value, i);
                emitHexString1(value, i + 2);
                break;
            } else { stepsBack++; }
        case 4:
            emitHexString4(value, i - stepsBack);
            break;
        // After an 8-byte word, tails of 5 to 7 fall through, adding one step back each time, and
        // end in an 8-byte compare reaching the last byte. Length 13 compares 0..7, then stepsBack
        // reaches 3 and bytes 5..12 are compared.
        case 5:
            if (i < 8) {
                emitHexString4(value, i);
                emitHexString1(value, i + 4);
                break;
            } else { stepsBack++; }
        case 6:
            if (i < 8) {
                emitHexString4(value, i);
                emitHexString2(value, i + 4);
                break;
            } else { stepsBack++; }
        case 7:
            if (i < 8) {
                emitHexString4(value, i);
                emitHexString2(value, i + 4);
                emitHexString1(value, i + 6);
                break;
            } else { stepsBack++; }
            emitHexString8(value, i - stepsBack);
            break;
        }

        emitLine(")");
        unindent();
    }

    /**
     * Compares one key character with a quoted character literal.
     */
    private void emitHexString1(String value, int index) {
        emitLine();
        emitPartial(" && ",
                "key[", Integer.toString(index), "] == '",
                value.substring(index, index + 1), "'");
    }

    /**
     * Reads two key bytes as an int16 and compares them with a constant built from the label.
     */
    private void emitHexString2(String value, int index) {
        emitLine();
        emitPartial(" && ",
                "*reinterpret_cast<const int16*>(&key[", Integer.toString(index), "]) == ",
                "static_cast<int16>(");
        emitIndexLookupMethodHexValue(value, index, index + 2);
        emitPartial(" /* ", value.substring(index, index + 2), " */)");
    }

    /**
     * Same as the two-byte form, for four bytes read as int32.
     */
    private void emitHexString4(String value, int index) {
        emitLine();
        emitPartial(" && ",
                "*reinterpret_cast<const int32*>(&key[", Integer.toString(index), "]) == ",
                "static_cast<int32>(");
        emitIndexLookupMethodHexValue(value, index, index + 4);
        emitPartial(" /* ", value.substring(index, index + 4), " */)");
    }

    /**
     * Eight bytes read as int64, with the literal wrapped in CONST64.
     */
    private void emitHexString8(String value, int index) {
        emitLine();
        emitPartial(" && ",
                "*reinterpret_cast<const int64*>(&key[", Integer.toString(index), "]) == ",
                "static_cast<int64>(CONST64(");
        emitIndexLookupMethodHexValue(value, index, index + 8);
        emitPartial(") /* ", value.substring(index, index + 8), " */)");
    }

    /**
     * Writes the hex of characters j-1 down to i, so the first character lands in the low-order
     * byte: ab gives 0x6261, equal to an int16 read from key bytes a, b on a little-endian
     * machine.
     */
    private void emitIndexLookupMethodHexValue(String value, int i, int j) {
        emitPartial("0x");
        for(int k = j - 1; k >= i; k--) {
            emitPartial(Integer.toHexString(value.charAt(k)));
        }
    }

    /**
     * DataTypeInfo ties together by name the type, its base, the property table, each generated
     * accessor and both factories; the last field says whether the type has dynamic properties.
     */
    private void emitDataTypeInfo(EvdatixType.DataObject obj) {
        String typePrefix = formatPrefix(obj);
        EvdatixType.Object baseObj = obj.getBaseObject();
        String basePtr = formatTypePtr(baseObj);
        emitLine("static const DataTypeInfo s", typePrefix, "DataInfo = ");
        indent();
            emitLine("{", formatTypePtr(obj), ", ",
                          basePtr,     ", ",
                          "s", typePrefix, "Properties, ",
                          "s", typePrefix, "Get, ",
                          "s", typePrefix, "Peek, ",
                          "s", typePrefix, "Set, ",
                          "s", typePrefix, "Swap, ",
                          "s", typePrefix, "IsSet, ",
                          "s", typePrefix, "Unset, ",
                          "s", typePrefix, "Factory, ",
                          "s", typePrefix, "ArrayFactory, ",
                          Boolean.toString(obj.hasDynamicProperties()),
                    "};");
        unindent();
    }

    /**
     * The factory builds the stub class from a moref, adapter and request context; ManagedTypeInfo
     * points at it.
     */
    private void emitStubFactory(EvdatixType.ManagedObject obj) {
        emitLine("static Stub *");
        emitLine("s", formatPrefix(obj),
                 "StubFactory(Vmomi::MoRef *moref, ", "Vmomi::StubAdapter *adapter, Vmomi::RequestContext *context)");
        emitLine("{");
        emitLine("   return new ", getQualifiedStubName(obj),
                 "(moref, adapter, context);");
        emitLine("}");
        emitLine();
    }

    /**
     * The property index lookup is named only when the type has properties, the same condition
     * under which emitPropertyIndexLookupMethod writes it. The last field names the method array
     * declared in the stub section.
     */
    private void emitManagedTypeInfo(EvdatixType.ManagedObject obj) {
        String typePrefix = formatPrefix(obj);
        EvdatixType.Object baseObj = obj.getBaseObject();
        String basePtr = formatTypePtr(baseObj);
        emitLine("static const ManagedTypeInfo s", typePrefix , "ManagedInfo = ");
        indent();
            emitLine("{", formatTypePtr(obj), ", ",
                          basePtr, ", ",
                          "s", typePrefix, "Properties, ",
                          "s", typePrefix, "Methods, ",
                          (obj.hasProperties() ? ("s" + typePrefix + "PropertyIndexLookup") : "NULL"), ", ",
                          "s", typePrefix, "Dispatch, ",
                          "s", typePrefix, "StubFactory, ",
                          formatMethodObjects(obj),
                    "};");
        unindent();
        emitLine();
    }

    /**
     * Values are written as C++ names qualified by the enum's enclosing scope: for A::B::Color the
     * prefix is A::B, giving A::B::value, and an unqualified name gets a leading ::. The table
     * ends with NULL.
     */
    private void emitEnumTypeInfo(EvdatixType.Enum obj) {
        String typePrefix = formatPrefix(obj);
        String values = "s" + typePrefix + "EnumValues";
        emitLine("static const char * const ", values, "[] = {");
        indent();
            final String fullEnumType = getQualifiedClassName(obj);
            final int end = fullEnumType.lastIndexOf("::");
            final String container = end > -1 ? fullEnumType.substring(0, end) : "";
            for (String key : obj.getValueList()) {
                String valueString = container + "::" + obj.getValueString(key);
                emitLine(valueString + ",");
            }
            emitLine("NULL");
        unindent();
        emitLine("};");
        emitLine("static const EnumTypeInfo s" + typePrefix + "EnumInfo = {");
        indent();
            emitLine(formatTypePtr(obj) + ", " +
                     values);
        emitLine("};");
        unindent();
    }

    /**
     * Defines each value's char array with room for the terminator, so key red gives [4]; values
     * of a nested enum are qualified with the container's full class name.
     */
    private void emitEnumConstants(EvdatixType.Enum obj) {
        String prefix = "";
        EvdatixType.Object container = obj.getContainer();
        if (container != null) {
            prefix = getFullClassName(container) + "::";
        }
        for (String key : obj.getValueList()) {
            String valueString = obj.getValueString(key);
            emitLine(String.format("const char %s%s[%d] = %s;",
                    prefix, valueString, key.length() + 1, qq(key)));
        }
    }

    /**
     * One dispatch case. Parameters are declared as _p0, _p1 and so on and narrowed from
     * params[i]. Object and array returns are received through a trailing _result out argument;
     * primitive returns come back by value and are boxed into resultObj. Tasks use the shared task
     * return type.
     */
    private void emitMethodDispatchCase(EvdatixType.Method method, int id) {
        emitLine("case " + id + ":");
        emitLine("{");
        indent();
            ArrayList<String> paramList = new ArrayList<String>();
            int paramId = 0;

            for (EvdatixType.Parameter param : method.getParameterList()) {
                EvdatixType type = param.getType();

                String name = "_p" + paramId;
                emitLine(formatDecl(getDeclString(type, false), name), ";");
                // emitNarrowSafe skips the narrow for an optional primitive whose Any is NULL,
                // leaving the declared variable as it was.
                emitNarrowSafe(type, "params[" + paramId + "]", name);
                paramList.add(name);
                paramId++;
            }

            String resultName = "_result";
            EvdatixType returnType = method.isTask() ? EvdatixType.Method.taskReturnType() : method.getReturnType();

            if (!returnType.isPrimitive() || returnType.isArray()) {
                emitLine(formatDecl(getDeclString(returnType), resultName), ";");
                paramList.add(resultName);
            }

            String methodExpr = "_obj->" + capitalize(method.getName()) + "(" + join(paramList, ", ") + ")";

            if (returnType.isPrimitive() && !returnType.isArray()) {
                // An optional primitive is stored in _result first so the box can test HasValue; a
                // required one is boxed straight from the call expression.
                if (returnType.isOptional() && returnType.isPrimitive() && !returnType.isArray()) {
                    String typeName = getDeclString(returnType);
                    emitLine(formatDecl(typeName, resultName), " = ", methodExpr, ";");
                    emitBox(returnType, resultName, "resultObj");
                } else {
                    emitBox(returnType, methodExpr, "resultObj");
                }
            } else {
                emitLine(methodExpr, ";");
                emitBox(returnType, resultName, "resultObj");
            }

            emitLine("break;");
        unindent();
        emitLine("}");
    }

    /**
     * Flag names are written as they stand into generated PropertyTypeInfo and ParamTypeInfo rows;
     * an EnumSet yields them in declaration order.
     */
    private enum Flag {
        F_STRING_LINK,
        F_LINKABLE,
        F_OPTIONAL,
        F_ARRAY,
        F_LIST,
        F_SET,
        F_MAP,
        F_READ_ONLY,
        F_SECRET,
        F_SILENT,
    }

    /**
     * Flags are combined with | in declaration order, or 0 when none apply; an optional read-only
     * array gives F_OPTIONAL | F_ARRAY | F_READ_ONLY.
     */
    private String formatFlags(EvdatixType.Property property) {
        Set<Flag> flags = getFlags(property.getType());
        if (property.isReadonly()) {
            flags.add(Flag.F_READ_ONLY);
        }
        return flags.isEmpty() ? "0" : join(flags, " | ");
    }

    private String formatFlags(EvdatixType type) {
        Set<Flag> flags = getFlags(type);
        return flags.isEmpty() ? "0" : join(flags, " | ");
    }

    /**
     * List, set and map exclude each other and are checked in that order; the other flags are set
     * independently.
     */
    private Set<Flag> getFlags(EvdatixType type) {
        Set<Flag> flags = EnumSet.noneOf(Flag.class);
        if (type.isLink()) {
            flags.add(Flag.F_STRING_LINK);
        }
        if (type.isLinkable()) {
            flags.add(Flag.F_LINKABLE);
        }
        if (type.isOptional()) {
            flags.add(Flag.F_OPTIONAL);
        }
        if (type.isArray()) {
            flags.add(Flag.F_ARRAY);
        }
        if (type.isList()) {
            flags.add(Flag.F_LIST);
        } else if (type.isSet()) {
            flags.add(Flag.F_SET);
        } else if (type.isMap()) {
            flags.add(Flag.F_MAP);
        }
        if (type.isSecret()) {
            flags.add(Flag.F_SECRET);
        }
        if (type.isSilent()) {
            flags.add(Flag.F_SILENT);
        }
        return flags;
    }

    /**
     * Both virtual accessors return the same GetDoType specialization, one typed as the general
     * Type and one as DataObjectType.
     */
    private void emitDataObjectTypeMethod(EvdatixType.DataObject dobj) {
        String fullClassName = getFullClassName(dobj);
        String qualifiedClassName = getQualifiedClassName(dobj);

        emitLine("Vmomi::Type *");
        emitLine(fullClassName, "::_GetType() const");
        emitLine("{");
        indent();
          emitLine("return Vmomi::GetDoType< ", qualifiedClassName, " >();");
        unindent();
        emitLine("}");
        emitLine();
        emitLine("Vmomi::DataObjectType *");
        emitLine(fullClassName, "::_GetDataType() const");
        emitLine("{");
        indent();
          emitLine("return Vmomi::GetDoType< ", qualifiedClassName, " >();");
        unindent();
        emitLine("}");
        emitLine();
    }

    private void emitManagedObjectTypeMethod(EvdatixType.ManagedObject mobj) {
        emitLine("Vmomi::ManagedObjectType *");
        emitLine(getFullClassName(mobj), "::_GetType() const");
        emitLine("{");
        indent();
          emitLine("return Vmomi::GetMoType< ", getQualifiedClassName(mobj), " >();");
        unindent();
        emitLine("}");
        emitLine();
    }

    /**
     * The generated size starts from the class's own sizeof, adds the base's _GetSize minus the
     * base's sizeof so the base part is not counted twice, then adds heap use of collections and
     * strings. sizeof 48, base _GetSize 40 and base sizeof 24 give 48 + 16 = 64 before properties.
     */
    private void emitSizeMethod(EvdatixType.DataObject obj) {
        String className = getFullClassName(obj);
        String baseClassName = getQualifiedClassName(obj.getBaseObject());
        emitLine("size_t");
        emitLine(className, "::_GetSize(Vmomi::SizeFn func) const");
        emitLine("{");
        indent();
            emitLine("size_t size = func(sizeof(", className, "));");
            emitLine("size += ", baseClassName, "::_GetSize(func) - func(sizeof(",
                     baseClassName, "));");
            for (EvdatixType.Property property : obj.getPropertyList()) {
                String memberName = getMemberName(property);
                EvdatixType type = property.getType();
                // A collection adds its own size only when the member is present.
                if (!type.isSingleValue()) {
                    emitLine("if (", memberName, " != NULL) {");
                    indent();
                        emitLine("size += ", memberName, "->_GetSize(func);");
                    unindent();
                    emitLine("}");
                } else if (type.isLink() || type.isString() || type.isPropPath()) {
                    // Optional strings also count the std::string object itself; optional links
                    // and property paths count only the allocation.
                    if (type.isOptional()) {
                        emitLine("if (", memberName, ".HasValue()) {");
                        indent();
                            if (type.isString()) {
                                emitLine("size += func(sizeof(std::string));");
                            }
                            emitLine("size += func(Vmacore::System::GetStringAllocSize(",
                                     memberName, ".GetValue()));");
                        unindent();
                        emitLine("}");
                    } else {
                        emitLine("size += func(Vmacore::System::GetStringAllocSize(",
                                 memberName, "));");
                    }
                }
            }
            emitLine("return size;");
        unindent();
        emitLine("}");
        emitLine();
    }

    /**
     * The base _IsEqual starts the condition unless the base is DataObject or DynamicData, where
     * true starts it instead; each property then appends an && clause.
     */
    private void emitIsEqualMethod(EvdatixType.DataObject obj) {
        String className = getFullClassName(obj);
        emitLine("bool");
        emitLine(className, "::_IsEqual(const Any *obj, bool looseMatch) const");
        emitLine("{");
        indent();
            // that is declared only when some property clause will use it.
            if (obj.hasProperties()) {
                emitLine("const " + className, " *that = static_cast< const " +
                         className + "* >(obj);");
            }
            EvdatixType.Object baseObj = obj.getBaseObject();
            if (baseObj.getWsdlName().equals("DataObject") ||
                baseObj.getWsdlName().equals("DynamicData")) {
                emitPartial("if (true");
            } else {
                String baseClassName = getQualifiedClassName(baseObj);
                emitPartial("if (", baseClassName, "::_IsEqual(obj, looseMatch)");
            }
            for (EvdatixType.Property property : obj.getPropertyList()) {
                String memberName = getMemberName(property);
                EvdatixType type = property.getType();
                emitLine(" &&");
                if (type.isSingleValue()) {
                    // In loose mode an optional field also matches when the other side leaves it
                    // unset.
                    if (type.isOptional()) {
                        emitPartial("   (", memberName, " == that->", memberName,
                                    " || (looseMatch && !that->", memberName, ".HasValue()))");
                    } else {
                        emitPartial("   ", memberName, " == that->", memberName);
                    }
                } else {
                    emitPartial("   AreEqualAnysInt(", memberName,
                                ", that->", memberName + ", ",
                                formatFlags(type), ", looseMatch)");
                }
            }
            emitLine(") {");
            indent();
              emitLine("return true;");
            unindent();
            emitLine("} else {");
            indent();
              emitLine("return false;");
            unindent();
            emitLine("}");
        unindent();
        emitLine("}");
        emitLine();
    }

    /**
     * Faults get no diff method. The base diff runs first unless the base is the DataObject or
     * DynamicData root, then each property is diffed under ppath followed by .name.
     */
    private void emitDiffPropertiesMethod(EvdatixType.DataObject obj) {
        if (obj.isFault()) {
          return;
        }

        String className = getFullClassName(obj);
        emitLine("void");
        emitLine(className, "::_DiffProperties(const Any *obj, const String& ppath, ",
                 "PropertyDiffSet& diffSet) const");
        emitLine("{");
        indent();
            if (obj.hasProperties()) {
              emitLine("const " + className, " *that = static_cast< const " +
                       className + "* >(obj);");
            }
            EvdatixType.Object baseObj = obj.getBaseObject();
            if (!baseObj.getWsdlName().equals("DataObject") &&
                !baseObj.getWsdlName().equals("DynamicData")) {
                String baseClassName = getQualifiedClassName(baseObj);
                emitLine(baseClassName, "::_DiffProperties(obj, ppath, diffSet);");
            }
            for (EvdatixType.Property property : obj.getPropertyList()) {
                String memberName = getMemberName(property);
                String propName = property.getName();
                EvdatixType type = property.getType();
                if (type.isSingleValue()) {
                    String methodName = "DiffPrimitiveProperties";
                    emitLine(methodName, "(", memberName, ", that->", memberName, ", ppath, \".",
                            propName, "\", diffSet);");
                } else {
                    String flags = formatFlags(type);
                    emitLine("DiffAnyPropertiesInt(", memberName, ", that->", memberName, ", ppath, \".",
                            propName, "\", ", flags, ", diffSet);");
                }
            }
        unindent();
        emitLine("}");
        emitLine();
    }

    /**
     * Emits constructors, copy constructor, destructor, size, optional equality and diff, fault
     * helpers and array accessors for one data object.
     */
    private void emitDataObjectImpl(EvdatixType.DataObject obj) {
        String className = getFullClassName(obj);
        String simpleName = obj.getClassName();
        String baseClassName = getQualifiedClassName(obj.getBaseObject());
        EvdatixType.Object baseObj = obj.getBaseObject();

        String prototype = className + "::" + simpleName + "()";

        emitConstructor(prototype);
        emitLine();


        ArrayList<String> declList = getPropDeclList(obj);
        // The all-fields constructor is emitted only for compilers without rvalue references.
        if (declList.size() > 0) {

            emitLine("#if !VM_CPP_HAS_RVALUE_REFERENCES");
            ArrayList<String> initList = new ArrayList<String>();
            for (EvdatixType.Property property : obj.getPropertyList()) {
                // Properties rejected by shouldSkipPropInConstructor get no member initializer.
                if (shouldSkipPropInConstructor(obj, property)) {
                    continue;
                }
                String dstName = getMemberName(property);
                String srcName = getFormalName(property);
                initList.add(dstName + "(" + srcName + ")");
            }
            if (baseObj != null && baseObj.getKind() == EvdatixType.Object.Kind.DataObject) {
                String baseArgs = join(getPropArgList(baseObj), ", ");
                // The base constructor goes first in the initializer list and receives the base's
                // argument names.
                initList.add(0, getQualifiedClassName(baseObj) + "(" + baseArgs + ")");
            }

            String declString = join(declList, ", ");
            prototype = className + "::" + simpleName + "(" +
                        declString + ")";
            emitConstructor(prototype, initList);
            emitLine("#endif");
            emitLine();
        }

        emitLine(className, "::", simpleName, "(const ", simpleName,
                 "& rhs)");
        indent();
        // In the copy constructor, single values are copied directly and collection members are
        // cloned with _Clone, or left NULL when the source has none.
        emitLine(": " + baseClassName + "(static_cast<const " +
                 baseClassName + "&>(rhs))");
        for (EvdatixType.Property property : obj.getPropertyList()) {
            EvdatixType type = property.getType();
            String memberName = getMemberName(property);
            if (type.isSingleValue()) {
                emitLine(", ", memberName,
                         "(rhs.", memberName, ")");
            } else {
                emitLine(", ", memberName,
                         "(rhs.", memberName, " ? ",
                         "rhs.", memberName, "->_Clone() : NULL)");
            }
        }
        unindent();
        emitLine("{");
        emitLine("}");
        emitLine();

        emitLine(className, "::~", simpleName, "()");
        emitLine("{");
        emitLine("}");
        emitLine();

        emitSizeMethod(obj);
        if (_emitDiffMethod) {
            emitIsEqualMethod(obj);
            emitDiffPropertiesMethod(obj);
        }

        if (obj.isFault()) {
            emitFaultMethods(obj);
            emitFaultException(obj);
        }

        for (EvdatixType.Property property : obj.getPropertyList()) {
            emitDataMethods(obj, (EvdatixType.DataProperty) property);
        }
    }

    private void emitConstructor(String prototype) {
        emitLine(prototype);
        emitLine("{");
        emitLine("}");
    }

    /**
     * Initializers are joined with commas on one line after the colon.
     */
    private void emitConstructor(String prototype, ArrayList<String> initList) {
        emitLine(prototype, " :");
        indent();
            emitLine(join(initList, ","));
        unindent();
        emitLine("{");
        emitLine("}");
    }

    /**
     * Only array properties get an out-of-line accessor, which returns the stored value through
     * Get().
     */
    private void emitDataMethods(EvdatixType.Object obj, EvdatixType.DataProperty property) {
        EvdatixType type = property.getType();
        if (type.isArray()) {
            String memberName = getMemberName(property);
            String returnTypeName = getPropertyReturnString(type);
            String className = getFullClassName(obj);

            emitLine(returnTypeName);
            emitLine(className, "::", property.getAccessor().getName(), "() {");
                indent();
                    emitLine("return " + memberName + ".Get();");
                unindent();
            emitLine("}");
            emitLine();
        }
    }

    /**
     * Each method gets a METHOD_<NAME> constant holding its qualified name, upper-cased with the
     * root locale so the result does not depend on the default locale; nested managed objects are
     * handled by recursion.
     */
    private void emitMethodNameConstants(EvdatixType.ManagedObject obj) {
        for (EvdatixType.Method method : obj.getMethodList()) {
            String methodName = method.getName();
            String className = getFullClassName(obj);
            emitLine("const char ", className, "::METHOD_", methodName.toUpperCase(java.util.Locale.ROOT), "[] = ",
                    qq(method.getQualifiedName()), ";");
        }
        for (EvdatixType.Object nestedObj : obj.getNestedList()) {
            if (nestedObj.getKind() == EvdatixType.Object.Kind.ManagedObject) {
                EvdatixType.ManagedObject nestedMo = (EvdatixType.ManagedObject) nestedObj;
                emitMethodNameConstants(nestedMo);
            }
        }
    }

    /**
     * The stub constructor forwards to the base stub, or to Vmomi::StubImpl for a builtin base.
     * Stub methods take ids in the same order as dispatch: methods, then property accessors.
     * Nested managed objects then get stub classes of their own.
     */
    private void emitManagedObjectStubImpl(EvdatixType.ManagedObject obj) {
        EvdatixType.ManagedObject base = (EvdatixType.ManagedObject) obj.getBaseObject();

        String className = getFullStubName(obj);
        String simpleName = getStubName(obj);
        String baseImpl = (isBuiltin(base)) ?
                          "Vmomi::StubImpl" :
                          getQualifiedStubName(base);

        emitLine();
        emitLine(className, "::", simpleName,
                 "(Vmomi::MoRef *moref, ", "StubAdapter *adapter, ", "Vmomi::RequestContext *context) :");
        indent();
            emitLine(baseImpl, "(moref, adapter, context) {}");
        unindent();
        emitLine(className, "::~", simpleName, "() {}");
        emitLine();
        int id = 0;
        for (EvdatixType.Method method : obj.getMethodList()) {
            emitStubImpl(obj, method, id++);
        }
        for (EvdatixType.Property property : obj.getPropertyListWithOverrides()) {
            emitStubImpl(obj, property.getAccessor(), id++);
        }

        for (EvdatixType.Object nestedObj : obj.getNestedList()) {
            if (nestedObj.getKind() == EvdatixType.Object.Kind.ManagedObject) {
                emitManagedObjectStubImpl((EvdatixType.ManagedObject)nestedObj);
            }
        }
    }

    /**
     * Legacy methods keep their id slot, but their stubs only reach NOT_REACHED.
     */
    private void emitStubImpl(EvdatixType.ManagedObject mo, EvdatixType.Method method,
            int id) {
        if (method.getVersion().getKind() != Version.Kind.LEGACY) {
            emitStubMethod(mo, method, id, false);
            if (_emitAsyncStubMethods) {
                emitStubMethod(mo, method, id, true);
            }
        } else {
            emitLegacyStubMethod(mo, method, false);
            if (_emitAsyncStubMethods) {
                emitLegacyStubMethod(mo, method, true);
            }
        }
    }

    /**
     * Boxes each argument into _params and invokes the method through its slot in the object's
     * method array. Async calls start the task with the caller's func and si; sync calls narrow
     * the returned Any back to the declared return type.
     */
    private void emitStubMethod(EvdatixType.ManagedObject obj,
            EvdatixType.Method method, int id, boolean isAsync) {
        emitStubMethodHeader(obj, method, isAsync);
        emitLine("RefVector<Any> _params(" +
                 method.getParameterList().size() + ");");
        int paramId = 0;
        for (EvdatixType.Parameter param : method.getParameterList()) {
            emitBox(param.getType(), param.getName(),
                    "_params[" + paramId++ + "]");
        }
        String methodRef = formatMethodObjects(obj) + "[" + id + "]";
        if (isAsync) {
            emitLine("_StartInvoke_Task(", methodRef, ", _params, func, si);");
        } else {
            EvdatixType returnType = method.isTask() ?
                    EvdatixType.Method.taskReturnType() : method.getReturnType();
            if (returnType.isVoid()) {
                emitLine("_Invoke_Task(", methodRef, ", _params);");
            } else {
                String tmpResult = "_resultObj";
                emitLine("Ref<Any> _resultObj;");
                emitLine("_Invoke_Task(", methodRef, ", _params, ",
                        tmpResult, ");");
                // A NULL array result is replaced by a new empty array, so callers never get NULL.
                if (returnType.isArray()) {
                    emitLine("if (NULL != _resultObj) {");
                    indent();
                    emitNarrow(returnType, "_resultObj", "result");
                    unindent(); emitLine("} else {");
                    indent();
                    emitLine("result = new ", getTypeString(returnType),
                            "();");
                        unindent();
                    emitLine("}");
                } else if (returnType.isPrimitive()) {
                    String result = "_result";
                    emitLine(formatDecl(getDeclString(returnType), "_result"),
                            ";");
                    emitNarrowSafe(returnType, "_resultObj", "_result");
                    emitLine("return _result;");
                } else {
                    emitNarrow(returnType, "_resultObj", "result");
                }
            }
        }
        emitStubMethodFooter();
    }

    void emitLegacyStubMethod(EvdatixType.ManagedObject obj,
            EvdatixType.Method method, boolean isAsync) {
        emitStubMethodHeader(obj, method, isAsync);
        emitLine("NOT_REACHED();");
        emitStubMethodFooter();
    }

    /**
     * The header opens the body and indents; emitStubMethodFooter must follow to balance both.
     */
    private void emitStubMethodHeader(EvdatixType.ManagedObject obj,
            EvdatixType.Method method, boolean isAsync) {
        emitMethodDef(method, getFullStubName(obj), isAsync);
        emitLine("{");
        indent();
    }

    private void emitStubMethodFooter() {
        unindent();
        emitLine("}");
        emitLine();
    }

    private void emitNarrow(EvdatixType type, String src, String dst) {
        emitLine(dst, " = ", formatNarrow(type, src), ";");
    }

    /**
     * Only optional primitives get a NULL guard; other types are narrowed unconditionally.
     */
    private void emitNarrowSafe(EvdatixType type, String src, String dst) {
        boolean checkOptForNull = type.isOptional() && type.isPrimitive() && !type.isArray();
        if(checkOptForNull) {
            emitLine("if (", src, " != NULL) {");
            indent();
        }
        emitNarrow(type, src, dst);
        if(checkOptForNull) {
            unindent();
            emitLine("}");
        }
    }

    /**
     * Value types narrow to Vmomi::Primitive<T> unwrapped with GetValue, or to Vmomi::Array<T>
     * kept whole, where T is the enum class, String for links, or the primitive type. Other types
     * narrow to their class, MoRef for managed references, Any for any, wrapped in DataArray for
     * arrays.
     */
    private String formatNarrow(EvdatixType type, String val) {
        String narrowExpr = null;
        String typeName = null;
        String className = null;
        if (type.getObject() != null) {
            className = getQualifiedClassName(type.getObject());
        }

        if (type.isValue()) {
            typeName = type.isEnum() ?
                       className :
                       ( (type.isLink()) ? "Vmomi::String" : getTypeString(type.getTypeId()) );
            if (type.isArray()) {
                typeName = formatTemplate("Vmomi::Array", typeName);
            } else {
                typeName = formatTemplate("Vmomi::Primitive", typeName);
            }
            narrowExpr = formatTemplate("NarrowToType", typeName) + "(" + val + ")";
            if (!type.isArray()) {
                narrowExpr += "->GetValue()";
            }
        } else {
            if (type.isManaged()) {
                className = "Vmomi::MoRef";
            } else if (type.isAny()) {
                className = "Vmomi::Any";
            }
            if (type.isArray()) {
                typeName = formatTemplate("Vmomi::DataArray", className);
            } else {
                typeName = className;
            }
            narrowExpr = formatTemplate("NarrowToType", typeName) + "(" + val + ")";
        }
        return narrowExpr;
    }

    /**
     * Void expressions are only evaluated. Optional primitives are boxed only when HasValue is
     * true, else NULL, after the type is rebuilt from its id and object alone. Everything else is
     * boxed directly.
     */
    private void emitBox(EvdatixType type, String expr, String var) {
        if (type.isVoid()) {
            emitLine(expr + ";");
        } else if (type.isOptional() && type.isPrimitive() && !type.isArray()) {
            type = new EvdatixType(type.getTypeId(), type.getObject());
            emitLine(var, " = ", expr,
                     ".HasValue() ? ", formatBox(type, expr), " : NULL;");
        } else {
            emitLine(var, " = ", formatBox(type, expr), ";");
        }
    }

    /**
     * The generated Throw raises the type's nested Exception built from this object.
     */
    private void emitFaultMethods(EvdatixType.DataObject fault) {
        String className = getFullClassName(fault);
        emitLine();
        emitLine("void");
        emitLine(className, "::Throw()");
        emitLine("{");
            indent();
            emitLine("throw ", className, "::Exception(this);");
        unindent();
        emitLine("}");
    }

    /**
     * The Exception's own Throw rethrows a copy of itself and is marked NORETURN.
     */
    private void emitFaultException(EvdatixType.DataObject fault) {
            emitLine();
            String exceptionClass = getFullClassName(fault) +
                                    "::Exception::";
            emitLine("NORETURN void " + exceptionClass +
                     "Throw() { throw *this; }");
            emitLine();
        }

    /**
     * Only single primitives need wrapping in NewPrimitive; objects and arrays pass through
     * unchanged.
     */
    private String formatBox(EvdatixType type, String val) {
        String boxExpr = val;
        if (type.isPrimitive() && !type.isArray()) {
            String cppType = getTypeString(type);
            boxExpr = formatTemplate("Vmomi::NewPrimitive", cppType) + "(" + val + ")";
        }
        return boxExpr;
    }

    /**
     * Builds a ParamTypeInfo row: name, privilege or NULL, type pointer, flags and version name.
     */
    private String formatTypeInit(String name, String privId, EvdatixType type, Version version) {
        String typeExpr = formatTypePtr(type);
        String flags = formatFlags(type);
        return "{" + qq(name) + ", "
        + ((privId != null) ? qq(privId) : "NULL") + ", "
        + typeExpr
        + ", " + flags
        + ", "
        + qq(version.getName())
        + "}";
    }

    /**
     * null yields the terminating sentinel row of a parameter table.
     */
    private String formatTypeInit(EvdatixType.Parameter param) {
        if (param == null) {
            return "{NULL, NULL, NULL, -1, NULL}";
        } else {
            return formatTypeInit(param.getName(), param.getPrivilegeId(),
                param.getType(), param.getVersion());
        }
    }

    private String getHeaderFile(EvdatixType.Object obj) {
        return getHeaderFile(obj, _hppDirectory);
    }

    /**
     * Sorted set of headers for all input objects and their transitive dependencies.
     */
    private TreeSet<String> findHeaderSet(ArrayList<EvdatixType.Object> objects) {
        TreeSet<String> headerSet = new TreeSet<String>();
        for (EvdatixType.Object obj : objects) {
            findHeaderSetInt(obj, headerSet);
        }
        return headerSet;
    }

    /**
     * A header already in the set stops the walk, which also ends dependency cycles. Builtin
     * headers are left out, though their dependencies are still walked.
     */
    private void findHeaderSetInt(EvdatixType.Object obj, TreeSet<String> headerSet) {
        String dependHeader = getHeaderFile(obj);
        if (headerSet.contains(dependHeader)) {
            return;
        }
        if (!isBuiltin(obj)) {
            headerSet.add(dependHeader);
        }
        for (EvdatixType.Object tobj : obj.getAllDependencies()) {
            findHeaderSetInt(tobj, headerSet);
        }
    }

    /**
     * VMOMI_EMITTER is defined before any include, then the emitter's include list and the
     * dependency headers follow.
     */
    private void beginImplFile(String filename, Set<String> includeSet) {
        beginFile(filename);
        emitFileHeader();
        emitLine("#define VMOMI_EMITTER");
        emitIncludes();
        emitLine();
        for (String includeFile : includeSet) {
            emitLine("#include ", qq(includeFile));
        }
        emitLine();
        emitLine("using namespace Vmomi;");
        emitLine();
    }

    /**
     * Returns to the empty namespace before the file is ended.
     */
    private void endImplFile() {
        setNamespace("");
        endFile();
    }
}
