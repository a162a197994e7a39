import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import evdatix.DataObject;
import evdatix.ManagedObject;

//
// Emit meta types support for CS classes defined by EVDATIX.
//
public class CsMetaTypeEmitter extends EvdatixEmitter
{
    //
    // These are all strings, so that we don't need to import anything else.
    //
    public static final String METHODNAME_TYPENAME     = "MethodName";
    public static final String PROPPATH_TYPENAME       = "PropertyPath";
    public static final String DAO_UID_PROP_VMODLNAME  = "key";
    enum ArrayTypenameFlag { False, True };

    //
    // Private types and constants
    //

    // The name of the field which holds length of array types.
    private final String ARRAY_LEN_PROPNAME = "length";

    // The metatypes support library namespace to place our types in.
    public static final String METATYPE_NS    = "VmomiSupport.MetaTypes";
    private final String METATYPE_NS_PREFIX   = METATYPE_NS + ".";
    private final String STUB_NS_ALIAS_PREFIX = "Stub";

    // All metatypes inherit from a common base type, other than any
    // built-in EVDATIX classes.
    private final String BASE_METATYPE_NAME = "PropertyContainer";

    // Array types only need to be generated once and then used for every
    // property which requires them. The array types below provide a way to
    // return values given an index as a non-string property value type.
    private final String INT_ARRAY_TYPENAME             = "IntArray";
    private final String STRING_ARRAY_TYPENAME          = "StringArray";
    private final String MANAGED_OBJECT_ARRAY_TYPENAME  = "ManagedObjectArray";

    private final String FILENAME_SEPARATOR = System.getProperty("file.separator");

    //
    // Private fields
    //
    private String _stubsFilename;
    private String _outputDirPath = "";

    private String _filename;
    private String _currentNamespace = null;
    private boolean _emitPrimitives = false;
    private LinkedList<EvdatixType.Object> _classesBeingEmitted = new LinkedList<EvdatixType.Object>();

    private HashMap<EvdatixType.DataObject, EvdatixType.Property> _keyProperties =
        new HashMap<EvdatixType.DataObject, EvdatixType.Property>();

    //
    // Constructor
    //
    CsMetaTypeEmitter(EvdatixApf evdatixApf, String stubsFilename)
    {
        super(evdatixApf);
        _stubsFilename = stubsFilename;
    }

    // Reads the "primitives" and "type-support-dir" emitter options.
    @Override
    public void processOptions()
    {
        for (Map.Entry<String,String> entry : _emitterOptions.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (key.equals("primitives")) {
               _emitPrimitives = true;
            }
            else if (key.equals("type-support-dir")) {
                _outputDirPath = value;

                if (_outputDirPath.length() > 0) {
                    _outputDirPath += FILENAME_SEPARATOR;
                }
            }
        }
    }

    @Override
    public void emitObjects(ArrayList<EvdatixType.Object> objects)
    {
        String[] filenameSeparators = { FILENAME_SEPARATOR, "/" };

        String unqualifiedStubsFilename = EmitterUtils.lastWord(_stubsFilename, filenameSeparators);

        _filename = _outputDirPath + EmitterUtils.removeLastWord(unqualifiedStubsFilename, ".") + ".MetaTypes.cs";

        beginFile(_filename);
        emitFileHeader(objects);

        for (EvdatixType.Object obj : objects) {
            String namespace = CsStubEmitter.csharpNamespaced(obj.getNamespace());

            if (!namespace.equals(_currentNamespace)) {
                emitEndNamespace();

                _currentNamespace = namespace;
                emitBeginNamespace();
            }

            emitObject(obj);
        }

        emitEndNamespace();
        endFile();
    }

    // For the given object return its top-most namespace as a full namespace
    // -- e.g., VirtualInfrastructure. Caller is responsible for converting
    // it to a relative namespace as necessary.
    private static String getTopNamespace(EvdatixType.Object obj)
    {
        String namespace = CsStubEmitter.csharpNamespaced(obj.getNamespace());
        String topNamespace = EmitterUtils.firstWord(namespace, ".");

        return topNamespace;
    }

    // Visit all nested objects and the types of any properties (only one level
    // deep) and gather up their top-most namespaces. Return the set of unique
    // namespaces.
    private static Collection<String> getTopNamespaces(Collection<EvdatixType.Object> objects)
    {
        HashSet<String> topNamespaces = new HashSet<String>();

        if (objects == null)
            return topNamespaces;

        for (EvdatixType.Object obj : objects) {
            topNamespaces.add(getTopNamespace(obj));

            for (EvdatixType.Property prop : obj.getPropertyList()) {
                if (CsStubEmitter.systemTypeName(prop.getType(), false) != null)
                    continue;

                EvdatixType.Object pObj = prop.getType().getObject();
                if (pObj != null)
                    topNamespaces.add(getTopNamespace(prop.getType().getObject()));
            }

            Collection<String> nestedNs = getTopNamespaces(obj.getNestedList());
            for (String ns : nestedNs) {
                topNamespaces.add(ns);
            }
        }

        return topNamespaces;
    }

    private void emitFileHeader(ArrayList<EvdatixType.Object> objects)
    {
        Collection<String> topNamespaces = getTopNamespaces(objects);

        emitLine("/******** WARNING - AUTO GENERATED CODE - DO NOT EDIT ********/");
        emitLine();
        emitLine("using System;");
        emitLine("using VirtualInfrastructure;");

        for (String topNamespace : topNamespaces) {
            emitLine("using " + STUB_NS_ALIAS_PREFIX + topNamespace + " = " + topNamespace + ";");
        }
        emitLine();

        if (_emitPrimitives) {
            emitPrimitives();
        }
    }

    // Emit the beginning of a new file-level namespace.
    private void emitBeginNamespace()
    {
        emitLine("namespace " + METATYPE_NS_PREFIX + _currentNamespace + " {");
        emitLine();
    }

    private void emitEndNamespace()
    {
        if (_currentNamespace != null) {
            emitLine();
            emitLine("} // namespace " + METATYPE_NS_PREFIX + _currentNamespace);
        }
    }

    //
    // Emit a metatype class for the given object. All nested classes are emitted
    // as well.
    //
    private void emitObject(EvdatixType.Object obj)
    {
        if (obj instanceof EvdatixType.ManagedObject)
            emitManagedObject((EvdatixType.ManagedObject)obj);
        else if (obj instanceof EvdatixType.DataObject)
            emitDataObject((EvdatixType.DataObject)obj);
    }

    //
    // Emit a metatype class for the given ManagedObject. All nested classes are emitted
    // as well.
    //
    private void emitManagedObject(EvdatixType.ManagedObject mo)
    {
        emitBeginClass(mo);
        emitLine();

        String className = CsStubEmitter.csharpTypeName(mo, CsStubEmitter.NameQualification.Unqualified);

        emitLine("static ", className, "() {");
        indent();
        emitMethodNameInitializers(mo);
        unindent();
        emitLine("}");
        emitLine();

        emitMethodNames(mo, "");
        emitLine();
        emitProperties(mo);

        emitEndClass(mo);
    }

    private void emitProperties(EvdatixType.Object obj)
    {
        for (EvdatixType.Property prop : obj.getPropertyList()) {
            emitProperty(obj, prop);
        }
    }

    // Emit all MethodNames for mo. If mo is not the base-most object, recurse
    // up the hierarchy first; names of base classes are emitted with the
    // "new " modifier.
    private void emitMethodNames(EvdatixType.ManagedObject mo, String modifier)
    {
        EvdatixType.Object baseObj = mo.getBaseObject();

        if (baseObj instanceof EvdatixType.ManagedObject)
            emitMethodNames((EvdatixType.ManagedObject) baseObj, "new ");

        // emit class methods
        for (EvdatixType.Method method : mo.getMethodList()) {
            emitMethod(method.getName(), method.getWsdlName(), modifier);
        }

        // emit the rest of the Method names (set/get)
        for (EvdatixType.Property prop : mo.getPropertyList()) {
            EvdatixType.ManagedProperty moProp =
                (EvdatixType.ManagedProperty)prop;

            emitMethod(moProp.getAccessor().getName(), null, modifier);
            if (!prop.isReadonly()) {
                emitMethod(moProp.getMutator().getName(), null, modifier);
            }
        }
    }

    //
    // Emit a metatype class for the given DataObject. All nested classes are emitted
    // as well.
    //
    private void emitDataObject(EvdatixType.DataObject dao)
    {
        emitBeginClass(dao);
        emitProperties(dao);
        emitEndClass(dao);
    }

    private void emitBeginClass(EvdatixType.Object obj)
    {
        _classesBeingEmitted.addLast(obj);
        String className = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Unqualified);
        String staticPropertyModifier = "";
        String classDefnModifier = "";

        String baseName = typeName(obj.getBaseObject(), BASE_METATYPE_NAME);

        if (!baseName.equals(BASE_METATYPE_NAME)) {
            staticPropertyModifier = "new ";
        }

        if (null != EmitterUtils.conflictingContainerNestedType(obj)) {
            classDefnModifier += "new ";
        }

        emitLine("public " + classDefnModifier + "class " + className + " : " + baseName);
        emitLine("{");
        indent();

        emitLine("public " + className + "(Type pt, string pp) : base(pt, pp) {}");

        if (obj instanceof EvdatixType.ManagedObject || obj instanceof EvdatixType.DataObject) {
            String fullClassName = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Qualified);

            emitLine("private static Type MirroredType = typeof(" + STUB_NS_ALIAS_PREFIX + fullClassName + ");");
            emitLine("protected override Type GetMyType() { return MirroredType; }");

            emitLine("public static " + staticPropertyModifier + className + " PropertyPath { get { return new " + className + "(MirroredType, " +
                     qq("") + "); } }");
            emitLine();
        }
    }

    private void emitEndClass(EvdatixType.Object obj)
    {
        // emit nested objects
        for (EvdatixType.Object nestedObj : obj.getNestedList()) {
            emitObject(nestedObj);
        }
        unindent();

        String className = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Unqualified);
        emitLine("} // class " + className);

        _classesBeingEmitted.removeLast();
        emitArrayObject(obj);
    }

    private void emitPrimitiveArrays()
    {
        emitIndexedType(INT_ARRAY_TYPENAME, "int", PROPPATH_TYPENAME, "");
        emitIndexedType(STRING_ARRAY_TYPENAME, "string", PROPPATH_TYPENAME, "");
        emitIndexedType(MANAGED_OBJECT_ARRAY_TYPENAME, "ManagedObject", PROPPATH_TYPENAME, "");
    }

    private void emitPrimitives()
    {
        emitLine("namespace " + METATYPE_NS + " {");
        emitLine();

        emitPrimitiveArrays();

        emitLine();
        emitLine("}");
    }

    private void emitArrayObject(EvdatixType.Object obj)
    {
        String keyGetter = "";

        if (obj instanceof EvdatixType.DataObject && containsArrayKeyableProperty((EvdatixType.DataObject)obj)) {
            EvdatixType.Property keyProp = arrayKeyableProperty((EvdatixType.DataObject)obj);
            keyGetter = CsStubEmitter.propertyIdentifier(obj, keyProp);
        } else if (!(obj instanceof EvdatixType.ManagedObject)){
            return;
        }

        String typeName = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Unqualified);
        String fullTypeName = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Qualified);

        // MethodDescription (evdatix method) is a special case and gets no
        // array type.
        if ("MethodDescription".equals(typeName)) {
            return;
        }

        emitIndexedType(typeName + "Array", STUB_NS_ALIAS_PREFIX + fullTypeName, typeName, keyGetter);
    }

    private void emitIndexedType(String className, String keyTypename, String valTypename, String keyGetter)
    {
        emitLine("public class " + className + " : " + BASE_METATYPE_NAME);
        emitLine("{");
        indent();

        emitLine("public " + className + "(Type pt, string pp) : base(pt, pp) {}");

        String keyIdentifier = "key";

        String ppKey = keyIdentifier;
        if (keyGetter.length() > 0) {
            ppKey += "." + keyGetter;
        }

        String indexer = String.format("public %s this[%s %s] { get { return new %s(_Provider, _Path + QK(%s)); } }",
                                       valTypename, keyTypename, keyIdentifier, valTypename, ppKey);

        emitLine(indexer);

        emitLine(
            "public " + PROPPATH_TYPENAME + " Length { get { return new " + PROPPATH_TYPENAME +
            "(_Provider, _Path + _Resolver + " + qq(ARRAY_LEN_PROPNAME) + "); } }");

        unindent();
        emitLine("} // class " + className);
    }

    private void emitMethodNameInitializers(EvdatixType.ManagedObject mo)
    {
        emitLine("MethodNameProvider provider = new MethodNameProvider(MirroredType);");

        for (EvdatixType.Method method : mo.getFullMethodList()) {
            emitMethodInit(method);
        }

        for (EvdatixType.Property prop : mo.getFullPropertyList()) {
            EvdatixType.ManagedProperty moProp = (EvdatixType.ManagedProperty) prop;

            emitMethodInit(moProp.getAccessor());

            if (!prop.isReadonly()) {
                emitMethodInit(moProp.getMutator());
            }
        }

        emitLine();
    }

    private void emitMethodInit(EvdatixType.Method method)
    {
        String evdatixMethodName = method.getName();
        String csMethodName = CsStubEmitter.csharpMethodIdentifier(evdatixMethodName);
        emitLine(csMethodName, " = provider[", qq(csMethodName), ",", qq(evdatixMethodName), "];");
    }

    // Emit a static declaration of a method name
    private void emitMethod(String evdatixMethodName, String soapMethodName, String modifier)
    {
        String csMethodName = CsStubEmitter.csharpMethodIdentifier(evdatixMethodName);
        emitLine("public static readonly ", modifier, METHODNAME_TYPENAME, " ", csMethodName, " = null;");
    }

    private void emitProperty(EvdatixType.Object propProvider, EvdatixType.Property prop)
    {
        String csPropName = CsStubEmitter.propertyIdentifier(propProvider, prop);
        String evdatixPropName = prop.getName();
        String typeName = typeName(prop.getType(), PROPPATH_TYPENAME);

        String propertyType = "";
        if (PROPPATH_TYPENAME.equals(typeName)) { // The fall-through final type
            propertyType = CsStubEmitter.getCsharpTypeName(prop.getType(), CsStubEmitter.ArrayTypenameFlag.True, CsStubEmitter.ReflectedTypenameFlag.False);
            if (CsStubEmitter.systemTypeName(prop.getType(), false) == null) {
                propertyType = STUB_NS_ALIAS_PREFIX + propertyType;
            }
            propertyType = ", typeof(" + propertyType +")";
        }
        emitLine("public ", typeName, " ", csPropName,
                 " { get { return new " + typeName, "(_Provider, _Path + _Resolver + ", qq(evdatixPropName), propertyType, "); } }");
    }

    private String typeName(EvdatixType type, String defaultName)
    {
        EvdatixType.Object obj = type.getObject();

        if (!type.isPrimitive() && obj != null) {
            return typeName(obj, defaultName, type.isArray()? ArrayTypenameFlag.True : ArrayTypenameFlag.False);
        }

        // Primitive array types get a custom name.
        if (type.isArray()) {
            switch( type.getTypeId()) {
                case INT:       return INT_ARRAY_TYPENAME;
                case STRING:    return STRING_ARRAY_TYPENAME;
                case MANAGED:   return MANAGED_OBJECT_ARRAY_TYPENAME;
                default:        break;
            }
        }

        return defaultName;
    }

    private String typeName(EvdatixType.Object obj, String defaultName, ArrayTypenameFlag isArray)
    {
        String evdatixTypeName = obj.getQualifiedEvdatixType();

        // bail on managed/data object
        if (evdatixTypeName.equals(ManagedObject.class.getName())
            || evdatixTypeName.equals(DataObject.class.getName()))
        {
            return defaultName;
        }

        if (isBuiltin(obj))
            return obj.getClassName();

        //
        // We only want array typenames for DataObjects which require them.
        // ManagedObjects always use an array type.
        //
        if (isArray != ArrayTypenameFlag.False &&
            !(obj instanceof EvdatixType.ManagedObject) &&
            !containsArrayKeyableProperty((EvdatixType.DataObject) obj))
        {
            // no array accessor if dataobject is not keyable
            return defaultName;
        }

        String typeName = relativelyQualifiedTypename(obj);
        if (isArray == ArrayTypenameFlag.True) {
            typeName += "Array";
        }

        return typeName;
    }

    private String typeName(EvdatixType.Object obj, String defaultName)
    {
        return typeName(obj, defaultName, ArrayTypenameFlag.False);
    }

    // Given an object that is a fully qualified evdatix type relative to the global
    // namespace, find how much of it we need to drop based on the current namespace
    // and any enclosing types.
    private String relativelyQualifiedTypename(EvdatixType.Object obj)
    {
        String typeName = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Qualified);

        EvdatixType.Object enclosingClass = _classesBeingEmitted.size() > 0 ? _classesBeingEmitted.getLast() : null;
        typeName = CsStubEmitter.qualifyOnlyAsNecessary(typeName, obj, _currentNamespace, enclosingClass);

        return typeName;
    }

    private boolean containsArrayKeyableProperty(EvdatixType.DataObject obj)
    {
        return arrayKeyableProperty(obj) != null;
    }

    private EvdatixType.Property arrayKeyableProperty(EvdatixType.DataObject obj)
    {
        // Look up cached value
        EvdatixType.Property keyProp;
        if (_keyProperties.containsKey(obj)) {
            keyProp = _keyProperties.get(obj);
        } else {
            keyProp = EmitterUtils.propertyByName(obj, DAO_UID_PROP_VMODLNAME);
            _keyProperties.put(obj, keyProp);
        }

        // not keyable if there is no uid property
        if (keyProp == null
            || keyProp.getType().getTypeId() == EvdatixType.TypeId.TYPENAME
            || keyProp.getType().getTypeId() == EvdatixType.TypeId.METHODNAME)
        {
            // TypeName and MethodName are not keys
            return null;
        }
        // only string, int and managed object keys are usable
        if (keyProp != null
            && (keyProp.getType().getTypeId() != EvdatixType.TypeId.STRING
                && keyProp.getType().getTypeId() != EvdatixType.TypeId.INT)
            && keyProp.getType().getTypeId() != EvdatixType.TypeId.MANAGED)
        {
            // not keyable
            return null;
        }

        return keyProp;
    }
}
