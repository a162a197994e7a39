import java.util.ArrayList;
import java.util.List;

public class PythonStubEmitter extends EvdatixEmitter
{
   private String _filename;

   PythonStubEmitter(EvdatixApf evdatixApf, String filename, boolean hide)
   {
      super(evdatixApf);
      _filename = filename;
      setHideInternalDecls(hide);
      setHideUndocumentedDecls(hide);
   }

   public boolean isBindingEmitter()
   { return true; }

   private String privqq(String privilegeId)
   {
      if (privilegeId == null) {
         return "None";
      }
      return (qq(privilegeId));
   }

   public void emitObjects(ArrayList<EvdatixType.Object> objs)
   {
      beginFile(_filename);
      emitLine("# ******* WARNING - AUTO GENERATED CODE - DO NOT EDIT *******");
      emitLine("from .VmomiSupport import CreateDataType, CreateManagedType," +
               " CreateEnumType, AddVersion, AddVersionParent, F_LINK," +
               " F_LINKABLE, F_OPTIONAL, F_SECRET");
      emitLine("from .VmomiSupport import newestVersions, stableVersions," +
               " publicVersions, oldestVersions");
      emitLine();
      for (Version version : VersionUtil.getVersions()) {
         if (!shouldEmitVersion(version)) {
            continue;
         }
         String versionId = version.getVersionId();
         emitLine("AddVersion(" +
                  qq(version.getName()) + ", " +
                  qq(version.getWsdlName()) + ", " +
                  qq(versionId == null ? "" : versionId) + ", " +
                  (VersionUtil.isDefault(version) ? "1" : "0") + ", " +
                  qq(_serviceUtil.schemaNamespaceId(version)) + ")");
      }
      for (Version version : VersionUtil.getVersions()) {
         if (!shouldEmitVersion(version)) {
            continue;
         }
         for (Version parent : VersionUtil.getVersions()) {
            if (VersionUtil.isAncestor(version, parent)) {
               emitLine("AddVersionParent(" +
                        qq(version.getName()) + ", " +
                        qq(parent.getName()) + ")");
            }
         }
      }
      VersionUtil.VersionsPack vPack = VersionUtil.getVersionsPack();
      emitLine();
      for (VersionUtil.VersionsPack.Pair version : vPack) {
        emitLine(version.label.toLowerCase(java.util.Locale.ROOT) + "Versions.Add(" + qq(version.version.getName()) + ")" );
      }
      emitLine();
      for (EvdatixType.Object obj : objs) {
         emitObject(obj);
      }
      endFile();
   }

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
      for (EvdatixType.Object no : obj.getNestedList()) {
         emitObject(no);
      }
   }

   private void emitManagedObject(EvdatixType.ManagedObject obj)
   {
      if (!shouldGenerateFor(obj)) {
         return;
      }
      String s = "CreateManagedType(";
      s += qq(obj.getQualifiedEvdatixType()) + ", ";
      s += qq(obj.getWsdlName()) + ", ";
      s += qq(obj.getBaseObject().getQualifiedEvdatixType()) + ", ";
      s += qq(obj.getVersion().getName()) + ", ";
      ArrayList<String> props = new ArrayList<String>();
      ArrayList<String> meths = new ArrayList<String>();
      for (EvdatixType.Property p : obj.getPropertyList()) {
         if (!shouldGenerateFor(obj, p)) {
            continue;
         }
         props.add("(" +
                   qq(p.getName()) + ", " +
                   qq(EmitterUtils.evdatixTypeName(p.getType())) + ", " +
                   qq(p.getVersion().getName()) + ", " +
                   fieldFlags(p.getType()) + ", " +
                   privqq(p.getPrivilegeId()) + ")");
      }
      for (EvdatixType.Method m : obj.getMethodList()) {
         if (!shouldGenerateFor(obj, m)) {
            continue;
         }
         String methodSpec = "(" + qq(m.getName()) + ", ";
         methodSpec += qq(m.getWsdlName()) + ", ";
         methodSpec += qq(m.getVersion().getName()) + ", ";
         // Parameters
         methodSpec += "(";
         for (EvdatixType.Parameter param : m.getParameterList()) {
            if (!shouldGenerateFor(param)) {
               continue;
            }
            methodSpec += "(" +
               qq(param.getName()) + ", " +
               qq(EmitterUtils.evdatixTypeName(param.getType())) + ", " +
               qq(param.getVersion().getName()) + ", " +
               fieldFlags(param.getType()) + ", " +
               privqq(param.getPrivilegeId()) + "),";
         }
         methodSpec += "), ";
         // Output parameter
         EvdatixType mt = m.getReturnType();
         EvdatixType et = m.isTask() && EvdatixType.Method.taskReturnType() != null ?
                        EvdatixType.Method.taskReturnType() : mt;
         methodSpec += "(" + fieldFlags(mt) + ", " +
                        qq(EmitterUtils.evdatixTypeName(et)) + ", " +
                        qq(EmitterUtils.evdatixTypeName(mt)) + "), ";
         // Privileges
         methodSpec += privqq(m.getPrivilegeId()) + ", ";
         // Faults
         List<EvdatixType.DataObject> fs = m.getFaultList();
         if (fs != null && fs.size() > 0) {
            methodSpec += "[";
            for (EvdatixType.Object fault : fs) {
               methodSpec += qq(fault.getQualifiedEvdatixType()) + ", ";
            }
            methodSpec += "]";
         } else {
            methodSpec += "None";
         }
         methodSpec += ")";
         meths.add(methodSpec);
      }
      if (props.size() > 0) {
         s += "[" + join(props, ", ") + "]";
      } else {
         s += "None";
      }
      s += ", ";
      if (meths.size() > 0) {
         s += "[" + join(meths, ", ") + "]";
      } else {
         s += "None";
      }
      s += ")";
      emitLine(s);
   }

   private void emitDataObject(EvdatixType.DataObject obj)
   {
      if (!shouldGenerateFor(obj)) {
         return;
      }
      String s = "CreateDataType(";
      s += qq(obj.getQualifiedEvdatixType()) + ", ";
      s += qq(obj.getWsdlName()) + ", ";
      s += qq(obj.getBaseObject().getQualifiedEvdatixType()) + ", ";
      s += qq(obj.getVersion().getName()) + ", ";
      ArrayList<String> props = new ArrayList<String>();
      for (EvdatixType.Property p : obj.getPropertyList()) {
         if (!shouldGenerateFor(obj, p)) {
            continue;
         }
         EvdatixType pt = p.getType();
         props.add("(" +
                   qq(p.getName()) + ", " +
                   qq(EmitterUtils.evdatixTypeName(pt)) + ", " +
                   qq(p.getVersion().getName()) + ", " +
                   fieldFlags(pt) + ")");
      }
      if (props.size() > 0) {
         s += "[" + join(props, ", ") + "]";
      } else {
         s += "None";
      }
      s += ")";
      emitLine(s);
   }

   private String fieldFlags(EvdatixType t)
   {
      ArrayList<String> f = new ArrayList<String>();
      if (t.isLink()) {
         f.add("F_LINK");
      }
      if (t.isLinkable()) {
         f.add("F_LINKABLE");
      }
      if (t.isOptional()) {
         f.add("F_OPTIONAL");
      }
      if (t.isSecret()) {
         f.add("F_SECRET");
      }
      String s = join(f, " | ");
      if (s.isEmpty()) {
         return "0";
      }
      return s;
   }

   private void emitEnum(EvdatixType.Enum obj)
   {
      if (!shouldGenerateFor(obj)) {
         return;
      }
      String s = "CreateEnumType(";
      s += qq(obj.getQualifiedEvdatixType()) + ", ";
      s += qq(obj.getWsdlName()) + ", ";
      s += qq(obj.getVersion().getName()) + ", ";
      ArrayList<String> items = new ArrayList<String>();
      for (String item : obj.getValueList()) {
         items.add(qq(item));
      }
      s += "[" + join(items, ", ") + "]";
      s += ")";
      emitLine(s);
   }

   private String wsdlName(EvdatixType t)
   {
      String result;
      switch (t.getTypeId()) {
      case BOOLEAN:
         result = "boolean";
         break;
      case BYTE:
         result = "byte";
         break;
      case SHORT:
         result = "short";
         break;
      case INT:
         result = "int";
         break;
      case LONG:
         result = "long";
         break;
      case FLOAT:
         result = "float";
         break;
      case DOUBLE:
         result = "double";
         break;
      case STRING:
         result = "string";
         break;
      case DATETIME:
         result = "dateTime";
         break;
      case TYPENAME:
         result = "TypeName";
         break;
      case METHODNAME:
         result = "MethodName";
         break;
      case PROPPATH:
         result = "PropertyPath";
         break;
      case URI:
         result = "anyURI";
         break;
      case BINARY:
         result = "binary";
         break;
      case ANY:
         result = "anyType";
         break;
      case VOID:
         result = "void";
         break;
      case ENUM:
      case MANAGED:
      case DATA:
         EvdatixType.Object obj = t.getObject();
         if (obj != null) {
            result = obj.getWsdlName();
         } else if (t.isData()) {
            result = "DataObject";
         } else {
            result = "ManagedObject";
         }
         break;
      default:
         throw new RuntimeException("Unexpected object type");
      }
      if (t.isArray()) {
         result = "ArrayOf" + capitalize(result);
      }
      return result;
   }

   private boolean shouldEmitVersion(Version version)
   {
      Version targetVersion = VersionUtil.getTargetVersion();
      if (targetVersion == null) {
         return true;
      }
      return VersionUtil.isAncestor(targetVersion, version);
   }
}
