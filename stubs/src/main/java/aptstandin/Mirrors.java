/*
 * Stand-in for the apt host (see AptProcessor): com.sun.mirror declarations over javac's elements.
 * Only what the processor factories here call is provided; the rest throws
 * UnsupportedOperationException.
 */
package aptstandin;

import com.sun.mirror.declaration.AnnotationMirror;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.AnnotationTypeElementDeclaration;
import com.sun.mirror.declaration.AnnotationValue;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.ConstructorDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.EnumConstantDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.ExecutableDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MemberDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.Modifier;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.declaration.TypeParameterDeclaration;
import com.sun.mirror.type.AnnotationType;
import com.sun.mirror.type.ClassType;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.MirroredTypeException;
import com.sun.mirror.type.MirroredTypesException;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.util.DeclarationVisitor;
import com.sun.mirror.util.SourcePosition;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.LineMap;
import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Parameterizable;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.TypeParameterElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.util.Elements;

/**
 * Makes one declaration wrapper per element, so that declarations compare by identity as apt's
 * did, and wraps types (see MirrorTypes).
 */
class Mirrors {
   final ProcessingEnvironment _env;
   private final Trees _trees;
   private final Map<Element, Decl> _decls = new HashMap<Element, Decl>();
   private final MirrorTypes _types;

   Mirrors(ProcessingEnvironment env) {
      _env = env;
      _trees = Trees.instance(env);
      _types = new MirrorTypes(this);
   }

   static UnsupportedOperationException unsupported() {
      return new UnsupportedOperationException("not provided by the apt stand-in");
   }

   MirrorTypes typeUtils() {
      return _types;
   }

   TypeMirror type(javax.lang.model.type.TypeMirror t) {
      return _types.wrap(t);
   }

   @SuppressWarnings("unchecked")
   <T> List<T> types(Collection<? extends javax.lang.model.type.TypeMirror> ts) {
      List<T> result = new ArrayList<T>();
      for (javax.lang.model.type.TypeMirror t : ts) {
         result.add((T) type(t));
      }
      return result;
   }

   /** The one wrapper of the element; null for null. */
   Declaration decl(Element e) {
      if (e == null) {
         return null;
      }
      Decl d = _decls.get(e);
      if (d == null) {
         d = create(e);
         _decls.put(e, d);
      }
      return d;
   }

   @SuppressWarnings("unchecked")
   <T> List<T> decls(Collection<? extends Element> es) {
      List<T> result = new ArrayList<T>();
      for (Element e : es) {
         result.add((T) decl(e));
      }
      return result;
   }

   private Decl create(Element e) {
      switch (e.getKind()) {
      case CLASS:
         return new ClassDecl(e);
      case ENUM:
         return new EnumDecl(e);
      case INTERFACE:
         return new InterfaceDecl(e);
      case ANNOTATION_TYPE:
         return new AnnotationTypeDecl(e);
      case PACKAGE:
         return new PackageDecl(e);
      case FIELD:
         return new FieldDecl(e);
      case ENUM_CONSTANT:
         return new EnumConstantDecl(e);
      case METHOD:
         return e.getEnclosingElement().getKind() == ElementKind.ANNOTATION_TYPE
            ? new AnnotationElementDecl(e) : new MethodDecl(e);
      case CONSTRUCTOR:
         return new ConstructorDecl(e);
      case PARAMETER:
         return new ParameterDecl(e);
      case TYPE_PARAMETER:
         return new TypeParameterDecl(e);
      default:
         throw new IllegalArgumentException("apt has no declaration for a " + e.getKind()
                                            + " (" + e + ")");
      }
   }

   /** Where an element stands in its source file; null for elements read from class files. */
   Position position(Element e) {
      TreePath path = _trees.getPath(e);
      if (path == null) {
         return null;
      }
      CompilationUnitTree unit = path.getCompilationUnit();
      long start = _trees.getSourcePositions().getStartPosition(unit, path.getLeaf());
      LineMap lines = unit.getLineMap();
      return new Position(new File(unit.getSourceFile().toUri()),
                          (int) lines.getLineNumber(start), (int) lines.getColumnNumber(start), e);
   }

   static final class Position implements SourcePosition {
      private final File _file;
      private final int _line;
      private final int _column;
      private final Element _element;

      Position(File file, int line, int column, Element element) {
         _file = file;
         _line = line;
         _column = column;
         _element = element;
      }

      public File file() {
         return _file;
      }

      public int line() {
         return _line;
      }

      public int column() {
         return _column;
      }

      Element element() {
         return _element;
      }

      @Override
      public String toString() {
         return _file + ":" + _line;
      }
   }

   /**
    * javac's annotation, except that a Class-valued member throws apt's MirroredTypeException
    * (or MirroredTypesException for Class[]) in place of javac's.
    */
   private <A extends Annotation> A annotation(final Class<A> type, final A javacAnnotation) {
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
         (proxy, method, args) -> {
            try {
               return method.invoke(javacAnnotation, args);
            } catch (InvocationTargetException ex) {
               Throwable cause = ex.getCause();
               if (cause instanceof javax.lang.model.type.MirroredTypeException) {
                  throw new MirroredTypeException(type(
                     ((javax.lang.model.type.MirroredTypeException) cause).getTypeMirror()));
               }
               if (cause instanceof javax.lang.model.type.MirroredTypesException) {
                  throw new MirroredTypesException(this.<TypeMirror>types(
                     ((javax.lang.model.type.MirroredTypesException) cause).getTypeMirrors()));
               }
               throw cause;
            }
         }));
   }

   /** The base of all declarations. */
   abstract class Decl implements Declaration {
      final Element _element;
      private Position _position;

      Decl(Element element) {
         _element = element;
      }

      Elements elements() {
         return _env.getElementUtils();
      }

      public <A extends Annotation> A getAnnotation(Class<A> type) {
         A javacAnnotation = _element.getAnnotation(type);
         return javacAnnotation == null ? null : annotation(type, javacAnnotation);
      }

      public Collection<AnnotationMirror> getAnnotationMirrors() {
         List<AnnotationMirror> result = new ArrayList<AnnotationMirror>();
         for (javax.lang.model.element.AnnotationMirror mirror : _element.getAnnotationMirrors()) {
            final AnnotationType type = (AnnotationType) type(mirror.getAnnotationType());
            result.add(new AnnotationMirror() {
               public AnnotationType getAnnotationType() {
                  return type;
               }

               // apt places an annotation mirror where the annotation itself is written; here it
               // reports the annotated declaration's position instead.
               public SourcePosition getPosition() {
                  return Decl.this.getPosition();
               }

               // apt's AnnotationMirror maps each member to its value; this one throws, so a
               // processor can read member values only through getAnnotation.
               public Map<AnnotationTypeElementDeclaration, AnnotationValue> getElementValues() {
                  throw unsupported();
               }
            });
         }
         return result;
      }

      public String getDocComment() {
         return elements().getDocComment(_element);
      }

      public Collection<Modifier> getModifiers() {
         Set<Modifier> result = EnumSet.noneOf(Modifier.class);
         for (javax.lang.model.element.Modifier m : _element.getModifiers()) {
            for (Modifier aptModifier : Modifier.values()) {
               if (aptModifier.name().equals(m.name())) {
                  result.add(aptModifier);
               }
            }
         }
         return result;
      }

      public String getSimpleName() {
         return _element.getSimpleName().toString();
      }

      public SourcePosition getPosition() {
         if (_position == null) {
            _position = position(_element);
         }
         return _position;
      }

      @Override
      public String toString() {
         return _element.toString();
      }

      /** The explicitly declared members of the given kinds, in source order. */
      <T> List<T> members(ElementKind... kinds) {
         List<Element> result = new ArrayList<Element>();
         for (Element member : _element.getEnclosedElements()) {
            if (Arrays.asList(kinds).contains(member.getKind())
                && elements().getOrigin(member) == Elements.Origin.EXPLICIT) {
               result.add(member);
            }
         }
         return decls(result);
      }

      Collection<TypeParameterDeclaration> typeParameters() {
         return decls(((Parameterizable) _element).getTypeParameters());
      }
   }

   class MemberDecl extends Decl implements MemberDeclaration {
      MemberDecl(Element element) {
         super(element);
      }

      public TypeDeclaration getDeclaringType() {
         Element enclosing = _element.getEnclosingElement();
         return enclosing instanceof TypeElement ? (TypeDeclaration) decl(enclosing) : null;
      }

      public void accept(DeclarationVisitor v) {
         v.visitMemberDeclaration(this);
      }
   }

   abstract class TypeDecl extends MemberDecl implements TypeDeclaration {
      TypeDecl(Element element) {
         super(element);
      }

      TypeElement typeElement() {
         return (TypeElement) _element;
      }

      public PackageDeclaration getPackage() {
         return (PackageDeclaration) decl(elements().getPackageOf(_element));
      }

      public String getQualifiedName() {
         return typeElement().getQualifiedName().toString();
      }

      public Collection<TypeParameterDeclaration> getFormalTypeParameters() {
         return typeParameters();
      }

      public Collection<InterfaceType> getSuperinterfaces() {
         return types(typeElement().getInterfaces());
      }

      /** Enum constants are fields too, as in apt. */
      public Collection<FieldDeclaration> getFields() {
         return members(ElementKind.FIELD, ElementKind.ENUM_CONSTANT);
      }

      public Collection<? extends MethodDeclaration> getMethods() {
         return members(ElementKind.METHOD);
      }

      public Collection<TypeDeclaration> getNestedTypes() {
         return members(ElementKind.CLASS, ElementKind.ENUM, ElementKind.INTERFACE,
                        ElementKind.ANNOTATION_TYPE);
      }
   }

   class ClassDecl extends TypeDecl implements ClassDeclaration {
      ClassDecl(Element element) {
         super(element);
      }

      /** Null for java.lang.Object. */
      public ClassType getSuperclass() {
         return (ClassType) type(typeElement().getSuperclass());
      }

      public Collection<ConstructorDeclaration> getConstructors() {
         return members(ElementKind.CONSTRUCTOR);
      }

      @Override
      public Collection<MethodDeclaration> getMethods() {
         return members(ElementKind.METHOD);
      }

      @Override
      public void accept(DeclarationVisitor v) {
         v.visitClassDeclaration(this);
      }
   }

   class EnumDecl extends ClassDecl implements EnumDeclaration {
      EnumDecl(Element element) {
         super(element);
      }

      public Collection<EnumConstantDeclaration> getEnumConstants() {
         return members(ElementKind.ENUM_CONSTANT);
      }

      @Override
      public void accept(DeclarationVisitor v) {
         v.visitEnumDeclaration(this);
      }
   }

   class InterfaceDecl extends TypeDecl implements InterfaceDeclaration {
      InterfaceDecl(Element element) {
         super(element);
      }

      @Override
      public void accept(DeclarationVisitor v) {
         v.visitInterfaceDeclaration(this);
      }
   }

   class AnnotationTypeDecl extends InterfaceDecl implements AnnotationTypeDeclaration {
      AnnotationTypeDecl(Element element) {
         super(element);
      }

      @Override
      public Collection<AnnotationTypeElementDeclaration> getMethods() {
         return members(ElementKind.METHOD);
      }

      @Override
      public void accept(DeclarationVisitor v) {
         v.visitAnnotationTypeDeclaration(this);
      }
   }

   class FieldDecl extends MemberDecl implements FieldDeclaration {
      FieldDecl(Element element) {
         super(element);
      }

      public TypeMirror getType() {
         return type(_element.asType());
      }

      public Object getConstantValue() {
         return ((VariableElement) _element).getConstantValue();
      }

      /**
       * apt gives the constant's source expression; here it throws, though getConstantValue above
       * still answers.
       */
      public String getConstantExpression() {
         throw unsupported();
      }

      @Override
      public void accept(DeclarationVisitor v) {
         v.visitFieldDeclaration(this);
      }
   }

   class EnumConstantDecl extends FieldDecl implements EnumConstantDeclaration {
      EnumConstantDecl(Element element) {
         super(element);
      }

      @Override
      public EnumDeclaration getDeclaringType() {
         return (EnumDeclaration) super.getDeclaringType();
      }

      @Override
      public void accept(DeclarationVisitor v) {
         v.visitEnumConstantDeclaration(this);
      }
   }

   abstract class ExecutableDecl extends MemberDecl implements ExecutableDeclaration {
      ExecutableDecl(Element element) {
         super(element);
      }

      ExecutableElement executable() {
         return (ExecutableElement) _element;
      }

      public boolean isVarArgs() {
         return executable().isVarArgs();
      }

      public Collection<TypeParameterDeclaration> getFormalTypeParameters() {
         return typeParameters();
      }

      public Collection<ParameterDeclaration> getParameters() {
         return decls(executable().getParameters());
      }

      public Collection<ReferenceType> getThrownTypes() {
         return types(executable().getThrownTypes());
      }
   }

   class MethodDecl extends ExecutableDecl implements MethodDeclaration {
      MethodDecl(Element element) {
         super(element);
      }

      public TypeMirror getReturnType() {
         return type(executable().getReturnType());
      }

      @Override
      public void accept(DeclarationVisitor v) {
         v.visitMethodDeclaration(this);
      }
   }

   class AnnotationElementDecl extends MethodDecl implements AnnotationTypeElementDeclaration {
      AnnotationElementDecl(Element element) {
         super(element);
      }

      @Override
      public AnnotationTypeDeclaration getDeclaringType() {
         return (AnnotationTypeDeclaration) super.getDeclaringType();
      }

      /**
       * apt gives the annotation member's default value; here it throws for every member, with or
       * without a default.
       */
      public AnnotationValue getDefaultValue() {
         throw unsupported();
      }

      @Override
      public void accept(DeclarationVisitor v) {
         v.visitAnnotationTypeElementDeclaration(this);
      }
   }

   class ConstructorDecl extends ExecutableDecl implements ConstructorDeclaration {
      ConstructorDecl(Element element) {
         super(element);
      }

      @Override
      public void accept(DeclarationVisitor v) {
         v.visitConstructorDeclaration(this);
      }
   }

   class ParameterDecl extends Decl implements ParameterDeclaration {
      ParameterDecl(Element element) {
         super(element);
      }

      public TypeMirror getType() {
         return type(_element.asType());
      }

      public void accept(DeclarationVisitor v) {
         v.visitParameterDeclaration(this);
      }
   }

   class TypeParameterDecl extends Decl implements TypeParameterDeclaration {
      TypeParameterDecl(Element element) {
         super(element);
      }

      public Collection<ReferenceType> getBounds() {
         return types(((TypeParameterElement) _element).getBounds());
      }

      public Declaration getOwner() {
         return decl(((TypeParameterElement) _element).getGenericElement());
      }

      public void accept(DeclarationVisitor v) {
         v.visitTypeParameterDeclaration(this);
      }
   }

   class PackageDecl extends Decl implements PackageDeclaration {
      PackageDecl(Element element) {
         super(element);
      }

      public String getQualifiedName() {
         return ((javax.lang.model.element.PackageElement) _element).getQualifiedName().toString();
      }

      /**
       * apt lists the package's classes, enums, interfaces and annotation types; all four listings
       * throw here, so a package declaration gives only its name, annotations and position.
       */
      public Collection<ClassDeclaration> getClasses() {
         throw unsupported();
      }

      public Collection<EnumDeclaration> getEnums() {
         throw unsupported();
      }

      public Collection<InterfaceDeclaration> getInterfaces() {
         throw unsupported();
      }

      public Collection<AnnotationTypeDeclaration> getAnnotationTypes() {
         throw unsupported();
      }

      public void accept(DeclarationVisitor v) {
         v.visitPackageDeclaration(this);
      }
   }
}
