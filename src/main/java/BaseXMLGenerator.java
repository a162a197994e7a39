import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.Messager;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.EnumConstantDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MemberDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.MirroredTypeException;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.util.SimpleDeclarationVisitor;
import com.sun.mirror.util.SimpleTypeVisitor;
import com.sun.mirror.util.SourcePosition;
import com.sun.mirror.util.Types;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import evdatix.data;
import evdatix.internal;
import evdatix.internalBefore;
import evdatix.link;
import evdatix.managed;
import evdatix.readonly;
import evdatix.task;
import evdatix.undocumented;
import evdatix.wsdlName;

/**
 * BaseXMLGenerator contains the code shared by the XML generators.
 */
public abstract class BaseXMLGenerator {
   /** An option was malformed. */
   static class OptionException extends RuntimeException {
      private String _option;

      public OptionException(String option) {
         _option = option;
      }

      public String getOption() {
         return _option;
      }
   }

   /** A required option was not provided */
   static class MissingRequiredOptionException extends OptionException {
      public MissingRequiredOptionException(String option) {
         super(option);
      }
   }

   /** An option was given an invalid value */
   static class InvalidOptionValueException extends OptionException {
      private String _value;

      public InvalidOptionValueException(String option, String value) {
         super(option);
         _value = value;
      }

      public String getValue() {
         return _value;
      }
   }

   // Types in these namespaces only get warnings for using @internal types.
   private static final String[] INTERNAL_NAMESPACES = {
      "vpx.",
      "vpxapi.",
      "integrity.",
   };

   /**
    * Handy pointers for consumers.
    */
   AnnotationProcessorEnvironment _env;
   EvdatixApf _evdatixApf;
   Types _typesUtil;
   Messager _messager;
   int _indentationLevel;
   int _errorCount;

   // Some frequently used DeclaredTypes for comparisons.
   DeclaredType _objectMirror;
   DeclaredType _stringMirror;
   DeclaredType _anyMirror;
   DeclaredType _managedObjectMirror;
   DeclaredType _dateTimeMirror;
   DeclaredType _propertyPathMirror;
   DeclaredType _typeNameMirror;
   DeclaredType _methodNameMirror;
   DeclaredType _uriMirror;
   DeclaredType _binaryMirror;

   // Some frequently used TypeDeclarations for comparisons.
   TypeDeclaration _objectDeclaration;
   TypeDeclaration _managedObjectDeclaration;
   TypeDeclaration _dataObjectDeclaration;
   // A declared ManagedObjectReference is left to the built-in schema type.
   TypeDeclaration _managedObjectReferenceDeclaration;
   TypeDeclaration _methodFaultDeclaration;
   TypeDeclaration _localizedMethodFaultDeclaration;
   TypeDeclaration _runtimeFaultDeclaration;
   TypeDeclaration _dynamicArrayDeclaration;
   TypeDeclaration _dynamicDataDeclaration;
   TypeDeclaration _dynamicPropertyDeclaration;
   TypeDeclaration _taskDeclaration;

   static Map<PrimitiveType.Kind, String> _primitiveTypeMap;

   /**
    * A map from schema type names to the type declarations that map to them.
    */
   Map<String, Set<TypeDeclaration>> _types;

   /**
    * A map from operation names to the method declarations that map to them.
    */
   Map<String, Set<MethodDeclaration>> _operations;

   // Various behaviors we may want to enable or disable.
   boolean _synthesizeArrayTypes = true;
   boolean _wrapArrayTypeParameters = false;
   boolean _importAutoPrepTypes = false;
   boolean _mapManagedObjectsToXsdString = false;
   boolean _addThisParameterToOperations = true;
   boolean _addRuntimeFaultToOPerations = true;
   /**
    * Suppresses any declarations marked with @internal.
    */
   boolean _hideInternalDecls = true;
   boolean _hideUndocumentedDecls = true;
   boolean _singleFault = false;

   boolean _needManagedObjectReferenceType;
   Set<TypeDeclaration> _declaredTypesNeedingArrayTypes;
   Set<PrimitiveType> _primitiveTypesNeedingArrayTypes;
   boolean _needStringArrayType;
   boolean _needAnyTypeArrayType;
   boolean _needDateTimeArrayType;
   boolean _needUriArrayType;
   boolean _needManagedObjectReferenceArrayType;
   boolean _needBinaryArrayType;

   private boolean _initialized = false;

   public BaseXMLGenerator(AnnotationProcessorEnvironment env, EvdatixApf evdatixApf)
      throws InvalidOptionValueException {
      _messager = env.getMessager();
      _env = env;
      _evdatixApf = evdatixApf;
      _typesUtil = env.getTypeUtils();

      // The flag is an instance field that starts false, so this block runs on every construction
      // and replaces the shared static _primitiveTypeMap each time.
      if (!_initialized) {
         _initialized = true;
         _objectMirror = getTypeMirror("java.lang.Object");
         _objectDeclaration = _objectMirror.getDeclaration();
         _stringMirror = getTypeMirror("java.lang.String");
         _anyMirror = getTypeMirror("evdatix.Any");
         _managedObjectMirror = getTypeMirror("evdatix.ManagedObject");
         _dateTimeMirror = getTypeMirror("evdatix.DateTime");
         _propertyPathMirror = getTypeMirror("evdatix.PropertyPath");
         _typeNameMirror = getTypeMirror("evdatix.TypeName");
         _methodNameMirror = getTypeMirror("evdatix.MethodName");
         _uriMirror = getTypeMirror("evdatix.URI");
         _binaryMirror = getTypeMirror("evdatix.Binary");

         _managedObjectDeclaration = _env.getTypeDeclaration("evdatix.ManagedObject");
         _dataObjectDeclaration = _env.getTypeDeclaration("evdatix.DataObject");
         _managedObjectReferenceDeclaration = _env.getTypeDeclaration("evdatix.ManagedObjectReference");
         _methodFaultDeclaration = _env.getTypeDeclaration("evdatix.MethodFault");
         _localizedMethodFaultDeclaration =
            _env.getTypeDeclaration("evdatix.LocalizedMethodFault");
         _runtimeFaultDeclaration = _env.getTypeDeclaration("evdatix.RuntimeFault");
         _dynamicArrayDeclaration = _env.getTypeDeclaration("evdatix.DynamicArray");
         _dynamicDataDeclaration = _env.getTypeDeclaration("evdatix.DynamicData");
         _dynamicPropertyDeclaration = _env.getTypeDeclaration("evdatix.DynamicProperty");
         Map<PrimitiveType.Kind, String> primitiveTypeMap =
            new EnumMap<PrimitiveType.Kind, String>(PrimitiveType.Kind.class);
         primitiveTypeMap.put(PrimitiveType.Kind.BOOLEAN, "xsd:boolean");
         primitiveTypeMap.put(PrimitiveType.Kind.BYTE, "xsd:byte");
         primitiveTypeMap.put(PrimitiveType.Kind.SHORT, "xsd:short");
         primitiveTypeMap.put(PrimitiveType.Kind.INT, "xsd:int");
         primitiveTypeMap.put(PrimitiveType.Kind.LONG, "xsd:long");
         primitiveTypeMap.put(PrimitiveType.Kind.FLOAT, "xsd:float");
         primitiveTypeMap.put(PrimitiveType.Kind.DOUBLE, "xsd:double");
         _primitiveTypeMap = Collections.unmodifiableMap(primitiveTypeMap);
      }

      _types = new TreeMap<String, Set<TypeDeclaration>>();
      _operations = new TreeMap<String, Set<MethodDeclaration>>();

      // Initialize the array types required by the VMOMI types.
      _needManagedObjectReferenceType = true;

      // The set is ordered by qualified name, so two declarations with the same qualified name are
      // kept once.
      _declaredTypesNeedingArrayTypes =
         new TreeSet<TypeDeclaration>(alphaOrderTypeComparator);

      // Primitives are ordered by their toString form, for example "boolean" before "int".
      _primitiveTypesNeedingArrayTypes =
         new TreeSet<PrimitiveType>(alphaOrderTypeMirrorComparator);

      _needStringArrayType = false;
      _needAnyTypeArrayType = false;
      _needDateTimeArrayType = false;
      _needUriArrayType = false;
      _needManagedObjectReferenceArrayType = false;
      _needBinaryArrayType = false;

      // Find the task return type
      for (String s : _env.getOptions().keySet()) {
         // Option keys carry the whole "-Atask-return-type=<type>" text, so the type name is
         // whatever follows the prefix. For example, the key "-Atask-return-type=a.B" yields
         // "a.B". If several such options are given, the last one seen wins.
         if (s.startsWith(taskReturnType)) {
            String typeName = s.substring(taskReturnType.length());
            _taskDeclaration = _env.getTypeDeclaration(typeName);
            if (_taskDeclaration == null) {
               // Drops the trailing '=' so the error names the option as "-Atask-return-type".
               String optionName = taskReturnType.substring(0, taskReturnType.length() - 1);
               throw new InvalidOptionValueException(optionName, typeName);
            }
         }
      }
   }

   /**
    * Returns true iff a changing output directory was given.
    */
   boolean isChangingRequested() {
      // Null means no changing output directory was given.
      return _changingDirPath != null;
   }

   /**
    * Set the output directory to the changing dir
    */
   void setChangingOutputDirPath() {
      _outputDirPath = _changingDirPath;
   }

   /**
    * Adds a TypeDeclaration to _types, keyed by the name computed using schemaTypeName().
    */
   void collectType(TypeDeclaration td) {
      String name = schemaTypeName(td);
      Set<TypeDeclaration> typesSet = _types.get(name);
      if (typesSet == null) {
         // A set holding more than one declaration marks a name conflict, which
         // checkForTypeNameConflicts reports.
         HashSet<TypeDeclaration> newTypesSet = new HashSet<TypeDeclaration>(1);
         newTypesSet.add(td);
         _types.put(name, newTypesSet);
      } else {
         typesSet.add(td);
      }
   }

   /**
    * Returns the DeclaredType corresponding to qualified class name or null if no such name
    * exists.
    * 
    * @pre The given String s is the qualified name of a class or interface
    * @return The DeclaredType corresponding to qualified class name
    */
   DeclaredType getTypeMirror(String name) {
      TypeDeclaration td = _env.getTypeDeclaration(name);
      if (td == null) {
         return null;
      }
      return _env.getTypeUtils().getDeclaredType(td);
   }

   /**
    * checkForTypeNameConflicts() looks over all of the collected types to determine if any of
    * them share a name, or have the same name as one of the synthesized types.
    */
   void checkForTypeNameConflicts() {
      // Run over all of the Declarations, checking for conflicts.
      for (Map.Entry<String, Set<TypeDeclaration>> e : _types.entrySet()) {
         Set<TypeDeclaration> typeSet = e.getValue();
         int size = typeSet.size();
         if (size > 1) {
            StringBuilder b = new StringBuilder("The types");
            int i = 0;
            for (TypeDeclaration td : typeSet) {
               i += 1;
               b.append(" ");
               b.append(td.getQualifiedName());
               // Separators give "A, B and C" for three entries: " and" goes before the last entry
               // and ',' after every earlier one.
               if (i + 1 == size) {
                  b.append(" and");
               } else if (i < size) {
                  b.append(',');
               }
            }
            if (size == 1) {
               b.append(" has ");
            } else {
               b.append(" have ");
            }
            b.append("the same unqualified name.");
            _messager.printError(b.toString());
            ++_errorCount;
         }
      }

      // Check for conflicts with synthesized types.
      if (_needStringArrayType) {
         checkForSynthesizedTypeNameConflicts("ArrayOfString");
      }

      if (_needAnyTypeArrayType) {
         checkForSynthesizedTypeNameConflicts("ArrayOfAnyType");
      }

      if (_needDateTimeArrayType) {
         checkForSynthesizedTypeNameConflicts("ArrayOfDateTime");
      }

      if (_needUriArrayType) {
         checkForSynthesizedTypeNameConflicts("ArrayOfAnyURI");
      }

      if (_needBinaryArrayType) {
         checkForSynthesizedTypeNameConflicts("ArrayOfBase64Binary");
      }

      if (_needManagedObjectReferenceArrayType) {
         checkForSynthesizedTypeNameConflicts("ArrayOfManagedObjectReference");
      }

      for (PrimitiveType t : _primitiveTypesNeedingArrayTypes) {
         // For example, the primitive int gives "ArrayOfInt".
         checkForSynthesizedTypeNameConflicts("ArrayOf"
            + capitalize(t.toString()));
      }

      for (TypeDeclaration td : _declaredTypesNeedingArrayTypes) {
         checkForSynthesizedTypeNameConflicts("ArrayOf" + schemaTypeName(td));
      }
   }

   /**
    * checkForSynthesizedTypeNameConflicts() looks for types with the same name as the given
    * synthesized type name.
    * 
    * @param name
    *           the name of the synthesized type
    * @pre name must be a valid synthesized type name
    */
   void checkForSynthesizedTypeNameConflicts(String name) {
      Set<TypeDeclaration> typeSet = _types.get(name);
      if (typeSet != null) {
         int size = typeSet.size();
         StringBuilder b = new StringBuilder("The unqualified");
         if (size == 1) {
            b.append(" name ");
         } else {
            b.append(" names ");
         }
         b.append("of the type");
         if (size > 1) {
            b.append('s');
         }
         int i = 0;
         for (TypeDeclaration td : typeSet) {
            i += 1;
            b.append(" ");
            b.append(td.getQualifiedName());
            if (i + 1 == size) {
               b.append(" and");
            } else if (i < size) {
               b.append(",");
            }
         }
         if (size == 1) {
            b.append(" conflicts");
         } else {
            b.append(" conflict");
         }
         b.append(" with the name of the synthesized type ");
         b.append(name);
         b.append('.');
         _messager.printError(b.toString());
         ++_errorCount;
      }
   }

   /**
    * Records a method under its operation name so that name conflicts can be found.
    */
   void collectMethod(MethodDeclaration md) {
      String name = capitalizedEvdatixName(md);
      Set<MethodDeclaration> methods = _operations.get(name);
      if (methods == null) {
         HashSet<MethodDeclaration> set = new HashSet<MethodDeclaration>(1);
         set.add(md);
         _operations.put(name, set);
      } else {
         methods.add(md);
      }
   }

   /**
    * checkForMethodNameConflicts() looks over all of the collected method operations. If there
    * are any name conflicts, we print a message describing them.
    */
   void checkForMethodNameConflicts() {
      for (Map.Entry<String, Set<MethodDeclaration>> e : _operations.entrySet()) {
         String name = e.getKey();
         Set<MethodDeclaration> methodSet = e.getValue();
         int size = methodSet.size();
         if (size > 1) {
            MethodDeclaration badMd = null;
            for (MethodDeclaration md : methodSet) {
               // The first method carrying @wsdlName in HashSet iteration order is blamed; if
               // several carry it, which one is chosen is unspecified.
               if (md.getAnnotation(wsdlName.class) != null) {
                  badMd = md;
                  break;
               }
            }
            if (badMd == null) {
               StringBuilder b = new StringBuilder("The methods");
               int i = 0;
               for (MethodDeclaration md : methodSet) {
                  i += 1;
                  b.append(" ");
                  b.append(md.getDeclaringType().getQualifiedName());
                  b.append(".");
                  b.append(md.getSimpleName());
                  if (i + 1 == size) {
                     b.append(" and");
                  } else if (i < size) {
                     b.append(",");
                  }
               }
               b.append(" map to the same operation name.");
               b.append(" The WSDL operation names will be qualified with");
               b.append(" the type name. Rename the methods or use");
               b.append(" @wsdlName to resolve the conflict.");
               _messager.printError(b.toString());
            } else {
               StringBuilder b = new StringBuilder("The operation name ");
               b.append(name);
               b.append(" specified by @wsdlName conflicts with");
               b.append(" the name");
               if (size > 2) {
                  b.append('s');
               }
               b.append(" for the method");
               if (size > 2) {
                  b.append('s');
               }
               // Starts at 1 so the @wsdlName method, which is skipped below, still counts toward
               // size. With three methods, the other two are listed as "X and Y".
               int i = 1;
               for (MethodDeclaration md : methodSet) {
                  if (md == badMd) {
                     // Continue skips the i++.
                     continue;
                  }
                  i++;
                  b.append(" ");
                  b.append(md.getDeclaringType().getQualifiedName());
                  b.append(".");
                  b.append(md.getSimpleName());
                  if (i + 1 == size) {
                     b.append(" and");
                  } else if (i < size) {
                     b.append(",");
                  }
               }
               _messager.printError(badMd.getPosition(), b.toString());
               ++_errorCount;
            }
         }
      }
   }

   /**
    * This is a very simplistic test for the need for a synthesized Array Type. If we have
    * synthesized array types and an array type occurs as the type of a parameter, field, or
    * return type, then a synthesized array type will be needed.
    */
   void checkIfSynthesizedArrayTypeNeeded(final Declaration d, TypeMirror type) {
      // Only array types need a synthesized type; scalars and disabled synthesis return at once.
      if (!_synthesizeArrayTypes || !(type instanceof ArrayType)) {
         return;
      }

      ((ArrayType) type).getComponentType().accept(new SimpleTypeVisitor() {
         public void visitDeclaredType(DeclaredType t) {
            TypeDeclaration td = t.getDeclaration();
            // PropertyPath, TypeName and MethodName arrays all share the synthesized string array
            // type. Any other non-@managed declared type gets its own array type, and @managed
            // ones become managed object references.
            if (_stringMirror.equals(t)) {
               _needStringArrayType = true;
            } else if (_anyMirror.equals(t)) {
               _needAnyTypeArrayType = true;
            } else if (_managedObjectMirror.equals(t)) {
               _needManagedObjectReferenceArrayType = true;
            } else if (_dateTimeMirror.equals(t)) {
               _needDateTimeArrayType = true;
            } else if (_propertyPathMirror.equals(t)) {
               _needStringArrayType = true;
            } else if (_typeNameMirror.equals(t)) {
               _needStringArrayType = true;
            } else if (_methodNameMirror.equals(t)) {
               _needStringArrayType = true;
            } else if (_uriMirror.equals(t)) {
               _needUriArrayType = true;
            } else if (_binaryMirror.equals(t)) {
               _needBinaryArrayType = true;
            } else if (td.getAnnotation(managed.class) == null) {
               _declaredTypesNeedingArrayTypes.add(td);
            } else {
               _needManagedObjectReferenceArrayType = true;
            }
         }

         public void visitPrimitiveType(PrimitiveType t) {
            _primitiveTypesNeedingArrayTypes.add(t);
         }

         // Only declared and primitive component types can be synthesized; anything else, such as
         // nested arrays, is reported as an error.
         public void visitTypeMirror(TypeMirror t) {
            _messager.printError(d.getPosition(),
               "Synthesizing a list type for  " + t + " is not implemented");
            ++_errorCount;
         }
      });
   }

   /**
    * Indent one more level.
    */
   void indent() {
      ++_indentationLevel;
   }

   /**
    * Indent one less level.
    */
   void unindent() {
      // The level is decremented before the check, so going below zero throws and leaves the level
      // at -1.
      --_indentationLevel;
      if (_indentationLevel < 0) {
         throw new IllegalStateException("negative indentation level");
      }
   }

   /**
    * Emit the correct amount of indentation.
    */
   void emitIndentation(PrintWriter out) {
      // Each level is three spaces.
      for (int i = 0; i < _indentationLevel; ++i) {
         out.print("   ");
      }
   }

   /**
    * Emit a newline.
    */
   static void emitNewline(PrintWriter out) {
      out.print("\n");
   }

   /**
    * Emit a plain string.
    */
   static void emitString(PrintWriter out, String s) {
      out.print(s);
   }

   static void emitFormattedString(PrintWriter out, String format, Object... args) {
      out.printf(format, args);
   }

   /**
    * Emit a properly indented line.
    */

   void emitIndentedLine(PrintWriter out, String format, Object... args) {
      emitIndentation(out);
      out.printf(format, args);
      emitNewline(out);
   }

   static boolean classIsManagedObjectType(ClassDeclaration cd) {
      return cd.getAnnotation(managed.class) != null;
   }

   boolean isFaultType(ClassDeclaration cd) {
      return _typesUtil.isSubtype(_typesUtil.getDeclaredType(cd),
         _typesUtil.getDeclaredType(_methodFaultDeclaration))
         || _typesUtil.isSubtype(
            _typesUtil.getDeclaredType(cd),
            _typesUtil.getDeclaredType(_runtimeFaultDeclaration));
   }

   static boolean methodIsProperty(MethodDeclaration md) {
      return md.getAnnotation(readonly.class) != null
         || md.getAnnotation(link.class) != null;
   }

   /**
    * Returns true iff the given method is annotated as a task.
    */
   static boolean isTaskMethod(MethodDeclaration md) {
      return md.getAnnotation(task.class) != null;
   }

   /**
    * Returns true iff the given declaration is annotated as deprecated.
    */
   static boolean declIsDeprecated(Declaration d) {
      return d.getAnnotation(Deprecated.class) != null;
   }

   /**
    * get the internalBefore Annotation value for this EVDATIX declaration
    */

   Version getInternalBefore(Declaration d) {
      internalBefore internalBeforeAnnotation =
         (internalBefore) d.getAnnotation(internalBefore.class);
      if (internalBeforeAnnotation != null) {
         try {
            // Reading a Class-valued annotation member during annotation processing throws
            // MirroredTypeException, and the type's qualified name is taken from that exception.
            // If value() returns normally, this method returns null.
            internalBeforeAnnotation.value();
         } catch (MirroredTypeException mirroredTypeException) {
            return VersionUtil.getVersion(mirroredTypeException.getQualifiedName());
         }
      }
      return null;
   }

   /**
    * Returns true iff the given declaration has the @internal annotation.
    */
   private boolean declIsInternal(Declaration d, TypeDeclaration context) {
      return EmitterUtils.declIsInternal(d, context, _evdatixApf);
   }

   /**
    * Returns true iff the given declaration has the @undocumented annotation.
    */
   private boolean declIsUndocumented(Declaration d) {
      return d.getAnnotation(undocumented.class) != null;
   }

   /**
    * Returns true iff the given declaration is a candidate to be generated.
    */
   boolean shouldGenerateFor(Declaration d, final TypeDeclaration context) {
      final Version targetVersion = VersionUtil.getTargetVersion();
      // exclude internal and undocumented types
      if ((!(declIsInternal(d, context) && _hideInternalDecls))
         && (!(declIsUndocumented(d) && _hideUndocumentedDecls))) {

         // no target version check without a target version

         if (targetVersion == null) {
            return true;
         }

         /**
          * This visitor handles most of the stuff we can handle with a Declaration.
          */
         class ShouldGenerateForVistor extends SimpleDeclarationVisitor {
            boolean _result;

            public void visitMemberDeclaration(MemberDeclaration md) {
               // Without a version of its own, a member uses its declaring type's Version
               Version declVersion =
                  _evdatixApf.getDeclarationVersion(md, context);
               // A member with no version of its own uses its declaring type's version.
               if (declVersion == null) {
                  EvdatixType.Object obj =
                     _evdatixApf.getObject(md.getDeclaringType());
                  _result = VersionUtil.isAncestor(targetVersion,
                     obj.getVersion());
               } else {
                  _result = VersionUtil.isAncestor(targetVersion, declVersion);
               }
            }

            public void visitParameterDeclaration(ParameterDeclaration pd) {
               Version pdVersion =
                  _evdatixApf.getDeclarationVersion(pd, context);
               // A parameter with no version of its own is always generated.
               if (pdVersion == null) {
                  _result = true;
               } else {
                  _result = VersionUtil.isAncestor(targetVersion, pdVersion);
               }
            }

            public void visitTypeDeclaration(TypeDeclaration td) {
               // Declarations that are not EVDATIX types are never generated.
               if (!EvdatixApf.isEvdatixType(td)) {
                  // Not all usages of types are EVDATIX types
                  _result = false;
               } else {
                  EvdatixType.Object obj = _evdatixApf.getObject(td);
                  Version objVersion = obj.getVersion();
                  _result = VersionUtil.isAncestor(targetVersion, objVersion);
               }
            }
         }

         ShouldGenerateForVistor visitor = new ShouldGenerateForVistor();
         d.accept(visitor);
         return visitor._result;
      } else {
         return false;
      }
   }

   /**
    * Returns a StringBuilder the contents of the given string with first character uppercased.
    * No assumptions at all are made about the string, except that the first character exists.
    * Establishing invariants on the string, if desired, is the responsibility of the caller.
    */
   static StringBuilder capitalize(String s) {
      StringBuilder b = new StringBuilder(s);

      // The string must not be empty, or charAt(0) throws StringIndexOutOfBoundsException.
      if (!Character.isUpperCase(s.charAt(0))) {
         b.setCharAt(0, Character.toUpperCase(b.charAt(0)));
      }

      return b;
   }

   /**
    * Returns the unqualified name of the given Declaration. If there is a wsdlName annotation,
    * then its value is used instead.
    */
   static String evdatixName(Declaration d) {
      wsdlName wsdlNameAnnotation =
         (wsdlName) d.getAnnotation(wsdlName.class);
      if (wsdlNameAnnotation != null) {
         return wsdlNameAnnotation.value();
      } else {
         return d.getSimpleName();
      }
   }

   /**
    * Return string in correct case to work as an operation name.
    * 
    * @pre The parameter must be a MethodDeclaration
    * 
    */
   static String capitalizedEvdatixName(MethodDeclaration md) {
      wsdlName wsdlNameAnnotation =
         (wsdlName) md.getAnnotation(wsdlName.class);
      if (wsdlNameAnnotation != null) {
         return wsdlNameAnnotation.value();
      } else {
         return capitalize(md.getSimpleName()).toString();
      }
   }

   /**
    * Returns a StringBuilder containing the qualified name for evdatix types. In order to
    * facilitate post-processing, the qualified name (by default) is "Capitalized" and
    * "concatenated" using a series of CamelCase-like names.
    */
   static StringBuilder schemaTypeNameBuilder(
      AnnotationProcessorEnvironment env, TypeDeclaration td) {
      wsdlName wsdlNameAnnotation =
         (wsdlName) td.getAnnotation(wsdlName.class);
      if (wsdlNameAnnotation != null) {
         // A @wsdlName value replaces the whole computed name, including any package or
         // enclosing-type prefix.
         return new StringBuilder(wsdlNameAnnotation.value());
      } else {
         return schemaQualifiedTypeName(env, td);
      }
   }

   /**
    * Dispatch method to the static schemaTypeName. Computes the qualified name of a type for
    * use in the XML schema files.
    */
   String schemaTypeName(TypeDeclaration td) {
      return schemaTypeName(_env, td);
   }

   /**
    * Return the namespace identifier for the type in the generated Schema files, based on the
    * type's version.
    * 
    * @return the namespace for the type
    */
   String schemaNamespaceId(TypeDeclaration td) {
      EvdatixType.Object obj = _evdatixApf.getObject(td);
      Version objVersion = obj.getVersion();
      return _evdatixApf.getServiceUtil().schemaNamespaceId(objVersion);
   }

   /**
    * Object version of schemaTypeNameBuilder.
    * 
    * @see schemaTypeNameBuilder
    */
   static String schemaTypeName(AnnotationProcessorEnvironment env,
                                TypeDeclaration td) {
      return schemaTypeNameBuilder(env, td).toString();
   }

   /**
    * Returns a StringBuilder containing the qualified name for evdatix types: the schema name of
    * the enclosing type, or else the package qualifier, followed by the capitalized simple name.
    * A wsdlName annotation on an enclosing type or package overrides its part of the name.
    */
   static StringBuilder schemaQualifiedTypeName(
      AnnotationProcessorEnvironment env, TypeDeclaration td) {
      // The name is the enclosing type's schema name, or else the package prefix, followed by the
      // capitalized simple name. For example, package com.foo with class bar gives "ComFooBar".
      StringBuilder capializedName = capitalize(td.getSimpleName());
      TypeDeclaration declaringType = td.getDeclaringType();

      if (declaringType == null) {
         return schemaQualifiedPackageName(env, td.getPackage()).append(
            capializedName);
      } else {
         return schemaTypeNameBuilder(env, declaringType).append(capializedName);
      }
   }

   /**
    * Returns a StringBuilder containing the correct package qualifier. The parent package is
    * looked up by name and processed recursively.
    * 
    * @see schemaQualifiedTypeName
    */
   static StringBuilder schemaQualifiedPackageName(
      AnnotationProcessorEnvironment env, PackageDeclaration pd) {
      wsdlName wsdlNameAnnotation =
         (wsdlName) pd.getAnnotation(wsdlName.class);
      if (wsdlNameAnnotation != null) {
         return new StringBuilder(wsdlNameAnnotation.value());
      }

      String qualifiedName = pd.getQualifiedName();
      int len = qualifiedName.length();
      // The unnamed package contributes no prefix.
      if (len == 0) {
         return new StringBuilder();
      }

      int lastDot = qualifiedName.lastIndexOf('.');
      // A single-segment package such as "evdatix" becomes "Evdatix"; longer names recurse on the
      // parent first.
      if (lastDot == -1) {
         return capitalize(qualifiedName);
      } else {
         String parentPkg = qualifiedName.substring(0, lastDot);
         StringBuilder ppb =
            schemaQualifiedPackageName(env, env.getPackage(parentPkg));
         return ppb.append(capitalize(qualifiedName.substring(lastDot + 1)));
      }
   }

   /**
    * Operations are defined within a global namespace containing all of the operations. If
    * several methods map to the same operation name, the name is qualified with the schema
    * name of the declaring type.
    */
   String wsdlOperationName(MethodDeclaration md) {
      String name;
      wsdlName wsdlNameAnnotation =
         (wsdlName) md.getAnnotation(wsdlName.class);

      if (wsdlNameAnnotation != null) {
         name = wsdlNameAnnotation.value();
      } else {
         name = capitalize(md.getSimpleName()).toString();
      }

      // This requires that collectMethod already ran for every method. The key is built the same
      // way as in capitalizedEvdatixName, and an uncollected name would make get return null.
      Set<MethodDeclaration> methods = _operations.get(name);
      if (methods.size() == 1) {
         return name;
      }

      // This only applies when the name is shared. For example, a type with schema name HostSystem
      // and an operation Reboot gives "HostSystem_Reboot".
      return schemaTypeName(md.getDeclaringType()) + '_' + name;
   }

   /**
    * Returns the operation name with a _Task suffix for methods annotated with @task.
    */
   String wsdlTaskOperationName(MethodDeclaration md) {
      if (isTaskMethod(md)) {
         // For example, a @task method with operation name "Reboot" gives "Reboot_Task".
         return wsdlOperationName(md) + "_Task";
      } else {
         throw new IllegalArgumentException("Method "
            + md.getDeclaringType().getQualifiedName() + "#"
            + md.getSimpleName() + "does not have a task operation name because "
            + "it is not annotated with @task.");
      }
   }

   /**
    * CheckAndCollectVisitor is responsible for verifying use constraints and collecting type
    * and operation names for the other phases of the process to examine. Also, it finds and
    * records the needed synthesized array types.
    */
   class CheckAndCollectVisitor extends SimpleDeclarationVisitor {
      Comparator<Declaration> _comparator;

      class InternalVisitor extends SimpleTypeVisitor {
         private final ClassDeclaration _cd;
         private final Declaration _declaration;
         private final String _symbolType;
         private boolean _warningOnly;

         /**
          * Create InternalVisitor for a declaration in a ClassDeclaration.
          * 
          * @param cd 
          *          Outermost type that the field is declared in.
          * @param declaration 
          *          Field, method, or method parameter being checked
          * @param symbolType
          *          Type of the container (e.g., method, managed object)
          */
         public InternalVisitor(ClassDeclaration cd, Declaration declaration,
                                String symbolType) {
            _cd = cd;
            _declaration = declaration;
            _symbolType = symbolType;

            // If this is an internal interface, then treat as warning exclusively.
            _warningOnly = false;
            String name = _cd.getQualifiedName();
            // Matching is done by qualified-name prefix, so "vpx.Foo" matches but "vpxa.Foo" does
            // not.
            for (String namespace : INTERNAL_NAMESPACES) {
               if (name.startsWith(namespace)) {
                  _warningOnly = true;
                  break;
               }
            }
         }

         public void visitDeclaredType(DeclaredType t) {
            TypeDeclaration typeDeclaration = t.getDeclaration();
            if (typeDeclaration == null) {
               // The type could not be resolved
               return;
            }

            // A type counts as internal if it is annotated @internal. It also counts as internal
            // if the target version is not a descendant of its @internalBefore version. In that
            // second case, the declaration's own version is also not a descendant of that version.
            boolean isInternal =
               typeDeclaration.getAnnotation(internal.class) != null;
            if (!isInternal) {
               Version typeInternalBefore = getInternalBefore(typeDeclaration);
               Version targetVersion = VersionUtil.getTargetVersion();
               if (typeInternalBefore != null && targetVersion != null) {
                  //
                  // We are processing internalBefore
                  //
                  isInternal =
                     !VersionUtil.isAncestor(targetVersion, typeInternalBefore);

                  if (isInternal) {
                     //
                     // Check the version of the declaration using the type as well
                     //
                     Version fieldVersion =
                        _evdatixApf.getDeclarationVersion(_declaration, _cd);
                     // A declaration whose own version already lies past the type's internalBefore
                     // version may use the type publicly.
                     isInternal =
                        !VersionUtil.isAncestor(fieldVersion, typeInternalBefore);
                  }
               }
            }

            if (isInternal) {
               String message =
                  "The type " + typeDeclaration.getQualifiedName() +
                        " is @internal, which is unacceptable in the public " +
                        _symbolType + " " + _cd.getQualifiedName();
               // Classes in INTERNAL_NAMESPACES only get a warning and do not add to _errorCount.
               if (_warningOnly) {
                  _messager.printWarning(_declaration.getPosition(), message);
               } else {
                  _messager.printError(_declaration.getPosition(), message);
                  ++_errorCount;
               }
            }
         }        

      };
      
      class ManagedObjectDeclarationVisitor extends SimpleDeclarationVisitor {
         private final ClassDeclaration _cd;
         private final boolean _moIsPublic;

         /**
          * Create a ManagedObject visitor.
          * 
          * @param cd The top-level class being processed.
          */
         public ManagedObjectDeclarationVisitor(ClassDeclaration cd) {
            _cd = cd;
            // Computed once per visitor; member checks for @internal types are skipped when the
            // class or any enclosing type is internal.
            _moIsPublic = !isInternal(cd);
         }

         public void visitFieldDeclaration(FieldDeclaration fd) {
            if (declIsInternal(fd, _cd)) {
               _messager.printError(fd.getPosition(),
                  "A property cannot be @internal");
               ++_errorCount;
            }
            TypeMirror type = fd.getType();
            checkTypeUse(fd, type);
            if (shouldGenerateFor(fd, _cd)) {
               // Synthesized array types are recorded only for members that will be generated,
               // while type-use checks run for all of them.
               checkIfSynthesizedArrayTypeNeeded(fd, type);
            }

            // Only verify if container isn't internal
            if (_moIsPublic) {
               type.accept(new InternalVisitor(_cd, fd,
                  "Managed Object"));
            }
         }

         public void visitMethodDeclaration(MethodDeclaration md) {
            // Property methods are accepted with a warning but must take no parameters and declare
            // no throws.
            if (methodIsProperty(md)) {
               _messager.printWarning(md.getPosition(),
                  "Property definitions in classes should be fields, not methods");
               if (!md.getParameters().isEmpty()) {
                  _messager.printError(md.getPosition(),
                     "Property definitions must have no parameters");
                  ++_errorCount;
               }
               if (!md.getThrownTypes().isEmpty()) {
                  _messager.printError(md.getPosition(),
                     "Property definitions must have no throws clause");
                  ++_errorCount;
               }
               if (declIsInternal(md, _cd)) {
                  _messager.printError(md.getPosition(),
                     "A property cannot be @internal");
                  ++_errorCount;
               }
               TypeMirror type = md.getReturnType();
               checkTypeUse(md, type);
               if (shouldGenerateFor(md, _cd)) {
                  checkIfSynthesizedArrayTypeNeeded(md, type);
               }

               // Only verify if container isn't internal
               if (_moIsPublic) {
                  type.accept(new InternalVisitor(_cd, md, "Managed Object"));
               }
            } else {
               // Non-property methods are operations and are collected for the operation-name
               // conflict check.
               collectMethod(md);
               for (ParameterDeclaration pd : md.getParameters()) {
                  if (declIsInternal(pd, _cd)) {
                     _messager.printError(pd.getPosition(),
                        "A parameter cannot be @internal");
                     ++_errorCount;
                  }
                  TypeMirror type = pd.getType();
                  checkTypeUse(pd, type);
                  if (shouldGenerateFor(pd, _cd)) {
                     checkIfSynthesizedArrayTypeNeeded(pd, type);
                  }
                  // Only verify if container isn't internal
                  if (_moIsPublic) {
                     type.accept(new InternalVisitor(_cd, pd, "method"));
                  }
               }

               TypeMirror returnType = md.getReturnType();
               checkTypeUse(md, returnType);
               if (shouldGenerateFor(md, _cd)) {
                  checkIfSynthesizedArrayTypeNeeded(md, returnType);
               }

               checkTaskMethod(md);

               // Only verify if container isn't internal
               if (_moIsPublic) {
                  returnType.accept(new InternalVisitor(_cd, md, "method"));
               }
            }
         }
      }

      class DataObjectDeclarationVisitor extends SimpleDeclarationVisitor {
         private final ClassDeclaration _cd;
         private final boolean _doIsPublic;

         /**
          * Create a DataObjectDeclarationVisitor.
          * 
          * @param cd 
          *          The top-level class being processed.
          */
         public DataObjectDeclarationVisitor(ClassDeclaration cd) {
            _cd = cd;
            _doIsPublic = !isInternal(cd);
         }

         public void visitFieldDeclaration(FieldDeclaration fd) {
            if (declIsInternal(fd, _cd)) {
               _messager.printError(fd.getPosition(),
                  "A property cannot be @internal");
               ++_errorCount;
            }
            TypeMirror type = fd.getType();
            checkTypeUse(fd, type);
            if (shouldGenerateFor(fd, _cd)) {
               checkIfSynthesizedArrayTypeNeeded(fd, type);
            }

            // Only verify if container isn't internal
            if (_doIsPublic) {
               type.accept(new InternalVisitor(_cd, fd, "Data Object"));
            }
         }

         public void visitMethodDeclaration(MethodDeclaration md) {
            if (methodIsProperty(md)) {
               _messager.printWarning(md.getPosition(),
                  "Property definitions in classes should be fields, not methods");
               if (!md.getParameters().isEmpty()) {
                  _messager.printError(md.getPosition(),
                     "Property definitions must have no parameters");
                  ++_errorCount;
               }
               if (!md.getThrownTypes().isEmpty()) {
                  _messager.printError(md.getPosition(),
                     "Property definitions must have no throws clause");
                  ++_errorCount;
               }
               TypeMirror type = md.getReturnType();
               checkTypeUse(md, type);
               if (shouldGenerateFor(md, _cd)) {
                  checkIfSynthesizedArrayTypeNeeded(md, type);
               }

               // Only verify if container isn't internal
               if (_doIsPublic) {
                  type.accept(new InternalVisitor(_cd, md, "Data Object"));
               }
            } else {
               // Any method on a data object that is not a @readonly or @link property is an
               // error.
               _messager.printError(md.getPosition(),
                  "Data objects are not allow to have methods");
               ++_errorCount;
            }
         }
      }

      /**
       * Checks if declaration or any of its containers are internal.
       * 
       * @return true if internal, otherwise false
       */
      private boolean isInternal(TypeDeclaration td) {
         // Walks outward through enclosing types; any internal container makes the whole nest
         // internal.
         while (td != null) {
            if (declIsInternal(td, td)) {
               return true;
            } else {
               td = td.getDeclaringType();
            }
         }

         return false;
      }

      /**
       * Sets the comparator used to order the members of visited types.
       */

      public void InitCheckAndCollectVisitor(Comparator<Declaration> comparator) {
         _comparator = comparator;
      }

      /**
       * Visit ClassDeclarations that are either ManagedObject types or DataObject types.
       * 
       * <pre>
       * A managed object type may only extend another managed
       * object type or Object.
       * 
       * Each of the fields and methods of the class is checked
       * by the visitor for its kind of type.
       * 
       * A data object type may not extend a managed object type,
       * and it is an error for a data object to define a method.
       * </pre>
       */
      public void visitClassDeclaration(ClassDeclaration cd) {
         collectType(cd);
         checkDeprecatedConsistency(cd);

         checkTypeUse(cd, cd.getSuperclass());
         ClassDeclaration base = cd.getSuperclass().getDeclaration();
         // Slurp and sort the live collections.
         SortedSet<MemberDeclaration> fieldsAndMethods =
            new TreeSet<MemberDeclaration>(_comparator);
         fieldsAndMethods.addAll(cd.getFields());
         fieldsAndMethods.addAll(cd.getMethods());

         if (!cd.getSuperinterfaces().isEmpty()) {
            _messager.printError(cd.getPosition(),
               "Managed and Data object types may not implement any interfaces");
            ++_errorCount;
         }

         if (classIsManagedObjectType(cd)) {
            // java.lang.Object is accepted as the base so that root managed types pass the check.
            if (!classIsManagedObjectType(base)
               && !_objectDeclaration.equals(base)) {
               _messager.printError(cd.getPosition(),
                  "A managed object type may only extend"
                     + " another managed object type");
               ++_errorCount;
            }
            for (MemberDeclaration md : fieldsAndMethods) {
               checkDeprecatedConsistency(md);
               md.accept(new ManagedObjectDeclarationVisitor(cd));
            }
         } else {
            if (classIsManagedObjectType(base)) {
               _messager.printError(cd.getPosition(),
                  "A data object type may only extend"
                     + " another data object type");
               ++_errorCount;
            }
            for (MemberDeclaration md : fieldsAndMethods) {
               checkDeprecatedConsistency(md);
               md.accept(new DataObjectDeclarationVisitor(cd));
            }
         }

      }

      /**
       * Visits the enum type declaration.
       */
      public void visitEnumDeclaration(EnumDeclaration ed) {
         collectType(ed);
         checkDeprecatedConsistency(ed);

         // Enum constants are checked in source order, independent of _comparator.
         for (EnumConstantDeclaration ecd : sortedDeclarations(
            ed.getEnumConstants(), sourceOrderComparator)) {
            if (declIsInternal(ecd, ed)) {
               _messager.printError(ecd.getPosition(), "An enum constant cannot be @internal");
               ++_errorCount;
            }
         }
      }

      /**
       * The only type we allow a Java interface to represent is a Managed Object type; Data
       * Object types are rejected.
       * 
       * <pre>
       * Each of the methods for this interface are either treated
       * as operations or as properties marked with the readonly
       * or link annotation.
       * </pre>
       */
      public void visitInterfaceDeclaration(InterfaceDeclaration id) {
         collectType(id);
         checkDeprecatedConsistency(id);

         if (id.getAnnotation(data.class) != null) {
            // Interfaces annotated @data are rejected, and none of their methods are checked.
            _messager.printError(id.getPosition(), "A Java interface may not define a data object type");

         } else {
            for (final MethodDeclaration md : sortedDeclarations(
               id.getMethods(), _comparator)) {
               checkDeprecatedConsistency(md);
               if (methodIsProperty(md)) {

                  if (!md.getParameters().isEmpty()) {
                     _messager.printError(md.getPosition(), "Property"
                        + " definitions must have no parameters");
                     ++_errorCount;
                  }

                  if (!md.getThrownTypes().isEmpty()) {
                     _messager.printError(md.getPosition(), "Property"
                        + " definitions must have no throws clause");
                     ++_errorCount;
                  }

                  if (declIsInternal(md, id)) {
                     _messager.printError(md.getPosition(), "A property cannot be @internal");
                     ++_errorCount;
                  }
                  TypeMirror type = md.getReturnType();
                  checkTypeUse(md, type);
                  if (shouldGenerateFor(md, id)) {
                     checkIfSynthesizedArrayTypeNeeded(md, type);
                  }
               } else {
                  collectMethod(md);

                  for (ParameterDeclaration pd : md.getParameters()) {
                     if (declIsInternal(pd, id)) {
                        _messager.printError(pd.getPosition(), "A parameter cannot be @internal");
                        ++_errorCount;
                    }

                     TypeMirror type = pd.getType();
                     checkTypeUse(pd, type);
                     if (shouldGenerateFor(md, id) && shouldGenerateFor(pd, id)) {
                        checkIfSynthesizedArrayTypeNeeded(pd, type);
                     }
                  }

                  TypeMirror returnType = md.getReturnType();
                  checkTypeUse(md, returnType);
                  if (shouldGenerateFor(md, id)) {
                     checkIfSynthesizedArrayTypeNeeded(md, returnType);
                  }
               }
               // Property and operation methods alike are checked for a missing task return type.
               checkTaskMethod(md);
            }
         }
      }

      /**
       * Checks for non-EVDATIX types and scenarios not covered by the modl compiler.
       * 
       * Note: javac allows the use of DynamicData, but it is not a legal EVDATIX type.
       */
      private void checkTypeUse(Declaration d, TypeMirror type) {
         if (type instanceof DeclaredType) {
            // DynamicData passes javac but is rejected here; only a directly declared DynamicData
            // type is caught, not arrays of it.
            if (_dynamicDataDeclaration.equals(((DeclaredType) type).getDeclaration())) {
               _messager.printError(d.getPosition(), type + " is not a legal EVDATIX type");
            }
         }
      }

      /**
       * Check for methods that returns a task and require task return type to be set.
       */
      private void checkTaskMethod(MethodDeclaration md) {
         // The @task annotation requires the -Atask-return-type option, which sets
         // _taskDeclaration in the constructor.
         if (isTaskMethod(md) && _taskDeclaration == null) {
            _messager
               .printError(md.getPosition(),
                  "Method annotated with @task," + " but -Atask-return-type"
                     + " was not specified");
         }
      }

      /**
       * Check that an API element that has an @Deprecated annotation also has an @deprecated
       * JavaDoc tag, and vice versa.
       */
      private void checkDeprecatedConsistency(Declaration d) {
         if (declIsDeprecated(d)) {
            // A missing doc comment means there can be no @deprecated tag.
            if (d.getDocComment() == null) { // No doccomment means no tag, either.
               _messager.printError(d.getPosition(),
                  d.getSimpleName() + " has an @Deprecated annotation"
                     + " but no JavaDoc comment" + " and thus no @deprecated JavaDoc tag");
            } else if (!d.getDocComment().contains("@deprecated")) {
               _messager.printError(d.getPosition(),
                  d.getSimpleName() + " has an @Deprecated annotation" + " but no @deprecated JavaDoc tag");
            }
         } else if (d.getDocComment() != null && d.getDocComment().contains("@deprecated")) {
            _messager.printError(d.getPosition(),
               d.getSimpleName() + " has an @deprecated JavaDoc tag" + " but no @Deprecated annotation");
         }
      }
   }

   // Some utility methods for iterating over Sets with Comparator<Declaration>s:

   /** Return a sorted copy of the given collection */
   static <T> SortedSet<T> sortedSet(Comparator<? super T> comparator,
                                     Collection<T> collection) {
      TreeSet<T> treeSet = new TreeSet<T>(comparator);
      // A copy is made, so later changes to the source collection do not affect the result.
      treeSet.addAll(collection);
      return treeSet;
   }

   static <T extends Declaration> SortedSet<T> sortedDeclarations(
      Collection<T> collection, Comparator<Declaration> comparator) {
      return sortedSet(comparator, collection);
   }

   /**
    * process is the top-level controller for the type-specific process
    */
   public abstract void process();

   /**
    * Comparator<Declaration> for sorting Declarations into the order in which they appear in the
    * source file.
    */
   static class SourceOrderComparator implements Comparator<Declaration> {
      /**  Sort Declarations in source code order. */
      public int compare(Declaration d1, Declaration d2) {
         if (d1.equals(d2)) {
            return 0;
         }

         SourcePosition p1 = d1.getPosition();
         SourcePosition p2 = d2.getPosition();
         // Declarations without positions should be first.
         if (p1 == null) {
            // Declarations without a position sort before all positioned ones.
            return p2 == null ? 0 : -1;
         } else if (p2 == null) {
            return 1;
         }

         // Ordered by file, then line, then column.
         int order = p1.file().compareTo(p2.file());
         if (order == 0) {
            order = p1.line() - p2.line();
            if (order == 0) {
               order = p1.column() - p2.column();
               if (order == 0) {
                  // If the positions are same, then use
                  // the hash code
                  order =
                     System.identityHashCode(d1) - System.identityHashCode(d2);
               }
            }
         }
         return order;
      }
   }

   /**
    * Comparator<Declaration> for sorting Declaration into alphabetical order.
    */
   static class AlphaOrderComparator implements Comparator<Declaration> {
      public int compare(Declaration d1, Declaration d2) {
         if (d1 == null) {
            return d2 == null ? 0 : -1;
         } else if (d2 == null) {
            return 1;
         }
         // Only simple names are compared, so equally named declarations compare equal and
         // collapse in sorted sets.
         return d1.getSimpleName().compareTo(d2.getSimpleName());
      }
   }
   
   /**
    * Comparator<TypeDeclaration> for sorting TypeDeclaration into alphabetical order.
    */
   static class AlphaOrderTypeComparator
      implements Comparator<TypeDeclaration> {
      public int compare(TypeDeclaration d1, TypeDeclaration d2) {
         if (d1 == null) {
            return d2 == null ? 0 : -1;
         } else if (d2 == null) {
            return 1;
         }
         // The qualified name is used, so nested types with the same simple name stay distinct.
         return d1.getQualifiedName().compareTo(d2.getQualifiedName());
      }
   }
   
   /**
    * Comparator<TypeMirror> for sorting TypeMirror into alphabetical order.
    */
   static class AlphaOrderTypeMirrorComparator
      implements Comparator<TypeMirror> {
      public int compare(TypeMirror d1, TypeMirror d2) {
         if (d1 == null) {
            return d2 == null ? 0 : -1;
         } else if (d2 == null) {
            return 1;
         }
         return d1.toString().compareTo(d2.toString());
      }
   }
   
   static AlphaOrderComparator alphaOrderComparator = new AlphaOrderComparator();
   static SourceOrderComparator sourceOrderComparator = new SourceOrderComparator();
   static AlphaOrderTypeComparator alphaOrderTypeComparator = new AlphaOrderTypeComparator();
   static AlphaOrderTypeMirrorComparator alphaOrderTypeMirrorComparator = new AlphaOrderTypeMirrorComparator();

   private static final String taskReturnType = "-Atask-return-type=";
   protected String _outputDirPath;
   protected String _changingDirPath;
}
