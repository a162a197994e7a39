import java.util.ArrayList;

/**
 * Emits the Java binding in port style (-Avijava=<package>): the data object, fault and enum
 * classes of JtoolkitStubEmitter, and instead of stub classes one port interface, named after the
 * EVDATIX namespace (EvdatixQueryPortType for evdatix.query), with an operation per managed method under its wire
 * name, whose first parameter is the managed object it is called on. A SOAP runtime implements the
 * port.
 */
public class ViJavaStubEmitter extends JtoolkitStubEmitter
{
   private final ArrayList<EvdatixType.ManagedObject> _managedObjects =
      new ArrayList<EvdatixType.ManagedObject>();

   ViJavaStubEmitter(EvdatixApf evdatixApf, String javaPackage)
   {
      super(evdatixApf, javaPackage);
   }

   @Override
   protected void emitManagedObject(EvdatixType.ManagedObject obj)
   {
      _managedObjects.add(obj);
   }

   @Override
   protected void emitRuntimeInterface()
   {
      String port = EvdatixApf.namespace(VersionUtil.getEvdatixNamespace()).replace(".", "")
         + "PortType";
      beginJavaFile(port);
      emitLine("public interface " + port + " {");
      indent();
      for (EvdatixType.ManagedObject obj : _managedObjects) {
         for (EvdatixType.Method method : obj.getMethodList()) {
            if (shouldGenerateFor(obj, method)) {
               emitLine(javaType(resultType(method)) + " "
                        + EmitterUtils.uncapitalize(method.getWsdlName())
                        + formatParameters(method, "ManagedObjectReference _this")
                        + formatThrows(method) + ";");
            }
         }
      }
      unindent("}");
      endFile();
      _managedObjects.clear();
   }
}
