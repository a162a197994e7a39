import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.MemberDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.MirroredTypeException;
import com.sun.mirror.util.SimpleDeclarationVisitor;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import evdatix.internal;
import evdatix.internalBefore;
import evdatix.task;
import evdatix.undocumented;

public class EmitterUtils {

   /*
    * firstWord --
    *
    * Returns the word in @s that starts at or after @startIndex
    * and is delimited by @wordDelim.
    * In case @wordDelim is not present in @s, simply return
    * from @startIndex to the end of @s.
    *
    * @s                The string containing the word.
    * @startIndex        The starting index for the word.
    * @wordDelim         The delimiter characters for the word.
    */
   public static String firstWord(String s, int startIndex, String wordDelim)
   {
      // Only the delimiter search starts at startIndex; when startIndex is beyond the string the
      // result is empty rather than an exception.
      int index = s.indexOf(wordDelim, startIndex);
      if (index != -1) {
         return s.substring(startIndex, index);
      } else if (startIndex < s.length()) {
         return s.substring(startIndex);
      } else {
         return "";
      }
   }

   /*
    * firstWord --
    *
    * Returns the first word in @s, where @s is delimited
    * by @wordDelim.
    * In case @wordDelim is not present in @s, simply return
    * @s as the first word.
    *
    * @s                The string containing the word.
    * @wordDelim         The delimiter characters for the word.
    */
   public static String firstWord(String s, String wordDelim)
   {
      int index = s.indexOf(wordDelim);
      if (index != -1) {
         return s.substring(0, index);
      } else {
         return s;
      }
   }

   /*
    * removeFirstWord --
    *
    * Returns the words in @s that exclude the first word
    * in @s, where @s is delimited by @wordDelim.
    * In case @wordDelim is not present in @s, simply return
    * empty string.
    *
    * @s                The string containing the word.
    * @wordDelim         The delimiter characters for the word.
    * @word        The first word in string @s.
    */
   public static String removeFirstWord(String s,
                                        String wordDelim,
                                        StringBuffer word)
   {
      word.setLength(0);
      int index = s.indexOf(wordDelim);
      if (index == -1) {
         word.append(s);
         return "";
      } else {
         word.append(s.substring(0, index));
         // Skipping index + 1 assumes a one-character delimiter; a longer one would leave its tail
         // on the result.
         return s.substring(index + 1);
      }
   }

   /*
    * lastWord --
    *
    * Returns the last word in @s delimited by @wordDelim.
    *
    * @s                The string to extract word from.
    * @wordDelim         The delimiter characters.
    */
   public static String lastWord(String s, String wordDelim)
   {
      int index = s.lastIndexOf(wordDelim);
      if (index == -1) {
         return s;
      } else {
         // Like removeFirstWord, this offset assumes a single-character delimiter.
         return s.substring(index + 1);
      }
   }

   /*
    * lastWord --
    *
    * Returns the last word in @s delimited by any of the
    * words specified in @wordDelims.
    *
    * @s            The string to extract word from.
    * @wordDelims    The list of delimiter characters.
    */
   public static String lastWord(String s, String[] wordDelims)
   {
      int index = -1;
      for (String wordDelim : wordDelims) {
         // The latest position of any delimiter wins, so for "a.b$c" with "." and "$" the result
         // is "c".
         index = Math.max(index, s.lastIndexOf(wordDelim));
      }
      if (index == -1) {
         return s;
      } else {
         return s.substring(index + 1);
      }
   }

   /*
    * removeLastWord --
    *
    * Returns the words in @s that exclude the last word
    * in @s, where @s is delimited by @wordDelim.
    * In case @wordDelim is not present in @s, simply return
    * empty string.
    *
    * @s                The string containing the word.
    * @wordDelim         The delimiter characters for the word.
    */
   public static String removeLastWord(String s, String wordDelim)
   {
      int index = s.lastIndexOf(wordDelim);
      if (index == -1) {
         return "";
      } else {
         return s.substring(0, index);
      }
   }

   /*
    * removeLastWord --
    *
    * Returns the words in @s that exclude the last word
    * in @s, where @s is delimited by @wordDelim.
    * In case @wordDelim is not present in @s, simply return
    * empty string.
    *
    * @s                The string containing the word.
    * @wordDelim         The delimiter characters for the word.
    * @word        The last word in string @s.
    */
   public static String removeLastWord(String s,
                                       String wordDelim,
                                       StringBuffer word)
   {
      word.setLength(0);
      int index = s.lastIndexOf(wordDelim);
      if (index == -1) {
         word.append(s);
         return "";
      } else {
         // Returns the part before the last delimiter and puts the part after it in word; for
         // "a.b.c" and "." that is "a.b" with word "c".
         word.append(s.substring(index + 1));
         return s.substring(0, index);
      }
   }

   /*
    * containsNestedTypeOfName --
    *
    * Checks if the type represented by @obj contains
    * nested types of name @name.
    *
    * @obj                the EVDATIX object representing a type.
    * @name             the name of a nested type.
    */
   public static boolean containsNestedTypeOfName(EvdatixType.Object obj, String name)
   {
      return nestedTypeByName(obj, name) != null;
   }

   /*
    * conflictingContainerNestedType --
    *
    * Checks if the type represented by @obj,
    * (*) its container or
    * (*) the base of the container or
    * (*) the base of the base of the container ... etc
    * contains nested type of the same name as @obj.
    * If yes, return the conflicting nested type.
    *
    * This method is used during code generation to decide
    * whether a long/fully-qualified name for @obj is
    * necessary.
    *
    * @obj            the EVDATIX object representing a type.
    */
   public static EvdatixType.Object conflictingContainerNestedType(EvdatixType.Object obj)
   {
      EvdatixType.Object container = obj.getContainer();
      // Only the container's base chain is searched, not the container itself; a top-level type
      // yields null.
      EvdatixType.Object containerBase = container == null ?
         null : container.getBaseObject();
      return nestedTypeByName(containerBase, obj.getClassName());
   }

   /*
    * uncapitalize --
    *
    * @s   The string to uncapitalize, first letter to lower case.
    */
   public static String uncapitalize(String s) {
      if (s == null || s.isEmpty()) {
         return s;
      } else {
         return Character.toLowerCase(s.charAt(0)) +
            s.substring(1);
      }
   }

   /*
    * relativePath --
    *
    * Transform an absolute path specification into a relative path
    * with respect to a root, by breaking down the words in the path
    * with a delimiter string.
    *
    * @relativeTo   The starting point of the relative path.
    * @path         The path to be transformed.
    * @wordDelim    The word/token delimiter in the path.
    */
   public static String relativePath(String relativeTo, String path, String wordDelim)
   {
      if (relativeTo.length() > 0) {
         // The delimiter is appended so that a root of "a.b" does not match "a.bc.d"; an empty
         // root leaves the path as it is.
         String relativeRoot = relativeTo + wordDelim;
         if (path.startsWith(relativeRoot)) {
            return path.substring(relativeRoot.length());
         }
      }
      return path;
   }

   /*
    * allNestedTypes --
    *
    * @obj   The type whose nested types are returned by the iterator.
    */
   public static Iterable<EvdatixType.Object> allNestedTypes(final EvdatixType.Object obj)
   {
      return new Iterable<EvdatixType.Object>() {
         public Iterator<EvdatixType.Object> iterator() {
            // The iterator does not cache anything, so each call walks the nested types again from
            // the top.
            return this.new NestedTypeIter(obj);
         }
         /**
          * A recursive iterator for finding all nested types
          * in the given type declaration.
          */
         private class NestedTypeIter implements Iterator<EvdatixType.Object> {
            // A stack
            private Stack<Iterator<EvdatixType.Object>> _iterStack;
            // The next val
            private EvdatixType.Object _nextVal;

            public NestedTypeIter(EvdatixType.Object type) {
               _iterStack = new Stack<Iterator<EvdatixType.Object>>();

               // DFS in case of nested types
               _iterStack.push(type.getNestedList().iterator());
               // Get the first element
               computeNext();
            }

            private void computeNext() {
               // null marks the end, which hasNext relies on; nested lists must therefore never
               // hold null.
               _nextVal = null;
               while (!_iterStack.isEmpty()) {
                  Iterator<EvdatixType.Object> top = _iterStack.pop();
                  if (top.hasNext()) {
                     EvdatixType.Object next = top.next();
                     // Push the [possibly empty] iterator representing
                     // the remaining elements on stack
                     _iterStack.push(top);
                     // Expand the next element into the stack
                     _iterStack.push(next.getNestedList().iterator());
                     _nextVal = next;
                     break;
                  } else {
                     // Current iterator is empty
                     continue;
                  }
               }
            }

            public boolean hasNext() {
               return _nextVal != null;
            }

            public EvdatixType.Object next() {
               if (_nextVal == null) {
                  throw new java.util.NoSuchElementException();
               }
               EvdatixType.Object oldVal = _nextVal;
               computeNext();
               return oldVal;
            }

            public void remove() {
               throw new UnsupportedOperationException();
            }
         }
      };
   }

   /*
    * isNestedType --
    *
    * Is the given EVDATIX object nested in another EVDATIX type.
    *
    * @obj   The EVDATIX type representation
    */
   public static boolean isNestedType(EvdatixType.Object obj) {
      return obj != null && obj.getContainer() != null;
   }

   /*
    * isConstitutionallyManaged --
    *
    * True if the given EVDATIX type is a managed type or
    * contains a nested type that is physically managed.
    *
    * @obj   The EVDATIX type representation
    */
   public static boolean isConstitutionallyManaged(EvdatixType.Object obj) {
      // Recursion visits every nested type and stops at the first managed one.
      if (obj.getKind() == EvdatixType.Object.Kind.ManagedObject) {
         return true;
      }
      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
         if (isConstitutionallyManaged(nestedObj)) {
            return true;
         }
      }
      return false;
   }

   /*
    * isEmptyDataType --
    *
    * True if the given EVDATIX type is a data type that has
    * no properties, no nested types and either no base
    * or the base is also recursively empty.
    * An empty data type is not very useful; therefore,
    * code generation should optimize it out of the output.
    *
    * @obj            The type to be checked whether being empty.
    */
   public static boolean isEmptyDataType(EvdatixType.Object obj) {
      // The base must also be empty for this to hold; one non-empty ancestor makes the whole chain
      // non-empty.
      return (obj.getKind() == EvdatixType.Object.Kind.DataObject) &&
         !obj.hasProperties() &&
         obj.getNestedList().size() == 0 &&
         ((obj.getBaseObject() == null) ||
          isEmptyDataType(obj.getBaseObject()));
   }

   /*
    * nestedTypeByName --
    *
    * Looks up an EVDATIX object representing a nested type by name. It looks
    * up the supplied type and its base. The nested types in objects'
    * bases are also "inherited", so looks in the base as well, recursively.
    * 
    * @obj        The container of the nested type to search for
    * @name     The name of the nested type being searched for.
    * 
    */
   public static EvdatixType.Object nestedTypeByName(EvdatixType.Object obj, String name)
   {
      if (obj == null) {
         return null;
      }
      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
         if (nestedObj.getClassName().equals(name)) {
            return nestedObj;
         }
      }
      // The type's own nested types are searched before its bases, so a nested type shadows one of
      // the same name in a base.
      return nestedTypeByName(obj.getBaseObject(), name);
   }

   /*
    * propertyByName --
    *
    * Looks up an EVDATIX object representing an instance property by name.
    * It looks up the properties in the supplied type and its base.
    * Its properties are also "inherited", so looks in the base as well,
    * recursively.
    * 
    * @obj        The container of the property being searched for
    * @propName The name of the property being searched for
    * 
    */

   public static EvdatixType.Property propertyByName(EvdatixType.Object obj, String propName)
   {
      // A property declared on the type hides one of the same name inherited from a base. obj must
      // not be null.
      for (EvdatixType.Property prop : obj.getPropertyList()) {
         if (prop.getName().equals(propName)) {
            return prop;
         }
      }
      if (obj.getBaseObject() != null) {
         return propertyByName(obj.getBaseObject(), propName);
      }
      return null;
   }

   /*
    * getInternalBefore --
    *
    * Find the release up to which the given declaration is internal,
    * as given by its @internalBefore annotation.
    *
    * @d         The declaration to be checked.
    */
   private static Version getInternalBefore(Declaration d, TypeDeclaration context, EvdatixApf evdatixApf)
   {
      // Check @internalBefore explicitly specified first.
      internalBefore ib = d.getAnnotation(internalBefore.class);
      if (ib != null)
      {
         try {
            // Reading a Class-valued annotation member during annotation processing throws
            // MirroredTypeException; the type name is taken from the exception.
            ib.value();
         } catch (MirroredTypeException mte) {
            String versionName = mte.getQualifiedName();
            // A void argument is seen here as the Annotation type name, and it is rejected.
            if (versionName.equals("java.lang.annotation.Annotation")) {
               // @internalBefore(void)
               throw new RuntimeException("@internalBefore(void) is invalid");
            }
            return VersionUtil.getVersion(versionName);
         }
      }
      return null;
   }

   private static boolean declIsUndocumented(Declaration d)
   {
      undocumented undoc = d.getAnnotation(undocumented.class);
      return (undoc != null);
   }

   /*
    * declIsInternal --
    *
    * Does the supplied declaration represent an EVDATIX internal feature?
    * 
    * @d      The aapi declaration to check.
    * 
    * Returns true if the supplied declaration represents an internal
    * feature, or if the supplied generation version is older than that
    * annoted version.
    */
   public static boolean declIsInternal(Declaration d, TypeDeclaration context, EvdatixApf evdatixApf)
   {
      Version targetVersion = VersionUtil.getTargetVersion();

      /*
       * If @internal specified, the declaration is internal.
       */
      if (d.getAnnotation(internal.class) != null) {
         return true;
      }

      /*
       * Otherwise..
       *
       * With no target version supplied, or declaration without a
       * @internalBefore annotation, it will never be "internal"
       */
      Version ibVersion = getInternalBefore(d, context, evdatixApf);
      // The declaration is internal when the target version is not descended from the
      // @internalBefore version.
      return (targetVersion != null) && (ibVersion != null) && 
         !VersionUtil.isAncestor(targetVersion, ibVersion);
   }

   /*
    * shouldEmit --
    *
    * Do we want to emit static bindings for the given declaration?
    *
    * @d      The declaration to check.
    *
    * Returns true if the supplied declaration should be emitted,
    * false otherwise.
    */
   public static boolean shouldEmit(Declaration d, TypeDeclaration context, EvdatixApf evdatixApf,
                                    boolean hideInternalDecls, boolean hideUndocumentedDecls)
   {
      final Version targetVersion = VersionUtil.getTargetVersion();

      // The hide flags apply before any version test, so hidden declarations are dropped even with
      // no target version.
      if ((declIsInternal(d, context, evdatixApf)
           && hideInternalDecls )||
          // Don't bother with undocumented things.
          (declIsUndocumented(d) &&
           hideUndocumentedDecls))
         return false;

      // If we're not specifying a target version, the versioning checks should always pass.
      if (targetVersion == null) {
         return true;
      }

      class ShouldGenerateForVistor extends SimpleDeclarationVisitor {
         boolean _result;

         public void visitMemberDeclaration(MemberDeclaration md) {
            Version declVersion = evdatixApf.getDeclarationVersion(md, context);
            if (declVersion == null) {
               // Inherit the version from the object
               EvdatixType.Object obj = evdatixApf.getObject(md.getDeclaringType());
               // A member with no version of its own takes its declaring object's version; that
               // type must be a known EVDATIX object.
               _result = (VersionUtil.isAncestor(targetVersion, obj.getVersion()));
            } else {
               _result = VersionUtil.isAncestor(targetVersion, declVersion);
            }
         }

         public void visitParameterDeclaration(ParameterDeclaration pd) {
            Version pdVersion = evdatixApf.getDeclarationVersion(pd, context);
            if (pdVersion == null) {
               // Parameters without a version are always emitted.
               _result = true;
            } else {
               _result = VersionUtil.isAncestor(targetVersion, pdVersion);
            }
         }

         public void visitTypeDeclaration(TypeDeclaration td) {
            if (!EvdatixApf.isEvdatixType(td)) {
               // Non-EVDATIX types are never emitted when a target version is set.
               _result = false;
            } else {
               EvdatixType.Object obj = evdatixApf.getObject(td);
               final Version objVersion = obj.getVersion();
               _result = VersionUtil.isAncestor(targetVersion, objVersion);
            }
         }
      }
      final ShouldGenerateForVistor visitor = new ShouldGenerateForVistor();
      d.accept(visitor);
      // Declarations that no visit method handles leave _result at its default false.
      return visitor._result;
   }

   /**
    * A simple utility class to print lines of texts into a
    * specified PrintWriter.
    */
   public static class LinePrinter {
      private PrintWriter _writer;
      private StringBuffer _indentation = new StringBuffer();
      private final String EOL = System.getProperty("line.separator");
      private final String _unitIndentation = "   ";
      private final int _unitIndentationLength = _unitIndentation.length();

      LinePrinter(PrintWriter writer) {
         _writer = writer;
      }

      public void indent() {
         _indentation.append(_unitIndentation);
      }

      public void unindent() {
         // More unindents than indents make the length negative and throw, so calls must be
         // paired.
         _indentation.setLength(_indentation.length() - _unitIndentationLength);
      }

      public void emit() {
         emit("");
      }

      public void emit(String s) {
         String line = _indentation + s + EOL;
         _writer.print(line);
      }

      public void close() {
         _writer.close();
      }
   }

   /*
    * WSDL formatting stuff
    */
   public static class WsdlFormatter {
      AnnotationProcessorEnvironment _env;
      private Map<String,Set<MethodDeclaration>> _operations;

      public WsdlFormatter(AnnotationProcessorEnvironment env) {
         _env = env;
         _operations = new HashMap<String,Set<MethodDeclaration>>();
      }

      public String schemaTypeName(TypeDeclaration td) {
         return BaseXMLGenerator.schemaTypeName(_env, td);
      }

      /*
       * collectMethod --
       *
       * Collects the signature of a method, so we can determine which methods
       * are polymorphic.
       */
      public void collectMethod(MethodDeclaration md) {
         String name = BaseXMLGenerator.capitalizedEvdatixName(md);
         Set<MethodDeclaration> methods = _operations.get(name);
         if (methods == null) {
            HashSet<MethodDeclaration> set =
               new HashSet<MethodDeclaration>(1);
            // Every method sharing a capitalized name is kept, so overloads can be detected later.
            set.add(md);
            _operations.put(name, set);
         } else {
            methods.add(md);
         }
      }

      /*
       * wsdlOperationName --
       *
       * The global element name of this methods request wrapper for wsdl.
       * Also used to name the corresponding response wrapper.
       */
      public String wsdlOperationName(MethodDeclaration md) {
         String name = BaseXMLGenerator.capitalizedEvdatixName(md);
         Set<MethodDeclaration> methods = _operations.get(name);
         if (md.getAnnotation(task.class) != null) {
            // The task suffix is added before the overload check, but the lookup uses the name
            // without it.
            name += "_Task";
         }

         // With no overloads the plain name is used; otherwise the declaring type name is
         // prefixed, as in "Foo_Bar", to keep names unique.
         if (methods == null || methods.size() == 1) {
            // No overloading.
            return name;
         }

         return schemaTypeName(md.getDeclaringType()) + '_' + name;
      }

      public static boolean classIsManagedObjectType(ClassDeclaration cd) {
         return BaseXMLGenerator.classIsManagedObjectType(cd);
      }

      public static boolean methodIsProperty(MethodDeclaration md) {
         return BaseXMLGenerator.methodIsProperty(md);
      }
      
      public static boolean declIsInternal(Declaration d) {
         return ( d.getAnnotation( internal.class ) != null );
      }

      private static StringBuilder capitalize(String s) {
         return BaseXMLGenerator.capitalize(s);
      }
      public static String capitalizedWsdlName(MethodDeclaration md) {
         return BaseXMLGenerator.capitalizedEvdatixName(md);
      }
   }

   /*
    * evdatixTypeName --
    *
    * The EVDATIX name of an EVDATIX type.
    */
   public static String evdatixTypeName(EvdatixType type)
   {
      String typeName;
      switch(type.getTypeId()) {
      case BOOLEAN:
         typeName = "boolean";
         break;
      case BYTE:
         typeName = "byte";
         break;
      case SHORT:
         typeName = "short";
         break;
      case INT:
         typeName = "int";
         break;
      case LONG:
         typeName = "long";
         break;
      case FLOAT:
         typeName = "float";
         break;
      case DOUBLE:
         typeName = "double";
         break;
      case STRING:
         typeName = "string";
         break;
      case DATETIME:
         typeName = "evdatix.DateTime";
         break;
      case TYPENAME:
         typeName = "evdatix.TypeName";
         break;
      case METHODNAME:
         typeName = "evdatix.MethodName";
         break;
      case PROPPATH:
         typeName = "evdatix.PropertyPath";
         break;
      case URI:
         typeName = "evdatix.URI";
         break;
      case BINARY:
         typeName = "evdatix.Binary";
         break;
      case ANY:
         typeName = "anyType";
         break;
      case VOID:
         typeName = "void";
         break;
      case ENUM:
      case MANAGED:
      case DATA:
         // A type with no object falls back to the generic data or managed name; an enum without
         // an object is given the managed name.
         EvdatixType.Object obj = type.getObject();
         if (obj != null) {
            typeName = obj.getQualifiedEvdatixType();
         } else if (type.isData()) {
            typeName = "evdatix.DataObject";
         } else {
            typeName = "evdatix.ManagedObject";
         }
         break;
      default:
         throw new RuntimeException("Unexpected object type");
      }
      // Array types add the suffix once, for example "int[]".
      if (type.isArray()) {
         typeName += "[]";
      }
      return typeName;
   }
}
