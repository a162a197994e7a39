/*
 * Checks every privilege id referenced by generated objects against the ids loaded from a
 * privilege XML plus the system-defined ones, and only then lets a subclass write the output file.
 * `emitObjects` loads the privileges into `_privList` and the `_privs`/`_unusedPrivs` sets, walks
 * all objects recursively and fails the run if any managed method ends up with no privilege.
 * `checkPrivilege` is the shared gate: it throws on an unknown id and removes each referenced id
 * from `_unusedPrivs`. `_privXml` is only set by `processOptions`, so that call is expected before
 * `emitObjects`.
 */
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public
abstract class PrivilegeValidator extends EvdatixEmitter
{
   private final String _filename;

   /**
    * Protected so subclasses can read it; the empty list from the constructor is replaced in
    * `emitObjects` by the loaded list.
    */
   protected ArrayList<Privilege>  _privList;
   /**
    * Holds "Type.method" names of managed methods with no privilege of any kind; a non-empty list
    * after the walk aborts emission.
    */
   private ArrayList<String>       _noPrivMethods;
   private Set<String>             _privs;
   /**
    * Starts as every loaded id; each id passed to `checkPrivilege` is removed, so what remains was
    * never referenced.
    */
   private Set<String>             _unusedPrivs;
   /**
    * Ids accepted by `checkPrivilege` without being loaded from XML; they are never put in
    * `_unusedPrivs`.
    */
   private Set<String>             _systemPrivs;
   /**
    * Stays null unless the "xml" option is present; it is passed to `loadPrivileges` as is.
    */
   private String                  _privXml;

   PrivilegeValidator(EvdatixApf evdatixApf, String filename)
   {
      super(evdatixApf);
      _filename = filename;
      _privList = new ArrayList<Privilege>();
      _noPrivMethods = new ArrayList<String>();
      _privs = new HashSet<String>();
      _unusedPrivs = new HashSet<String>();
      _systemPrivs = new HashSet<String>();
   }

   @Override
   public
   void processOptions()
   {
      // Only the "xml" key is recognised; all other options are ignored.
      for (Map.Entry<String, String> entry : _emitterOptions.entrySet()) {
         String option = entry.getKey();
         String value = entry.getValue();
         if (option.equals("xml")) {
            _privXml = value;
         }
      }
   }

   @Override
   public
   void emitObjects(ArrayList<EvdatixType.Object> objs)
   {
      PrivilegeDefinitionBuilder privBuilder = new PrivilegeDefinitionBuilder();
      _systemPrivs.addAll(privBuilder.systemDefinedPrivileges());

      // `_privs` is built only from this loaded list, so system ids are kept apart in
      // `_systemPrivs`.
      _privList = privBuilder.loadPrivileges(_privXml);
      for (Privilege priv : _privList) {
         _privs.add(priv.GetId());
         _unusedPrivs.add(priv.GetId());
      }

      // All objects are validated before any output, so a failure below leaves no file begun.
      for (EvdatixType.Object obj : objs) {
         processObject(obj);
      }

      // Every offending method is printed before the single exception, rather than stopping at the
      // first one.
      if (_noPrivMethods.size() > 0) {
         System.out.println(
            "Methods without a privilege annotation:");
         for (String method : _noPrivMethods) {
            System.out.println("    " + method);
         }
         throw new RuntimeException(
            "Fix managed methods missing privileges.");
      }

      // `emitPrivileges` runs between `beginFile` and `endFile`, so subclasses write into the open
      // file.
      beginFile(_filename);
      emitPrivileges();
      endFile();
   }

   abstract protected void emitPrivileges();

   private
   void checkPrivilege(String objName, String method, String privId)
   {
      // An id passes if it is in either set; e.g. a system-defined id passes here and then has no
      // effect on `_unusedPrivs`.
      if (!_privs.contains(privId) && !_systemPrivs.contains(privId)) {
         throw new RuntimeException("Method/Property \"" + objName + "." +
                                    method + "\" refers to unknown" +
                                    " privilege " + privId);
      }

      if (_unusedPrivs.contains(privId)) {
         _unusedPrivs.remove(privId);
      }
   }

   private
   void checkIsManagedObject(String type, EvdatixType.Object obj)
   {
      if (!(obj instanceof EvdatixType.ManagedObject)) {
         throw new RuntimeException(type + ": not a managed object and " +
                                    "cannot have an associated" +
                                    " privilege");
      }
   }

   private
   void processObject(EvdatixType.Object obj)
   {
      // Nested objects are checked depth-first, before their enclosing object.
      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
         processObject(nestedObj);
      }
      // Objects of any other kind, such as enums, are not checked.
      if (obj instanceof EvdatixType.DataObject) {
         processDataObject((EvdatixType.DataObject)obj);
      } else if (obj instanceof EvdatixType.ManagedObject) {
         processManagedObject((EvdatixType.ManagedObject)obj);
      }
   }

   private
   void processDataObject(EvdatixType.DataObject dobj)
   {
      // Properties without a privilege are allowed and not reported; only ids that are present are
      // validated.
      for (EvdatixType.Property prop : dobj.getPropertyList()) {
         String privId = prop.getPrivilegeId();
         if (privId != null) {
            checkPrivilege(dobj.getQualifiedEvdatixType(), prop.getName(),
                           privId);
         }
      }
   }

   private
   void processManagedObject(EvdatixType.ManagedObject mobj)
   {
      String objName = mobj.getQualifiedEvdatixType();
      for (EvdatixType.Method method : mobj.getMethodList()) {
         // Set only by a method or parameter privilege; subclass privileges count separately in
         // the final check through the null test on their map.
         boolean hasPrivilege = false;

         // Method privilege
         String methodPrivId = method.getPrivilegeId();
         if (methodPrivId != null) {
            hasPrivilege = true;
            checkPrivilege(objName, method.getName(), methodPrivId);
         }

         // Method subclassPrivileges
         Map<String, String> subclassPrivs = method.getSubclassPrivileges();

         if (subclassPrivs != null) {

            // Map keys are ignored; each value must be a known id.
            for (String privId : subclassPrivs.values()) {
               checkPrivilege(objName, method.getName(), privId);
            }
         }

         // Parameter privileges
         for (EvdatixType.Parameter param : method.getParameterList()) {
            String privId = param.getPrivilegeId();
            if (privId != null) {
               hasPrivilege = true;
               EvdatixType paramType = param.getType();
               // A parameter privilege is only allowed when the parameter type is managed.
               if (!paramType.isManaged()) {
                  throw new RuntimeException(method.getName() + "." +
                                             param.getName() + ": not a " +
                                             "managed object and cannot have " +
                                             "an associated privilege");
               }
               // The location is reported as "method.param".
               checkPrivilege(objName, method.getName() + "." +
                              param.getName(), privId);
            }
         }
         // For session-specific objects a method-level privilege is an error, but parameter and
         // subclass privileges are still checked, and such methods are never listed as missing.
         if (mobj.isSessionSpecific()) {
            if (methodPrivId != null) {
               throw new RuntimeException(objName + "." + method.getName() +
                                          ": Session specific managed object "
                                          + "methods cannot declare "
                                          + "privileges");
            }
         } else if (!hasPrivilege &&
                    method.getSubclassPrivileges() == null &&
                    !method.isDynamicPrivs()) {
            // E.g. a method with no method privilege, no parameter privileges, a null subclass map
            // and `isDynamicPrivs` false lands here; an empty but non-null subclass map does not.
            _noPrivMethods.add(objName + "." + method.getName());
         }
      }
   }
}
