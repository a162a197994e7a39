import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//
// Creates a .cs file with a nested class structure to reflect the nested privileges present in the evdatix.
//
public class CsPrivilegeEmitter extends EvdatixEmitter
{

   //
   // Helper classes to store groups of privileges
   //
   class PrivilegeDefinition {
      public String name;
   }


   class PrivilegeId extends PrivilegeDefinition {
      public String id;
      public PrivilegeId (String name, String id) {
         this.name = name;
         this.id = id;
      }
   }


   class PrivilegeGroup extends PrivilegeDefinition {
      public ArrayList<PrivilegeDefinition> members = new ArrayList<PrivilegeDefinition>();
      public PrivilegeGroup (String name) {
         this.name = name;
      }
   }



   private final String PRIV_NAMESPACE_NAME = "VmomiSupport.PrivilegeIds";
   private final String SYSTEM_GROUP = "System";

   // input/output files
   private String _privXmlFilename;
   private String _privCsFilename;

   // helper members
   private ArrayList<Privilege> _privilegeIds;
   private ArrayList<PrivilegeGroup> _topPrivGroups = new ArrayList<PrivilegeGroup>();
   private String _removeNamespace = null;
   private String _privNamespace = PRIV_NAMESPACE_NAME; // default, overridden by the "priv-ns" option

   //
   // Constructor and Entry point
   //
   CsPrivilegeEmitter(EvdatixApf evdatixApf, String filename)
   {
      super(evdatixApf);
      _privCsFilename = filename;
   }

   @Override
   public void processOptions()
   {
      for (Map.Entry<String,String> entry : _emitterOptions.entrySet()) {
         String key   = entry.getKey();
         String value = entry.getValue();

         if (key.equals("priv-xml")) {
            _privXmlFilename = value;
         }
         if (key.equals("priv-remove-ns")) {
            _removeNamespace = value;
         }
         if (key.equals("priv-ns")) {
            _privNamespace = value;
         }
      }
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      loadPrivilegeConstants();
      emitPrivilegeConstantsFile();
   }

   //
   // Outputs fancy header
   //
   private void emitFileHeader()
   {
      emitLine("/******** WARNING - AUTO GENERATED CODE - DO NOT EDIT ********/");
      emitLine();
   }


   private void loadPrivilegeConstants()
   {
      PrivilegeDefinitionBuilder privBuilder = new PrivilegeDefinitionBuilder();

      _privilegeIds = privBuilder.loadPrivileges(_privXmlFilename);

      // add system defined priv id's
      for(String systemPrivId : privBuilder.systemDefinedPrivileges()) {
         _privilegeIds.add(new Privilege(systemPrivId, SYSTEM_GROUP, false));
      }

      // sort privileges into nested vector structure
      groupPrivIds();
   }


   private void emitPrivilegeConstantsFile()
   {
      beginFile(_privCsFilename);
      emitFileHeader();

      // open privilege namespace
      emitLine("namespace " + _privNamespace + " {");

      // output all privileges
      emitGroupedPrivIds();

      // close privilege namespace
      emitLine("} // namespace " + _privNamespace);

      endFile();
   }


   //
   // Store the privileges in the same, nested way that they are declared in the EVDATIX. For later output this
   // structure gets translated into the according Csharp classes.
   //
   private void groupPrivIds() {
      HashMap<String, PrivilegeGroup> groups = new HashMap<String, PrivilegeGroup>();
      String groupFullName = "";

      // helper buffers
      StringBuffer word = new StringBuffer();
      StringBuffer idLeaf = new StringBuffer();

      // current group
      PrivilegeGroup group = null;

      // Create groups for all privileges
      for (Privilege priv : _privilegeIds) {
         // split id into group part and name part
         String privId = priv.GetId();
         String prefix = priv.GetGroupId();
         idLeaf = new StringBuffer(privId.substring(prefix.length() + 1));

         if (!prefix.equals(groupFullName)) {
            //group has changed
            String groupSuffix = prefix;
            String groupName = "";

            // add groups down to privileges group
            groupSuffix = EmitterUtils.removeFirstWord(groupSuffix, ".", word);
            groupName += word;

            group = groups.get(groupName);
            if (null == group) {
               // new group on level 1
               group = new PrivilegeGroup(word.toString());
               groups.put(groupName, group);
               _topPrivGroups.add(group);
            }

            while (groupSuffix.length() > 0)
            {
               groupSuffix = EmitterUtils.removeFirstWord(groupSuffix, ".", word);
               groupName += ("." + word);

               PrivilegeGroup subGroup = groups.get(groupName);
               if (null == subGroup) {
                  // found a new sub group
                  subGroup = new PrivilegeGroup(word.toString());
                  groups.put(groupName, subGroup);
                  group.members.add(subGroup);
               }

               group = subGroup;
            }


         }

         groupFullName = prefix;
         group.members.add(new PrivilegeId(idLeaf.toString(), privId));
      }
   }


   private void emitGroupedPrivIds() {
      // print nested constant declarations
      for(PrivilegeGroup group : _topPrivGroups) {
         emitPrivGroup(group);
      }
   }


   private void emitPrivGroup(PrivilegeGroup group)
   {
      String name;
      emitLine("public class " + group.name);
      emitLine("{");
      indent();
      for(PrivilegeDefinition defn : group.members) {
         if(defn instanceof PrivilegeId) {
            name = defn.name;
            // Now we strip the removal namespace (default null) and replace any remaining . symbols in the name with _ symbols.
            // If the name starts with the set removal namespace string then remove it
            if (_removeNamespace != null) {
               if (name.startsWith(_removeNamespace)) {
                  name = name.substring(_removeNamespace.length());
                  // Drop a leading . so it doesn't pollute the identifier
                  if (name.startsWith(".")) {
                     name = name.substring(1);
                  }
               }
            }
            // Finally if there's any dots we have to replace them with underscore, because we cant have dots in identifiers in cs
            int lastDot = name.indexOf('.');
            if (lastDot >= 0) {
               name = name.replace('.', '_');
            }
            emitLine("public static PrivilegeId " + name + " = new PrivilegeId(" + qq(((PrivilegeId)defn).id) + ");");
         }
         else {
            // nested group
            emitPrivGroup((PrivilegeGroup)defn);
         }
      }
     unindent();
     emitLine("} // class " + group.name);
   }
}
