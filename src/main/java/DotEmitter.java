/*
 * Writes a Graphviz dot digraph of EVDATIX data and managed objects. processOptions turns the
 * emitter options into package filters and feature flags, so it must run before emitObjects.
 * emitObjects then writes one record node per included object, optionally followed by base-class
 * edges and property edges. IsIncluded gates every node and edge. Property edges point at numbered
 * record ports (d0, d1, …), so the port numbering in EmitNodeStructure and
 * EmitPropertyDependencies must stay in step.
 */
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DotEmitter extends EvdatixEmitter {

   private String _filename;

   private Set<String> _includePackageNames;
   private Set<String> _excludePackageNames;

   private boolean _includeProperties;
   private boolean _includeMethods;
   private boolean _includePropertyDependencies;
   private boolean _includeClassDependencies;

   DotEmitter(EvdatixApf evdatixApf, String filename)
   {
      super(evdatixApf);
      _filename = filename;
      _includePackageNames = new HashSet<String>();
      _excludePackageNames = new HashSet<String>();
   }

   public void processOptions()
   {
      for (Map.Entry<String, String> entry : _emitterOptions.entrySet()) {
         String key = entry.getKey();
         String value = entry.getValue();
         System.out.println(key + " " + value);

         if (key.equals("include")) {
            // Values are colon-separated package lists, so "a.b:c.d" adds both "a.b" and "c.d".
            // Repeated keys add to the same set.
            for (String s : value.split(":"))
               _includePackageNames.add(s);
         }
         if (key.equals("exclude")) {
            for (String s : value.split(":"))
               _excludePackageNames.add(s);
         }
         if (key.equals("options")) {
            // Each letter turns on one feature, independent of order: p properties, m methods, r
            // property edges, h base-class edges. For example, "pr" shows properties and their
            // arrows. Flags are only set here, never cleared.
            if (value.indexOf('p') != -1)
               _includeProperties = true;
            if (value.indexOf('m') != -1)
               _includeMethods = true;
            if (value.indexOf('r') != -1)
               _includePropertyDependencies = true;
            if (value.indexOf('h') != -1)
               _includeClassDependencies = true;
         }
      }
   }

   public void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      beginFile(_filename);
      emitLine("# Generated EVDATIX dot file");

      /* begin digraph */
      emitLine("digraph structs {");
      indent();
      emitLine("node[fontsize=10];");
      emitLine();

      // Each object's edges follow its own node, but dot accepts edges to nodes declared later, so
      // the order of objects does not matter.
      for (EvdatixType.Object obj : objects)
      {
         EmitNodeStructure(obj);

         if (_includeClassDependencies)
            EmitClassDependency(obj);

         if (_includePropertyDependencies)
            EmitPropertyDependencies(obj);


      }

      /* end digraph */
      unindent();
      emitLine("}");

      endFile();
   }

   String GetDotName(EvdatixType.Object obj)
   {
      // Dots are not allowed in plain dot identifiers, so "a.b.C" becomes "a_b_C".
      return obj.getQualifiedEvdatixType().replace('.', '_');
   }

   void EmitNodeStructure(EvdatixType.Object obj)
   {
      if (!IsIncluded(obj))
         return;

      String shape;
      String label;

      // Data objects get square-cornered records and managed objects get rounded Mrecords.
      shape = (obj instanceof EvdatixType.DataObject ? "record" : "Mrecord");

      if (_includeProperties == false && _includeMethods == false) {
         // With neither flag set, the label is just port d0 holding the class name.
         label = "\"<d0>" + obj.getFullClassName() + "\"";
      } else {
         StringBuffer sbuf = new StringBuffer();

         // The outer braces flip the record so its fields stack vertically, and the escaped quotes
         // keep the class name quoted inside the label.
         sbuf.append("\"{ <d0>\\\"" + obj.getFullClassName() + "\\\"");

         // Port d0 is the class name, so the property at list index i gets port d(i+1), the same
         // number EmitPropertyDependencies computes.
         int count = 1;
         if (_includeProperties) {
            for (EvdatixType.Property p : obj.getPropertyList()) {
               sbuf.append("|<d");
               sbuf.append(count++);
               sbuf.append("> ");
               sbuf.append(formatPrefix(p.getType()));
               sbuf.append(" ");
               sbuf.append(p.getName());
            }
         }

         if (_includeMethods && obj instanceof EvdatixType.ManagedObject) {
            EvdatixType.ManagedObject mo = (EvdatixType.ManagedObject)obj;

            // Method fields get no port, so they can never be edge endpoints.
            for (EvdatixType.Method m : mo.getMethodList()) {
               sbuf.append("|");
               sbuf.append(m.getName());
               sbuf.append("()");
            }
         }
         sbuf.append("}\"");

         label = sbuf.toString();
      }


      emitLine(GetDotName(obj) + "[label=" + label + " shape=" + shape + "];");

   }

   void EmitClassDependency(EvdatixType.Object obj)
   {
      if (!IsIncluded(obj))
         return;

      EvdatixType.Object parent = obj.getBaseObject();
      // Both ends must pass IsIncluded. Otherwise dot would invent a bare node for an undeclared
      // name.
      if (!(parent != null && IsIncluded(parent)))
         return;

      emitLine(GetDotName(obj) + " -> " + GetDotName(parent) + "[arrowhead=dot]");

   }

   void EmitPropertyDependencies(EvdatixType.Object obj)
   {
      if (!IsIncluded(obj))
         return;

      // count advances for every property, including skipped primitives, so it stays aligned with
      // the label ports. For properties (int x, Foo f), f's edge leaves port d2.
      int count = 1;
      for (EvdatixType.Property p : obj.getPropertyList()) {
         EvdatixType type = p.getType();

         if(type.isData() || type.isManaged()) { // skips primitive types such as boolean, int etc.
            EvdatixType.Object target = type.getObject();
            // Nested types (those with a container) get no incoming edges.
            if (IsIncluded(target) && target.getContainer() == null) {
               emitLine(GetDotName(obj) + ":d" + count + " -> " + GetDotName(target) + ":d0;");
            }
         }

         count++;
      }
   }

   boolean IsIncluded(EvdatixType.Object obj)
   {
      // Anything other than a data or managed object, such as an enum object, is never drawn.
      if (!(obj instanceof EvdatixType.DataObject ||
            obj instanceof EvdatixType.ManagedObject))
         return false;

      String pckName = obj.getPackage();

      // An empty include set admits every package. Exclusion is checked afterwards, so a package
      // in both sets is dropped.
      if (!_includePackageNames.isEmpty() &&
          !_includePackageNames.contains(pckName))
         return false;

      if (!_excludePackageNames.isEmpty() &&
          _excludePackageNames.contains(pckName))
         return false;

      return true;
   }


   protected String formatPrefix(EvdatixType type)
   {
      switch (type.getTypeId()) {
      case BOOLEAN:
         return "Bool";
      case BYTE:
         return "Byte";
      case SHORT:
         return "Short";
      case INT:
         return "Int";
      case LONG:
         return "Long";
      case FLOAT:
         return "Float";
      case DOUBLE:
         return "Double";
      case STRING:
         return "String";
      case DATETIME:
         return "DateTime";
      case TYPENAME:
         return "TypeName";
      case METHODNAME:
         return "MethodName";
      case PROPPATH:
         return "PropertyPath";
      case ANY:
         return "Any";

      case MANAGED:
         // A managed type with no object falls back to a fixed name; otherwise it shares the
         // enum/data path below.
         if (type.getObject() == null) {
            // anonymous managed object
            return "ManagedObject";
         }
         // fall through
      case ENUM:
      case DATA:
         return formatPrefix(type.getObject());

      default:
         // Ids not listed, such as URI or BINARY, end here.
         throw new RuntimeException("Invalid type");
      }
   }

   protected String formatPrefix(EvdatixType.Object obj)
   {
      // Concatenate the capitalized parts of the qualified EVDATIX name
      StringBuffer prefix = new StringBuffer("");
      String evdatixTypeName = obj.getQualifiedEvdatixType();
      // Each dot-separated part is passed through capitalize and joined without separators.
      for (String pkg : evdatixTypeName.split("[.]")) {
         prefix.append(capitalize(pkg));
      }
      return prefix.toString();
   }

}
