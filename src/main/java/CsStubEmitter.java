import java.util.ArrayList;

import evdatix.DataObject;
import evdatix.ManagedObject;

/**
 * Emits the C# stub classes (-Acs=<file>): a class per data object with a property per field, a
 * stub class per managed object whose methods and property getters call the managed object
 * through the runtime's Invoke/InvokeGet, and an enum per enum type. Nested types are nested
 * classes, and each namespace is the object's EVDATIX namespace. CsMetaTypeEmitter writes the
 * matching meta types and names these classes through the static helpers below. The built-in
 * types are not emitted: like the Invoke calls and the WsdlName attribute they come from the
 * runtime, in VirtualInfrastructure (-Apackage-evdatix=VirtualInfrastructure names them there).
 */
public class CsStubEmitter extends EvdatixEmitter
{
   enum NameQualification { Qualified, Unqualified };
   enum ArrayTypenameFlag { False, True };
   enum ReflectedTypenameFlag { False, True };

   static final String RUNTIME_NS = "VirtualInfrastructure";

   // C# names of the system types, by EvdatixType.TypeId ordinal: VOID, BOOLEAN, BYTE, SHORT, INT,
   // LONG, FLOAT, DOUBLE, STRING, DATETIME, URI, BINARY, ENUM, TYPENAME, PROPPATH, METHODNAME,
   // MANAGED, DATA, ANY. Enum, managed and data types are stub classes, not system types.
   private static final String[] SYSTEM_NAMES = {
      "void", "bool", "sbyte", "short", "int", "long", "float", "double", "string", "DateTime",
      "Uri", "byte[]", null, "string", "string", "string", null, null, "object" };
   // Which of the above are value types, so that an optional one is nullable.
   private static final boolean[] VALUE_TYPES = {
      false, true, true, true, true, true, true, true, false, true,
      false, false, true, false, false, false, false, false, false };

   private final String _filename;
   private String _namespace;

   CsStubEmitter(EvdatixApf evdatixApf, String filename)
   {
      super(evdatixApf);
      _filename = filename;
   }

   /**
    * The C# namespace of an EVDATIX namespace; types of the empty namespace go to the runtime's.
    */
   static String csharpNamespaced(String evdatixNs)
   {
      return evdatixNs.isEmpty() ? RUNTIME_NS : evdatixNs;
   }

   /**
    * The C# system type of a type, or null for enum, data and managed types. A link holds the
    * key of the linked object. With nullable, an optional single value type gets a "?".
    */
   static String systemTypeName(EvdatixType type, boolean nullable)
   {
      if (type.isLink()) {
         return "string";
      }
      int id = type.getTypeId().ordinal();
      String name = SYSTEM_NAMES[id];
      if (name != null && nullable && VALUE_TYPES[id] && type.isOptional() && !type.isArray()) {
         name += "?";
      }
      return name;
   }

   /**
    * The class name of an object, alone or with its namespace and containing classes.
    */
   static String csharpTypeName(EvdatixType.Object obj, NameQualification qualification)
   {
      if (qualification == NameQualification.Unqualified) {
         return obj.getClassName();
      }
      return csharpNamespaced(obj.getNamespace()) + "." + obj.getFullClassName();
   }

   /**
    * The C# name of a type: a system type, or the qualified stub class, where an untyped data or
    * managed type is the built-in DataObject or ManagedObject. Reflected names join nested classes
    * with '+', as Type.GetType expects.
    */
   static String getCsharpTypeName(EvdatixType type, ArrayTypenameFlag isArray,
                                   ReflectedTypenameFlag reflected)
   {
      String name = systemTypeName(type, false);
      EvdatixType.Object obj = type.getObject();
      if (name != null) {
         // system type
      } else if (obj == null) {
         Class<?> builtin = type.isData() ? DataObject.class : ManagedObject.class;
         name = csharpNamespaced(EvdatixApf.namespace(
            EmitterUtils.removeLastWord(builtin.getName(), "."))) + "." + builtin.getSimpleName();
      } else if (reflected == ReflectedTypenameFlag.True) {
         ArrayList<String> path = obj.getContainerNameList();
         path.add(obj.getClassName());
         name = csharpNamespaced(obj.getNamespace()) + "." + join(path, "+");
      } else {
         name = csharpTypeName(obj, NameQualification.Qualified);
      }
      if (isArray == ArrayTypenameFlag.True && type.isArray()) {
         name += "[]";
      }
      return name;
   }

   /**
    * The C# property of an EVDATIX property: the capitalized name, with a trailing '_' where that
    * would clash with the class itself or with one of its nested types.
    */
   static String propertyIdentifier(EvdatixType.Object obj, EvdatixType.Property prop)
   {
      String name = capitalize(prop.getName());
      if (name.equals(obj.getClassName()) || EmitterUtils.containsNestedTypeOfName(obj, name)) {
         name += "_";
      }
      return name;
   }

   static String csharpMethodIdentifier(String evdatixMethodName)
   {
      return capitalize(evdatixMethodName);
   }

   /**
    * Shortens a qualified name by the namespace being emitted and by the class it is used in,
    * where the named object lies within them.
    */
   static String qualifyOnlyAsNecessary(String typeName, EvdatixType.Object obj, String currentNs,
                                        EvdatixType.Object enclosing)
   {
      String name = EmitterUtils.relativePath(currentNs, typeName, ".");
      for (EvdatixType.Object c = obj.getContainer(); c != null; c = c.getContainer()) {
         if (c == enclosing) {
            String enclosingName = csharpTypeName(enclosing, NameQualification.Qualified);
            return EmitterUtils.relativePath(
               EmitterUtils.relativePath(currentNs, enclosingName, "."), name, ".");
         }
      }
      return name;
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      beginFile(_filename);
      emitLine("/******** WARNING - AUTO GENERATED CODE - DO NOT EDIT ********/");
      emitLine();
      emitLine("using System;");
      emitLine("using " + RUNTIME_NS + ";");
      _namespace = null;
      for (EvdatixType.Object obj : objects) {
         if (isBuiltin(obj)) {
            continue;
         }
         String namespace = csharpNamespaced(obj.getNamespace());
         if (!namespace.equals(_namespace)) {
            endNamespace();
            _namespace = namespace;
            emitLine();
            emitLine("namespace " + _namespace + " {");
         }
         emitLine();
         emitObject(obj);
      }
      endNamespace();
      endFile();
   }

   private void endNamespace()
   {
      if (_namespace != null) {
         emitLine();
         emitLine("} // namespace " + _namespace);
      }
   }

   private void emitObject(EvdatixType.Object obj)
   {
      String name = csharpTypeName(obj, NameQualification.Unqualified);
      emitLine("[" + RUNTIME_NS + ".WsdlName(" + qq(obj.getWsdlName()) + ")]");
      if (obj instanceof EvdatixType.Enum) {
         emitLine("public enum " + name);
         indent("{");
         for (String value : ((EvdatixType.Enum) obj).getValueList()) {
            emitLine(value + ",");
         }
         unindent("}");
         return;
      }
      EvdatixType.Object base = obj.getBaseObject();
      String baseName = shortName(csharpTypeName(base, NameQualification.Qualified), base, obj);
      emitLine("public class " + name + " : " + baseName);
      indent("{");
      for (EvdatixType.Object nested : obj.getNestedList()) {
         emitObject(nested);
         emitLine();
      }
      if (obj instanceof EvdatixType.ManagedObject) {
         emitManagedObjectMembers((EvdatixType.ManagedObject) obj);
      } else {
         for (EvdatixType.Property prop : obj.getPropertyList()) {
            emitLine("public " + declType(prop.getType(), obj) + " " + propertyIdentifier(obj, prop)
                     + " { get; set; }");
         }
      }
      unindent("} // class " + name);
   }

   private void emitManagedObjectMembers(EvdatixType.ManagedObject mo)
   {
      for (EvdatixType.Property prop : mo.getPropertyList()) {
         String type = declType(prop.getType(), mo);
         String accessor = csharpMethodIdentifier(prop.getAccessor().getName());
         emitLine("public " + type + " " + accessor + "() { return (" + type + ") InvokeGet("
                  + qq(prop.getName()) + "); }");
      }
      for (EvdatixType.Method method : mo.getMethodList()) {
         EvdatixType returnType = resultType(method);
         ArrayList<String> params = new ArrayList<String>();
         ArrayList<String> args = new ArrayList<String>();
         for (EvdatixType.Parameter param : method.getParameterList()) {
            params.add(declType(param.getType(), mo) + " " + param.getName());
            args.add(param.getName());
         }
         // The arguments go in an array of their own, so that one array argument stays one.
         String call = "Invoke(" + qq(method.getWsdlName()) + ", new object[] {"
            + (args.isEmpty() ? "" : " " + join(args) + " ") + "})";
         String type = returnType.isVoid() ? "void" : declType(returnType, mo);
         emitLine("public " + type + " " + csharpMethodIdentifier(method.getName()) + "("
                  + join(params) + ") { " + (returnType.isVoid() ? call : "return (" + type + ") " + call)
                  + "; }");
      }
   }

   /**
    * The declared type of a property, parameter or result used inside the class of obj.
    */
   private String declType(EvdatixType type, EvdatixType.Object obj)
   {
      String name = systemTypeName(type, true);
      if (name != null) {
         return type.isArray() ? name + "[]" : name;
      }
      name = shortName(getCsharpTypeName(type, ArrayTypenameFlag.True, ReflectedTypenameFlag.False),
                       type.getObject(), obj);
      return type.isEnum() && type.isOptional() && !type.isArray() ? name + "?" : name;
   }

   private String shortName(String typeName, EvdatixType.Object named, EvdatixType.Object enclosing)
   {
      return named == null ? typeName : qualifyOnlyAsNecessary(typeName, named, _namespace, enclosing);
   }
}
