package evdatix.query;

import evdatix.Any;
import evdatix.DynamicProperty;
import evdatix.ManagedObject;
import evdatix.MethodFault;
import evdatix.PropertyPath;
import evdatix.TypeName;
import evdatix.data;
import evdatix.managed;
import evdatix.optional;
import evdatix.privilege;
import evdatix.query.version.version3;
import evdatix.readonly;
import evdatix.wsdlName;

/**
 * The <code>PropertyCollector</code> managed object type
 * allows you to specify which properties of which managed objects
 * to collect information about. Property filters created through
 * this collector describe the properties to collect and the
 * starting points for the collection; a property filter does not
 * contain results. Changes are obtained through
 * {@link evdatix.query.PropertyCollector#waitForUpdatesEx}, snapshots
 * through {@link evdatix.query.PropertyCollector#retrievePropertiesEx}.
 *
 * @see evdatix.query.PropertyCollector.FilterSpec
 * @see evdatix.query.PropertyCollector.ObjectSpec
 * @see evdatix.query.PropertyCollector.UpdateSet
 * @see evdatix.query.PropertyCollector.WaitOptions
 */
@managed
public interface PropertyCollector {
   /**
    * An array of filters created by this PropertyCollector.
    *
    * @return An array of property filters, if any.
    */
   @privilege("System.View")
   @readonly
   @optional Filter[] filter();

   /**
    * Creates a property filter for this collector.
    *
    * @param spec The set of objects and properties to collect.
    * @param partialUpdates Specifies whether or not to send partial updates.
    * @return The new property filter.
    * @throws InvalidProperty If a property in the spec is not valid.
    */
   @privilege("System.View")
   Filter createFilter(
      FilterSpec spec,
      boolean partialUpdates
   ) throws InvalidProperty;

   /**
    * Retrieves a snapshot of the current value for one or more properties of a managed object.
    * The operation can return properties for a single managed object or for a set of managed objects.
    *
    * @param specSet An array of {@link evdatix.query.PropertyCollector.FilterSpec} objects for which to
    *                retrieve properties.
    * @return An array of {@link evdatix.query.PropertyCollector.ObjectContent} objects.
    * @throws InvalidProperty If a property in the specs is not valid.
    * @deprecated As of vSphere API 4.1, use retrievePropertiesEx().
    * @see evdatix.query.PropertyCollector#retrievePropertiesEx
    * @see evdatix.query.PropertyCollector.RetrieveOptions
    */
   @Deprecated
   @privilege("System.Anonymous")
   @wsdlName("RetrieveProperties")
   @optional ObjectContent[] retrieveContents(FilterSpec[] specSet) throws InvalidProperty;

   /**
    * Client query for possible updates to property values.
    * @param version To restart the filter, use null. To continue
    *                from the point of the previous call, pass the
    *                UpdateSet.version property returned by the
    *                previous call.
    * @return The updates, if any.
    * @deprecated As of vSphere API 4.1, use WaitForUpdatesEx().
    * @see evdatix.query.PropertyCollector.UpdateSet#version
    * @see evdatix.query.PropertyCollector#waitForUpdatesEx
    */
   @Deprecated
   @privilege("System.View")
   @optional UpdateSet checkForUpdates(@optional String version) throws InvalidCollectorVersion;

   /**
    * Client query for updates to property values.
    * @param version To restart the filter, use null. To continue
    *                from the point of the previous call, pass the
    *                UpdateSet.version property returned by the
    *                previous call.
    * @return The updates.
    * @deprecated As of vSphere API 4.1, use WaitForUpdatesEx().
    * @see evdatix.query.PropertyCollector.UpdateSet#version
    * @see evdatix.query.PropertyCollector#waitForUpdatesEx
    */
   @Deprecated
   @privilege("System.View")
   UpdateSet waitForUpdates(@optional String version) throws InvalidCollectorVersion;

   /**
    * Cancels a pending WaitForUpdates call.
    */
   @privilege("System.View")
   void cancelWaitForUpdates();

   /**
    * Client query for updates to property values.
    *
    * @param version To restart the filter, use null. To continue
    *                from the point of the previous call, pass the
    *                UpdateSet.version property returned by the
    *                previous call.
    * @param waitOptions Options to consider while waiting for updates.
    * @return The updates, possibly a truncated version of the
    *         complete data.
    *@see evdatix.query.PropertyCollector.UpdateSet#version
    *@see evdatix.query.PropertyCollector.UpdateSet#truncated
    *@see evdatix.query.PropertyCollector.WaitOptions
    */
   @privilege("System.View")
   @version3 @optional UpdateSet waitForUpdatesEx(@optional String version,
      @optional WaitOptions waitOptions)
         throws InvalidCollectorVersion;

   /**
    * Retrieve results for specSet, subject to RetrieveOptions.
    * Further calls to continueRetrievePropertiesEx() or
    * cancelRetrievePropertiesEx() may be needed if a token is returned.
    *
    * @param specSet Object references and properties to collect.
    * @param options Options for this operation.
    * @return ObjectContent data objects for the properties requested.
    * @see evdatix.query.PropertyCollector#continueRetrievePropertiesEx
    * @see evdatix.query.PropertyCollector#cancelRetrievePropertiesEx
    * @see evdatix.query.PropertyCollector.RetrieveResult
    */
   @version3
   @privilege("System.Anonymous")
   @optional RetrieveResult retrievePropertiesEx(
      FilterSpec[] specSet,
      RetrieveOptions options)
      throws InvalidProperty;

   /**
    * Retrieve result starting at token.
    *
    * @param token Value from RetrieveResult of
    *              RetrievePropertiesEx() call.
    * @return RetrieveResult starting at token.
    * @see evdatix.query.PropertyCollector#cancelRetrievePropertiesEx
    * @see evdatix.query.PropertyCollector.RetrieveResult
    */
   @version3
   @privilege("System.Anonymous")
   RetrieveResult continueRetrievePropertiesEx(
      String token) 
            throws InvalidProperty;

   /**
    * Cancel RetrievePropertiesEx request started by
    * RetrievePropertiesEx().
    *
    * @param token Value from RetrieveResult of
    *              RetrievePropertiesEx() call.
    */
   @version3
   @privilege("System.Anonymous")
   void cancelRetrievePropertiesEx(
      String token) throws InvalidProperty;

   /**
    * Creates a new PropertyCollector.
    *
    * @return The new PropertyCollector.
    */
   @version3
   @privilege("System.View")
   PropertyCollector createPropertyCollector();

   /**
    * Destroys the PropertyCollector.
    */
   @wsdlName("DestroyPropertyCollector")
   @version3
   @privilege("System.View")
   void destroy();

   /**
    * A <code>FilterSpec</code> data object type contains the
    * information necessary to retrieve properties.
    */
   @data
   @wsdlName("PropertyFilterSpec")
   public class FilterSpec {
      /**
       * An array of <code>PropertySpec</code> data objects containing
       * the property paths that identify the properties to retrieve. 
       */
      PropertySpec[] propSet;

      /**
       * An array of <code>ObjectSpec</code> data objects containing
       * the managed objects from which properties are to be
       * retrieved.
       */
      ObjectSpec[] objectSet;

      /**
       * Whether to report missing objects and properties
       * as part of ObjectContent.
       */
      @version3 @optional
      boolean reportMissingObjectsInResults;
   }

   /**
    * The <code>PropertySpec</code> data object type
    * specifies the managed object type and property paths to a property for
    * retrieval or change accounting.
    */
   @data
   @wsdlName("PropertySpec")
   public class PropertySpec {
      /**
       * The managed object type.
       */
      TypeName type;

      /**
       * <code>false</code> returns the properties specified in the
       * {@link #pathSet} property in return values.
       * <code>true</code> returns all properties regardless of the
       * value in {@link #pathSet}.
       */
      @optional
      boolean all;

      /**
       * An array of paths to properties to retrieve or for change
       * accounting.
       */
      @optional
      PropertyPath[] pathSet;
   }

   /**
    * The <code>ObjectSpec</code> data object type
    * specifies the managed object to start from for property retrieval or
    * change accounting.
    */
   @data
   @wsdlName("ObjectSpec")
   public class ObjectSpec {
      /**
       * The managed object to start from for retrieving properties or
       * for change accounting.
       */
      @privilege("System.View")
      ManagedObject obj;

      /**
       * Whether or not to prune off the specified object from
       * processing.
       */
      @optional
      boolean skip;

      /**
       * SelectionSpec objects that specify the property paths to traverse.
       */
       @optional
       SelectionSpec[] selectSet;
   }

   /**
    * The <code>SelectionSpec</code> data object type
    * is the base of {@link evdatix.query.PropertyCollector.TraversalSpec}
    * and can refer to a named spec.
    *
    * @see evdatix.query.PropertyCollector.TraversalSpec
    */
   @data
   @wsdlName("SelectionSpec")
   public class SelectionSpec {
      /**
       * An optional name for this spec, if it is used and
       * referenced by other specs.
       */
      @optional
      String name;
   }

   /**
    * The <code>TraversalSpec</code> data object type
    * specifies a path through the object hierarchy.
    *
    * @see evdatix.query.PropertyCollector
    */
   @data
   @wsdlName("TraversalSpec")
   public class TraversalSpec extends SelectionSpec {
      /**
       * The managed object type to start from for traversing.
       */
      TypeName type;

      /**
       * The path to get to the final object(s) for property retrieval.
       */
      PropertyPath path;

      /**
       * Prune off this object from processing.
       */
      @optional
      boolean skip;

      /**
       * Selection specifications used to recur to the next level.
       */
      @optional
      SelectionSpec[] selectSet;
   }

   /**
    * The <code>ObjectContent</code> data
    * object type contains current property values of a managed
    * object.
    * 
    * @see evdatix.query.PropertyCollector#retrieveContents
    * @see evdatix.query.PropertyCollector.FilterSpec
    */
   @data
   @wsdlName("ObjectContent")
   public class ObjectContent {
      /**
       * The collected ManagedObject.
       */
      @readonly
      ManagedObject obj;

      /**
       * The collected properties.
       */
      @readonly @optional
      DynamicProperty[] propSet;

      /**
       * Properties that could not be collected.
       */
      @readonly @optional
      MissingProperty[] missingSet;

   }

   /**
    * The <code>UpdateSet</code> data object type
    * defines the incremental updates to property values.
    */
   @data
   @wsdlName("UpdateSet")
   public class UpdateSet {
      /**
       * The version of this update set.
       */
      @readonly
      String version;

      /**
       * The updates per property filter.
       */
      @readonly @optional
      FilterUpdate[] filterSet;

      /**
       * Whether the update set is truncated.
       */
      @version3 @readonly @optional
      boolean truncated;
   }

   /**
    * The <code>FilterUpdate</code> data object type
    * defines the update for one property filter.
    */
   @data
   @wsdlName("PropertyFilterUpdate")
   public class FilterUpdate {
      /**
       * The PropertyFilter that caused the update.
       */
      @readonly
      Filter filter;

      /**
       * An array of changes to managed objects.
       */
      @readonly @optional
      ObjectUpdate[] objectSet;

      /**
       * Objects that could not be collected.
       */
      @readonly @optional MissingObject[] missingSet;
   }

   /**
    * The <code>ObjectUpdate</code> data object type
    * defines an update to a managed object.
    *
    * @see evdatix.query.PropertyCollector.Filter
    * @see evdatix.query.PropertyCollector#waitForUpdates
    * @see evdatix.query.PropertyCollector#checkForUpdates
    */
   @data
   @wsdlName("ObjectUpdate")
   public class ObjectUpdate {
      /**
       * The kind of update: enter, modify, or leave.
       */
      @readonly
      Kind kind;

      /**
       * The kinds of object update.
       */
      @wsdlName("ObjectUpdateKind")
      public enum Kind {
         /**
          * Constants of the ObjectUpdateKind enumeration, carried on ObjectUpdate.kind. Only these
          * three names may appear there. Reordering them changes the ordinals and the declaration
          * order in generated type info, so new kinds should go at the end.
          */
         modify, enter, leave;
      }

      /**
       * The managed object in the update.
       */
      @readonly
      ManagedObject obj;

      /**
       * An array of {@link Change} data objects describing the property changes.
       */
      @readonly @optional
      Change[] changeSet;

      /**
       * Properties that could not be collected.
       */
      @readonly
      @optional MissingProperty[] missingSet;

   }

   /**
    * The <code>PropertyChange</code> data object type
    * defines a single property change of a managed object.
    *
    * @see evdatix.query.PropertyCollector#waitForUpdates(String)
    * @see evdatix.query.PropertyCollector#checkForUpdates(String)
    */
   @data
   @wsdlName("PropertyChange")
   public class Change {
      /**
       * The name of the property.
       */
      @readonly
      PropertyPath name;

      /**
       * The type of property change.
       */
      @readonly
      Op op;

      /**
       * The new value of the property.
       */
      @readonly
      @optional Any val;

      /**
       * The type of property change to a managed object.
       */
      public enum Op {
         /**
          * Kinds of change a PropertyChange can report, carried in Change.op. The names are the
          * values exchanged with clients, so renaming one breaks existing callers. Change.val is
          * optional, so a change may arrive with no value even though op is set. New operations
          * belong after indirectRemove, so the existing constants keep their order.
          */
         add,
         remove,
         assign,
         indirectRemove;
      }
   }

   /**
    * The <code>MissingProperty</code> data object type
    * describes a fault that occurred while collecting the property
    * at a specific path.
    *
    * @see evdatix.MethodFault
    */
   @data
   @wsdlName("MissingProperty")
   public class MissingProperty {
      /**
       * The path to the property that caused the problem.
       */
      @readonly
      PropertyPath path;

      /**
       * The fault that occurred during collection.
       */
      @readonly
      MethodFault fault;
   }

   /**
    * The <code>MissingObject</code> data object type
    * describes a fault that occurred while collecting an object.
    *
    * @see evdatix.MethodFault
    */
   @data
   @wsdlName("MissingObject")
   public class MissingObject {
      /**
       * The managed object that caused the problem.
       * @see evdatix.ManagedObject
       */
      @readonly
      ManagedObject obj;

      /**
       * The fault that occurred during collection.
       * @see evdatix.MethodFault
       */
      @readonly
      MethodFault fault;

   }

   /**
    * WaitOptions.  <p> Maximum time to wait and the number of updates
    * to collect.
    */
   @wsdlName("WaitOptions") @version3
   @data
   public class WaitOptions {
      /**
       * Maximum time to wait for updates when calling
       * WaitForUpdatesEx.
       */
      @optional
      int maxWaitSeconds;

      /**
       * Maximum number of object updates to return.
       */
      @optional
      int maxObjectUpdates;
   }

   /**
    * RetrieveOptions.  <p> Maximum objects to retrieve in a single
    * call, if so desired
    */
   @wsdlName("RetrieveOptions") @version3
   @data
   public class RetrieveOptions {
      /**
       * Maximum number of objects to retrieve.
       */
      @optional
      int maxObjects;
   }

   /**
    * RetrieveResult
    */
   @wsdlName("RetrieveResult") @version3
   @data
   public class RetrieveResult {
      /**
       * token.  <p> If set, the client can call
       * continueRetrievePropertiesEx() to get more results.
       */
      @readonly @optional
      String token;

      /**
       * objects.  <p> ObjectContent data objects for the properties
       * requested.
       */
      @readonly
      ObjectContent[] objects;
   }

   /**
    * A <code>PropertyFilter</code> managed object
    * type holds the spec of the objects and properties to collect.
    *
    * @see evdatix.query.PropertyCollector.FilterSpec
    * @see evdatix.query.PropertyCollector#createFilter
    * @see evdatix.query.PropertyCollector.ObjectSpec
    */
   @wsdlName("PropertyFilter")
   @managed interface Filter {
      /**
       * Gets the filter data object. 
       *
       * @return The FilterSpec data object.
       */
      @readonly FilterSpec spec();

      /**
       * Whether partial updates are sent for this filter.
       * @return true if partial updates.
       */
      @readonly boolean partialUpdates();

      /**
       * Destroys the {@link evdatix.query.PropertyCollector.Filter} managed object.
       */
      @wsdlName("DestroyPropertyFilter")
      void destroy();
   }
}
