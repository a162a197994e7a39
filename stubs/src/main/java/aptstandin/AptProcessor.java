/*
 * Stand-in for the apt host (the annotation processing tool of JDK 5 to 7, API com.sun.mirror),
 * which no current JDK has and no registry serves. It runs inside javac as a JSR-269 processor,
 * presents javac's elements and types as com.sun.mirror declarations and types, and runs one
 * apt AnnotationProcessorFactory over the sources javac was given.
 */
package aptstandin;

import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.apt.AnnotationProcessorListener;
import com.sun.mirror.apt.Filer;
import com.sun.mirror.apt.Messager;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.util.Declarations;
import com.sun.mirror.util.SourcePosition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

/**
 * The JSR-269 side of the stand-in. Usage:
 *
 * <pre>
 *   javac -proc:only -processorpath &lt;path&gt; -processor aptstandin.AptProcessor \
 *         -Afactory=&lt;factory class&gt; -A&lt;key&gt;=&lt;value&gt; ... &lt;sources&gt;
 * </pre>
 *
 * javac accepts only dot-separated identifiers as -A keys, so a '-' in an apt option's key is
 * written '_' and turned back into '-' here, and javac keeps one value per key, so an option
 * given more than once takes a suffix "._1", "._2", ... that is dropped here. The factory sees the options as apt gave them: each
 * option is a key "-A&lt;key&gt;=&lt;value&gt;" mapped to null. -Afactory names the factory and is not
 * handed on. The factory's processor runs once, in the first round, over the types of the sources
 * given, nested types included.
 */
public class AptProcessor extends AbstractProcessor {
   static final String FACTORY_OPTION = "factory";
   /** javac keeps one value per key: "-Anoemit._1=a -Anoemit._2=b" gives apt's two -Anoemit. */
   static final String REPEAT_SUFFIX = "\\._[0-9]+$";

   private boolean _ran;

   @Override
   public Set<String> getSupportedAnnotationTypes() {
      return Collections.singleton("*");
   }

   @Override
   public SourceVersion getSupportedSourceVersion() {
      return SourceVersion.latestSupported();
   }

   /** Every option given goes to the factory, which rejects those it does not know. */
   @Override
   public Set<String> getSupportedOptions() {
      return processingEnv.getOptions().keySet();
   }

   @Override
   public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment round) {
      if (_ran || round.processingOver()) {
         return false;
      }
      _ran = true;
      Mirrors mirrors = new Mirrors(processingEnv);
      List<TypeDeclaration> types = new ArrayList<TypeDeclaration>();
      for (Element e : round.getRootElements()) {
         if (e instanceof TypeElement) {
            collect((TypeElement) e, types, mirrors);
         }
      }
      String factoryName = processingEnv.getOptions().get(FACTORY_OPTION);
      if (factoryName == null) {
         error("-A" + FACTORY_OPTION + "=<class> must name the apt processor factory");
         return false;
      }
      AnnotationProcessorFactory factory;
      try {
         factory = (AnnotationProcessorFactory) Class.forName(factoryName, true,
            getClass().getClassLoader()).getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException | ClassCastException ex) {
         error("Can't create the apt processor factory " + factoryName + ": " + ex);
         return false;
      }
      try {
         factory.getProcessorFor(Collections.<AnnotationTypeDeclaration>emptySet(),
                                 new Env(mirrors, types)).process();
      } catch (RuntimeException ex) {
         // The factory reports its errors before it rethrows them; only an error without a
         // message is reported here, with where it came from.
         if (ex.getMessage() == null) {
            ex.printStackTrace();
            error("apt processor failed: " + ex);
         }
      }
      return false;
   }

   private void error(String message) {
      processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, message);
   }

   /** The type and its nested types, in source order. */
   private static void collect(TypeElement type, List<TypeDeclaration> types, Mirrors mirrors) {
      types.add((TypeDeclaration) mirrors.decl(type));
      for (Element e : type.getEnclosedElements()) {
         if (e instanceof TypeElement) {
            collect((TypeElement) e, types, mirrors);
         }
      }
   }

   /** The apt environment: options, the types to process, lookups, a Filer and a Messager. */
   private class Env implements AnnotationProcessorEnvironment {
      private final Mirrors _mirrors;
      private final Collection<TypeDeclaration> _types;
      private final Map<String, String> _options = new LinkedHashMap<String, String>();

      Env(Mirrors mirrors, List<TypeDeclaration> types) {
         _mirrors = mirrors;
         _types = Collections.unmodifiableList(types);
         for (Map.Entry<String, String> option : processingEnv.getOptions().entrySet()) {
            if (!option.getKey().equals(FACTORY_OPTION)) {
               String key = "-A" + option.getKey().replaceFirst(REPEAT_SUFFIX, "").replace('_', '-');
               _options.put(option.getValue() == null ? key : key + "=" + option.getValue(), null);
            }
         }
      }

      public Map<String, String> getOptions() {
         return Collections.unmodifiableMap(_options);
      }

      public Messager getMessager() {
         return _messager;
      }

      public Filer getFiler() {
         return _filer;
      }

      public Collection<TypeDeclaration> getSpecifiedTypeDeclarations() {
         return _types;
      }

      public Collection<TypeDeclaration> getTypeDeclarations() {
         return _types;
      }

      public PackageDeclaration getPackage(String name) {
         return (PackageDeclaration) _mirrors.decl(
            processingEnv.getElementUtils().getPackageElement(name));
      }

      public TypeDeclaration getTypeDeclaration(String name) {
         return (TypeDeclaration) _mirrors.decl(
            processingEnv.getElementUtils().getTypeElement(name));
      }

      public com.sun.mirror.util.Types getTypeUtils() {
         return _mirrors.typeUtils();
      }

      public Collection<Declaration> getDeclarationsAnnotatedWith(AnnotationTypeDeclaration a) {
         throw Mirrors.unsupported();
      }

      public Declarations getDeclarationUtils() {
         throw Mirrors.unsupported();
      }

      public void addListener(AnnotationProcessorListener listener) {
         throw Mirrors.unsupported();
      }

      public void removeListener(AnnotationProcessorListener listener) {
         throw Mirrors.unsupported();
      }
   }

   /** Reports through javac; a position carries its element, so javac names file and line. */
   private final Messager _messager = new Messager() {
      private void print(Diagnostic.Kind kind, SourcePosition position, String message) {
         if (position instanceof Mirrors.Position) {
            processingEnv.getMessager().printMessage(kind, String.valueOf(message),
                                                     ((Mirrors.Position) position).element());
         } else {
            processingEnv.getMessager().printMessage(kind, String.valueOf(message));
         }
      }

      public void printError(String message) {
         print(Diagnostic.Kind.ERROR, null, message);
      }

      public void printError(SourcePosition position, String message) {
         print(Diagnostic.Kind.ERROR, position, message);
      }

      public void printWarning(String message) {
         print(Diagnostic.Kind.WARNING, null, message);
      }

      public void printWarning(SourcePosition position, String message) {
         print(Diagnostic.Kind.WARNING, position, message);
      }

      public void printNotice(String message) {
         print(Diagnostic.Kind.NOTE, null, message);
      }

      public void printNotice(SourcePosition position, String message) {
         print(Diagnostic.Kind.NOTE, position, message);
      }
   };

   /**
    * Writes text files with java.io, relative to the current directory, creating the folders on
    * the way. javac's own Filer would refuse to write one name twice.
    */
   private final Filer _filer = new Filer() {
      public PrintWriter createTextFile(Location location, String pkg, File relativePath,
                                        String charsetName) throws IOException {
         File file = pkg.isEmpty() ? relativePath
            : new File(pkg.replace('.', File.separatorChar), relativePath.getPath());
         File parent = file.getAbsoluteFile().getParentFile();
         if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("can't create the folder " + parent);
         }
         return new PrintWriter(new OutputStreamWriter(new FileOutputStream(file),
            charsetName != null ? charsetName : "UTF-8"));
      }

      public PrintWriter createSourceFile(String name) {
         throw Mirrors.unsupported();
      }

      public OutputStream createClassFile(String name) {
         throw Mirrors.unsupported();
      }

      public OutputStream createBinaryFile(Location location, String pkg, File relativePath) {
         throw Mirrors.unsupported();
      }
   };
}
