import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This object is responsible for emitting versions information of a MOB.
 */
public class VersionsEmitter extends EvdatixEmitter
{

   public VersionsEmitter(EvdatixApf evdatixApf, String serviceName)
   {
      super(evdatixApf);
      _serviceName = serviceName;
      _servicePath = VERSIONS_DIR + _serviceName + File.separator;
   }

   @Override
   public boolean isBindingEmitter()
   {
      return true;
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      // List of all versions
      ArrayList<Version> versionsList = VersionUtil.enumerateVersions();

      // Emit files for "newest" version
      emitFullSet(versionsList, NEWEST_DIR);

      // Find out if there's a changing meta-version in this file
      final boolean hasMetaVersion =
         versionsList.get(0).getKind() == Version.Kind.CHANGING;

      // Emit full set of files for "stable" and internal versions
      int size = versionsList.size();
      // The index only moves forward, so each internal directory gets the same list or a shorter
      // one.
      int index = 0;
      for (String internalVersionDir : InternalVersionDirs) {
         if (hasMetaVersion) {
            // One call skips at most one non-released version, and only when the list begins with
            // the changing meta-version.
            index = skipNonPublic(versionsList, index);
         }
         // The index can reach size, which gives an empty sublist; nothing is emitted for it.
         List<Version> subList = versionsList.subList(index, size);
         if (!subList.isEmpty()) {
            emitFullSet(subList, internalVersionDir);
         }
      }

      // Skip any non-public versions
      while (index < size && versionsList.get(index).getKind() != Version.Kind.RELEASED) {
         index = skipNonPublic(versionsList, index);
      }

      // Emit full set of files for "public" versions
      if (index < size) {
         emitFullSet(versionsList.subList(index, size), PUBLIC_DIR);
      }

      // Emit files for "oldest" version
      Version oldestVersion = versionsList.get(versionsList.size() - 1);
      emitVersionFiles(oldestVersion, OLDEST_DIR);
   }

   /**
    * Returns the index unchanged at the end of the list or on a RELEASED entry, and otherwise
    * advances it by exactly one.
    */
   private int skipNonPublic(ArrayList<Version> list, int index) {
      return (index == list.size() || list.get(index).getKind() == Version.Kind.RELEASED) ?
         index : index + 1;
   }

   // Emit full set of files for versions
   //    list - names.inc, ids.inc, names.xml, ids.xml
   //    individual - name.inc, id.inc
   private void emitFullSet(List<Version> versionsList, String dir) {
      emitListFiles(versionsList, dir + LIST_DIR);
      // Per-version files describe the first entry, which is the newest version in this subset.
      emitVersionFiles(versionsList.get(0), dir);
   }

   // Emit all files with a given set of versions
   private void emitListFiles(Iterable<Version> versionsList, String dir) {
      emitNameListInStringFile(versionsList, dir);
      emitIdListInStringFile(versionsList, dir);
      emitNameListInXmlFile(versionsList, dir);
      emitIdListInXmlFile(versionsList, dir);
   }

   // Emit name.inc and id.inc for a given version
   private void emitVersionFiles(Version version, String dir) {
      emitVersionNameInStringFile(version, dir);
      emitVersionIdInStringFile(version, dir);
   }

   /**
    * Emit version list in string file.
    */
   private void emitNameListInStringFile(Iterable<Version> versionsList, String pathName)
   {
      beginFile(_servicePath + pathName + VERSIONS_NAME_LIST_STRING_FILE);
      for (Version version : versionsList) {
         // Every entry ends with a comma, including the last, so each line can be pasted as an
         // element of an array initializer.
         emitLine("\"" + version.getName() + "\",");
      }
      endFile();
   }

   private void emitIdListInStringFile(Iterable<Version> versionsList, String pathName)
   {
      beginFile(_servicePath + pathName + VERSIONS_ID_LIST_STRING_FILE);
      for (Version version : versionsList) {
         emitLine("\"" + version.getVersionId() + "\",");
      }
      endFile();
   }

   /**
    * Emit version list in XML file.
    *
    * Example:
    * <pre>
    * <?xml version="1.0" encoding="UTF-8" ?>
    * <versions-list>
    *   <Localizer>
    *      <version>Localizer.version.version2</version>
    *      <version>Localizer.version.version1</version>
    *      <version>Localizer.version.version0</version>
    *      <version>Localizer.version.version10</version>
    *   </Localizer>
    *   <Folder>
    *      <version>Folder.version.version1</version>
    *      <version>Folder.version.version0</version>
    *      <version>Folder.version.version2</version>
    *   </Folder>
    * </versions-list>
    * </pre>
    */
   private void emitNameListInXmlFile(Iterable<Version> versionsList, String pathName)
   {
      // Everything goes out through emitPartial on a single line, and emitLine adds one final
      // newline.
      beginFile(_servicePath + pathName + VERSIONS_NAME_LIST_XML_FILE);
      emitPartial(XML_HEADER);
      emitPartial("<versions-list>");
      emitPartial("<" + _serviceName + ">");
      for (Version v : versionsList) {
         emitPartial("<version>" + v.getName() + "</version>");
      }
      emitPartial("</" + _serviceName + ">");
      emitPartial("</versions-list>");
      emitLine();
      endFile();
   }

   /**
    * Emit version list in XML file.
    *
    * Example:
    * <pre>
    * <namespaces version="1.0">
    *    <namespace>
    *       <name>urn:vim25</name>
    *       <version>vim2.6</version>
    *       <priorVersions>
    *          <version>vim40</version>
    *          <version>2.1</version>
    *          <version>7.0</version>
    *          <version>1.0</version>
    *          <version>2.5</version>
    *          <version>2.6</version>
    *          <version>vim2.5</version>
    *          <version>2.0</version>
    *          <version>4.0</version>
    *       </priorVersions>
    *    </namespace>
    *    <namespace>
    *       <name>urn:vim25/vim2_7/</name>
    *       <version>vim2.7</version>
    *       <priorVersions>
    *          <version>vim2.7_vexec</version>
    *       </priorVersions>
    *    </namespace>
    * </namespaces>
    * </pre>
    */
   private void emitIdListInXmlFile(Iterable<Version> versionsList, String pathName)
   {
      beginFile(_servicePath + pathName + VERSIONS_ID_LIST_XML_FILE);
      emitPartial(XML_HEADER + "<namespaces version=\"1.0\">");

      String currentName = null;
      boolean inNamespaceSection = false;
      boolean inPriorVersionsSection = false;
      for (Version version : versionsList) {
         // A new namespace section opens only when the WSDL name changes from the previous entry,
         // so versions sharing a WSDL name have to be adjacent. Its first version becomes
         // <version> and the rest become <priorVersions>.
         if (!version.getWsdlName().equals(currentName)) {
            // Prior versions have to close before the namespace that encloses them, so nesting
            // stays valid.
            emitClosePriorVersionsSection(inPriorVersionsSection);
            inPriorVersionsSection = false;
            emitCloseNamespaceSection(inNamespaceSection);

            // start emitting new namespace section
            currentName = version.getWsdlName();
            emitPartial("<namespace>");
            emitVersionNameSection(version);
            emitVersionIdSection(version);
            inNamespaceSection = true;
         } else {
            if (!inPriorVersionsSection) {
               emitPartial("<priorVersions>");
               inPriorVersionsSection = true;
            }
            emitVersionIdSection(version);
         }
      }
      // end current section
      emitClosePriorVersionsSection(inPriorVersionsSection);
      emitCloseNamespaceSection(inNamespaceSection);

      emitPartial("</namespaces>");
      emitLine();
      endFile();
   }

   private void emitCloseNamespaceSection(boolean inNamespaceSection)
   {
      if (inNamespaceSection)
      {
         emitPartial("</namespace>");
      }
   }

   private void emitClosePriorVersionsSection(boolean inPriorVersionsSection)
   {
      if (inPriorVersionsSection)
      {
         emitPartial("</priorVersions>");
      }
   }

   private void emitVersionNameSection(Version version)
   {
      // The WSDL name gets the "urn:" prefix; an empty WSDL name produces "urn:".
      emitPartial("<name>urn:" + version.getWsdlName() + "</name>");
   }

   private void emitVersionIdSection(Version version)
   {
      emitPartial("<version>" + version.getVersionId() + "</version>");
   }

   private void emitVersionNameInStringFile(Version version, String pathName)
   {
      beginFile(_servicePath + pathName + VERSION_NAME_STRING_FILE);
      emitLine("\"" + version.getName() + "\"");
      endFile();
   }

   private void emitVersionIdInStringFile(Version version, String pathName)
   {
      beginFile(_servicePath + pathName + VERSION_ID_STRING_FILE);
      emitLine("\"" + version.getVersionId() + "\"");
      endFile();
   }

   public static final String NEWEST_DIR = "newest" + File.separator;
   public static final String STABLE_DIR = "stable" + File.separator;
   public static final String PUBLIC_DIR = "public" + File.separator;
   public static final String OLDEST_DIR = "oldest" + File.separator;

   public static final String LIST_DIR = "list" + File.separator;
   public static final String VERSIONS_NAME_LIST_STRING_FILE = "names.inc";
   public static final String VERSIONS_ID_LIST_STRING_FILE = "ids.inc";
   public static final String VERSIONS_NAME_LIST_XML_FILE = "names.xml";
   public static final String VERSIONS_ID_LIST_XML_FILE = "ids.xml";

   public static final String VERSION_NAME_STRING_FILE = "name.inc";
   public static final String VERSION_ID_STRING_FILE = "id.inc";

   public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
   public static final String VERSIONS_DIR = "Versions" + File.separator;

   private final String _serviceName;
   private final String _servicePath;

   private final String[] InternalVersionDirs = {
      STABLE_DIR,
   };
}
