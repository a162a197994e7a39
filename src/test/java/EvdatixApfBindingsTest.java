/*
 * Runs the processor once per client-binding option and checks the files it writes against
 * expected text fragments. The helper `run` adds the namespace option, runs over the evdatix
 * definitions in a fresh temporary folder and fails the test unless the exit code is 0.
 * `assertWrote` then checks that a written file contains each expected fragment. For the Java
 * bindings, `assertCompiles` compiles every written source with the system Java compiler, so a
 * binding that only looks right still fails the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client-binding jobs of EvdatixApf (C#, JavaScript, GObject C, Java), each run through javac
 * and the apt stand-in over the evdatix definitions.
 */
public class EvdatixApfBindingsTest {
   /**
    * JUnit gives each test a fresh folder and deletes it afterwards, and each `newFolder` call
    * returns another empty directory, so processor runs and compiler output never share a folder.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Holds the full path of the PropertyCollector definition, resolved against `AptJavac.EVDATIX`;
    * only the cs and js tests pass it.
    */
   private static final String COLLECTOR =
      "-Aemit=" + AptJavac.EVDATIX.resolve("evdatix/query/PropertyCollector.java");

   /** Runs over the evdatix definitions for the given namespace; the run must succeed. */
   private AptJavac run(String namespace, String... options) throws Exception {
      // The options are copied into an `ArrayList` because the list from `Arrays.asList` is
      // fixed-size and `add` on it would throw `UnsupportedOperationException`.
      List<String> all = new ArrayList<String>(Arrays.asList(options));
      // The namespace option goes last: `run("evdatix.query", "-Ajs=types.js")` passes
      // `[-Ajs=types.js, -Aversions_evdatix=evdatix.query]`, and the processor turns the key's
      // underscore into '-', so the factory sees `-Aversions-evdatix=evdatix.query`.
      all.add("-Aversions_evdatix=" + namespace);
      AptJavac run = AptJavac.run(tmp.newFolder(), AptJavac.evdatixDefinitions(),
                                  all.toArray(new String[0]));
      // The run's output is the failure message, so a failing run shows what the processor
      // reported.
      assertEquals(run.output, 0, run.exitCode);
      return run;
   }

   /** Checks that a file the run wrote holds each of the parts. */
   private static void assertWrote(AptJavac run, String path, String... parts) throws Exception {
      // The whole file text goes into each failure message, so a missing fragment can be compared
      // with what was actually written.
      String text = run.read(path);
      for (String part : parts) {
         assertTrue(path + " lacks <" + part + ">:\n" + text, text.contains(part));
      }
   }

   /** Compiles the Java sources the run wrote under a folder. */
   private void assertCompiles(AptJavac run, String folder) throws Exception {
      List<String> args;
      // `Files.walk` descends into subfolders and keeps directory handles open, which is why the
      // stream is closed by try-with-resources.
      try (Stream<Path> files = Files.walk(new File(run.dir, folder).toPath())) {
         args = files.map(Path::toString).filter(p -> p.endsWith(".java"))
            .collect(Collectors.toList());
      }
      // `-d` is inserted ahead of the file names so class files land in a separate empty folder
      // instead of among the written sources.
      args.addAll(0, Arrays.asList("-d", tmp.newFolder().getPath()));
      ByteArrayOutputStream errors = new ByteArrayOutputStream();
      // Null in and out streams mean standard input and output; diagnostics go to the third
      // stream, which is captured so the assertion can show them.
      int code = ToolProvider.getSystemJavaCompiler().run(null, null, errors,
                                                         args.toArray(new String[0]));
      assertEquals(errors.toString(), 0, code);
   }

   @Test
   public void csWritesTheStubsTheMetaTypesName() throws Exception {
      // The underscores in `cs_type_support_dir` become dashes for the factory. The meta types
      // file is written under the folder that option names, here `meta/Stubs.MetaTypes.cs`, while
      // `Stubs.cs` stays in the run folder.
      AptJavac run = run("evdatix.query", "-Acs=Stubs.cs", "-Acs_type_support_dir=meta", COLLECTOR);
      assertWrote(run, "Stubs.cs", "namespace Evdatix.Query {",
         "public class PropertyCollector : Evdatix.ManagedObject",
         "public Filter CreateFilter(FilterSpec spec, bool partialUpdates) { return (Filter) "
            + "Invoke(\"CreateFilter\", new object[] { spec, partialUpdates }); }",
         "public Filter[] GetFilter() { return (Filter[]) InvokeGet(\"filter\"); }",
         "public bool? ReportMissingObjectsInResults { get; set; }",
         // The property kind would clash with the nested enum Kind.
         "public Kind Kind_ { get; set; }",
         "public enum Op", "indirectRemove,");
      assertWrote(run, "meta/Stubs.MetaTypes.cs",
         "typeof(StubEvdatix.Query.PropertyCollector.FilterSpec)", "public PropertyPath Kind_");
   }

   @Test
   public void jsWritesTheTypeModule() throws Exception {
      AptJavac run = run("evdatix.query", "-Ajs=types.js", COLLECTOR);
      assertWrote(run, "types.js",
         "const { newestVersions, stableVersions, publicVersions, oldestVersions } = "
            + "require(\"./VmomiSupport\");",
         "AddVersionParent(\"evdatix.query.version.version2\", \"evdatix.query.version.version1\");",
         "CreateEnumType(\"evdatix.query.PropertyCollector.Change.Op\", \"PropertyChangeOp\", "
            + "\"evdatix.query.version.version1\", [\"add\", \"remove\", \"assign\", \"indirectRemove\"]);",
         "[[\"destroy\", \"DestroyPropertyFilter\", \"evdatix.query.version.version1\", [], "
            + "[0, \"void\", \"void\"], null, null]]");
   }

   @Test
   public void headerDirDeclaresTheGObjectTypes() throws Exception {
      // The `c_api` value is written as the prefix of every exported declaration, as the expected
      // `QUERY_API ... create_filter` line shows.
      AptJavac run = run("evdatix.query", "-Aheader_dir=h", "-Ac_api=QUERY_API");
      assertWrote(run, "h/Evdatix/Query/PropertyCollector.h",
         "#include \"Evdatix/DynamicData.h\"",
         "G_DECLARE_DERIVABLE_TYPE (EvdatixQueryPropertyCollector, evdatix_query_property_collector,"
            + " EVDATIX_QUERY, PROPERTY_COLLECTOR, EvdatixManagedObject)",
         "QUERY_API EvdatixQueryPropertyCollectorFilter *evdatix_query_property_collector_create_filter"
            + " (EvdatixQueryPropertyCollector *self, EvdatixQueryPropertyCollectorFilterSpec *spec,"
            + " gboolean partial_updates, GError **error);",
         "EVDATIX_QUERY_PROPERTY_COLLECTOR_CHANGE_OP_INDIRECT_REMOVE,",
         // The getter of the property type keeps clear of the type's own get_type.
         "gchar *evdatix_query_property_collector_property_spec_get_type_ ("
            + "EvdatixQueryPropertyCollectorPropertySpec *self);");
      // Headers are expected only for this namespace's types, so no header may exist for the
      // evdatix DataObject.
      assertFalse(new File(run.dir, "h/Evdatix/DataObject.h").exists());
   }

   @Test
   public void cWritesTheGObjectImplementation() throws Exception {
      // The `c_include` value must appear verbatim as an include line at the top of the
      // implementation.
      AptJavac run = run("evdatix.query", "-Ac=query.c", "-Ac_include=vmomi/gobject.h");
      assertWrote(run, "query.c", "#include \"vmomi/gobject.h\"",
         "#include \"Evdatix/Query/PropertyCollector.h\"",
         "G_DEFINE_TYPE_WITH_PRIVATE (EvdatixQueryPropertyCollectorFilterSpec, "
            + "evdatix_query_property_collector_filter_spec, EVDATIX_TYPE_DYNAMIC_DATA)",
         "g_value_set_boolean (&params[1], partial_updates);",
         "evdatix_managed_object_invoke (self, \"CreateFilter\", 2, params, &result, error);",
         "ret = g_value_dup_object (&result);",
         "{ EVDATIX_QUERY_PROPERTY_COLLECTOR_CHANGE_OP_ADD, "
            + "\"EVDATIX_QUERY_PROPERTY_COLLECTOR_CHANGE_OP_ADD\", \"add\" },");
   }

   @Test
   public void privheaderListsTheDefinedPrivileges() throws Exception {
      // The nested groups give the full name `Global.Settings.Edit` with parent group
      // `Global.Settings`, and `onParent='true'` is expected to show as `TRUE` in the header's
      // table row.
      File xml = AptJavac.write(tmp.newFolder(), "privileges.xml", "<privileges>",
         "<group name='Global'><group name='Settings'><privilege name='Edit' onParent='true'/>",
         "</group></group></privileges>");
      AptJavac run = run("evdatix.reflect", "-Aprivheader=gen/privileges.h",
         "-Aprivheader_xml=" + xml,
         "-Aemit=" + AptJavac.EVDATIX.resolve("evdatix/reflect/DynamicTypeManager.java"));
      assertWrote(run, "gen/privileges.h", "#ifndef PRIVILEGES_H",
         "#define VIM_PRIV_GLOBAL_SETTINGS_EDIT \"Global.Settings.Edit\"",
         "{ VIM_PRIV_GLOBAL_SETTINGS_EDIT, \"Global.Settings\", TRUE },");
   }

   @Test
   public void javaPackageWritesAClientBindingThatCompiles() throws Exception {
      // The package name maps to the output path: `com.example.client` becomes the folder
      // `com/example/client/`.
      AptJavac run = run("evdatix.query", "-Ajava_package=com.example.client");
      String dir = "com/example/client/";
      assertWrote(run, dir + "PropertyCollector.java",
         "public class PropertyCollector extends ManagedObjectStub {",
         "public ManagedObjectReference createFilter(PropertyFilterSpec spec, boolean partialUpdates)"
            + " throws InvalidProperty {",
         "getAdapter().invoke(getMoRef(), \"RetrieveProperties\", new Object[] { specSet });");
      assertWrote(run, dir + "PropertyFilterSpec.java",
         "public class PropertyFilterSpec extends DynamicData {",
         "private Boolean reportMissingObjectsInResults;");
      assertWrote(run, dir + "PropertyChangeOp.java", "add, remove, assign, indirectRemove");
      // Compiling the written sources proves the fragments checked above also form valid Java.
      assertCompiles(run, dir);
   }

   @Test
   public void javaHideInternalVersionsLeavesOutInternalTypes() throws Exception {
      // `-Ajava_hide_internal_versions=true` must still write ordinary types such as
      // `ManagedObjectReference` but leave out `InternalDynamicTypeManager`.
      AptJavac run = run("evdatix.reflect", "-Ajava_package=p", "-Ajava_hide_internal_versions=true");
      run.read("p/ManagedObjectReference.java");
      assertFalse(new File(run.dir, "p/InternalDynamicTypeManager.java").exists());
   }

   @Test
   public void vijavaWritesThePortAndTheDataClasses() throws Exception {
      AptJavac run = run("evdatix.query", "-Avijava=org.example.vi");
      String dir = "org/example/vi/";
      assertWrote(run, dir + "EvdatixQueryPortType.java", "public interface EvdatixQueryPortType {",
         "ObjectContent[] retrieveProperties(ManagedObjectReference _this, PropertyFilterSpec[] specSet)"
            + " throws InvalidProperty;",
         "void destroyPropertyFilter(ManagedObjectReference _this);");
      run.read(dir + "PropertyFilterSpec.java");
      // The vijava job writes the port interface and the data classes, but no class for the
      // managed type PropertyCollector.
      assertFalse(new File(run.dir, dir + "PropertyCollector.java").exists());
      assertCompiles(run, dir);
   }
}
