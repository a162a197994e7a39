/*
 * Runs each remaining processor job and its error paths, then checks the written files or the
 * reported errors. `run003` covers the evdatix.query namespace and fails the test unless the run
 * succeeds. `runShop` writes a small "shop" namespace and a privileges XML into a temporary
 * folder, adds them to the evdatix definitions and returns the run unchecked, so error tests can
 * inspect the exit code and output. The instance field `withTaskType` must be set before `runShop`
 * is called, because it decides whether the task return type option is passed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.validation.SchemaFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of EvdatixApf, run through javac and the apt stand-in over the evdatix definitions or
 * a small definition of the test's own (the "shop" namespace), then the error paths it checks.
 */
public class EvdatixApfJobsTest {
   /**
    * Each test gets a fresh folder tree, and every `newFolder` call returns another empty
    * directory.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private static final String QUERY = "-Aversions_evdatix=evdatix.query";

   /**
    * Defines exactly two privileges: `Global.Diagnostics` and `Global.Settings.Edit`, the second
    * marked `onParent`. That count is why the privhpp test expects `kPrivCount = 2`.
    */
   private static final String[] PRIVILEGES = {
      "<privileges>",
      "  <group name='Global'>",
      "    <privilege name='Diagnostics'/>",
      "    <group name='Settings'><privilege name='Edit' onParent='true'/></group>",
      "  </group>",
      "</privileges>",
   };

   /** Runs over the evdatix definitions, for the evdatix.query namespace. */
   private AptJavac run003(String... options) throws Exception {
      // The options are copied into a mutable list; unlike the bindings test's helper, the
      // namespace option is inserted first, at index 0.
      List<String> all = new ArrayList<String>(Arrays.asList(options));
      all.add(0, QUERY);
      // Each call gets its own output folder.
      return ok(AptJavac.run(tmp.newFolder(), AptJavac.evdatixDefinitions(),
                             all.toArray(new String[0])));
   }

   /**
    * Asserts exit code 0 with the run's output as the message, then returns the run so calls can
    * be chained.
    */
   private static AptJavac ok(AptJavac run) {
      assertEquals(run.output, 0, run.exitCode);
      return run;
   }

   private static void assertContains(String text, String... parts) {
      for (String part : parts) {
         assertTrue("no <" + part + "> in:\n" + text, text.contains(part));
      }
   }

   /**
    * JUnit 4 makes a new instance for each test method, so this is true at the start of every
    * test; only the test that clears it changes it.
    */
   private boolean withTaskType = true;

   /**
    * The evdatix definitions plus the shop namespace: version shop.version.v1 (wsdl name shop1), the
    * task type shop.Task (unless withTaskType is cleared) and the managed type shop.Store with the
    * given members. With meta, the package is a @metaVersion package whose only feature is "fast".
    */
   private AptJavac runShop(boolean meta, String[] store, String... options) throws Exception {
      // Sources go in a different folder from the run's output, so written files never mix with
      // the definitions.
      File src = tmp.newFolder();
      List<File> sources = AptJavac.evdatixDefinitions();
      // Without `meta` the middle line is empty and the package is an ordinary service package;
      // with it, the package gets `@metaVersion` and a feature list whose only entry is "fast".
      sources.add(AptJavac.write(src, "shop/package-info.java",
         "@evdatix.service(name = \"shop\", namespace = \"shop\")",
         meta ? "@evdatix.metaVersion @evdatix.featureList({\"fast\"})" : "",
         "package shop;"));
      // The shop version is compatible with `evdatix.version.version1`; members are tagged
      // `@shop.version.v1`.
      sources.add(AptJavac.write(src, "shop/version/v1.java",
         "package shop.version;",
         "@evdatix.compatible(evdatix.version.version1.class)",
         "@evdatix.wsdlName(\"shop1\") @evdatix.versionId(\"shop.v1\")",
         "public @interface v1 {}"));
      sources.add(AptJavac.write(src, "shop/Task.java",
         "package shop;", "@shop.version.v1 public interface Task {}"));
      // The members are joined one per line inside the interface body. The file is kept in its own
      // variable because its path is also passed as `-Aemit`.
      File storeFile = AptJavac.write(src, "shop/Store.java",
         "package shop;", "import evdatix.*;", "@shop.version.v1 public interface Store {",
         String.join("\n", store), "}");
      sources.add(storeFile);
      File privileges = AptJavac.write(src, "privileges.xml", PRIVILEGES);
      // The same privileges XML feeds both the privhpp job and the cs privilege job.
      List<String> all = new ArrayList<String>(Arrays.asList(
         "-Aversions_evdatix=shop", "-Aemit=" + storeFile, "-Aprivhpp_xml=" + privileges,
         "-Acs_priv_xml=" + privileges));
      // With the flag cleared, no task return type option is passed at all.
      if (withTaskType) {
         all.add("-Atask_return_type=shop.Task");
      }
      // Caller options go last, after the fixed options.
      all.addAll(Arrays.asList(options));
      // This call is not wrapped in `ok`, so the rejection tests can check a nonzero exit code;
      // success tests wrap it themselves.
      return AptJavac.run(tmp.newFolder(), sources, all.toArray(new String[0]));
   }

   /**
    * `Global.Diagnostics` comes from PRIVILEGES. `System.View` is not in that XML, yet runs using
    * it are expected to succeed.
    */
   private static final String[] PRIVILEGED_STORE = {
      "@privilege(\"Global.Diagnostics\") void restock(int count);",
      "@privilege(\"System.View\") String describe();",
   };

   @Test
   public void hppDirWritesOneHeaderPairPerType() throws Exception {
      AptJavac run = run003("-Ahpp_dir=hpp");
      String decl = run.read("hpp/Evdatix/Query/PropertyCollector-decl.h");
      // Without -Acpp_api the declarations take no api prefix.
      assertContains(decl, "virtual void CreateFilter(::Evdatix::Query::PropertyCollector::FilterSpec *spec",
         "class PropertyCollector : ", "extern const Vmomi::TypeInfo gEvdatixQueryPropertyCollectorTypeInfo;");
      run.read("hpp/Evdatix/Query/InvalidProperty.h");
   }

   @Test
   public void cppAndCppDirWriteTheImplementation() throws Exception {
      // One run writes both the single file named by `-Acpp` and the folder `cpp` with stub,
      // typeinfo and impl sources.
      AptJavac run = run003("-Acpp=impl.cpp", "-Acpp_dir=cpp");
      assertContains(run.read("impl.cpp"), "sEvdatixQueryPropertyCollectorCreateFilterParams", "template<> DataObjectType *");
      assertContains(run.read("cpp/stub.cpp"), "PropertyCollectorStub::CreateFilter(");
      // The type info pairs the CreateFilter method with its privilege `System.View`.
      assertContains(run.read("cpp/typeinfo.cpp"), "\"CreateFilter\", \"System.View\"");
      run.read("cpp/impl.cpp");
   }

   @Test
   public void privhppListsTheDefinedPrivileges() throws Exception {
      // The `onParent` flag on `Global.Settings.Edit` is expected to show as `true` in the table
      // row.
      AptJavac run = ok(runShop(false, PRIVILEGED_STORE, "-Aprivhpp=priv.h"));
      assertContains(run.read("priv.h"),
         "PRIV_GLOBAL_DIAGNOSTICS = \"Global.Diagnostics\";",
         "{ PRIV_GLOBAL_SETTINGS_EDIT, true },",
         "kPrivCount = 2;");
   }

   @Test
   public void privilegesOutsideTheDefinitionsAreRejected() throws Exception {
      // `Global.Nope` is not defined in PRIVILEGES, so the run must fail with the method's
      // qualified name in the message.
      AptJavac run = runShop(false, new String[] {
         "@privilege(\"Global.Nope\") void restock(int count);"}, "-Aprivhpp=priv.h");
      assertNotEquals(0, run.exitCode);
      assertContains(run.output, "\"shop.Store.restock\" refers to unknown privilege Global.Nope");
      // A rejected privilege must leave no header behind.
      assertFalse(new File(run.dir, "priv.h").exists());
   }

   @Test
   public void methodsWithoutAPrivilegeAreListed() throws Exception {
      // A managed method with no `@privilege` makes the run fail; its qualified name is listed,
      // indented by four spaces, before the closing instruction.
      AptJavac run = runShop(false, new String[] {"void restock(int count);"},
                             "-Aprivhpp=priv.h");
      assertNotEquals(0, run.exitCode);
      assertContains(run.output, "    shop.Store.restock", "Fix managed methods missing privileges.");
   }

   @Test
   public void csPrivConstsNestsTheGroups() throws Exception {
      AptJavac run = ok(runShop(false, PRIVILEGED_STORE, "-Acs_priv_consts=Priv.cs",
                                "-Acs_priv_ns=Shop.Privileges"));
      // Every run of whitespace is collapsed to one space, so the expected fragments hold whatever
      // the indentation and line breaks of the written C# are.
      assertContains(run.read("Priv.cs").replaceAll("\\s+", " "),
         "namespace Shop.Privileges {",
         "public class Global { public static PrivilegeId Diagnostics = new PrivilegeId(\"Global.Diagnostics\");"
            + " public class Settings { public static PrivilegeId Edit = new PrivilegeId(\"Global.Settings.Edit\");",
         "public class System { public static PrivilegeId Anonymous");
   }

   @Test
   public void pyAndPypublicWriteTheTypes() throws Exception {
      File collector = AptJavac.EVDATIX.resolve("evdatix/query/PropertyCollector.java").toFile();
      AptJavac run = run003("-Apy=all.py", "-Apypublic=public.py", "-Aemit=" + collector);
      String all = run.read("all.py");
      assertContains(all, "AddVersion(\"evdatix.query.version.version4\"",
         "CreateManagedType(\"evdatix.query.PropertyCollector\", \"PropertyCollector\", "
            + "\"evdatix.ManagedObject\", \"evdatix.query.version.version1\"",
         "CreateEnumType(\"evdatix.query.PropertyCollector.Change.Op\"");
      // All checked types must appear in `all.py`, but `InvalidProperty` must not be created there
      // as a data type.
      assertFalse(all.contains("CreateDataType(\"evdatix.query.InvalidProperty\""));
      assertContains(run.read("public.py"), "CreateManagedType(\"evdatix.query.PropertyCollector\"");
   }

   @Test
   public void dotDrawsTheTypes() throws Exception {
      assertContains(run003("-Adot=api.dot").read("api.dot"), "digraph structs {",
         "evdatix_query_PropertyCollector[label=\"<d0>PropertyCollector\" shape=Mrecord];");
   }

   @Test
   public void xtiDescribesTheTypes() throws Exception {
      assertContains(run003("-Axti=api.xml").read("api.xml"),
         "<name>evdatix.query.PropertyCollector</name>", "<wsdlName>PropertyCollector</wsdlName>");
   }

   @Test
   public void javaVmomiWritesInterfacesAndImplementations() throws Exception {
      AptJavac run = run003("-Ajava_vmomi=com.example", "-Ajava_root_context=ctx");
      assertContains(run.read("java/interface/com/vmware/vim/binding/evdatix/query/PropertyCollector.java"),
         "PropertyCollector", "createFilter");
      run.read("java/impl/com/vmware/vim/binding/impl/evdatix/query/PropertyCollector_Impl.java");
      run.read("java/interface/ctx/context.xml");
   }

   @Test
   public void versionsListsTheNamespaceVersions() throws Exception {
      // `names.inc` lists the versions newest first, each quoted and followed by a comma and a
      // newline, from version4 down to version1.
      AptJavac run = run003("-Aversions=query");
      assertEquals("\"evdatix.query.version.version4\",\n\"evdatix.query.version.version3\",\n"
                      + "\"evdatix.query.version.version2\",\n\"evdatix.query.version.version1\",\n",
                   run.read("Versions/query/newest/list/names.inc"));
      assertContains(run.read("Versions/query/oldest/name.inc"), "evdatix.query.version.version1");
   }

   @Test
   public void wsdlAndXsdDescribeTheService() throws Exception {
      AptJavac run = run003("-Awsdl_service=query.wsdl", "-Awsdl_name=Query", "-Axsd=query.xsd");
      assertContains(run.read("query.wsdl"), "<message name=\"CreateFilterRequestMsg\">",
         "<xsd:import namespace=\"urn:vim25\" schemaLocation=\"query.xsd\" />");
      assertContains(run.read("query.xsd"), "<complexType name=\"InvalidProperty\">");
      // The schema compiles: its ManagedObjectReference is defined once.
      SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File(run.dir, "query.xsd"));
   }

   @Test
   public void wsdlCompatibleWith12WritesOneFaultMessage() throws Exception {
      // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
      // equals the number of occurrences; one occurrence gives two pieces.
      String wsdl = run003("-Awsdl_service=query.wsdl", "-Awsdl_name=Query", "-Awsdl_compatible_with=1.2").read("query.wsdl");
      // every fault of the operations names the one shared message
      assertEquals(1, wsdl.split("<message name=\"FaultMessage\">", -1).length - 1);
   }

   @Test
   public void wsdlSharingWritesPerService() throws Exception {
      // The factory sees `-Awsdl-sharing` and `-Awsdl-outputDir`, because the processor turns each
      // '_' in a key into '-'. The files are expected under `wsdl/query/`.
      AptJavac run = run003("-Awsdl_sharing=true", "-Awsdl_service=query.wsdl",
                            "-Awsdl_name=Query", "-Awsdl_outputDir=wsdl");
      assertContains(run.read("wsdl/query/query.wsdl"), "<element name=\"CreateFilter\"");
      run.read("wsdl/query/query-types.xsd");
      run.read("wsdl/query/core-types.xsd");
      SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File(run.dir, "wsdl/query/query-types.xsd"));
   }

   @Test
   public void xmlDescribesTheTargetVersion() throws Exception {
      // `-Axml_output_dir=out` places `api.xml` in the `out` folder instead of the run folder.
      String xml = run003("-Axml=api.xml", "-Axml_output_dir=out").read("out/api.xml");
      assertContains(xml,
         "<evdatix namespace=\"evdatix.query\" version=\"evdatix.query.version.version4\"",
         "<managedObject name=\"PropertyCollector\" evdatixName=\"evdatix.query.PropertyCollector\""
            + " versionId=\"evdatix.query.version.version1\" base=\"ManagedObject\">",
         "<method name=\"RetrievePropertiesEx\" returns=\"RetrieveResult\""
            + " versionId=\"evdatix.query.version.version3\">",
         "<fault type=\"InvalidProperty\"/>",
         "<fault name=\"InvalidProperty\" evdatixName=\"evdatix.query.InvalidProperty\"");
   }

   @Test
   public void versionsCompatFilenameDescribesEachPreviousVersion() throws Exception {
      AptJavac run = run003("-Aversions_compat_filename=compat.xml");
      // Each previous version gets its own folder under `Versions/previous`, named after the
      // version.
      String v1 = run.read("Versions/previous/evdatix.query.version.version1/compat.xml");
      String v3 = run.read("Versions/previous/evdatix.query.version.version3/compat.xml");
      assertContains(v1, "version=\"evdatix.query.version.version1\"", "name=\"CreateFilter\"");
      // The version1 description must contain neither the version3 method nor any `versionId`
      // attribute.
      assertFalse(v1, v1.contains("RetrievePropertiesEx") || v1.contains("versionId="));
      assertContains(v3, "<method name=\"RetrievePropertiesEx\" returns=\"RetrieveResult\">");
   }

   @Test
   public void metaVersionGivesProposedChangingAndLegacyVersions() throws Exception {
      // The four members cover the proposed, legacy and changing tags, plus one untagged member.
      // With `-Aversions_maturity=changing` the XML for the changing version goes to the
      // `changing` folder, while `shop.xml` itself holds the proposed version.
      AptJavac run = ok(runShop(true, new String[] {
         "@privilege(\"Global.Diagnostics\") void restock(int count);",
         "@privilege(\"System.View\") @proposed @feature(\"fast\") String describe();",
         "@privilege(\"Global.Settings.Edit\") @legacy void reset();",
         "@privilege(\"System.View\") @changing void audit();"},
         "-Aversions_maturity=changing", "-Apy=shop.py", "-Axml=shop.xml",
         "-Axml_changing_dir=changing"));
      // The binding emitter sees the legacy target: every member, each with its version.
      assertContains(run.read("shop.py"),
         "(\"describe\", \"Describe\", \"shop.version.proposed\"",
         "(\"reset\", \"Reset\", \"shop.version.legacy\"",
         "(\"audit\", \"Audit\", \"shop.version.changing\"",
         "AddVersionParent(\"shop.version.legacy\", \"shop.version.changing\")",
         "AddVersionParent(\"shop.version.changing\", \"shop.version.proposed\")",
         "AddVersionParent(\"shop.version.proposed\", \"shop.version.v1\")");
      // The XML is written for the changing version, then for the proposed one.
      String changing = run.read("changing/shop.xml");
      assertContains(changing, "version=\"shop.version.changing\"", "name=\"Describe\"",
                     "name=\"Audit\"");
      assertFalse(changing.contains("name=\"Reset\""));
      String proposed = run.read("shop.xml");
      assertContains(proposed, "version=\"shop.version.proposed\"", "name=\"Describe\"");
      assertFalse(proposed.contains("name=\"Audit\"") || proposed.contains("name=\"Reset\""));
   }

   @Test
   public void metaVersionWithoutTaskMethodsNeedsNoTaskType() throws Exception {
      // Clearing the flag drops `-Atask_return_type`; the only member is a proposed method, and
      // the run must still succeed.
      withTaskType = false;
      AptJavac run = ok(runShop(true, new String[] {
         "@privilege(\"System.View\") @proposed @feature(\"fast\") String describe();"},
         "-Apy=shop.py"));
      assertContains(run.read("shop.py"), "(\"describe\", \"Describe\", \"shop.version.proposed\"");
   }

   @Test
   public void featuresOutsideTheFeatureListAreRejected() throws Exception {
      // "slow" is not in the package's feature list `{"fast"}`, so the run must fail and name the
      // feature.
      AptJavac run = runShop(true, new String[] {
         "@privilege(\"System.View\") @proposed @feature(\"slow\") String describe();"},
         "-Apy=shop.py");
      assertNotEquals(0, run.exitCode);
      assertContains(run.output, "Invalid feature specified: slow");
   }

   @Test
   public void unknownOptionsAreRejected() throws Exception {
      // Called without `ok`, since this run must fail; the valid `-Ahpp_dir` next to `-Abogus`
      // shows that one unknown option rejects the whole run.
      AptJavac run = AptJavac.run(tmp.newFolder(), AptJavac.evdatixDefinitions(), QUERY,
                                  "-Ahpp_dir=hpp", "-Abogus=1");
      assertNotEquals(0, run.exitCode);
      assertContains(run.output, "error: Unsupported option -Abogus");
      // No `hpp` folder may exist, so nothing is written before the option is rejected.
      assertFalse(new File(run.dir, "hpp").exists());
   }

   @Test
   public void emitAndNoemitExcludeEachOther() throws Exception {
      // `-Adot` is a valid job here, so the failure can only come from giving both `-Aemit` and
      // `-Anoemit`.
      AptJavac run = AptJavac.run(tmp.newFolder(), AptJavac.evdatixDefinitions(), QUERY,
                                  "-Adot=api.dot", "-Aemit=a.java", "-Anoemit=b.java");
      assertNotEquals(0, run.exitCode);
      assertContains(run.output, "error: Cannot specify both -Aemit and -Anoemit");
   }
}
