import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs EvdatixApf the way a user does: javac in a child process, with the apt stand-in
 * (aptstandin.AptProcessor) as its processor, over definition sources, writing into a folder of
 * its own. A child process each time, because the processor keeps static state.
 */
final class AptJavac {
   static final Path EVDATIX = Paths.get("src/main/java").toAbsolutePath();

   final File dir;
   final int exitCode;
   final String output;

   private AptJavac(File dir, int exitCode, String output) {
      this.dir = dir;
      this.exitCode = exitCode;
      this.output = output;
   }

   /**
    * The definitions in src/main/java/evdatix: the model types and the version annotations, without the annotation
    * language (the other annotation types and MaturityLevel), which comes from the class path.
    */
   static List<File> evdatixDefinitions() throws IOException {
      try (Stream<Path> files = Files.walk(EVDATIX.resolve("evdatix"))) {
         return files.filter(p -> p.toString().endsWith(".java"))
            .filter(p -> p.getParent().endsWith("version") || !isLanguage(p))
            .sorted().map(Path::toFile).collect(Collectors.toList());
      }
   }

   private static boolean isLanguage(Path p) {
      try {
         return p.endsWith("MaturityLevel.java")
            || new String(Files.readAllBytes(p), StandardCharsets.UTF_8).contains("@interface");
      } catch (IOException ex) {
         throw new IllegalStateException(ex);
      }
   }

   /** Runs javac in dir; options are javac's -A options, "-Afactory=EvdatixApf" is added. */
   static AptJavac run(File dir, List<File> sources, String... options) throws Exception {
      String classPath = System.getProperty("surefire.test.class.path",
                                            System.getProperty("java.class.path"));
      List<String> command = new ArrayList<String>(Arrays.asList(
         Paths.get(System.getProperty("java.home"), "bin", "javac").toString(),
         "-proc:only", "-cp", classPath, "-processorpath", classPath,
         "-processor", "aptstandin.AptProcessor", "-Afactory=EvdatixApf"));
      command.addAll(Arrays.asList(options));
      for (File source : sources) {
         command.add(source.getAbsolutePath());
      }
      Process javac = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
      String output = new String(readAll(javac), StandardCharsets.UTF_8);
      return new AptJavac(dir, javac.waitFor(), output);
   }

   private static byte[] readAll(Process process) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = process.getInputStream().read(buffer)) != -1; ) {
         out.write(buffer, 0, n);
      }
      return out.toByteArray();
   }

   /** The text of a file the run wrote. */
   String read(String path) throws IOException {
      File file = new File(dir, path);
      if (!file.isFile()) {
         throw new AssertionError(path + " not written; javac said:\n" + output);
      }
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
   }

   /** Writes a source file under root and returns it. */
   static File write(File root, String path, String... lines) throws IOException {
      File file = new File(root, path);
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
      return file;
   }
}
