/*
 * Stand-in for the apt host (see AptProcessor): com.sun.mirror types over javac's types, and
 * apt's Types utility. Only what the processor factories here call is provided; the rest throws
 * UnsupportedOperationException.
 */
package aptstandin;

import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.declaration.TypeParameterDeclaration;
import com.sun.mirror.type.AnnotationType;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.ClassType;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.EnumType;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.type.TypeVariable;
import com.sun.mirror.type.VoidType;
import com.sun.mirror.type.WildcardType;
import com.sun.mirror.util.TypeVisitor;
import com.sun.mirror.util.Types;

import java.util.Collection;

import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeKind;

/**
 * Wraps javac's types. Two wrappers are equal when javac finds their types the same; toString is
 * javac's: a primitive's keyword or a qualified name.
 */
class MirrorTypes implements Types {
   private final Mirrors _mirrors;

   MirrorTypes(Mirrors mirrors) {
      _mirrors = mirrors;
   }

   private javax.lang.model.util.Types javacTypes() {
      return _mirrors._env.getTypeUtils();
   }

   /** The apt type of a javac type; null for "no type" (the superclass of Object). */
   TypeMirror wrap(javax.lang.model.type.TypeMirror t) {
      switch (t.getKind()) {
      case NONE:
      case NULL:
         return null;
      case VOID:
         return new VoidT(t);
      case ARRAY:
         return new ArrayT(t);
      case TYPEVAR:
         return new TypeVariableT(t);
      case WILDCARD:
         return new WildcardT(t);
      case DECLARED:
      case ERROR:
         switch (((javax.lang.model.type.DeclaredType) t).asElement().getKind()) {
         case ENUM:
            return new EnumT(t);
         case INTERFACE:
            return new InterfaceT(t);
         case ANNOTATION_TYPE:
            return new AnnotationT(t);
         default:
            return new ClassT(t);
         }
      default:
         if (t.getKind().isPrimitive()) {
            return new PrimitiveT(t);
         }
         throw new IllegalArgumentException("apt has no type for a " + t.getKind() + " (" + t + ")");
      }
   }

   private static javax.lang.model.type.TypeMirror unwrap(TypeMirror t) {
      return ((T) t)._type;
   }

   public boolean isSubtype(TypeMirror t1, TypeMirror t2) {
      return javacTypes().isSubtype(unwrap(t1), unwrap(t2));
   }

   public DeclaredType getDeclaredType(TypeDeclaration decl, TypeMirror... typeArgs) {
      javax.lang.model.type.TypeMirror[] args = new javax.lang.model.type.TypeMirror[typeArgs.length];
      for (int i = 0; i < typeArgs.length; i++) {
         args[i] = unwrap(typeArgs[i]);
      }
      return (DeclaredType) wrap(javacTypes().getDeclaredType(
         (TypeElement) ((Mirrors.Decl) decl)._element, args));
   }

   public boolean isAssignable(TypeMirror t1, TypeMirror t2) {
      throw Mirrors.unsupported();
   }

   public TypeMirror getErasure(TypeMirror t) {
      throw Mirrors.unsupported();
   }

   public PrimitiveType getPrimitiveType(PrimitiveType.Kind kind) {
      throw Mirrors.unsupported();
   }

   public VoidType getVoidType() {
      throw Mirrors.unsupported();
   }

   public ArrayType getArrayType(TypeMirror componentType) {
      throw Mirrors.unsupported();
   }

   public TypeVariable getTypeVariable(TypeParameterDeclaration tparam) {
      throw Mirrors.unsupported();
   }

   public WildcardType getWildcardType(Collection<ReferenceType> upperBounds,
                                       Collection<ReferenceType> lowerBounds) {
      throw Mirrors.unsupported();
   }

   public DeclaredType getDeclaredType(DeclaredType containing, TypeDeclaration decl,
                                       TypeMirror... typeArgs) {
      throw Mirrors.unsupported();
   }

   /** The base of all types. */
   abstract class T implements TypeMirror {
      final javax.lang.model.type.TypeMirror _type;

      T(javax.lang.model.type.TypeMirror type) {
         _type = type;
      }

      @Override
      public boolean equals(Object o) {
         return o instanceof T && javacTypes().isSameType(_type, ((T) o)._type);
      }

      @Override
      public int hashCode() {
         return _type.toString().hashCode();
      }

      @Override
      public String toString() {
         return _type.toString();
      }
   }

   class PrimitiveT extends T implements PrimitiveType {
      PrimitiveT(javax.lang.model.type.TypeMirror type) {
         super(type);
      }

      public Kind getKind() {
         return Kind.valueOf(_type.getKind().name());
      }

      public void accept(TypeVisitor v) {
         v.visitPrimitiveType(this);
      }
   }

   class VoidT extends T implements VoidType {
      VoidT(javax.lang.model.type.TypeMirror type) {
         super(type);
      }

      public void accept(TypeVisitor v) {
         v.visitVoidType(this);
      }
   }

   class ArrayT extends T implements ArrayType {
      ArrayT(javax.lang.model.type.TypeMirror type) {
         super(type);
      }

      public TypeMirror getComponentType() {
         return wrap(((javax.lang.model.type.ArrayType) _type).getComponentType());
      }

      public void accept(TypeVisitor v) {
         v.visitArrayType(this);
      }
   }

   abstract class DeclaredT extends T implements DeclaredType {
      DeclaredT(javax.lang.model.type.TypeMirror type) {
         super(type);
      }

      javax.lang.model.type.DeclaredType declared() {
         return (javax.lang.model.type.DeclaredType) _type;
      }

      public TypeDeclaration getDeclaration() {
         return (TypeDeclaration) _mirrors.decl(declared().asElement());
      }

      /** The type this one is nested in; null for a top-level type. */
      public DeclaredType getContainingType() {
         javax.lang.model.type.TypeMirror enclosing = declared().getEnclosingType();
         return enclosing.getKind() == TypeKind.NONE ? null : (DeclaredType) wrap(enclosing);
      }

      public Collection<TypeMirror> getActualTypeArguments() {
         return _mirrors.types(declared().getTypeArguments());
      }

      /**
       * apt's DeclaredType lists the type's superinterfaces; here it throws, while the
       * declaration's getSuperinterfaces in Mirrors does answer.
       */
      public Collection<InterfaceType> getSuperinterfaces() {
         throw Mirrors.unsupported();
      }
   }

   class ClassT extends DeclaredT implements ClassType {
      ClassT(javax.lang.model.type.TypeMirror type) {
         super(type);
      }

      @Override
      public ClassDeclaration getDeclaration() {
         return (ClassDeclaration) super.getDeclaration();
      }

      /**
       * apt's ClassType gives its superclass type; here it throws, though
       * ClassDeclaration.getSuperclass in Mirrors answers.
       */
      public ClassType getSuperclass() {
         throw Mirrors.unsupported();
      }

      public void accept(TypeVisitor v) {
         v.visitClassType(this);
      }
   }

   class EnumT extends ClassT implements EnumType {
      EnumT(javax.lang.model.type.TypeMirror type) {
         super(type);
      }

      @Override
      public EnumDeclaration getDeclaration() {
         return (EnumDeclaration) super.getDeclaration();
      }

      @Override
      public void accept(TypeVisitor v) {
         v.visitEnumType(this);
      }
   }

   class InterfaceT extends DeclaredT implements InterfaceType {
      InterfaceT(javax.lang.model.type.TypeMirror type) {
         super(type);
      }

      @Override
      public InterfaceDeclaration getDeclaration() {
         return (InterfaceDeclaration) super.getDeclaration();
      }

      public void accept(TypeVisitor v) {
         v.visitInterfaceType(this);
      }
   }

   class AnnotationT extends InterfaceT implements AnnotationType {
      AnnotationT(javax.lang.model.type.TypeMirror type) {
         super(type);
      }

      @Override
      public AnnotationTypeDeclaration getDeclaration() {
         return (AnnotationTypeDeclaration) super.getDeclaration();
      }

      @Override
      public void accept(TypeVisitor v) {
         v.visitAnnotationType(this);
      }
   }

   class TypeVariableT extends T implements TypeVariable {
      TypeVariableT(javax.lang.model.type.TypeMirror type) {
         super(type);
      }

      public TypeParameterDeclaration getDeclaration() {
         return (TypeParameterDeclaration) _mirrors.decl(
            ((javax.lang.model.type.TypeVariable) _type).asElement());
      }

      public void accept(TypeVisitor v) {
         v.visitTypeVariable(this);
      }
   }

   class WildcardT extends T implements WildcardType {
      WildcardT(javax.lang.model.type.TypeMirror type) {
         super(type);
      }

      /**
       * apt's WildcardType gives its upper and lower bounds; both throw here, so a wildcard can
       * only be compared, visited or printed.
       */
      public Collection<ReferenceType> getUpperBounds() {
         throw Mirrors.unsupported();
      }

      public Collection<ReferenceType> getLowerBounds() {
         throw Mirrors.unsupported();
      }

      public void accept(TypeVisitor v) {
         v.visitWildcardType(this);
      }
   }
}
