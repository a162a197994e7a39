import java.util.ArrayList;

/**
 * Emits the Java client binding (-Ajava-package=<package>) into the package's folder: a class per
 * type, named by its wire name, nested types included. A data object is a bean with a getter and
 * setter per property, a fault an exception, an enum a Java enum, and a managed object a stub
 * whose methods and property getters go through ManagedObjectStub.Adapter, the one interface the
 * client runtime implements; managed objects are passed by ManagedObjectReference. With
 * -Ajava-hide-internal-versions=true the binding leaves out @internal declarations.
 */
public class JtoolkitStubEmitter extends EvdatixEmitter
{
   // Java types by EvdatixType.TypeId ordinal: VOID, BOOLEAN, BYTE, SHORT, INT, LONG, FLOAT,
   // DOUBLE, STRING, DATETIME, URI, BINARY, ENUM, TYPENAME, PROPPATH, METHODNAME, MANAGED, DATA,
   // ANY. Enum and data types are the classes of their objects.
   private static final String[] JAVA_TYPES = {
      "void", "boolean", "byte", "short", "int", "long", "float", "double", "String",
      "java.util.Calendar", "String", "byte[]", null, "String", "String", "String",
      "ManagedObjectReference", null, "Object" };

   static final String STUB_BASE = "ManagedObjectStub";

   protected final String _package;

   JtoolkitStubEmitter(EvdatixApf evdatixApf, String javaPackage)
   {
      super(evdatixApf);
      _package = javaPackage;
   }

   @Override
   public boolean isBindingEmitter()
   {
      return true;
   }

   @Override
   public void processOptions()
   {
      setHideInternalDecls(
         "true".equals(_emitterOptions.get(JavaServerEmitter.HIDE_INTERNAL_VERSIONS)));
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      for (EvdatixType.Object obj : objects) {
         emitType(obj);
         for (EvdatixType.Object nested : EmitterUtils.allNestedTypes(obj)) {
            emitType(nested);
         }
      }
      emitRuntimeInterface();
   }

   private void emitType(EvdatixType.Object obj)
   {
      if (!shouldGenerateFor(obj)) {
         return;
      }
      if (obj instanceof EvdatixType.ManagedObject) {
         emitManagedObject((EvdatixType.ManagedObject) obj);
         return;
      }
      beginJavaFile(obj.getWsdlName());
      if (obj instanceof EvdatixType.Enum) {
         emitLine("public enum " + obj.getWsdlName() + " {");
         indent();
         emitLine(join(((EvdatixType.Enum) obj).getValueList()));
      } else {
         emitDataObject(obj);
      }
      unindent("}");
      endFile();
   }

   protected void beginJavaFile(String className)
   {
      beginFile(_package.replace('.', '/') + "/" + className + ".java");
      emitLine("// DO NOT modify, this class is auto-generated");
      emitLine("package " + _package + ";");
      emitLine();
   }

   private void emitDataObject(EvdatixType.Object obj)
   {
      EvdatixType.Object base = obj.getBaseObject();
      String extension = base != null ? "extends " + base.getWsdlName() :
         obj.isFault() ? "extends Exception" : "implements java.io.Serializable";
      emitLine("public class " + obj.getWsdlName() + " " + extension + " {");
      indent();
      ArrayList<EvdatixType.Property> props = new ArrayList<EvdatixType.Property>();
      for (EvdatixType.Property prop : obj.getPropertyList()) {
         if (shouldGenerateFor(obj, prop)) {
            props.add(prop);
            emitLine("private " + javaType(prop.getType()) + " " + prop.getName() + ";");
         }
      }
      for (EvdatixType.Property prop : props) {
         String type = javaType(prop.getType());
         String name = prop.getName();
         emitLine();
         emitLine("public " + type + " get" + capitalize(name) + "() { return " + name + "; }");
         emitLine("public void set" + capitalize(name) + "(" + type + " " + name + ") { this."
                  + name + " = " + name + "; }");
      }
   }

   /**
    * A managed object is a stub class, which derives from the stub of its base.
    */
   protected void emitManagedObject(EvdatixType.ManagedObject obj)
   {
      String name = obj.getWsdlName();
      EvdatixType.Object base = obj.getBaseObject();
      beginJavaFile(name);
      emitLine("public class " + name + " extends "
               + (base == null || isBuiltin(base) ? STUB_BASE : base.getWsdlName()) + " {");
      indent();
      emitLine("public " + name + "(" + STUB_BASE + ".Adapter adapter, ManagedObjectReference moRef) {"
               + " super(adapter, moRef); }");
      for (EvdatixType.Property prop : obj.getPropertyList()) {
         if (shouldGenerateFor(obj, prop)) {
            String type = javaType(prop.getType());
            emitLine();
            emitLine("public " + type + " get" + capitalize(prop.getName()) + "() { return (" + type
                     + ") getAdapter().getProperty(getMoRef(), " + qq(prop.getName()) + "); }");
         }
      }
      for (EvdatixType.Method method : obj.getMethodList()) {
         if (shouldGenerateFor(obj, method)) {
            String call = "getAdapter().invoke(getMoRef(), " + qq(method.getWsdlName()) + ", "
               + formatArguments(method) + ")";
            String type = javaType(resultType(method));
            emitLine();
            emitLine("public " + type + " " + method.getName() + formatParameters(method, null)
                     + formatThrows(method) + " {");
            emitLine("   " + (type.equals("void") ? call : "return (" + type + ") " + call) + ";");
            emitLine("}");
         }
      }
      unindent("}");
      endFile();
   }

   /**
    * The stubs' base class and the interface of the runtime that reaches the server.
    */
   protected void emitRuntimeInterface()
   {
      beginJavaFile(STUB_BASE);
      emitLine("public class " + STUB_BASE + " {");
      indent();
      emitLine("/** Implemented by the client runtime; a method's faults are thrown as they are. */");
      emitLine("public interface Adapter {");
      emitLine("   Object invoke(ManagedObjectReference moRef, String method, Object[] args);");
      emitLine("   Object getProperty(ManagedObjectReference moRef, String property);");
      emitLine("}");
      emitLine();
      emitLine("private final Adapter adapter;");
      emitLine("private final ManagedObjectReference moRef;");
      emitLine();
      emitLine("public " + STUB_BASE + "(Adapter adapter, ManagedObjectReference moRef) {");
      emitLine("   this.adapter = adapter;");
      emitLine("   this.moRef = moRef;");
      emitLine("}");
      emitLine();
      emitLine("public Adapter getAdapter() { return adapter; }");
      emitLine("public ManagedObjectReference getMoRef() { return moRef; }");
      unindent("}");
      endFile();
   }

   /**
    * The parameter list of a method, after a first parameter where one is given.
    */
   protected String formatParameters(EvdatixType.Method method, String first)
   {
      ArrayList<String> params = new ArrayList<String>();
      if (first != null) {
         params.add(first);
      }
      for (EvdatixType.Parameter param : method.getParameterList()) {
         if (shouldGenerateFor(param)) {
            params.add(javaType(param.getType()) + " " + param.getName());
         }
      }
      return "(" + join(params) + ")";
   }

   private String formatArguments(EvdatixType.Method method)
   {
      ArrayList<String> args = new ArrayList<String>();
      for (EvdatixType.Parameter param : method.getParameterList()) {
         if (shouldGenerateFor(param)) {
            args.add(param.getName());
         }
      }
      return "new Object[] {" + (args.isEmpty() ? "" : " " + join(args) + " ") + "}";
   }

   protected static String formatThrows(EvdatixType.Method method)
   {
      ArrayList<String> faults = new ArrayList<String>();
      for (EvdatixType.DataObject fault : method.getFaultList()) {
         faults.add(fault.getWsdlName());
      }
      return faults.isEmpty() ? "" : " throws " + join(faults);
   }

   /**
    * The Java type of a value; an optional single primitive is boxed, a link holds the key.
    */
   protected static String javaType(EvdatixType type)
   {
      String name = JAVA_TYPES[type.getTypeId().ordinal()];
      if (type.isLink()) {
         name = "String";
      } else if (name == null) {
         name = type.getObject() == null ? "DataObject" : type.getObject().getWsdlName();
      } else if (type.isOptional() && !type.isArray() && name.matches("[a-z]+")
                 && !type.isVoid()) {
         name = name.equals("int") ? "Integer" : capitalize(name);
      }
      return type.isArray() ? name + "[]" : name;
   }
}
