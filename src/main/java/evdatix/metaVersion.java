package evdatix;

/**
 * Compatibility annotation, declaring that the earliest-possible API version an API may be introduced in.
 * <p>
 * For proposed APIs, this enables proposed API code to be written without having to migrate entire packages to
 * proposed if certain proposed APIs were added after the package was released. This information is used by an emitter
 * to generate correct compatibility.json files for use with PyVmomi, which needs to know the original version of an
 * API even if the API it is targetting is now released, and hence uses the non-assignable version annotation.
 * <p>
 * This annotation has no direct effect on VMOMI, only serving to permit emitters to determine the original version of
 * a proposed API.
 *
 */
public @interface metaVersion {
   /**
    * Declares annotations to treat as compatible with the target API.  See compatible.value().
    *
    * @return the list of compatible annotations.
    */
   String [] compatible() default {};
}
