import java.util.ArrayList;
import java.util.regex.Pattern;

import evdatix.DynamicData;

public abstract class CppEmitter extends EvdatixEmitter
{
   private String _namespace = "";
   private ArrayList<String> _includeList;
   private String _apiDecl = "";
   private String _apiName;

   CppEmitter(EvdatixApf evdatixApf)
   {
      super(evdatixApf);
   }

   CppEmitter(EvdatixApf evdatixApf, String filename)
   {
      super(evdatixApf, filename);
   }

   public ArrayList<String> getIncludeList()
   {
      return _includeList;
   }

   public String getApiDecl()
   {
      return _apiDecl;
   }
   public String getApiName()
   {
	   return _apiName;
   }

   @Override
   public void processOptions()
   {
      _includeList = new ArrayList<String>();

      String value = _emitterOptions.get("include");
      if (value != null) {
         initIncludeOptions(value);
      }

      value = _emitterOptions.get("api");
      if (value != null) {
          _apiDecl = value + " ";
    	  _apiName = value;
      }
   }

   private void initIncludeOptions(String value)
   {
      for (String header : value.split(",")) {
         // Do not include self
         if (header.equals(getFilename())) {
            continue;
         }
         // Add to front
         _includeList.add(0, header);
      }
   }

   @Override
   public boolean isBindingEmitter()
   {
      return true;
   }

   @Override
   public boolean nonDynamicEmitter()
   {
      return true;
   }

   protected String getModuleName(String extention)
   {
      String filename  = getFilename();
      int    end       = filename.lastIndexOf(extention);
      int    begin     = 0;
      String namespace = "";

      while (begin < end) {
         String name;

         int index = filename.indexOf('/', begin);
         if (index < 0) {
            index = end;
         }
         name = filename.substring(begin, index);
         namespace += capitalize(name);
         begin = index + 1;
      }

      return namespace;
   }

   @Override
   protected void beginFile(String filename)
   {
      super.beginFile(filename);
      _namespace = "";
   }

   protected void emitFileHeader()
   {
      emitLine("/******** AUTOMATICALLY GENERATED CODE - DO NOT EDIT ********/");
      emitLine();
   }

   protected String getNamespace()
   {
      return _namespace;
   }

   protected void setNamespace(String namespace)
   {
      if (!_namespace.equals(namespace)) {
         emitNamespaceFooter();
         _namespace = namespace;
         emitNamespaceHeader();
      }
   }

   private void emitNamespaceHeader()
   {
      if (_namespace.length() > 0) {
         emitLine();
         for (String ns : _namespace.split("[.]")) {
            emitLine("namespace " + ns + " {");
         }
         emitLine();
      }
   }

   private void emitNamespaceFooter()
   {
      if (_namespace.length() > 0) {
         emitLine();
         ArrayList<String> nsList = new ArrayList<String>();
         for (String ns : _namespace.split("[.]")) {
            nsList.add(0, ns);
         }
         for (String ns : nsList) {
            emitLine("} // namespace " + ns);
         }
         emitLine();
      }
   }

   protected String formatMethodDecl(EvdatixType.Method method)
   {
      return formatMethod(method, null, false);
   }

   protected String formatAsyncMethodDecl(EvdatixType.Method method)
   {
      return formatMethod(method, null, true);
   }

   protected void emitMethodDecl(String methodDecl, String methodNameForTracing)
   {
      if (null != methodNameForTracing) {
           emitPartial("APIAUDIT(\"" + methodNameForTracing + "\", ");
           emitPartial( methodDecl);
           emitPartial(")");
      } else {
           emitPartial( methodDecl);
      }
   }

   protected void emitFunctionDecl(String functionDecl, String functionNameForTracing)
   {
      if (null != functionNameForTracing) {
           emitPartial("APIAUDITFUNCTION(\"" + functionNameForTracing + "\", ");
           emitPartial( functionDecl);
           emitPartial(")");
      } else {
           emitPartial( functionDecl);
      }
   }

   protected void emitMethodDef(EvdatixType.Method method, String className)
   {
      emitPartial(formatMethod(method, className, false));
   }

   protected void emitMethodDef(EvdatixType.Method method, String className, boolean isAsync)
   {
      emitPartial(formatMethod(method, className, isAsync));
   }

   private String formatMethod(EvdatixType.Method method, String className, boolean isAsync)
   {
      String typeString, nameString;
      ArrayList<String> parameterList = new ArrayList<String>();

      for (EvdatixType.Field parameter : method.getParameterList()) {
         nameString = parameter.getName();
         typeString = getInParamString(parameter.getType());
         parameterList.add(formatDecl(typeString, nameString));
      }

      if (isAsync) {
         typeString = "void";
         parameterList.add("const Vmomi::Stub::CompletionFunctor& func");
         parameterList.add("Vmacore::Ref<Vmacore::System::ScheduledItem>& si");
      } else {
         EvdatixType returnType = (method.isTask()) ?
                 EvdatixType.Method.taskReturnType() : method.getReturnType();
         if (returnType.isVoid()) {
            typeString = "void";
         } else if (returnType.isPrimitive() && !returnType.isArray()) {
            typeString = getMethodReturnString(returnType);
         } else {
            // Non-primitive results are returned through an out parameter
            typeString = "void";
            nameString = "result /* OUT */";
            parameterList.add(formatDecl(getOutParamString(returnType), nameString));
         }
      }

      nameString = capitalize(method.getName());

      String string;
      if (className == null) {
         string = formatDecl(typeString, nameString) +
                  "(" + join(parameterList, ", ") + ")";
      } else {
         string = typeString + getLineSeparator() +
                  className + "::" + nameString +
                  "(" + join(parameterList, ", ") + ")";
      }
      return string;
   }

   protected static String formatDecl(String typeString, String declString)
   {
      /* Hack to suppress white space for pointer types. */
      return typeString + (typeString.endsWith("*") ? "" : " ") + declString;
   }

   protected static String formatTemplate(String template, String parameter)
   {
      if (parameter.endsWith(">") || parameter.startsWith("::")) {
         return template + "< " + parameter + " >";
      }
      return template + "<" + parameter + ">";
   }

   protected static String formatPrefix(EvdatixType evdatixType)
   {
      switch (evdatixType.getTypeId()) {
      case BOOLEAN: return "Bool";
      case BYTE: return "Byte";
      case SHORT: return "Short";
      case INT: return "Int";
      case LONG: return "Long";
      case FLOAT: return "Float";
      case DOUBLE: return "Double";
      case STRING: return "String";
      case DATETIME: return "DateTime";
      case TYPENAME: return "TypeName";
      case METHODNAME: return "MethodName";
      case PROPPATH: return "PropertyPath";
      case URI: return "Uri";
      case BINARY: return "Binary";
      case ANY: return "Any";
      case MANAGED: if (evdatixType.getObject() == null) {
                       return "EvdatixManagedObject";
                    } /* ... else fall-through */
      case ENUM:
         return formatPrefix(evdatixType.getObject());
      case DATA:
         return evdatixType.isLink() ?
            "String" :
            formatPrefix(evdatixType.getObject());
      default:
         throw new RuntimeException("Invalid type");
      }
   }

   protected static String formatPrefix(EvdatixType.Object evdatixTypeInfo)
   {
      StringBuffer prefixBuffer = new StringBuffer("");
      String evdatixTypeName = evdatixTypeInfo.getQualifiedEvdatixType();
      for (String prefix : evdatixTypeName.split("[.]")) {
         prefixBuffer.append(capitalize(prefix));
      }
      return prefixBuffer.toString();
   }

   protected static String formatType(EvdatixType evdatixType)
   {
      return "g" + formatPrefix(evdatixType) + "TypeInfo";
   }

   protected static String formatType(EvdatixType.Object evdatixTypeInfo)
   {
      return "g" + formatPrefix(evdatixTypeInfo) + "TypeInfo";
   }

   protected static String formatMethodObjects(EvdatixType.ManagedObject evdatixTypeInfo)
   {
      return "g" + formatPrefix(evdatixTypeInfo) + "MethodObjects";
   }

   protected static String formatTypePtr(EvdatixType evdatixType)
   {
      if (evdatixType.isVoid()) {
         return "NULL";
      } else {
         return "&" + formatType(evdatixType);
      }
   }

   protected static String formatTypePtr(EvdatixType.Object evdatixTypeInfo)
   {
      return "&" + formatType(evdatixTypeInfo);
   }

   protected static ArrayList<String> getPropArgList(EvdatixType.Object dataObject)
   {
      ArrayList<String> propArgList = new ArrayList<String>();

      if (!dataObject.getQualifiedEvdatixType().equals(DynamicData.class.getName())) {
         for (EvdatixType.Property property : dataObject.getPropertyList()) {
            // Skip faultCause and faultMessage
            if (shouldSkipPropInConstructor(dataObject, property))
               continue;
            propArgList.add(getFormalName(property));
         }
      }

      EvdatixType.Object baseObject = dataObject.getBaseObject();
      if (baseObject != null &&
          baseObject.getKind() == EvdatixType.Object.Kind.DataObject) {
         propArgList.addAll(0, getPropArgList(baseObject));
      }

      return propArgList;
   }

   protected static ArrayList<String> getPropDeclList(EvdatixType.Object dataObject)
   {
      ArrayList<String> propDeclList = new ArrayList<String>();

      if (!dataObject.getQualifiedEvdatixType().equals(DynamicData.class.getName())) {
         for (EvdatixType.Property property : dataObject.getPropertyList()) {
            // Skip faultCause and faultMessage
            if (shouldSkipPropInConstructor(dataObject, property))
               continue;
            String name       = getFormalName(property);
            EvdatixType    evdatixType  = property.getType();
            String type       = getInParamString(evdatixType);
            propDeclList.add(formatDecl(type, name));
        }
      }

      EvdatixType.Object baseObject = dataObject.getBaseObject();
      if (baseObject != null &&
          baseObject.getKind() == EvdatixType.Object.Kind.DataObject) {
         propDeclList.addAll(0, getPropDeclList(baseObject));
      }

      return propDeclList;
   }

   protected static ArrayList<EvdatixType.Property> getConstructorProperties(EvdatixType.Object object)
   {
      ArrayList<EvdatixType.Property> propList = new ArrayList<EvdatixType.Property>();
      if (object != null && object.getKind() == EvdatixType.Object.Kind.DataObject &&
          !object.getQualifiedEvdatixType().equals(DynamicData.class.getName())) {
         for (EvdatixType.Property property : object.getPropertyList()) {
              // Skip faultCause and faultMessage
              if (shouldSkipPropInConstructor(object, property))
                 continue;
              propList.add(property);
         }
      }
      return propList;
   }

   protected static ArrayList<EvdatixType.Property> getRecursiveConstructorProperties(EvdatixType.Object object)
   {
      ArrayList<EvdatixType.Property> propList = new ArrayList<EvdatixType.Property>();
      EvdatixType.Object baseObject = object.getBaseObject();
      if (baseObject != null &&
          baseObject.getKind() == EvdatixType.Object.Kind.DataObject) {
         propList.addAll(getRecursiveConstructorProperties(baseObject));
      }
      propList.addAll(getConstructorProperties(object));
      return propList;
   }

   protected static String getMemberName(EvdatixType.Property property)
   {
      return "_" + property.getName();
   }

   protected static String getFormalName(EvdatixType.Property property)
   {
      return property.getName() + "_";
   }

   protected static String getTypeString(EvdatixType.TypeId typeId)
   {
      String typeString;
      switch(typeId) {
      case BOOLEAN:    typeString = "bool"; break;
      case BYTE:       typeString = "int8"; break;
      case SHORT:      typeString = "int16"; break;
      case INT:        typeString = "int32"; break;
      case LONG:       typeString = "int64"; break;
      case FLOAT:      typeString = "float"; break;
      case DOUBLE:     typeString = "double"; break;
      case STRING:     typeString = "Vmomi::String"; break;
      case DATETIME:   typeString = "Vmomi::DateTime"; break;
      case TYPENAME:   typeString = "Vmomi::TypeName"; break;
      case METHODNAME: typeString = "Vmomi::MethodName"; break;
      case PROPPATH:   typeString = "Vmomi::PropertyPath"; break;
      case URI:        typeString = "Vmomi::Uri"; break;
      case BINARY:     typeString = "Vmomi::Binary"; break;
      case VOID:       typeString = "void"; break;
      default:         throw new RuntimeException("C++ type unknown for non-primitive typeId");
      }
      return typeString;
   }

   protected static String getTypeString(EvdatixType evdatixType)
   {
      String typeName = getBaseTypeString(evdatixType);

      if (!evdatixType.isArray()) {
         if (evdatixType.isValue() && evdatixType.isOptional())
            typeName = formatTemplate("Optional", typeName);

         return typeName;
      }

      if (evdatixType.isValue())
         return formatTemplate("Vmomi::Array", typeName);

      return formatTemplate("Vmomi::DataArray", typeName);
   }

   protected static String getPeekTypeString(EvdatixType evdatixType)
   {
      String typeName = getBaseTypeString(evdatixType);

      if (evdatixType.isArray()) {
         if (evdatixType.isValue()) {
            typeName = formatTemplate("Vmomi::Array", typeName);
         } else  {
            typeName = formatTemplate("Vmomi::DataArray", typeName);
         }
      }

      return typeName;
   }

   protected static String getBaseTypeString(EvdatixType evdatixType)
   {
      if (evdatixType.isLink())
         return "Vmomi::String";
      if (evdatixType.isData() || evdatixType.isEnum())
         return getQualifiedClassName(evdatixType.getObject());
      if (evdatixType.isAny())
         return "Vmomi::Any";
      if (evdatixType.isManaged())
         return "Vmomi::MoRef";
      return getTypeString(evdatixType.getTypeId());
   }

   protected static String getDeclString(EvdatixType evdatixType)
   {
      return getDeclString(evdatixType, true);
   }

   protected static String getDeclString(EvdatixType evdatixType, boolean hasRef)
   {
      String typeName = getTypeString(evdatixType);
      if (evdatixType.isSingleValue()) {
         return typeName;
      }
      if (hasRef) {
         return formatTemplate("Ref", typeName);
      } else {
         return typeName + " *";
      }
   }

   protected static String getClassVariableDeclString(EvdatixType evdatixType)
   {
      String typeName = getTypeString(evdatixType);
      if (evdatixType.isSingleValue()) {
         return typeName;
      } else if (evdatixType.isArray()) {
         return formatTemplate("ArrayField", typeName);
      } else {
         return formatTemplate("Ref", typeName);
      }
   }

   protected static String getInParamString(EvdatixType evdatixType)
   {
      return getPropertyReturnOrInParamString(evdatixType);
   }

   protected static String getOutParamString(EvdatixType evdatixType)
   {
      String typeName = getTypeString(evdatixType);
      if (evdatixType.isPrimitive() && !evdatixType.isArray()) {
         throw new RuntimeException(
            "Tried to return a primitive as an out param");
      }
      if (evdatixType.isLink()) {
         throw new RuntimeException(
            "Tried to return a link as an out param");
      }
      return formatTemplate("Ref", typeName) + "&";
   }

   protected static String getPropertyReturnString(EvdatixType evdatixType)
   {
      return getPropertyReturnOrInParamString(evdatixType);
   }

   protected static String getMethodReturnString(EvdatixType evdatixType)
   {
      String typeName = getTypeString(evdatixType);
      if (evdatixType.isPrimitive() && !evdatixType.isArray()) {
         return typeName;
      } else {
         return typeName + " *";
      }
   }

   private static String getPropertyReturnOrInParamString(EvdatixType evdatixType)
   {
      String typeName = getTypeString(evdatixType);
      if (!evdatixType.isSingleValue()) {
         return typeName + " *";
      }
      if (evdatixType.isOptional() || evdatixType.isLink()) {
         return "const " + typeName + "&";
      }

      switch (evdatixType.getTypeId()) {
      case STRING:
      case DATETIME:
      case TYPENAME:
      case METHODNAME:
      case PROPPATH:
      case URI:
      case BINARY:
         return "const " + typeName + "&";
      default:
         return typeName;
      }
   }

   protected static String getGetPtrPropertyReturnString(EvdatixType evdatixType)
   {
      return getPeekTypeString(evdatixType) + " *";
   }

   protected static String getPeekPropertyReturnString(EvdatixType evdatixType)
   {
      return "const " + getPeekTypeString(evdatixType) + " *";
   }

   protected static String getSwapPropertyInParamString(EvdatixType evdatixType)
   {
      if (evdatixType.isSingleValue()) {
         return getTypeString(evdatixType) + " * const";
      } else {
         return "Ref< " + getTypeString(evdatixType) + " > * const";
      }
   }

   protected static String getFullClassName(EvdatixType.Object evdatixTypeInfo)
   {
      String className = evdatixTypeInfo.getClassName();
      if (evdatixTypeInfo.getContainer() != null) {
         className = join(evdatixTypeInfo.getContainerNameList(), "::") +
                     "::" + className;
      }
      return className;
   }

   protected static String getFullStubName(EvdatixType.ManagedObject evdatixTypeInfo)
   {
      String stubName = getStubName(evdatixTypeInfo);
      if (evdatixTypeInfo.getContainer() != null) {
         stubName = join(evdatixTypeInfo.getContainerNameList(), "::") +
                    "::" + stubName;
      }
      return stubName;
   }

   protected static String getQualifiedClassName(EvdatixType.Object evdatixTypeInfo)
   {
      return qualifyClassName(evdatixTypeInfo, getFullClassName(evdatixTypeInfo));
   }

   protected static String getStubName(EvdatixType.ManagedObject evdatixTypeInfo)
   {
      return evdatixTypeInfo.getClassName() + "Stub";
   }

   protected static String getHeaderFile(EvdatixType.Object evdatixTypeInfo,
                                         String directory)
   {
      return getHeaderFilePrefix(evdatixTypeInfo, directory) + ".h";
   }

   protected static String getHeaderFilePrefix(EvdatixType.Object evdatixTypeInfo,
                                               String directory)
   {
      if (evdatixTypeInfo.getContainer() != null) {
         evdatixTypeInfo = evdatixTypeInfo.getContainer();
      }
      String className = getQualifiedClassName(evdatixTypeInfo);
      if (className.startsWith("::")) {
         className = className.replaceFirst("::", "");
      }
      String header = className.replaceAll("::", "/");
      if (directory.length() > 0) {
         header = directory + "/" + header;
      }
      return header;
   }

   protected static String getQualifiedStubName(EvdatixType.ManagedObject evdatixTypeInfo)
   {
      return qualifyClassName(evdatixTypeInfo, getFullStubName(evdatixTypeInfo));
   }

   private static String qualifyClassName(EvdatixType.Object evdatixTypeInfo, String className)
   {
      String namespace = evdatixTypeInfo.getNamespace();
      if (namespace.length() > 0) {
         className = namespace.replace(".", "::") + "::" + className;
      }
      return "::" + className;
   }

   protected static boolean shouldSkipPropInConstructor(EvdatixType.Object object, EvdatixType.Property property)
   {
      if (object.isFault()) {
         // Skip faultCause and faultMessage
         if (getFormalName(property).equals("faultCause_") ||
             getFormalName(property).equals("faultMessage_"))
            return true;
      }
      return false;
   }

   protected void emitValidation(String object, int propIndex)
   {
      emitLine("DEBUG_ONLY(Vmomi::Validate(" + object + ", this, " + Integer.toString(propIndex) + "));");
   }

   protected void emitIncludes()
   {
      for (String include : getIncludeList()) {
         String string;
         if (include.charAt(0) == '"' || include.charAt(0) == '<') {
            string = include;
         } else {
            // Default to double-quoted includes
            string = qq(include);
         }
         emitLine("#include " + string);
      }
   }

   protected void emitComment(String comment)
   {
      emitComment(comment, null);
   }

   protected void emitComment(String comment, String supplemental)
   {
      emitGap();

      if (comment != null) {
         comment = comment.trim();
         if (comment.length() == 0) {
            comment = null;
         }
      }

      if (supplemental != null) {
         supplemental = supplemental.trim();
         if (supplemental.length() == 0) {
            supplemental = null;
         }
      }

      // Allow both but require at least one.
      Pattern genericEol = Pattern.compile("\r\n?|\n");
      if (comment != null || supplemental != null) {
         emitLine("/**");

         if (comment != null) {
            for (String line : genericEol.split(comment)) {
               emitLine(" * " + line);
            }
         }

         if (supplemental != null) {
            for (String line : genericEol.split(supplemental)) {
               emitLine(" * " + line);
            }
         }

         emitLine(" */");
      }
   }
}
