package evdatix;

import java.lang.annotation.Annotation;

/**
 * Allows options to be specified to the compiler on a per-element basis.
 * <p>
 * On a type, the compiler will treat the annotation on that type as it if
 * were applied to each member type recursively. An annotation on one of the
 * member elements overrides the type's annotation.
 * 
 */
public @interface EmitterOptions {
   /**
    * The highest level of breaking change the type's contract can guarantee
    * to remain stable.
    * <p>
    * Defaults to MaturityLevel.DEFAULT, which defers to any annotation applied
    * to the type's package.
    *
    * @return The MaturityLevel of the type.
    */
   MaturityLevel maturityLevel() default MaturityLevel.DEFAULT;

   /**
    * Compatibility annotation, indicating the oldest version of the API
    * represented by this type that implementations are required to support.
    * 
    * See flags.oldestSupportedVersion for versions of the API earlier than the
    * signified version but later than its default version.
    *
    * @return The oldest version of the API this type must support.
    */
   @SuppressWarnings("unchecked")
   Class<? extends Annotation> oldestSupported() default Annotation.class;

   /**
    * The first version of the API represented by this type.
    *
    * @return The default version of the API this type belongs to.
    */
   @SuppressWarnings("unchecked")
   Class<? extends Annotation> defaultVersion() default Annotation.class;
}
