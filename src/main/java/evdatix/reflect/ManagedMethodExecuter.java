package evdatix.reflect;

import evdatix.data;
import evdatix.internal;
import evdatix.managed;
import evdatix.optional;
import evdatix.privilege;
import evdatix.reflect.version.version1;

/**
 * Internal managed object that allows runtime execution of managed
 * methods and fetching of managed properties through SOAP.
 */
@internal @version1
@managed
public interface ManagedMethodExecuter
{
   /**
    * Execute this managed method at runtime.
    * @param objectName The name of the managed object.
    * @param objectType The type of the managed object.
    * @param methodName The qualified method name.
    * @param args The list of arguments.
    * @return The result of the method.
    */
   @version1 
   @privilege("dynamic")
   @optional public SoapResult executeSoap(
      String objectName,
      String objectType,
      String methodName,
      @optional SoapArgument args[]);

   /**
    * Fetch this managed property at runtime.
    * @param objectName The name of the managed object.
    * @param objectType The type of the managed object.
    * @param fieldName The qualified property name.
    * @return The result of the fetch.
    */
   @version1 
   @privilege("dynamic")
   @optional public SoapResult fetchSoap(
      String objectName,
      String objectType,
      String fieldName);


   /** 
    * A named argument of a method call.
    */ 
   @data @version1 @internal
   public class SoapArgument
   {
      /** The name of the argument.
       */
      String name;

      /* The value as a serialized string.
       */
      String val;
   }

   /**
    * Fault raised while executing or fetching through this executer, returned as data rather than
    * thrown. faultDetail is optional and holds the serialized detail, so a fault may carry only
    * its message.
    */
   @data @version1 @internal
   public class SoapFault
   {
       // The fault message.
       String faultMsg;

       // The serialized fault detail.
       @optional
       String faultDetail;
   }

   /**
    * Result of executeSoap or fetchSoap. Both fields are optional, and the whole result is
    * optional on both methods. Callers therefore need to handle a null result, a null response and
    * a null fault, and check fault before using response.
    */
   @data @version1 @internal
   public class SoapResult
   {
       // The serialized response of the call.
       @optional
       String response;

       // The possibly null fault raised in executing a method.
       @optional
       SoapFault fault;
   }
}
