/*
 * Writes the GObject C source that implements the types the headers declare, with every C name
 * taken from GObjectInterfaceEmitter's static helpers so both files agree. emitObjects includes
 * one header per non-built-in object, then emits the enums, then the data objects, then the
 * managed objects. An enum gets a get_type function that registers it once. A data object gets a
 * private struct, its type definition and its accessors. A managed object gets stubs that box
 * their arguments in GValues, call the root type's invoke function with the method's wire name,
 * and unbox the result.
 */
import java.util.ArrayList;

/**
 * Emits the GObject C implementation (-Ac=<file>) of the types GObjectInterfaceEmitter declares:
 * the registration of each enum, each data object's type with its properties held in private
 * instance data, and each managed object's stub type whose functions box the arguments in GValues
 * and call the runtime's invoke function of the root managed type (evdatix_managed_object_invoke
 * for evdatix.ManagedObject) with the method's wire name. The headers are included by their path
 * under the header directory; -Ac-include adds the runtime's.
 */
public class GObjectImplementationEmitter extends CppEmitter
{
   // GValue type and accessor suffix by EvdatixType.TypeId ordinal, as for the C types; null where
   // the type comes from the object.
   private static final String[] GTYPES = {
      null, "G_TYPE_BOOLEAN", "G_TYPE_CHAR", "G_TYPE_INT", "G_TYPE_INT", "G_TYPE_INT64",
      "G_TYPE_FLOAT", "G_TYPE_DOUBLE", "G_TYPE_STRING", "G_TYPE_DATE_TIME", "G_TYPE_STRING",
      "G_TYPE_BYTES", null, "G_TYPE_STRING", "G_TYPE_STRING", "G_TYPE_STRING", null, null,
      "G_TYPE_VALUE" };
   /**
    * Indexed the same way as GTYPES. Each entry completes the names g_value_set_, g_value_get_ and
    * g_value_dup_, so ENUM maps to "enum" and MANAGED and DATA map to "object".
    */
   private static final String[] GVALUE_SUFFIXES = {
      null, "boolean", "schar", "int", "int", "int64", "float", "double", "string", "boxed",
      "string", "boxed", "enum", "string", "string", "string", "object", "object", "boxed" };

   GObjectImplementationEmitter(EvdatixApf evdatixApf, String filename)
   {
      super(evdatixApf, filename);
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      emitFileHeader();
      emitLine("#include <glib-object.h>");
      emitIncludes();
      for (EvdatixType.Object obj : objects) {
         if (!isBuiltin(obj)) {
            // An empty directory gives the header's path relative to the header directory, as the
            // doc comment describes.
            emitLine("#include " + qq(getHeaderFile(obj, "")));
         }
      }
      // The enums, data objects and managed objects are emitted in three separate passes, in that
      // order.
      CppImplementationEmitter.EvdatixObjects all =
         new CppImplementationEmitter.EvdatixObjects(objects);
      for (EvdatixType.Enum obj : all.getEnums()) {
         emitEnum(obj);
      }
      for (EvdatixType.DataObject obj : all.getDataObjects()) {
         emitDataObject(obj);
      }
      for (EvdatixType.ManagedObject obj : all.getManagedObjects()) {
         emitManagedObject(obj);
      }
      endFile();
   }

   private void emitEnum(EvdatixType.Enum obj)
   {
      String prefix = GObjectInterfaceEmitter.prefix(obj);
      emitLine();
      emitLine("GType");
      emitLine(prefix + "_get_type (void)");
      emitLine("{");
      indent();
      // The static type keeps its value between calls, so the registration below runs only on the
      // first call.
      emitLine("static GType type = 0;");
      emitLine("static const GEnumValue values[] = {");
      for (String value : obj.getValueList()) {
         String name = GObjectInterfaceEmitter.enumValueName(obj, value);
         // Each GEnumValue holds the C constant as its value, the constant's own name, and the
         // EVDATIX value as its nick.
         emitLine("   { " + name + ", " + qq(name) + ", " + qq(value) + " },");
      }
      // g_enum_register_static reads the table until this all-zero entry, so it must stay last.
      emitLine("   { 0, NULL, NULL }");
      emitLine("};");
      emitLine("if (type == 0) {");
      emitLine("   type = g_enum_register_static (" + qq(GObjectInterfaceEmitter.cName(obj))
               + ", values);");
      emitLine("}");
      emitLine("return type;");
      unindent();
      emitLine("}");
   }

   /**
    * The type definition, with the init functions a GObject type needs.
    */
   private void emitTypeDefinition(EvdatixType.Object obj, boolean withPrivate)
   {
      String name = GObjectInterfaceEmitter.cName(obj);
      String prefix = GObjectInterfaceEmitter.prefix(obj);
      EvdatixType.Object base = obj.getBaseObject();
      // The _WITH_PRIVATE form also defines prefix_get_instance_private, which the data object
      // accessors call. A root type derives from G_TYPE_OBJECT.
      emitLine("G_DEFINE_TYPE" + (withPrivate ? "_WITH_PRIVATE (" : " (") + name + ", " + prefix
               + ", " + (base == null ? "G_TYPE_OBJECT" : GObjectInterfaceEmitter.typeMacro(base))
               + ")");
      emitLine();
      // G_DEFINE_TYPE refers to both init functions, so they are emitted even though they are
      // empty.
      emitLine("static void " + prefix + "_class_init (" + name + "Class *klass) {}");
      emitLine("static void " + prefix + "_init (" + name + " *self) {}");
   }

   private void emitDataObject(EvdatixType.DataObject obj)
   {
      String name = GObjectInterfaceEmitter.cName(obj);
      String prefix = GObjectInterfaceEmitter.prefix(obj);
      emitLine();
      // The private struct is emitted only when there are properties, because an empty struct is
      // not valid standard C.
      boolean withPrivate = obj.hasProperties();
      if (withPrivate) {
         emitLine("typedef struct {");
         for (EvdatixType.Property prop : obj.getPropertyList()) {
            emitLine("   " + formatDecl(GObjectInterfaceEmitter.cType(prop.getType()),
                                        snake(prop)) + ";");
         }
         emitLine("} " + name + "Private;");
         emitLine();
      }
      emitTypeDefinition(obj, withPrivate);
      emitFunction(name + " *" + prefix + "_new (void)",
                   "return g_object_new (" + GObjectInterfaceEmitter.typeMacro(obj) + ", NULL);");
      // Every accessor starts with this statement, so its parameter must be named self, as
      // formatGetter and formatSetter name it.
      String priv = name + "Private *priv = " + prefix + "_get_instance_private (self);";
      for (EvdatixType.Property prop : obj.getPropertyList()) {
         String field = "priv->" + snake(prop);
         emitFunction(GObjectInterfaceEmitter.formatGetter(obj, prop), priv, "return " + field + ";");
         emitFunction(GObjectInterfaceEmitter.formatSetter(obj, prop), priv, field + " = value;");
      }
   }

   /**
    * Emits the signature, then the body in braces, with each statement on its own line indented
    * three spaces.
    */
   private void emitFunction(String signature, String... statements)
   {
      emitLine();
      emitLine(signature);
      emitLine("{");
      for (String statement : statements) {
         emitLine("   " + statement);
      }
      emitLine("}");
   }

   private void emitManagedObject(EvdatixType.ManagedObject obj)
   {
      emitLine();
      emitTypeDefinition(obj, false);
      // Walks the base chain to the root type, whose prefix names the one invoke function that
      // every stub in the hierarchy calls. For a root of evdatix.ManagedObject this gives
      // evdatix_managed_object_invoke.
      EvdatixType.Object root = obj;
      while (root.getBaseObject() != null) {
         root = root.getBaseObject();
      }
      String invoke = GObjectInterfaceEmitter.prefix(root) + "_invoke";
      // A property becomes a stub of its accessor method, exactly like an ordinal method.
      for (EvdatixType.Property prop : obj.getPropertyList()) {
         emitStubFunction(obj, prop.getAccessor(), invoke);
      }
      for (EvdatixType.Method method : obj.getMethodList()) {
         emitStubFunction(obj, method, invoke);
      }
   }

   private void emitStubFunction(EvdatixType.ManagedObject obj, EvdatixType.Method method,
                                 String invoke)
   {
      EvdatixType resultType = resultType(method);
      int count = method.getParameterList().size();
      emitLine();
      emitLine(GObjectInterfaceEmitter.formatStubFunction(obj, method));
      emitLine("{");
      indent();
      // Zero-length arrays are not valid C, so with no parameters no array is declared and NULL is
      // passed instead. With count 2 the line is "GValue params[2] = { G_VALUE_INIT, G_VALUE_INIT
      // };".
      if (count > 0) {
         ArrayList<String> inits = new ArrayList<String>();
         for (int i = 0; i < count; i++) {
            inits.add("G_VALUE_INIT");
         }
         emitLine("GValue params[" + count + "] = { " + join(inits) + " };");
      }
      if (!resultType.isVoid()) {
         emitLine("GValue result = G_VALUE_INIT;");
         emitLine(formatDecl(GObjectInterfaceEmitter.cType(resultType), "ret") + ";");
      }
      int index = 0;
      for (EvdatixType.Parameter param : method.getParameterList()) {
         // The post-increment gives each parameter the next slot in list order, so the values
         // reach invoke in the declared order.
         String value = "&params[" + index++ + "]";
         emitLine("g_value_init (" + value + ", " + gtype(param.getType()) + ");");
         emitLine("g_value_set_" + gvalueSuffix(param.getType()) + " (" + value + ", "
                  + GObjectInterfaceEmitter.snake(param.getName()) + ");");
      }
      emitLine(invoke + " (self, " + qq(method.getWsdlName()) + ", " + count + ", "
               + (count > 0 ? "params" : "NULL") + ", " + (resultType.isVoid() ? "NULL" : "&result")
               + ", error);");
      // Each parameter GValue is unset after the call to release what g_value_set_ stored in it.
      for (int i = 0; i < count; i++) {
         emitLine("g_value_unset (&params[" + i + "]);");
      }
      if (!resultType.isVoid()) {
         String suffix = gvalueSuffix(resultType);
         // A pointer result is duplicated so that ret keeps its own copy after result is unset
         // below. A plain value is read with get_.
         boolean owned = GObjectInterfaceEmitter.isPointer(resultType);
         // g_value_get_enum returns a gint, so a single enum result is cast to its C enum type.
         emitLine("ret = " + (resultType.isEnum() && !resultType.isArray() ?
                              "(" + GObjectInterfaceEmitter.cType(resultType) + ") " : "")
                  + "g_value_" + (owned ? "dup_" : "get_") + suffix + " (&result);");
         emitLine("g_value_unset (&result);");
         emitLine("return ret;");
      }
      unindent();
      emitLine("}");
   }

   private static String snake(EvdatixType.Property prop)
   {
      return GObjectInterfaceEmitter.snake(prop.getName());
   }

   /** The GType of a value: arrays are boxed pointer or value arrays. */
   private static String gtype(EvdatixType type)
   {
      EvdatixType.Object obj = type.getObject();
      // Arrays are checked first because their GType is the container's whatever the element type
      // is. Links are strings. Otherwise the table is used, then the object's type macro, then
      // G_TYPE_OBJECT when the type has no object.
      if (type.isArray()) {
         return GObjectInterfaceEmitter.isPointer(type) ? "G_TYPE_PTR_ARRAY" : "G_TYPE_ARRAY";
      } else if (type.isLink()) {
         return "G_TYPE_STRING";
      } else if (GTYPES[type.getTypeId().ordinal()] != null) {
         return GTYPES[type.getTypeId().ordinal()];
      }
      return obj == null ? "G_TYPE_OBJECT" : GObjectInterfaceEmitter.typeMacro(obj);
   }

   private static String gvalueSuffix(EvdatixType type)
   {
      // Arrays are boxed GArray or GPtrArray values, matching the types that gtype gives them.
      if (type.isArray()) {
         return "boxed";
      }
      return type.isLink() ? "string" : GVALUE_SUFFIXES[type.getTypeId().ordinal()];
   }
}
