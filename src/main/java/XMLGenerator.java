/*
 * Writes one XML file that describes the model types from the annotation processing environment as
 * they stand in the target version. The constructor takes its settings from the option map;
 * process() then runs the check-and-collect visitor over the type declarations, gathers the model
 * types to write, runs the name-conflict checks and writes nothing if any error was counted.
 * emitType writes each type with its members, emitProperty and emitMethod write the members, and
 * typeName gives each TypeMirror its XML type name. versionRef and memberVersionRef add the
 * versionId attributes, and indent/unindent keep the nesting level that emitIndentedLine writes
 * at.
 */
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.EnumConstantDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MemberDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.type.VoidType;
import com.sun.mirror.util.SimpleTypeVisitor;

import java.io.File;
import java.io.PrintWriter;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import evdatix.optional;

/**
 * Writes an XML description of the model as seen in the target version: each managed object,
 * data object and enum type with its base type, properties, methods, parameters, faults and enum
 * values. -Axml=&lt;file&gt; writes it for the target version; -Aversions-compat-filename=&lt;file&gt;
 * writes one per previous version for backward-compatibility checks.
 *
 * Options (the -Axml- group, or the versions options for the compatibility files):
 * <pre>
 *   ""                     the file name
 *   output-dir             the directory it is written to
 *   changing-dir           the directory of the changing-version file (see isChangingRequested)
 *   show-internal-decls    true: @internal declarations are written too (default false)
 *   emit-version-id-refs   false: no version attribute (default true)
 * </pre>
 */
public class XMLGenerator extends BaseXMLGenerator {
   private final String _filename;
   /**
    * On by default; any value other than "true", ignoring case, turns it off, because the
    * constructor reads it with Boolean.parseBoolean.
    */
   private boolean _emitVersionIdRefs = true;

   public XMLGenerator(AnnotationProcessorEnvironment env, EvdatixApf evdatixApf,
                       Map<String, String> options) {
      super(env, evdatixApf);
      // The file name is the option stored under the empty key; other keys are read in the loop
      // below and unknown keys are ignored.
      _filename = options.get("");
      for (Map.Entry<String, String> entry : options.entrySet()) {
         String key = entry.getKey();
         String value = entry.getValue();
         if (key.equals("output-dir")) {
            _outputDirPath = value;
         } else if (key.equals("changing-dir")) {
            _changingDirPath = value;
         } else if (key.equals("show-internal-decls")) {
            // The option is the inverse of the field: only "true" shows internal declarations, and
            // any other value, such as "yes", hides them.
            _hideInternalDecls = !Boolean.parseBoolean(value);
         } else if (key.equals("emit-version-id-refs")) {
            _emitVersionIdRefs = Boolean.parseBoolean(value);
         }
      }
      // This is checked after the loop, so a missing name is reported even when every other option
      // is present.
      if (_filename == null) {
         _messager.printError("Required option -Axml is missing");
         throw new MissingRequiredOptionException("-Axml");
      }
   }

   @Override
   public void process() {
      // Resetting here means errors counted by an earlier call do not stop this run from writing.
      _errorCount = 0;
      CheckAndCollectVisitor checkAndCollectVisitor = new CheckAndCollectVisitor();
      checkAndCollectVisitor.InitCheckAndCollectVisitor(sourceOrderComparator);
      // Types are written in the order of their schema names, so the file does not depend on the
      // order of the sources.
      Map<String, TypeDeclaration> types = new TreeMap<String, TypeDeclaration>();
      for (TypeDeclaration td : _env.getTypeDeclarations()) {
         // Annotation types are neither checked nor written.
         if (td instanceof AnnotationTypeDeclaration) {
            continue;
         }
         // Every other declaration is visited, even ones that will not be written, so the conflict
         // checks below see every type.
         td.accept(checkAndCollectVisitor);
         if (EvdatixApf.isEvdatixType(td) && shouldGenerateFor(td, td)) {
            types.put(schemaTypeName(td), td);
         }
      }
      checkForTypeNameConflicts();
      checkForMethodNameConflicts();
      // Any error from the visitor or from the two conflict checks means the file is not created
      // at all.
      if (_errorCount != 0) {
         return;
      }

      // The level is reset so that the header starts at column zero even if earlier output left it
      // indented.
      _indentationLevel = 0;
      PrintWriter out = _evdatixApf.createTextFile(new File(_outputDirPath, _filename));
      emitIndentedLine(out, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
      Version target = VersionUtil.getTargetVersion();
      // The third placeholder is empty when version ids are off, and then the root element has no
      // versionId attribute.
      emitIndentedLine(out, "<evdatix namespace=\"%s\" version=\"%s\"%s>",
                       target.getNamespace(), target.getName(), versionRef(target));
      indent();
      for (TypeDeclaration td : types.values()) {
         emitType(out, td);
      }
      unindent();
      emitIndentedLine(out, "</evdatix>");
      out.close();
   }

   private void emitType(PrintWriter out, TypeDeclaration td) {
      String attrs = "name=\"" + schemaTypeName(td) + "\" evdatixName=\""
         + td.getQualifiedName() + "\"" + versionRef(_evdatixApf.getObject(td).getVersion());
      // An enum gets no base attribute and returns early; its values are written in source order,
      // and values hidden from the target version are skipped.
      if (td instanceof EnumDeclaration) {
         emitIndentedLine(out, "<enum %s>", attrs);
         indent();
         for (EnumConstantDeclaration ecd :
                 sortedDeclarations(((EnumDeclaration) td).getEnumConstants(), sourceOrderComparator)) {
            if (shouldGenerateFor(ecd, td)) {
               emitIndentedLine(out, "<value name=\"%s\"%s/>", ecd.getSimpleName(),
                                memberVersionRef(ecd, td));
            }
         }
         unindent();
         emitIndentedLine(out, "</enum>");
         return;
      }

      // Interfaces are always managed objects; any other type that reaches this point is treated
      // as a class, so the casts assume it is a ClassDeclaration.
      boolean managed = td instanceof InterfaceDeclaration
         || classIsManagedObjectType((ClassDeclaration) td);
      String element = managed ? "managedObject"
         : isFaultType((ClassDeclaration) td) ? "fault" : "dataObject";
      EvdatixType.Object base = _evdatixApf.getObject(td).getBaseObject();
      if (base != null) {
         attrs += " base=\"" + base.getWsdlName() + "\"";
      }
      emitIndentedLine(out, "<%s %s>", element, attrs);
      indent();
      // Fields and methods are merged into one set ordered by source position, so properties and
      // methods interleave as they were declared.
      SortedSet<MemberDeclaration> members =
         new TreeSet<MemberDeclaration>(sourceOrderComparator);
      members.addAll(td.getFields());
      members.addAll(td.getMethods());
      for (MemberDeclaration md : members) {
         if (!shouldGenerateFor(md, td)) {
            continue;
         }
         if (md instanceof FieldDeclaration) {
            emitProperty(out, md, ((FieldDeclaration) md).getType(), td);
         } else if (methodIsProperty((MethodDeclaration) md)) {
            emitProperty(out, md, ((MethodDeclaration) md).getReturnType(), td);
         } else {
            emitMethod(out, (MethodDeclaration) md, td);
         }
      }
      unindent();
      emitIndentedLine(out, "</%s>", element);
   }

   private void emitProperty(PrintWriter out, MemberDeclaration md, TypeMirror type,
                             TypeDeclaration context) {
      // The optional attribute appears only when the member carries @optional; otherwise it is
      // omitted rather than written as false.
      emitIndentedLine(out, "<property name=\"%s\" type=\"%s\"%s%s/>", evdatixName(md),
                       typeName(type), md.getAnnotation(optional.class) != null
                          ? " optional=\"true\"" : "",
                       memberVersionRef(md, context));
   }

   private void emitMethod(PrintWriter out, MethodDeclaration md, TypeDeclaration context) {
      // A method is listed under its WSDL operation name, and task="true" is added only when
      // isTaskMethod says so.
      emitIndentedLine(out, "<method name=\"%s\" returns=\"%s\"%s%s>", wsdlOperationName(md),
                       typeName(md.getReturnType()),
                       isTaskMethod(md) ? " task=\"true\"" : "", memberVersionRef(md, context));
      indent();
      for (ParameterDeclaration pd : md.getParameters()) {
         if (shouldGenerateFor(pd, context)) {
            emitIndentedLine(out, "<parameter name=\"%s\" type=\"%s\"%s/>", pd.getSimpleName(),
                             typeName(pd.getType()), pd.getAnnotation(optional.class) != null
                                ? " optional=\"true\"" : "");
         }
      }
      // Faults come straight from the throws clause; unlike parameters they are not filtered by
      // shouldGenerateFor.
      for (ReferenceType thrown : md.getThrownTypes()) {
         emitIndentedLine(out, "<fault type=\"%s\"/>", typeName(thrown));
      }
      unindent();
      emitIndentedLine(out, "</method>");
   }

   /**
    * When the version has an id, that id is written, otherwise its name: a version with a null id
    * and the name v2 gives ` versionId="v2"`. The result starts with a space so it can follow
    * other attributes directly.
    */
   private String versionRef(Version version) {
      if (!_emitVersionIdRefs || version == null) {
         return "";
      }
      String id = version.getVersionId();
      return " versionId=\"" + (id != null ? id : version.getName()) + "\"";
   }

   /**
    * The version of a member that has one of its own, else the empty string: the member has its
    * type's version.
    */
   private String memberVersionRef(Declaration d, TypeDeclaration context) {
      // A null version means the member has no version of its own, so no attribute is added and
      // readers take the enclosing type's version.
      Version version = _evdatixApf.getDeclarationVersion(d, context);
      return version == null ? "" : versionRef(version);
   }

   /**
    * The XML name of a type: a primitive's keyword, "string", "anyType", the schema name of a
    * model type (a qualified name for other Java types), and "[]" after an array's component.
    */
   private String typeName(TypeMirror type) {
      // The name is gathered in a StringBuilder because the anonymous visitor cannot assign to a
      // local variable of this method.
      final StringBuilder name = new StringBuilder();
      type.accept(new SimpleTypeVisitor() {
         public void visitPrimitiveType(PrimitiveType t) {
            name.append(t.toString());
         }

         public void visitVoidType(VoidType t) {
            name.append("void");
         }

         public void visitArrayType(ArrayType t) {
            // Arrays recurse on their component type, so String[][] becomes "string[][]".
            name.append(typeName(t.getComponentType())).append("[]");
         }

         public void visitDeclaredType(DeclaredType t) {
            if (_stringMirror.equals(t)) {
               name.append("string");
            } else if (_objectMirror.equals(t)) {
               name.append("anyType");
            } else {
               // Declared types that are not model types have no object here and are written by
               // their qualified Java name.
               EvdatixType.Object obj = _evdatixApf.getObject(t.getDeclaration());
               name.append(obj != null ? obj.getWsdlName() : t.toString());
            }
         }
      });
      return name.toString();
   }
}
