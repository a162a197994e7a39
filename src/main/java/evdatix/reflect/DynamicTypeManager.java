package evdatix.reflect;

import evdatix.constants;
import evdatix.data;
import evdatix.internal;
import evdatix.managed;
import evdatix.optional;
import evdatix.privilege;
import evdatix.reflect.version.version1;
import evdatix.reflect.version.version2;
import evdatix.wsdlName;

/**
 * Internal managed object for querying the type information
 * and the active managed object instances of the server.
 */
@wsdlName("InternalDynamicTypeManager")
@managed @internal @version1
public interface DynamicTypeManager 
{
   /**
    * Fetch a representation of the types from the server.
    * @param filterSpec Optional filter.
    * @return A server-side representation of the type info. 
    */
   @privilege("System.Read")
   @wsdlName("DynamicTypeMgrQueryTypeInfo") @version1
   public AllTypeInfo queryTypeInfo(@optional FilterSpec filterSpec);


    /**
    * Fetch the set of active managed objects in the server
    * based on the filter.
    * @param moFilterSpec Optional filter, for example by
    *   <ul>
    *    <li>a substring of type
    *    <li>id
    *   </ul>
    *
    * @return The set of matching objects.
    */
   @privilege("System.Read")
   @wsdlName("DynamicTypeMgrQueryMoInstances") @version1
   public @optional MoInstance[] queryMoInstances(
            @optional FilterSpec moFilterSpec
   );

   /**
    * DynamicAnnotation data object.
    */
   @data @version1 @internal
   @wsdlName("DynamicTypeMgrAnnotation") 
   public class Annotation
   {
       /** An annotation name.
        */
        String name;

        /**
         * A set of parameters for the annotation.
         */
        @optional
        String[] parameter;
   }

   /**
    * DynamicProperty data object.
    */
   @data @version1 @internal
   @wsdlName("DynamicTypeMgrPropertyTypeInfo") 
   public class PropertyTypeInfo
   {
        /** The name of the property.
         */
        String  name;

        /** The version of the property.
         */
        String  version; 

        /** The type of the property.
         */
        String  type;

        /** The privilege required to access this property.
         */
        @optional
        String  privId; 

        /** The message id format for the property.
         */
        @optional
        String  msgIdFormat;
    
        /** A set of annotations for the property.
         */
        @optional  
        Annotation annotation[];

        /**
         * Names of annotations a PropertyTypeInfo may carry, marked as constants. The names match
         * the evdatix annotations optional and readonly, so these entries must stay in step with how
         * properties are annotated. Renaming one changes what clients see in Annotation.name.
         */
        @constants @version1 @internal
        enum AnnotationType {
            optional,
            readonly,
            linkable,
            link
        }
   }

   /**
    * DynamicDataTypeInfo data object.
    */
   @data @version1 @internal
   @wsdlName("DynamicTypeMgrDataTypeInfo") 
   public class DataTypeInfo
   {
        /** The name of the data type.
         */
        String  name;

        /** The WSDL name for the type.
         */
        String  wsdlName;

        /** The version of the type.
         */
        String version; 

        /** The set of base types for this data type.
         */
        @optional  
        String base[];


        /** The set of properties for the data type.
         */
        @optional  
        PropertyTypeInfo property[];


        /** A set of annotations for the data type.
         */
        @optional  
        Annotation annotation[];
    }

   /**
    * ParamTypeInfo data object.
    */
   @data @version1 @internal
   @wsdlName("DynamicTypeMgrParamTypeInfo") 
   public class ParamTypeInfo
   {
        /** The name of the param.
         */
        String  name;

        /** The version of the param.
         */
        String version; 

        /** The type of the param.
         */
        String  type;

        /** The privilege required for this param.
         */
        @optional  String  privId; 

        /** A set of annotations for the param.
         */
        @optional  
        Annotation annotation[];

        /**
         * Annotation names allowed on a ParamTypeInfo. The secret entry exists only from reflect
         * version2 onward, so a version1 reader can meet optional alone. A new name needs its own
         * version tag, as secret has, so older clients are not shown it.
         */
        @constants @version1 @internal
        enum AnnotationType {
            optional,
            @version2 secret
        }
   }

   /**
    * DynamicMethod data object.
    */
   @data @version1 @internal
   @wsdlName("DynamicTypeMgrMethodTypeInfo") 
   public class MethodTypeInfo
   {
        /** The name of the method.
         */
        String  name;

        /** The WSDL name for the method.
         */
        String  wsdlName;

        /** The version of the method.
         */
        String version; 

        /** The parameters of the method.
         */
        @optional  
        ParamTypeInfo paramTypeInfo[];

        /** The return type of the method.
         */
        @optional  ParamTypeInfo returnTypeInfo;

        /** The names of the faults.
         */
        @optional  
        String fault[];

        /** The privilege required to execute this method.
         */
        @optional  String  privId; 

        /** A set of annotations for the method.
         */
        @optional  
        Annotation annotation[];

        /**
         * Annotation names allowed on a MethodTypeInfo. At present internal is the only one, which
         * mirrors the evdatix internal marker on methods. Additions should follow the same rule as
         * the other AnnotationType enums.
         */
        @constants @internal @version1
        enum AnnotationType {
            internal
        }
   }

   /**
    * DynamicType data object.
    */
   @data @version1 @internal
   @wsdlName("DynamicTypeMgrManagedTypeInfo") 
   public class ManagedTypeInfo
   {
        /** The name of the type.
         */
        String  name;

        /** The WSDL name for the type.
         */
        String  wsdlName;

        /** The version of the type.
         */
        String version; 

        /** The set of base types for this managed type.
         */
        @optional  
        String base[];

        /** The set of properties for the type.
         */
        @optional  
        PropertyTypeInfo property[];


        /** The set of methods for the type.
         */
        @optional  
        MethodTypeInfo method[];

        /** A set of annotations for the type.
         */
        @optional  
        Annotation annotation[];
   }

   /**
    * EnumTypeInfo data object.
    */
   @data @version1 @internal
   @wsdlName("DynamicTypeEnumTypeInfo") 
   public class EnumTypeInfo
   {
        /** The name of the enumeration.
         */
        String  name;

        /** The WSDL name for the enumeration.
         */
        String  wsdlName;

        /** The version of the enumeration.
         */
        String version; 

        /** The set of values as strings.
         */
        @optional  
        String value[];

        /** The set of annotations.
         */
       @optional  
        Annotation annotation[];
    }

   /**
    * queryTypeInfo() return value data object.
    */
   @data @version1 @internal
   @wsdlName("DynamicTypeMgrAllTypeInfo") 
   public class AllTypeInfo 
   {
        /** The set of managed type declarations in the system.
         */ 
        @optional  
        ManagedTypeInfo managedTypeInfo[];


        /** The set of enum type declarations in the system.
         */ 
        @optional  
        EnumTypeInfo enumTypeInfo[];


        /** The set of data type declarations in the system.
         */
        @optional  
        DataTypeInfo dataTypeInfo[];
    }

   /**
    * A managed object instance.
    */
   @data @version1 @internal
   @wsdlName("DynamicTypeMgrMoInstance") 
   public class MoInstance 
   {
        /** The id of the managed object.
         */
        String  id;

        /** The type of the managed object.
         */
        String  moType;
    }

    /**
     * DynamicFilterSpec data object; the base of the filter specs.
     */
   @data @version1 @internal
   @wsdlName("DynamicTypeMgrFilterSpec") 
   public class FilterSpec {
   }

   /**
    * DynamicTypeFilterSpec data object
    */
   @data @version1 @internal
   @wsdlName("DynamicTypeMgrTypeFilterSpec") 
   public class TypeFilterSpec extends FilterSpec {
        /** A substring of the type to match.
         */
        @optional  
        String typeSubstr;
    }

   /**
    * DynamicMoFilterSpec data object
    */
   @data @version1 @internal
   @wsdlName("DynamicTypeMgrMoFilterSpec") 
   public class MoFilterSpec extends FilterSpec {

        /** The id of the managed object to match.
         */
        @optional  String id;

        /** A substring of the type to match.
         */
        @optional  String typeSubstr;
    }
}
