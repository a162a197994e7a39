import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Emits the GObject C headers (-Aheader-dir=<dir>): one header per top-level type, at the path the
 * C++ headers use, declaring each of its types and nested types as a C type of the GObject type
 * system. A data object is a derivable GObject with a constructor and a getter and setter per
 * property; a managed object is a derivable GObject stub with a function per method and per
 * property getter, which reports faults through a GError; an enum is a registered C enum. The
 * C names join the namespace and the class names: type EvdatixQueryPropertyCollector, functions
 * evdatix_query_property_collector_*, macro EVDATIX_QUERY_TYPE_PROPERTY_COLLECTOR. The built-in
 * types are not emitted; they and the invoke call of the stubs come from the runtime, whose
 * headers -Ac-include names. -Ac-api prefixes every function declaration.
 */
public class GObjectInterfaceEmitter extends CppEmitter
{
   // C types by EvdatixType.TypeId ordinal: VOID, BOOLEAN, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE,
   // STRING, DATETIME, URI, BINARY, ENUM, TYPENAME, PROPPATH, METHODNAME, MANAGED, DATA, ANY.
   // Enum, managed and data types are named after their object.
   private static final String[] C_TYPES = {
      "void", "gboolean", "gint8", "gint16", "gint32", "gint64", "gfloat", "gdouble", "gchar *",
      "GDateTime *", "gchar *", "GBytes *", null, "gchar *", "gchar *", "gchar *", null, null,
      "GValue *" };

   private final String _directory;

   GObjectInterfaceEmitter(EvdatixApf evdatixApf, String dir)
   {
      super(evdatixApf);
      _directory = dir;
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      for (EvdatixType.Object obj : objects) {
         if (!isBuiltin(obj)) {
            emitHeader(obj);
         }
      }
   }

   private void emitHeader(EvdatixType.Object obj)
   {
      String guard = prefix(obj).toUpperCase(java.util.Locale.ROOT) + "_H";
      beginFile(getHeaderFile(obj, _directory));
      emitFileHeader();
      emitLine("#ifndef " + guard);
      emitLine("#define " + guard);
      emitLine();
      emitLine("#include <glib-object.h>");
      emitIncludes();
      TreeSet<String> includes = new TreeSet<String>();
      for (EvdatixType.Object dep : obj.getHardDependencies()) {
         if (!isBuiltin(dep)) {
            includes.add(qq(getHeaderFile(dep, "")));
         }
      }
      for (String include : includes) {
         emitLine("#include " + include);
      }
      emitLine();
      emitLine("G_BEGIN_DECLS");
      emitLine();

      List<EvdatixType.Object> types = new ArrayList<EvdatixType.Object>();
      types.add(obj);
      for (EvdatixType.Object nested : EmitterUtils.allNestedTypes(obj)) {
         types.add(nested);
      }
      // Every struct type named here is declared first, so the prototypes may refer to any of them.
      TreeSet<String> declared = new TreeSet<String>();
      for (EvdatixType.Object type : types) {
         if (type.getKind() != EvdatixType.Object.Kind.Enum) {
            declared.add(cName(type));
         }
      }
      for (EvdatixType.Object dep : obj.getSoftDependencies()) {
         if (!isBuiltin(dep) && dep.getKind() != EvdatixType.Object.Kind.Enum) {
            declared.add(cName(dep));
         }
      }
      for (String name : declared) {
         emitLine("typedef struct _" + name + " " + name + ";");
      }
      for (EvdatixType.Object type : types) {
         if (type.getKind() == EvdatixType.Object.Kind.Enum) {
            emitEnum((EvdatixType.Enum) type);
         }
      }
      Set<EvdatixType.Object> emitted = new HashSet<EvdatixType.Object>();
      for (EvdatixType.Object type : types) {
         emitClass(type, types, emitted);
      }
      emitLine();
      emitLine("G_END_DECLS");
      emitLine();
      emitLine("#endif /* " + guard + " */");
      endFile();
   }

   private void emitEnum(EvdatixType.Enum obj)
   {
      emitComment(obj.getComment());
      emitLine("typedef enum {");
      indent();
      for (String value : obj.getValueList()) {
         emitLine(enumValueName(obj, value) + ",");
      }
      unindent();
      emitLine("} " + cName(obj) + ";");
      emitLine();
      emitLine(getApiDecl() + "GType " + prefix(obj) + "_get_type (void);");
      emitLine("#define " + typeMacro(obj) + " (" + prefix(obj) + "_get_type ())");
   }

   /**
    * Declares a data or managed object type after its base, where the base is in the same header.
    */
   private void emitClass(EvdatixType.Object obj, List<EvdatixType.Object> types,
                          Set<EvdatixType.Object> emitted)
   {
      if (obj.getKind() == EvdatixType.Object.Kind.Enum || !emitted.add(obj)) {
         return;
      }
      EvdatixType.Object base = obj.getBaseObject();
      if (types.contains(base)) {
         emitClass(base, types, emitted);
      }
      String name = cName(obj);
      String parent = parentName(obj);
      emitComment(obj.getComment());
      emitLine("#define " + typeMacro(obj) + " (" + prefix(obj) + "_get_type ())");
      emitLine("G_DECLARE_DERIVABLE_TYPE (" + name + ", " + prefix(obj) + ", " + module(obj) + ", "
               + snake(className(obj)).toUpperCase(java.util.Locale.ROOT) + ", " + parent + ")");
      emitLine("struct _" + name + "Class {");
      emitLine("   " + parent + "Class parent_class;");
      emitLine("};");
      emitLine();
      if (obj instanceof EvdatixType.ManagedObject) {
         EvdatixType.ManagedObject mo = (EvdatixType.ManagedObject) obj;
         for (EvdatixType.Property prop : mo.getPropertyList()) {
            emitLine(getApiDecl() + formatStubFunction(mo, prop.getAccessor()) + ";");
         }
         for (EvdatixType.Method method : mo.getMethodList()) {
            emitComment(method.getComment());
            emitLine(getApiDecl() + formatStubFunction(mo, method) + ";");
         }
      } else {
         emitLine(getApiDecl() + name + " *" + prefix(obj) + "_new (void);");
         for (EvdatixType.Property prop : obj.getPropertyList()) {
            emitComment(prop.getComment());
            emitLine(getApiDecl() + formatGetter(obj, prop) + ";");
            emitLine(getApiDecl() + formatSetter(obj, prop) + ";");
         }
      }
      emitLine();
   }

   /*
    * The names below are shared with GObjectImplementationEmitter.
    */

   static String snake(String camel)
   {
      return camel.replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                  .replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2").toLowerCase(java.util.Locale.ROOT);
   }

   /** The module of a type: its namespace, e.g. EVDATIX_QUERY. */
   static String module(EvdatixType.Object obj)
   {
      return snake(obj.getNamespace().replace(".", "_")).toUpperCase(java.util.Locale.ROOT);
   }

   /** The class names of the containers and of the type, e.g. PropertyCollectorFilterSpec. */
   static String className(EvdatixType.Object obj)
   {
      return join(obj.getContainerNameList(), "") + obj.getClassName();
   }

   /** The C type name, e.g. EvdatixQueryPropertyCollectorFilterSpec. */
   static String cName(EvdatixType.Object obj)
   {
      return obj.getNamespace().replace(".", "") + className(obj);
   }

   /** The prefix of the type's functions, e.g. evdatix_query_property_collector_filter_spec. */
   static String prefix(EvdatixType.Object obj)
   {
      return (module(obj) + "_").toLowerCase(java.util.Locale.ROOT) + snake(className(obj));
   }

   /** The GType macro, e.g. EVDATIX_QUERY_TYPE_PROPERTY_COLLECTOR_FILTER_SPEC. */
   static String typeMacro(EvdatixType.Object obj)
   {
      return module(obj) + "_TYPE_" + snake(className(obj)).toUpperCase(java.util.Locale.ROOT);
   }

   /**
    * The function of a member, prefix_member, where that is not one of the functions the GObject
    * type itself has; else it takes a trailing '_' (prefix_get_type_ for a property "type").
    */
   static String function(EvdatixType.Object obj, String member)
   {
      String name = snake(member);
      return prefix(obj) + "_" + (GOBJECT_FUNCTIONS.contains(name) ? name + "_" : name);
   }

   private static final List<String> GOBJECT_FUNCTIONS =
      Arrays.asList("get_type", "init", "class_init", "new", "get_instance_private");

   static String enumValueName(EvdatixType.Enum obj, String value)
   {
      return (prefix(obj) + "_" + snake(value)).toUpperCase(java.util.Locale.ROOT);
   }

   /** The C type of the parent: the base object's, or GObject for a root. */
   static String parentName(EvdatixType.Object obj)
   {
      return obj.getBaseObject() == null ? "GObject" : cName(obj.getBaseObject());
   }

   /** Whether the C type of a value is a pointer. */
   static boolean isPointer(EvdatixType type)
   {
      return cType(type).endsWith("*");
   }

   /** The C type of a value: arrays are GPtrArray of pointers or GArray of values. */
   static String cType(EvdatixType type)
   {
      String element;
      EvdatixType.Object obj = type.getObject();
      if (type.isLink()) {
         element = "gchar *";
      } else if (C_TYPES[type.getTypeId().ordinal()] != null) {
         element = C_TYPES[type.getTypeId().ordinal()];
      } else if (obj == null) {
         element = "GObject *";
      } else {
         element = cName(obj) + (type.isEnum() ? "" : " *");
      }
      if (!type.isArray()) {
         return element;
      }
      return element.endsWith("*") ? "GPtrArray *" : "GArray *";
   }

   static String formatGetter(EvdatixType.Object obj, EvdatixType.Property prop)
   {
      return formatDecl(cType(prop.getType()), function(obj, "get_" + snake(prop.getName())))
         + " (" + cName(obj) + " *self)";
   }

   static String formatSetter(EvdatixType.Object obj, EvdatixType.Property prop)
   {
      return "void " + function(obj, "set_" + snake(prop.getName())) + " (" + cName(obj)
         + " *self, " + formatDecl(cType(prop.getType()), "value") + ")";
   }

   /**
    * A stub function: the object, the parameters, and the GError that receives a fault.
    */
   static String formatStubFunction(EvdatixType.ManagedObject obj, EvdatixType.Method method)
   {
      ArrayList<String> params = new ArrayList<String>();
      params.add(cName(obj) + " *self");
      for (EvdatixType.Parameter param : method.getParameterList()) {
         params.add(formatDecl(cType(param.getType()), snake(param.getName())));
      }
      params.add("GError **error");
      return formatDecl(cType(resultType(method)), function(obj, method.getName()))
         + " (" + join(params, ", ") + ")";
   }
}
