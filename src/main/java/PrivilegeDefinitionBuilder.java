import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the privilege definitions named by -Aprivhpp-xml / -Acs-priv-xml. The file nests groups
 * and privileges; a privilege's id is its group path and its name joined with dots:
 *
 * <pre>
 * &lt;privileges&gt;
 *   &lt;group name="Global"&gt;
 *     &lt;privilege name="Diagnostics"/&gt;                      id Global.Diagnostics
 *     &lt;group name="Settings"&gt;
 *       &lt;privilege name="Edit" onParent="true"/&gt;           id Global.Settings.Edit
 *     &lt;/group&gt;
 *   &lt;/group&gt;
 * &lt;/privileges&gt;
 * </pre>
 *
 * The privileges are listed in document order. The System group is built in and is not read from
 * the file.
 */
public class PrivilegeDefinitionBuilder
{
   private static final Collection<String> SYSTEM_PRIVILEGES =
      Collections.unmodifiableList(Arrays.asList(
         "System.Anonymous",
         "System.View",
         "System.Read"));

   /**
    * The privileges every entity grants without a definition: the ids of the built-in System
    * group.
    */
   public Collection<String> systemDefinedPrivileges()
   {
      return SYSTEM_PRIVILEGES;
   }

   /**
    * Loads the privileges defined in the given file, in document order.
    */
   public ArrayList<Privilege> loadPrivileges(String xmlPath)
   {
      if (xmlPath == null) {
         throw new RuntimeException("No privilege definition file given");
      }
      Element root;
      try {
         root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(xmlPath)).getDocumentElement();
      } catch (Exception ex) {
         throw new RuntimeException("Can't read privilege definitions " + xmlPath + ": "
                                    + ex.getMessage(), ex);
      }
      if (!root.getTagName().equals("privileges")) {
         throw new RuntimeException(xmlPath + ": the root element must be <privileges>");
      }
      ArrayList<Privilege> result = new ArrayList<Privilege>();
      loadGroup(xmlPath, root, null, result);
      return result;
   }

   private void loadGroup(String xmlPath, Element group, String groupId,
                          ArrayList<Privilege> result)
   {
      for (Node node = group.getFirstChild(); node != null; node = node.getNextSibling()) {
         if (!(node instanceof Element)) {
            continue;
         }
         Element element = (Element) node;
         String name = element.getAttribute("name");
         if (name.isEmpty() || name.indexOf('.') != -1) {
            throw new RuntimeException(xmlPath + ": <" + element.getTagName()
                                       + "> needs a name without dots");
         }
         String id = (groupId == null) ? name : groupId + "." + name;
         if (element.getTagName().equals("group")) {
            loadGroup(xmlPath, element, id, result);
         } else if (element.getTagName().equals("privilege") && groupId != null) {
            boolean onParent = Boolean.parseBoolean(element.getAttribute("onParent"));
            result.add(new Privilege(id, groupId, onParent));
         } else {
            throw new RuntimeException(xmlPath + ": unexpected <" + element.getTagName()
                                       + "> in " + (groupId == null ? "<privileges>" : groupId));
         }
      }
   }
}
