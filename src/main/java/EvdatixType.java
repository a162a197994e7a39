/*
 * Models the types, fields, methods and declared objects of an annotated API and folds them into a
 * MessageDigest, so that a change to the API's non-legacy parts changes the hash. There are Object
 * subclasses for data objects, managed objects and enums; each is built from a mirror
 * TypeDeclaration and holds Property, Method and nested Object entries. An EvdatixType links a
 * field or return value to the Object it names. Digesting starts at an Object's
 * updateDigestRecursive and writes names as UTF-8 bytes and type ids and flags as one-byte
 * sequence numbers. setDigestVersion must run first, because skipDigesting reads the static flag
 * it sets.
 */
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import evdatix.MethodFault;
import evdatix.RuntimeFault;
import evdatix.internal;
import evdatix.sessionSpecific;

class EvdatixType
{
   public static final String VERSION_DIGEST = "SHA-1";
   /**
    * Charset that toBytes uses for every name and enum value written into a digest; a different
    * charset would change the bytes hashed and so the digests.
    */
   public static final String EVDATIX_CHARSET = "UTF-8";
   /**
    * Bounds WS; log indexes WS with _nestingLevel, so logging at level 10 or deeper throws
    * ArrayIndexOutOfBoundsException.
    */
   private static final int MAX_DEPTH = 10;
   /**
    * WS[i] holds i spaces, from an empty WS[0] up to nine spaces in WS[9]; the static block below
    * fills it once and log uses it as indentation.
    */
   static final String[] WS = new String[MAX_DEPTH];
   /**
    * Depth of the current digest walk, raised before each nested updateDigest call and lowered
    * after it; it is static and shared by every instance, and only the indentation of log output
    * depends on it, not the bytes hashed.
    */
   static int _nestingLevel = 0;
   /**
    * When true, each digest step prints a line through log; it never changes what is hashed.
    */
   static boolean _logDigesting = false;
   /**
    * Set by setDigestVersion; when true, skipDigesting also leaves out CHANGING versions.
    */
   private static boolean _digestProposedVersion;

   static {
      StringBuilder ws = new StringBuilder();
      for (int i = 0; i < MAX_DEPTH; ++i) {
         // Each entry is stored before the append, so WS[0] is empty and WS[3] is three spaces.
         WS[i] = ws.toString();
         ws.append(' ');
      }
   }

   static void log(String msg)
   {
      // Prints to standard output, indented by the current nesting level.
      System.out.println(WS[_nestingLevel] + msg);
   }

   static void setDigestVersion(Version apiVersion)
   {
      // Only a PROPOSED API version turns on skipping of CHANGING elements, and any other kind
      // turns it off, so the last call decides.
      _digestProposedVersion = (apiVersion.getKind() == Version.Kind.PROPOSED);
   }

   static boolean skipDigesting(Version version)
   {
      // LEGACY elements are always left out, and CHANGING ones only after setDigestVersion
      // received a PROPOSED version. For example, with a PROPOSED API version a CHANGING field
      // adds nothing, while with any other API version it is hashed.
      Version.Kind kind = version.getKind();
      return ((kind == Version.Kind.LEGACY) ||
              (_digestProposedVersion && (kind == Version.Kind.CHANGING)));
   }

   /**********  EVDATIX TYPE DEFINITION  **********/

   /**
    * An ordered set of type modifiers.
    */
   enum TypeFlag
   {
      /**
       * Declaration order fixes each flag's sequence number (ARRAY is 1 through SILENT 9) and the
       * order EnumSet iterates them, so inserting or reordering constants changes existing
       * digests.
       */
      ARRAY, LINK, LINKABLE, OPTIONAL, LIST, SET, MAP, SECRET, SILENT;

      /**
       * Equals ordinal() plus one, because EnumSet.allOf iterates in declaration order and the
       * counter is pre-incremented.
       */
      private byte _seqNumber;

      static {
         byte counter = 0;
         for (TypeFlag f : EnumSet.allOf(TypeFlag.class)) {
            f._seqNumber = ++counter;
         }
      }

      void updateDigest(MessageDigest digest)
      {
         if (EvdatixType._logDigesting) {
            log("TypeFlag " + Integer.toString(_seqNumber));
         }
         // Writes the single sequence-number byte, not the flag's name.
         digest.update(_seqNumber);
      }
   };


   /**
    * An ordered set of type identifiers.
    */
   enum TypeId
   {
      /**
       * Sequence numbers run from VOID at 1 to ANY at 19 in declaration order, so a constant added
       * anywhere but the end renumbers those after it and changes every digest that uses them.
       */
      VOID(true),
      BOOLEAN(true),
      BYTE(true),
      SHORT(true),
      INT(true),
      LONG(true),
      FLOAT(true),
      DOUBLE(true),
      STRING(true),
      DATETIME(true),
      URI(true),
      BINARY(true),
      ENUM(true),
      TYPENAME(true),
      PROPPATH(true),
      METHODNAME(true),
      /**
       * MANAGED, DATA and ANY are the only non-primitive ids; isValue treats such a type as a
       * value only when it carries the LINK flag.
       */
      MANAGED(false),
      DATA(false),
      ANY(false);

      private final boolean _isPrimitive;
      private byte _seqNumber;

      static {
         byte counter = 0;
         for (TypeId t : EnumSet.allOf(TypeId.class)) {
            // Same one-based numbering as TypeFlag, kept separately per enum, so a TypeId and a
            // TypeFlag can write the same byte value.
            t._seqNumber = ++counter;
         }
      }

      TypeId(boolean isPrim)
      {
         _isPrimitive = isPrim;
      }

      boolean isPrimitive()
      {
         return _isPrimitive;
      }

      void updateDigest(MessageDigest digest)
      {
         if (EvdatixType._logDigesting) {
            log("TypeId " + Integer.toString(_seqNumber));
         }
         // The digest receives the id's sequence number, so renaming a constant leaves digests
         // unchanged while moving it does not.
         digest.update(_seqNumber);
      }
   };


   private TypeId _typeId;

   /** The Enum, ManagedObject, or DataObject this type refers to */
   private Object _object;

   /**
    * Filled through the setters below; EnumSet keeps flags in declaration order, so updateDigest
    * writes them in that order whatever order they were set in.
    */
   private EnumSet<TypeFlag> flags = EnumSet.noneOf(TypeFlag.class);

   EvdatixType(TypeId typeId)
   {
      this(typeId, null);
   }

   EvdatixType(TypeId typeId, Object object)
   {
      _typeId = typeId;
      _object = object;

      // ENUM and DATA types must name their Object and every other non-managed id must not;
      // MANAGED may go either way. For example, new EvdatixType(TypeId.DATA, null) throws, and so
      // does new EvdatixType(TypeId.INT, someObject).
      if (!isManaged()) {
         boolean isCompositeType = (isEnum() || isData());

         if ((isCompositeType && (_object == null)) ||
             (!isCompositeType && (_object != null))) {
            throw new RuntimeException("Invalid type specification");
         }
      }
   }

   /**
    * One instance is returned to every getVoidType caller, including all mutators and swappers
    * built below, so setting a flag on it would alter every void return type.
    */
   private static final EvdatixType _voidType = new EvdatixType(EvdatixType.TypeId.VOID);

   static EvdatixType getVoidType() {
      return _voidType;
   }
   TypeId getTypeId()
   {
      return _typeId;
   }

   Object getObject()
   {
      return _object;
   }

   boolean isData()
   {
      return _typeId == TypeId.DATA;
   }

   boolean isManaged()
   {
      return _typeId == TypeId.MANAGED;
   }

   boolean isAny()
   {
      return _typeId == TypeId.ANY;
   }

   boolean isVoid()
   {
      return _typeId == TypeId.VOID;
   }

   boolean isBoolean()
   {
      return _typeId == TypeId.BOOLEAN;
   }

   boolean isEnum()
   {
      return _typeId == TypeId.ENUM;
   }

   boolean isString()
   {
      return _typeId == TypeId.STRING;
   }

   boolean isPropPath()
   {
      return _typeId == TypeId.PROPPATH;
   }

   boolean isPrimitive()
   {
      return _typeId.isPrimitive();
   }

   /**
    * Primitive ids count as values, and so does any type flagged LINK whatever its id; a MANAGED
    * type with LINK is therefore a value.
    */
   boolean isValue()
   {
      return isPrimitive() || isLink();
   }

   /**
    * An array of primitives is a value but not a single value; DataProperty's unsetter check
    * relies on this distinction.
    */
   boolean isSingleValue()
   {
      return isValue() && !isArray();
   }

   boolean isArray()
   {
      return flags.contains(TypeFlag.ARRAY);
   }

   boolean isLink()
   {
      return flags.contains(TypeFlag.LINK);
   }

   boolean isLinkable()
   {
      return flags.contains(TypeFlag.LINKABLE);
   }

   boolean isOptional()
   {
      return flags.contains(TypeFlag.OPTIONAL);
   }

   boolean isList()
   {
      return flags.contains(TypeFlag.LIST);
   }

   boolean isSet()
   {
      return flags.contains(TypeFlag.SET);
   }

   boolean isMap()
   {
      return (flags.contains(TypeFlag.MAP));
   }

   boolean isSecret()
   {
      return flags.contains(TypeFlag.SECRET);
   }

   boolean isSilent()
   {
      return flags.contains(TypeFlag.SILENT);
   }

   void setArray()
   {
      setFlag(TypeFlag.ARRAY);
   }

   void setLink()
   {
      setFlag(TypeFlag.LINK);
   }

   void setLinkable()
   {
      setFlag(TypeFlag.LINKABLE);
   }

   void setOptional()
   {
      setFlag(TypeFlag.OPTIONAL);
   }

   void setList()
   {
      setCollectionFlag(TypeFlag.LIST);
   }

   void setSet()
   {
      setCollectionFlag(TypeFlag.SET);
   }

   void setMap()
   {
      setCollectionFlag(TypeFlag.MAP);
   }

   void setSecret()
   {
      setFlag(TypeFlag.SECRET);
   }

   void setSilent()
   {
      setFlag(TypeFlag.SILENT);
   }

   private void setFlag(TypeFlag flag)
   {
      // EnumSet.add returns false when the flag is already present, so setting any flag twice
      // throws; the message lower-cases the flag's name, for example "multiple use of optional".
      if (!flags.add(flag)) {
         throw new RuntimeException("Invalid type specification:  multiple use of " +
                                    flag.toString().toLowerCase());
      }
   }

   /**
    * At most one of these three may be set on a type; setCollectionFlag enforces it.
    */
   private static final Set<TypeFlag> COLLECTION_FLAGS = EnumSet.of(TypeFlag.LIST,
                                                                    TypeFlag.SET,
                                                                    TypeFlag.MAP);

   private void setCollectionFlag(TypeFlag flag)
   {
      // removeAll returns true when any collection flag was already present, so a second @list,
      // @set or @map throws, after the earlier flag has already been removed. On a first call
      // nothing is removed and the new flag is added.
      if (flags.removeAll(COLLECTION_FLAGS)) {
         throw new RuntimeException("Invalid type specification:  multiple use of @list, @set, or @map");
      }
      flags.add(flag);
   }

   /**
    * Contributes this EvdatixType to the digest accumulating in digest.
    * @param digest the digest to be updated
    */
   void updateDigest(MessageDigest digest)
   {
      // Writes the id byte, then one byte per flag in flag order, then the referenced Object's
      // contribution. Object.updateDigest hashes only that Object's WSDL name, so changes to its
      // members reach the digest only through its own updateDigestRecursive.
      _typeId.updateDigest(digest);
      for (TypeFlag f : flags) {
         f.updateDigest(digest);
      }
      if (_object != null) {
         _object.updateDigest(digest);
      }
   }

   static byte[] toBytes(String str)
   {
      try {
         // Java requires every platform to support UTF-8, so the catch only satisfies the checked
         // exception.
         return str.getBytes(EVDATIX_CHARSET);
      } catch (UnsupportedEncodingException uex) {
         throw new RuntimeException(EVDATIX_CHARSET + " is not supported");
      }
   }


   /**********  EVDATIX INSTANCE DEFINITION  **********/

   public static class Field
   {
      /**
       * Only the name and type are hashed; the privilege id, comment and resource name are carried
       * for callers.
       */
      private final String _name;
      private final String _privId;
      private final String _comment;
      /**
       * Passed to skipDigesting to decide whether this field contributes to a digest.
       */
      private final Version _version;
      private final EvdatixType _type;
      private final String _resourceName;

      Field(String name,
            EvdatixType type,
            String privId,
            Version version,
            String comment,
            String resourceName)
      {
         // Arguments are stored as given, without checks.
         _name = name;
         _type = type;
         _privId = privId;
         _version = version;
         _comment = comment;
         _resourceName = resourceName;
      }

      String getName()
      {
         return _name;
      }

      EvdatixType getType()
      {
         return _type;
      }

      String getPrivilegeId()
      {
         return _privId;
      }

      Version getVersion()
      {
         return _version;
      }

      String getComment()
      {
         return _comment;
      }

      String getResourceName()
      {
         return _resourceName;
      }

      void updateDigest(MessageDigest digest)
      {
         // A legacy field, or a changing one under a proposed API version, adds nothing to the
         // digest, not even its name.
         if (skipDigesting(getVersion())) return;
         if (_logDigesting) {
            log("Field " + _name);
         }
         // The name goes in before the type, so renaming a field and changing its type both alter
         // the digest; the nesting level only indents log lines.
         digest.update(toBytes(_name));
         ++_nestingLevel;
         _type.updateDigest(digest);
         --_nestingLevel;
      }
   };

   /**
    * A Field used as a method parameter; it adds nothing beyond a constructor that omits the
    * privilege id.
    */
   public static class Parameter extends Field
   {
      Parameter(String name,
                EvdatixType type,
                Version version,
                String comment,
                String resourceName)
      {
         // Delegates with a null privilege id.
         this(name, type, null, version, comment, resourceName);
      }

      Parameter(String name,
                EvdatixType type,
                String privId,
                Version version,
                String comment,
                String resourceName)
      {
         super(name, type, privId, version, comment, resourceName);
      }
   }

   /**
    * A Field that belongs to a class and has a WSDL name; subclasses turn it into accessor,
    * mutator, unsetter, peeker and swapper Method descriptors.
    */
   public static abstract class Property extends Field
   {
      /**
       * The class name and WSDL name feed generated method names and the digest; the message-id
       * format is only kept for callers.
       */
      private final String _className;
      private final String _wsdlName;
      private final boolean _readonly;
      private final String _msgIdFormat;

      Property(String className,
               String name,
               String wsdlName,
               EvdatixType type,
               boolean readonly,
               String privId,
               Version version,
               String msgIdFormat,
               String comment,
               String resourceName)
      {
         super(name, type, privId, version, comment, resourceName);
         _className = className;
         _readonly = readonly;
         _msgIdFormat = msgIdFormat;
         _wsdlName = wsdlName;
      }

      /* Used when copying legacy inherited properties */
      Property(Property p,
               Version legacyVersion,
               String resourceName)
      {
         // Copies every attribute of p except the version and resource name, which are replaced;
         // addVersionedBaseObject uses this so an inherited property carries the version at which
         // it was inherited.
         super(p.getName(), p.getType(), p.getPrivilegeId(),
               legacyVersion, p.getComment(), resourceName);
         _className = p.getClassName();
         _readonly = p.isReadonly();
         _msgIdFormat = p.getMsgIdFormat();
         _wsdlName = p.getWsdlName();
      }

      boolean isReadonly()
      {
         return _readonly;
      }

      String getWsdlName()
      {
         return _wsdlName;
      }

      String getClassName()
      {
         return _className;
      }

      String getQualifiedName()
      {
         // For example, class Host and property name give "Host.name".
         return _className + "." + getName();
      }

      String getMsgIdFormat()
      {
         return _msgIdFormat;
      }

      void updateDigest(MessageDigest digest)
      {
         // A property hashes its WSDL name, then Field.updateDigest adds the Java name and the
         // type one level deeper, so each property contributes WSDL name, name, id, flags and
         // referenced object name. The version check repeats in Field but sees the same version.
         if (skipDigesting(getVersion())) return;
         if (_logDigesting) {
            log("Property " + _wsdlName);
         }
         digest.update(toBytes(_wsdlName));
         ++_nestingLevel;
         super.updateDigest(digest);
         --_nestingLevel;
      }

      /**
       * Each call builds a new Method; nothing is cached on the property.
       */
      abstract Method getAccessor();
      abstract Method getMutator();
      abstract Method getUnsetter();
      abstract Method getPeeker();
      abstract Method getSwapper();

      /**
       * Prefix hooks used to form method names; several throw when the property's type or readonly
       * state rules that method out.
       */
      protected abstract String getAccessorPrefix();
      protected abstract String getMutatorPrefix();
      protected abstract String getUnsetterPrefix();
      protected abstract String getPeekerPrefix();
      protected abstract String getSwapperPrefix();
   };

   /**
    * A Property of a managed object; its accessor also gets a WSDL operation name and a privilege
    * id.
    */
   public static class ManagedProperty extends Property
   {
      ManagedProperty(
         String className,
         String name,
         String wsdlName,
         EvdatixType type,
         String privId,
         Version version,
         String comment)
      {
         // Managed properties are always created readonly, with no message-id format and no
         // resource name.
         super(className, name, wsdlName, type, true, privId, version, null, comment, null);
      }

      /* Used when copying legacy inherited properties */
      ManagedProperty(ManagedProperty p,
                      Version legacyVersion)
      {
         // The copy keeps p's readonly value, which is always true for a ManagedProperty, and sets
         // no resource name.
         super(p, legacyVersion, null);
      }

      @Override
      Method getAccessor()
      {
         // The Java name is the prefix plus EvdatixApf.capitalize of the property name, while the
         // WSDL name is always "Get" plus the property's WSDL name, even when the prefix is "Is";
         // for a boolean property whose WSDL name is Connected the WSDL operation is GetConnected.
         String accessorName = getAccessorPrefix() + EvdatixApf.capitalize(getName());
         return new Method(getClassName(), accessorName,
                           "Get" + getWsdlName(), getType(), getPrivilegeId(),
                           getVersion(), getComment());
      }

      @Override
      Method getMutator()
      {
         // getMutatorPrefix throws for readonly properties, and both constructors leave managed
         // properties readonly, so this call throws before any Method is built.
         String mutatorName = getMutatorPrefix() + EvdatixApf.capitalize(getName());
         Method mutator = new Method(getClassName(), mutatorName,
                                     "Set" + getWsdlName(), EvdatixType.getVoidType(),
                                     getVersion(), getComment());
         mutator.addParameter(new Parameter("val", getType(), getPrivilegeId(),
                                            getVersion(), getComment(), null));
         return mutator;
      }

      @Override
      Method getUnsetter()
      {
         // Always throws, so unsetters are requested only from data properties.
         throw new RuntimeException("Managed properties have no unsetter");
      }

      @Override
      Method getPeeker()
      {
         // Peekers get no WSDL name and no privilege id.
         String peekerName = getPeekerPrefix() + EvdatixApf.capitalize(getName());
         return new Method(getClassName(), peekerName,
                           null, getType(), getVersion(), getComment());
      }

      @Override
      Method getSwapper()
      {
         String swapperName = getSwapperPrefix() + EvdatixApf.capitalize(getName());
         Method swapper = new Method(getClassName(), swapperName,
                                     null, EvdatixType.getVoidType(),
                                     getVersion(), getComment());
         // The parameter takes its resource name from super.getResourceName(), which both
         // ManagedProperty constructors leave null.
         swapper.addParameter(new Parameter("val", getType(),
                                            getVersion(), getComment(),
                                            super.getResourceName()));
         return swapper;
      }

      @Override
      protected String getAccessorPrefix()
      {
         // Boolean properties read as "Is" plus the name, all others as "Get" plus the name.
         return getType().isBoolean() ? "Is" : "Get";
      }

      @Override
      protected String getMutatorPrefix()
      {
         if (isReadonly()) {
            throw new RuntimeException("Readonly managed property has no mutator");
         }
         return "Set";
      }

      @Override
      protected String getUnsetterPrefix()
      {
         EvdatixType type = getType();
         // Only an optional, non-array primitive may be unset; for example an optional int passes,
         // while an optional int array or a required int throws.
         if (!type.isOptional() || !type.isPrimitive() || type.isArray()) {
            throw new RuntimeException("Unset used for non-optional-primitive type");
         }
         return "Unset";
      }

      @Override
      protected String getPeekerPrefix()
      {
         return "Peek";
      }

      @Override
      protected String getSwapperPrefix()
      {
         return "Swap";
      }
   };

   /**
    * A Property of a data object; it also has a position index and offers IsSet and GetPtr
    * descriptors in addition to the common ones.
    */
   public static class DataProperty extends Property
   {
      /**
       * Position supplied at construction; -1 marks a legacy copy, which has no position.
       */
      private final int _propertyIndex;

      DataProperty(
         String className,
         String name,
         String wsdlName,
         EvdatixType type,
         boolean readonly,
         String privId,
         Version version,
         String msgIdFormat,
         String comment,
         String resourceName,
         int propIndex)
      {
         super(className, name, wsdlName, type, readonly, privId, version, msgIdFormat,
               comment, resourceName);
         _propertyIndex = propIndex;
      }

      /* Used when copying legacy inherited properties */
      DataProperty(DataProperty p,
                   Version legacyVersion,
                   String resourceName)
      {
         super(p, legacyVersion, resourceName);
         // Inherited copies have no slot of their own, so getPropIndex throws for them.
         _propertyIndex = -1;
      }

      @Override
      Method getAccessor()
      {
         // Data accessors, like all data-property methods here, have no WSDL name and no privilege
         // id.
         String accessorName = getAccessorPrefix() + EvdatixApf.capitalize(getName());
         return new Method(getClassName(), accessorName,
                           null, getType(), getVersion(), getComment());
      }

      Method getIsSet()
      {
         // getIsSetPrefix throws for non-array types, so this descriptor exists only for array
         // properties; it uses the property's own type as its return type.
         String isSetName = getIsSetPrefix() + EvdatixApf.capitalize(getName());
         return new Method(getClassName(), isSetName,
                           null, getType(), getVersion(), getComment());
      }

      @Override
      Method getMutator()
      {
         String mutatorName = getMutatorPrefix() + EvdatixApf.capitalize(getName());
         Method mutator = new Method(getClassName(), mutatorName,
                                     null, EvdatixType.getVoidType(), getVersion(), getComment());
         // The "val" parameter carries the property's resource name, which managed-property
         // parameters do not.
         mutator.addParameter(new Parameter("val", getType(), getVersion(), getComment(),
                                            super.getResourceName()));
         return mutator;
      }

      @Override
      Method getUnsetter()
      {
         // getUnsetterPrefix throws unless the type is an optional single value, so this
         // descriptor exists only for those.
         String unsetterName = getUnsetterPrefix() + EvdatixApf.capitalize(getName());
         return new Method(getClassName(), unsetterName,
                           null, EvdatixType.getVoidType(), getVersion(), getComment());
      }

      Method getGetPtr()
      {
         String getPtrName = getGetPtrPrefix() + EvdatixApf.capitalize(getName());
         return new Method(getClassName(), getPtrName,
                           null, getType(), getVersion(), getComment());
      }

      @Override
      Method getPeeker()
      {
         String peekerName = getPeekerPrefix() + EvdatixApf.capitalize(getName());
         return new Method(getClassName(), peekerName,
                           null, getType(), getVersion(), getComment());
      }

      @Override
      Method getSwapper()
      {
         String swapperName = getSwapperPrefix() + EvdatixApf.capitalize(getName());
         Method swapper = new Method(getClassName(), swapperName,
                                     null, EvdatixType.getVoidType(), getVersion(), getComment());
         swapper.addParameter(new Parameter("val", getType(), getVersion(), getComment(),
                                            super.getResourceName()));
         return swapper;
      }

      int getPropIndex()
      {
         // Copies made by the legacy copy constructor hold -1 and so always throw here, as does
         // any negative index given at construction.
         if (_propertyIndex < 0) {
            throw new RuntimeException("The property index has not been set");
         }
         return _propertyIndex;
      }

      @Override
      protected String getAccessorPrefix()
      {
         // Same rule as for managed properties: booleans use "Is", everything else "Get".
         return getType().isBoolean() ? "Is" : "Get";
      }

      protected String getIsSetPrefix()
      {
         // Guards getIsSet; a single value or a plain collection type without ARRAY throws.
         if (!getType().isArray()) {
            throw new RuntimeException("IsSet accessor applies only to arrays");
         }
         return "IsSet";
      }

      @Override
      protected String getMutatorPrefix()
      {
         return "Set";
      }

      @Override
      protected String getUnsetterPrefix()
      {
         EvdatixType type = getType();
         // An optional primitive, or an optional type flagged LINK, passes; any array, even an
         // optional one, and any required type throws.
         if (!type.isOptional() || !type.isSingleValue()) {
            throw new RuntimeException("Unset used for non-optional value type");
         }
         return "Unset";
      }

      protected String getGetPtrPrefix()
      {
         return "GetPtr";
      }

      @Override
      protected String getPeekerPrefix()
      {
         return "Peek";
      }

      @Override
      protected String getSwapperPrefix()
      {
         return "Swap";
      }
   };

   /**
    * Describes one operation: names, return type, ordered parameters and faults, privilege data
    * and flags such as task or internal; managed objects list these and hash them after their
    * properties.
    */
   public static class Method
   {
      /**
       * Parameters and faults keep the order they were added in, which is also the order they are
       * hashed.
       */
      private final List<Parameter> _parameterList;
      private final List<DataObject> _faultList;
      private final EvdatixType _returnType;
      private final String _className;
      private final String _name;
      private final String _wsdlName;
      private final String _privId;
      private final String _comment;
      private final Version _version;
      private final String _resourceName;
      /**
       * Maps a qualified class name to the privilege id that class needs for this method;
       * getFullMethodList reads it.
       */
      private Map<String,String> _subclassPrivs;
      private boolean _isDynamicPrivs;
      private boolean _isTask;
      private boolean _isMultibody;
      private boolean _isInternal;
      private boolean _isDeprecated;
      /**
       * Static, so one task return type is shared by every task method of every class;
       * setTaskReturnType sets it once per reset.
       */
      private static EvdatixType _taskReturnType;

      /**
       * Starts with empty parameter and fault lists; addParameter and addFault fill them
       * afterwards.
       */
      Method(String className,
             String name,
             String wsdlName,
             EvdatixType returnType,
             String privId,
             Version version,
             String comment,
             String resourceName)
      {
         _className = className;
         _name = name;
         _wsdlName = wsdlName;
         _returnType = returnType;
         _parameterList = new ArrayList<Parameter>();
         _faultList = new ArrayList<DataObject>();
         _privId = privId;
         _version = version;
         _comment = comment;
         _resourceName = resourceName;
      }

      Method(String className, String name, String wsdlName,
             EvdatixType returnType, String privId, Version version, String comment)
      {
         this(className, name, wsdlName, returnType, privId,
              version, comment, null);
      }

      Method(String className, String name, String wsdlName,
      	     EvdatixType returnType, Version version, String comment)
      {
         // Delegates with no privilege id and no resource name.
         this(className, name, wsdlName, returnType, null, version, comment, null);
      }

      Method(Method srcMethod, String privId)
      {
         // Copies everything except the privilege id, which is replaced. The parameter and fault
         // lists are new lists holding the same elements, so adding to the copy leaves the source
         // unchanged; subclass privileges and the dynamic-privileges flag are not copied and start
         // as null and false.
         _className = srcMethod._className;
         _name = srcMethod._name;
         _wsdlName = srcMethod._wsdlName;
         _returnType = srcMethod._returnType;
         _parameterList = new ArrayList<Parameter>(srcMethod._parameterList);
         _faultList = new ArrayList<DataObject>(srcMethod._faultList);
         _privId = privId;
         _version = srcMethod._version;
         _comment = srcMethod._comment;
         _resourceName = srcMethod._resourceName;

         _isTask = srcMethod.isTask();
         _isMultibody = srcMethod.isMultibody();
         _isInternal = srcMethod.isInternal();
         _isDeprecated = srcMethod.isDeprecated();
      }

      void setSubclassPrivileges(Map<String,String> subclassPrivs)
      {
         // Stores the map as given, not a copy, so later changes to it are seen here.
         _subclassPrivs = subclassPrivs;
      }

      Map<String,String> getSubclassPrivileges()
      {
         return _subclassPrivs;
      }

      String getWsdlName()
      {
         return _wsdlName;
      }

      void setIsDynamicPrivs(boolean isDynamic)
      {
         _isDynamicPrivs = isDynamic;
      }

      boolean isDynamicPrivs()
      {
         return _isDynamicPrivs;
      }

      void setMultibody() 
      {
         _isMultibody = true;
      }

      boolean isMultibody() 
      {
         return _isMultibody;
      }

      /* Clears the shared task return type */
      static void resetTaskReturnType()
      {
          // Lets setTaskReturnType be called again, for example before a fresh processing run.
          _taskReturnType = null;
      }

      /* Sets the shared task return type; it may only be set once */
      static void setTaskReturnType(EvdatixType type)
      {
         // A second set without a reset in between throws, even when the same type is passed
         // again.
         if (_taskReturnType != null) {
            throw new RuntimeException("Task return type should only be set once.");
         }
         _taskReturnType = type;
      }

      /* Returns the shared task return type */
      static EvdatixType taskReturnType()
      {
          return _taskReturnType;
      }

      void setTask()
      {
         _isTask = true;
      }

      boolean isTask() 
      {
         return _isTask;
      }

      void setInternal()
      {
         _isInternal = true;
      }

      boolean isInternal()
      {
         return _isInternal;
      }

      void setDeprecated()
      {
         _isDeprecated = true;
      }

      boolean isDeprecated()
      {
         return _isDeprecated;
      }

      void addParameter(Parameter param)
      {
         // Parameters are appended, so call order fixes both parameter order and digest order.
         _parameterList.add(param);
      }

      void addFault(DataObject fault)
      {
         _faultList.add(fault);
      }

      String getComment()
      {
         return _comment;
      }

      String getClassName()
      {
         return _className;
      }

      String getName()
      {
         return _name;
      }

      Version getVersion()
      {
         return _version;
      }

      String getQualifiedName()
      {
         return _className + "." + _name;
      }

      EvdatixType getEvdatixReturnType()
      {
         // Returns the same field as getReturnType.
         return _returnType;
      }

      EvdatixType getReturnType()
      {
         return _returnType;
      }

      List<Parameter> getParameterList()
      {
         // Returns the live list, so callers' changes show up in this method and its digest.
         return _parameterList;
      }

      List<DataObject> getFaultList()
      {
         return _faultList;
      }

      String getPrivilegeId()
      {
         return _privId;
      }

      String getResourceName()
      {
         return _resourceName;
      }

      void updateDigest(MessageDigest digest)
      {
         if (skipDigesting(getVersion())) return;
         if (_logDigesting) {
            log("Method " + _wsdlName);
         }
         // The WSDL name comes first, so two methods with equal signatures but different names
         // hash differently.
         digest.update(toBytes(_wsdlName));
         ++_nestingLevel;
         // A task method's digest includes the shared task return type, which it then needs set
         // through setTaskReturnType.
         if (_isTask) {
            _taskReturnType.updateDigest(digest);
         }
         // Then the return type, the parameters in order and the faults; each fault adds only its
         // WSDL name, since DataObject uses the non-recursive Object.updateDigest.
         _returnType.updateDigest(digest);
         for (Parameter param : _parameterList) {
            param.updateDigest(digest);
         }
         for (DataObject fault : _faultList) {
            fault.updateDigest(digest);
         }
         --_nestingLevel;
      }
   };

   /**
    * Base of every declared type; inside EvdatixType the name Object means this class, not
    * java.lang.Object. It records naming, version, inheritance and nesting, holds the property
    * lists and derives fault, internal and deprecated status from the declaration, while
    * subclasses supply their kind and referenced types and extend the digest walk.
    */
   public static abstract class Object
   {
      enum Kind {DataObject, Enum, ManagedObject};
      private String _name;
      private String _package;
      private String _namespace;
      private String _wsdlName;
      private Version _version;
      private String _comment;
      /**
       * _base is the single parent in the inheritance chain; _container is the enclosing type of a
       * nested declaration.
       */
      private Object _base;
      private Object _container;
      /**
       * Filled by setContainer on each nested child.
       */
      private ArrayList<Object> _nestedList;
      /**
       * Properties declared directly on this type; addVersionedBaseObject moves any of them that
       * override a base property into _propertyOverrideList, which also receives base properties
       * inherited at a later version.
       */
      protected ArrayList<Property> _propertyList;
      protected ArrayList<Property> _propertyOverrideList;
      private TypeDeclaration _typeDeclaration;
      private String _filename;
      protected boolean _isFault;
      protected boolean _hasReadonlyProps;
      protected boolean _isInternal;
      protected boolean _isDeprecated;
      /**
       * Both non-legacy lists are built once by setupNonLegacyLists and stay null until then.
       */
      private ArrayList<Property> _nonLegacyPropertyList;
      private ArrayList<Property> _nonLegacyPropertyOverrideList;
      /**
       * When non-null, updateDigestRecursive hashes this list instead of _propertyList;
       * addSkippedProperty or setupDynamicProperty creates it.
       */
      protected ArrayList<Property> _propertyListDigest;

      /** Common constructor */
      private Object(String className, String pkgName, String wsdlName, Version version, String comment)
      {
         _name = className;
         _package = pkgName;
         // Derived once from the package through EvdatixApf.namespace and not updated afterwards.
         _namespace = EvdatixApf.namespace(pkgName);
         _wsdlName = wsdlName;
         _version = version;
         _comment = comment;
         _nestedList = new ArrayList<Object>();
         _propertyList = new ArrayList<Property>();
         _propertyOverrideList = new ArrayList<Property>();
      }

      /** Normal constructor */
      Object(TypeDeclaration typeDeclaration, String wsdlName, Version version, String comment)
      {
         // The simple name and the package's qualified name come from the declaration.
         this(typeDeclaration.getSimpleName(),
              typeDeclaration.getPackage().getQualifiedName(),
              wsdlName, version, comment);
         _typeDeclaration = typeDeclaration;

         // Check if the type is derived from RuntimeFault or MethodFault.
         if (typeDeclaration instanceof ClassDeclaration) {
            // Walks the superclass chain starting at the declaration itself and stops at
            // MethodFault or RuntimeFault, or once getSuperclass returns null; a class that is
            // itself one of those two counts as a fault. Interface and enum declarations never
            // count as faults here.
            for (ClassDeclaration classDecl = (ClassDeclaration)typeDeclaration; classDecl != null; ) {
               String qualifiedName = classDecl.getQualifiedName();
               if (qualifiedName.equals(MethodFault.class.getName()) ||
                   qualifiedName.equals(RuntimeFault.class.getName())) {
                  _isFault = true;
                  break;
               } else if (classDecl.getSuperclass() != null) {
                  classDecl = classDecl.getSuperclass().getDeclaration();
               } else {
                  break;
               }
            }
         }

         try {
            // Prefers the canonical path; when resolving it fails, the absolute path is used and a
            // warning printed, so construction still completes.
            _filename = typeDeclaration.getPosition().file().getCanonicalPath();
         } catch (IOException ioex) {
            _filename = typeDeclaration.getPosition().file().getAbsolutePath();
            System.err.println("Could not determine canonical path for " + _filename + ": " + ioex);
         }

         // An @internal or @Deprecated annotation on the declaration sets the flag; nothing here
         // clears it.
         if (null != typeDeclaration.getAnnotation(internal.class)) {
             _isInternal = true;
         }

         if (null != typeDeclaration.getAnnotation(Deprecated.class)) {
             _isDeprecated = true;
         }
      }

      /** Kind of Object: DataObject, Enum, etc. **/
      abstract Kind getKind();

      void setBaseObject(Object base)
      {
         _base = base;
      }

      /**
       * Returns false and changes nothing when the base has no own properties. Otherwise, for each
       * base property, a same-named own property moves to the override list, or, when none exists
       * and VersionUtil.isAncestor(addedVersion, base version) holds, a copy with addedVersion is
       * added there. For base {a, b} and own {b, c}, own b moves, the own list becomes {c}, and a
       * copy of a is added if the test passes.
       */
      boolean addVersionedBaseObject(Object base, Version addedVersion)
      {
         if (!base.hasProperties()) {
            return false;
         }
         // First add the base props to the "Override" list to facilitate override check
         for (Property p : base.getPropertyList()) {
            boolean notOverridden = true;
            for (int index = 0; index < _propertyList.size(); ++index) {
               Property my = _propertyList.get(index);
               // Only the first same-named own property moves, because the loop breaks after it.
               if (p.getName().equals(my.getName())) {
                  // Property is overridden => move it to the override list
                  _propertyOverrideList.add(my);
                  _propertyList.remove(index);
                  notOverridden = false;
                  break;
               }
            }

            // Base prop is not overridden => add it to OverriddenList with a specific
            // version indicating when base prop is added as an inherited property
            if (notOverridden && VersionUtil.isAncestor(addedVersion, p.getVersion())) {
               Property boh = null;
               // The copy keeps the property's concrete class; a DataProperty copy keeps its
               // resource name and gets index -1.
               if (p instanceof ManagedProperty) {
                  boh = new ManagedProperty((ManagedProperty)p, addedVersion);
               } else if (p instanceof DataProperty) {
                  DataProperty d = (DataProperty) p;
                  boh = new DataProperty(d, addedVersion, d.getResourceName());
               } else {
                  throw new RuntimeException("Unknown property type: " + p.getClass().getName());
               }
               _propertyOverrideList.add(boh);
            }
         }

         return true;
      }

      String getWsdlName()
      {
         return _wsdlName;
      }

      boolean getHasReadonlyProps()
      {
         // ORs this type's flag with every base up the chain, so one readonly property anywhere in
         // the ancestry makes the result true.
         boolean res = _hasReadonlyProps;
         Object base = getBaseObject();
         if (base != null) {
            res |= base.getHasReadonlyProps();
         }
         return res;
      }

      String getComment()
      {
         return _comment;
      }

      TypeDeclaration getTypeDeclaration()
      {
         return _typeDeclaration;
      }

      Version getVersion()
      {
         return _version;
      }

      void setVersion(Version version)
      {
         _version = version;
      }

      String getClassName()
      {
         return _name;
      }

      String getNamespace()
      {
         return _namespace;
      }

      String getFilename()
      {
         return _filename;
      }

      Object getContainer()
      {
         return _container;
      }

      Object getBaseObject()
      {
         return _base;
      }

      boolean isFault()
      {
         return _isFault;
      }

      boolean isInternal()
      {
          return _isInternal;
      }

      boolean isDeprecated()
      {
          return _isDeprecated;
      }

      String getPackage()
      {
         return _package;
      }

      void setContainer(Object container)
      {
         // Links both ways by appending this to the container's nested list; calling it twice
         // lists this twice.
         _container = container;
         container._nestedList.add(this);
      }

      Collection<Object> getNestedList()
      {
         return _nestedList;
      }

      void setNestedList(ArrayList<Object> nestedList)
      {
         // Replaces the list outright, so children that setContainer registered earlier are
         // dropped unless the new list holds them.
         _nestedList = nestedList;
      }

      /**
       * Returns the list of names of all containers that enclose this type.
       */
      ArrayList<String> getContainerNameList()
      {
         // The recursion puts the outermost name first: for C nested in B nested in A, C returns
         // [A, B], B returns [A] and A an empty list.
         ArrayList<String> list = new ArrayList<String>();
         if (_container != null) {
            list.addAll(_container.getContainerNameList());
            list.add(_container.getClassName());
         }
         return list;
      }

      void addProperty(Property p)
      {
         _propertyList.add(p);
         // Only sets the flag; removing properties never clears it.
         if (p.isReadonly()) {
            // Set read-only prop detection flag
            _hasReadonlyProps = true;
         }
         // The digest list is extended only once it exists, and never with skipped properties,
         // while _propertyList always receives every property.
         if (!skipDigesting(p.getVersion()) && (_propertyListDigest != null)) {
            _propertyListDigest.add(p);
         }
      }

      void addSkippedProperty(Property p)
      {
         if (_propertyListDigest == null) {
            // On first use the digest list starts as a copy of every property added so far, so
            // those are still hashed; the skipped property then goes into the digest list only,
            // never into _propertyList.
            _propertyListDigest = new ArrayList<Property>(_propertyList);
         }
         _propertyListDigest.add(p);
      }

      void setupNonLegacyLists()
      {
         Object base = getBaseObject();
         // Bases are prepared first, recursively up the chain.
         if (base != null) base.setupNonLegacyLists();

         // Built only once, so properties added after the first call are missing from these lists;
         // call this after all properties exist and after setDigestVersion.
         if (_nonLegacyPropertyList == null) {
            _nonLegacyPropertyList = filterOutLegacyProperties(_propertyList);
            _nonLegacyPropertyOverrideList = filterOutLegacyProperties(_propertyOverrideList);
         }
      }

      private ArrayList<Property> filterOutLegacyProperties(List<Property> list)
      {
         ArrayList<Property> nonLegacy = new ArrayList<Property>();
         for (Property prop : list) {
            // Keeps exactly the properties skipDigesting would hash, in their original order.
            if (!skipDigesting(prop.getVersion())) {
               nonLegacy.add(prop);
            }
         }
         return nonLegacy;
      }

      String getQualifiedEvdatixType()
      {
         // An empty package yields the bare full class name; otherwise package p and nested name
         // B.C give p.B.C.
         if (_package.isEmpty()) {
            return getFullClassName();
         }
         return _package + '.' + getFullClassName();
      }

      String getFullClassName()
      {
         if (_container == null) {
            // Just return the name if it's not nested.
            return _name;
         }
         // Join the container names with the object name to get the full name.
         return EvdatixEmitter.join(getContainerNameList(), ".") + "." + _name;
      }

      boolean hasProperties()
      {
         // Counts only own properties, not override entries; addVersionedBaseObject relies on
         // this.
         return !_propertyList.isEmpty();
      }

      Iterable<Property> getPropertyList()
      {
         return _propertyList;
      }

      int getPropertiesCount()
      {
         return _propertyList.size();
      }

      List<Property> getNonLegacyPropertyList() {
         // Null until setupNonLegacyLists has run.
         return _nonLegacyPropertyList;
      }

      /**
       * Combines the property list with the override property list.
       *
       * _propertyOverrideList stores the base class properties that are
       * overridden in the current class, as well as inherited base class
       * properties added by addVersionedBaseObject.
       */
      List<Property> getPropertyListWithOverrides()
      {
         ArrayList<Property> propertyList = new ArrayList<Property>(_propertyList);
         propertyList.addAll(_propertyOverrideList);
         return propertyList;
      }

      List<Property> getNonLegacyPropertyListWithOverrides()
      {
         // Requires setupNonLegacyLists first, since both lists are null before it.
         ArrayList<Property> propertyList = new ArrayList<Property>(_nonLegacyPropertyList);
         propertyList.addAll(_nonLegacyPropertyOverrideList);
         return propertyList;
      }

      List<Property> getFullPropertyList()
      {
         Object baseObj = getBaseObject();
         // Without a base the live own list is returned, not a copy.
         if (baseObj == null) {
            return _propertyList;
         }
         // Starts from the base's full list, replaces a same-named base property in place or
         // appends a new one, so base order comes first. For base [a, b] and own [b, c] the result
         // is [a, own b, c].
         List<Property> fullList = new ArrayList<Property>(baseObj.getFullPropertyList());
         int baseSize = fullList.size();
         for (Property myProp : _propertyList) {
            boolean found = false;
            // Only the base entries are searched, so an own property appended in this loop is
            // never replaced by a later own property with the same name.
            for (int i = 0; i < baseSize; i++) {
               Property baseProp = fullList.get(i);
               if (baseProp.getName().equals(myProp.getName())) {
                  // This is an overridden property.  Replace base property in place.
                  fullList.set(i, myProp);
                  found = true;
                  break;
               }
            }
            if (!found) {
               // This property is not defined in the base class
               fullList.add(myProp);
            }
         }
         return fullList;
      }

      /**
       * Returns a Set of Objects on which this Object depends through its
       * base object, nested types or enums, reported as their toplevel parent object.
       */
      Set<Object> getHardDependencies()
      {
         return getDependencies(true, false, false, false);
      }

      /**
       * Returns a Set of Objects that are on which this Object depends and are toplevel.
       */
      Set<Object> getSoftDependencies()
      {
         return getDependencies(false, true, false, false);
      }

      /**
       * Returns a Set of Objects that are on which this Object depends,
       * both toplevel and hard.  Hard dependencies are reported as the
       * top-level parent object.
       */
      Set<Object> getAllDependencies()
      {
         // Passes wantFaults as true, so fault types from managed-object methods are included.
         return getDependencies(true, true, true, false);
      }

      /**
       * Returns a Set of Objects that are on which this Object depends,
       * both toplevel and hard.  Hard dependencies are reported as if
       * they were toplevel, which is to say, the nested object is
       * reported rather than the parent.
       * @param wantFaults - whether fault types are returned as well
       */
      Set<Object> getAllAsToplevelDependencies(boolean wantFaults)
      {
         return getDependencies(true, true, wantFaults, true);
      }

      /**
       * Returns a Set of Objects that are on which this Object depends.
       */
      private Set<Object> getDependencies(boolean wantHard, boolean wantSoft, boolean wantFaults,
                                          boolean nestedAsToplevel)
      {
         // wantFaults requires wantSoft and nestedAsToplevel requires wantHard; every other
         // combination is accepted.
         if (wantFaults && !wantSoft) {
            throw new RuntimeException("Cannot get faults without soft dependencies.");
         }
         if (nestedAsToplevel && !wantHard) {
            throw new RuntimeException("Cannot get nested as toplevel without hard dependencies.");
         }
         // depSet is the result; hardDepSet gathers base, nested and enum objects before they are
         // reported directly or lifted to their top-level container.
         Set<Object> depSet = new HashSet<Object>();
         Set<Object> hardDepSet = new HashSet<Object>();

         Object base = getBaseObject();
         if (wantHard && (base != null)) {
            hardDepSet.add(base);
         }
         
         // Types with no Object, such as primitives, and references to this type are ignored.
         // Nested objects and all enums are hard; other objects are soft and kept only when
         // wantSoft is set. Hard candidates are still gathered when wantHard is false but are then
         // never copied into depSet.
         for (EvdatixType evdatixType : getReferencedTypes(wantFaults)) {
            Object object = evdatixType.getObject();

            // Nested objects and enums are hard dependencies
            if ((object == null) || (object == this)) {
               continue;
            }
            if (null != object.getContainer()) {
               hardDepSet.add(object);
            }
            else if (evdatixType.isEnum()) {
               hardDepSet.add(object);
            }
            else if (wantSoft) {
               depSet.add(object);
            }
         }
         // For example, a reference to enum E nested in top-level T reports E when
         // nestedAsToplevel is set and T otherwise.
         if (nestedAsToplevel) {
            depSet.addAll(hardDepSet);
         }
         else if (wantHard) {
            // Walk the hard dependency objects up to the toplevel.
            for (Object hardDepObject : hardDepSet) {
               Object toplevel = hardDepObject;
               while (null != toplevel.getContainer()) {
                  toplevel = toplevel.getContainer();
               }
               depSet.add(toplevel);
            }
         }
         // Dependencies of nested types count as this type's own; the final remove drops this
         // type, which nested children reach when they refer to their container.
         for (Object obj : getNestedList()) {
            depSet.addAll(obj.getDependencies(wantHard, wantSoft, wantFaults,
                                              nestedAsToplevel));
         }
         depSet.remove(this);
         return depSet;
      }

      void updateDigest(MessageDigest digest)
      {
         // Hashes only the WSDL name, and nothing when the version is skipped; EvdatixType and
         // Method call this form for referenced types and faults.
         if (skipDigesting(getVersion())) return;
         if (_logDigesting) {
            log("Object " + _wsdlName);
         }
         digest.update(toBytes(_wsdlName));
      }

      void updateDigestRecursive(MessageDigest digest)
      {
         // Order of contributions: own name, the base's name only (not its members), properties
         // from the digest list when one exists, override entries, then each nested object in
         // full. Subclasses append methods or enum values afterwards, so nested objects precede
         // them.
         updateDigest(digest);
         ++_nestingLevel;
         if (_base != null) {
            _base.updateDigest(digest);
         }
         ArrayList<Property> props = (_propertyListDigest != null) ?
            _propertyListDigest : _propertyList;
         for (Property p : props) {
            p.updateDigest(digest);
         }
         for (Property p : _propertyOverrideList) {
            p.updateDigest(digest);
         }
         for (Object nestedObject : _nestedList) {
            nestedObject.updateDigestRecursive(digest);
         }
         --_nestingLevel;
      }

      abstract Collection<EvdatixType> getReferencedTypes(boolean wantFaults);
   };

   /**
    * An Object whose members are data properties; it can report a string key property and reserve
    * a slot for a dynamic property.
    */
   public static class DataObject extends Object
   {
      private boolean _hasKey;
      private boolean _hasDynamicProperties;

      DataObject(ClassDeclaration classDecl, String wsdlName, Version version, String comment)
      {
         super(classDecl, wsdlName, version, comment);
      }

      @Override
      Kind getKind()
      {
         return Kind.DataObject;
      }

      /* Data Object additional methods */
      void addProperty(DataProperty p)
      {
         super.addProperty(p);
         // Only a STRING property named exactly "key" sets the flag, and nothing clears it.
         if (p.getName().equals("key") && p.getType().getTypeId() == TypeId.STRING) {
            _hasKey = true;
         }
      }

      Set<EvdatixType> getReferencedTypes(boolean wantFaults)
      {
         // EvdatixType defines no equals or hashCode, so the set removes a type only when the same
         // instance appears twice; wantFaults plays no part here.
         Set<EvdatixType> typeSet = new HashSet<EvdatixType>();
         for (Property p : _propertyList) {
            typeSet.add(p.getType());
         }
         return typeSet;
      }

      /* True once a string property named 'key' has been added */
      boolean hasKey()
      {
         return _hasKey;
      }

      boolean hasDynamicProperties()
      {
         return _hasDynamicProperties;
      }

      void setupDynamicProperty()
      {
         /* Reserve a placeholder slot for the dynamic property and start a separate digest list */
         _propertyList.add(null);
         // A fresh, empty digest list means properties already in _propertyList at this point are
         // no longer hashed; only later non-skipped additions and addSkippedProperty entries are.
         _propertyListDigest = new ArrayList<Property>();
         _hasDynamicProperties = true;
      }

      void updateDynamicProperty(Property dprop)
      {
         // Overwrites index 0 of the own list, which must be non-empty or set throws.
         _propertyList.set(0, dprop);
      }

      void removeDynamicProperty()
      {
         // Removes the entry at index 0, so every later property shifts down one position.
         _propertyList.remove(0);
      }

      int getNextPropIndex()
      {
         // The next index equals the own list size, so the placeholder from setupDynamicProperty
         // counts: with it as the only entry, the next index is 1.
         return _propertyList.size();
      }
   };

   public static class ResourceModel extends DataObject
   {
      private final String _resourceName;

      ResourceModel(ClassDeclaration classDecl, String wsdlName, Version version,
                    String comment, String resourceName)
      {
         super(classDecl, wsdlName, version, comment);
         _resourceName = resourceName;
      }

      String getResourceName()
      {
         return _resourceName;
      }
   }

   /**
    * An Object built from an interface that also owns methods, hashed after its properties and
    * nested types.
    */
   public static class ManagedObject extends Object
   {
      private ArrayList<Method> _methodList;
      /**
       * Null until setupNonLegacyLists has run.
       */
      private ArrayList<Method> _nonLegacyMethodList;
      private boolean _isSessionSpecific;

      ManagedObject(InterfaceDeclaration intfDecl, String wsdlName, Version version, String comment)
      {
         super(intfDecl, wsdlName, version, comment);
         _methodList = new ArrayList<Method>();
         // Read from the sessionSpecific annotation once, at construction.
         _isSessionSpecific = intfDecl.getAnnotation(sessionSpecific.class) != null;
      }

      @Override
      Kind getKind()
      {
         return Kind.ManagedObject;
      }

      boolean isSessionSpecific()
      {
         return _isSessionSpecific;
      }

      /* Managed Object additional methods */
      void addMethod(Method method)
      {
         _methodList.add(method);
      }

      @Override
      void setupNonLegacyLists()
      {
         // Properties are filtered first through the base class, then methods once, in the order
         // they were added.
         super.setupNonLegacyLists();

         if (_nonLegacyMethodList == null) {
            _nonLegacyMethodList = new ArrayList<Method>();
            for (Method method : _methodList) {
               if (!skipDigesting(method.getVersion())) {
                  _nonLegacyMethodList.add(method);
               }
            }
         }
      }

      ArrayList<Method> getMethodList()
      {
         return _methodList;
      }

      ArrayList<Method> getNonLegacyMethodList()
      {
         return _nonLegacyMethodList;
      }

      ArrayList<Method> getFullMethodList()
      {
         // Uses this type's qualified name as the key, so inherited methods take the privilege
         // assigned for this class.
         return getFullMethodList(getQualifiedEvdatixType());
      }

      ArrayList<Method> getFullMethodList(String className)
      {
         // The base must be a ManagedObject or the cast throws. Base methods come first, then own
         // methods, and the same className is passed all the way up the chain.
         Object object = getBaseObject();
         ArrayList<Method> fullList = new ArrayList<Method>();
         if (object != null) {
            ManagedObject mobj = (ManagedObject) object;
            fullList.addAll(mobj.getFullMethodList(className));
         }

         for (Method method : _methodList) {
            Map<String, String> subclassPrivs = method.getSubclassPrivileges();
            String privId = null;
            // When a method maps className to a privilege id, a copy with that id takes its place;
            // otherwise the original instance is added. For instance a base method with
            // subclassPrivs {p.Host: "Host.Delete"} appears in p.Host's list as a copy whose
            // privilege is Host.Delete.
            if (subclassPrivs != null &&
                (privId = subclassPrivs.get(className)) != null) {
               fullList.add(new Method(method, privId));
            }
            else {
               fullList.add(method);
            }
         }

         return fullList;
      }

      @Override
      Set<EvdatixType> getReferencedTypes(boolean wantFaults)
      {
         return getReferencedTypes(wantFaults, true);
      }

      Set<EvdatixType> getReferencedTypes(boolean wantFaults, boolean wantRetTypes)
      {
         // Collects property types, then per method the return type and, for tasks, the shared
         // task return type, then parameter types, and with wantFaults a DATA type per fault. Each
         // fault gets a fresh EvdatixType, so one fault on two methods appears twice;
         // getDependencies then merges them by Object.
         Set<EvdatixType> typeSet = new HashSet<EvdatixType>();
         for (Property p : _propertyList) {
            typeSet.add(p.getType());
         }
         for (Method m : _methodList) {
            if (wantRetTypes) {
               typeSet.add(m.getReturnType());
               if (m.isTask()) {
                  typeSet.add(Method.taskReturnType());
               }
            }
            for (Parameter f : m.getParameterList()) {
               typeSet.add(f.getType());
            }
            if (wantFaults) {
               for (DataObject f : m.getFaultList()) {
                  typeSet.add(new EvdatixType(TypeId.DATA, f));
               }
            }
         }
         return typeSet;
      }

      @Override
      void updateDigestRecursive(MessageDigest digest)
      {
         // Methods are hashed after every nested object, each through Method.updateDigest with its
         // own version check.
         super.updateDigestRecursive(digest);
         for (Method m : _methodList) {
            m.updateDigest(digest);
         }
      }
   };

   public static class ServiceObject extends ManagedObject
   {
      private final String _resourceName;

      ServiceObject(InterfaceDeclaration intfDecl, String wsdlName, Version version,
                    String comment, String resourceName)
      {
         super(intfDecl, wsdlName, version, comment);
         _resourceName = resourceName;
      }

      String getResourceName()
      {
         return _resourceName;
      }
   };

   /**
    * An Object holding an ordered list of string values, each with an optional comment and
    * version.
    */
   public static class Enum extends Object
   {
      private ArrayList<String> _values;
      /**
       * Keyed by value, so adding a value twice keeps only the later comment while the two lists
       * hold both entries.
       */
      private HashMap<String, String> _comments;

      // This list is parallel to the values list and holds the version for the corresponding
      // value.
      private ArrayList<Version> _valueVersions;

      Enum(EnumDeclaration enumDecl, String wsdlName, Version version, String comment)
      {
         super(enumDecl, wsdlName, version, comment);
         _values = new ArrayList<String>();
         _comments = new HashMap<String, String>();
         _valueVersions = new ArrayList<Version>();
      }

      @Override
      Object.Kind getKind()
      {
         return Kind.Enum;
      }

      /* Enum additional methods */
      void addValue(String value, String comment, Version version)
      {
         // Keeps the value and version lists aligned index for index; a null version makes the
         // value use the enum's version when digesting.
         _values.add(value);
         _comments.put(value, comment);
         _valueVersions.add(version);
      }

      ArrayList<String> getValueList()
      {
         return _values;
      }

      ArrayList<Version> getValueVersionList()
      {
         return _valueVersions;
      }

      String getComment(String value)
      {
         return _comments.get(value);
      }

      /**
       * For example, class Color and value red give COLOR_RED; Locale.ROOT keeps the upper-casing
       * independent of the default locale.
       */
      String getValueString(String enumValue)
      {
         // Append the name of the class to link the enum value to its associated enum class.
         String valueString = getClassName() + "_" + enumValue;

         // Capitalize the name to make the enums distinct from other identifiers in code.
         return valueString.toUpperCase(java.util.Locale.ROOT);
      }

      @Override
      Set<EvdatixType> getReferencedTypes(boolean wantFaults)
      {
         // Enums refer to no other types, so they never add dependencies.
         return new HashSet<EvdatixType>();
      }

      @Override
      void updateDigestRecursive(MessageDigest digest)
      {
         // After the common object digest, each value not skipped by its version is hashed by name
         // in insertion order, so renaming or reordering values changes the digest.
         super.updateDigestRecursive(digest);
         ++_nestingLevel;
         for (int i = 0; i < _values.size(); ++i) {
            Version version = _valueVersions.get(i);
            // A null version falls back to the enum's own version, so a LEGACY enum also skips its
            // unversioned values.
            if (version == null) {
               version = getVersion();
            }
            if (!skipDigesting(version)) {
               String value = _values.get(i);
               if (_logDigesting) {
                  log("enum " + value);
               }
               digest.update(toBytes(value));
            }
         }
         --_nestingLevel;
      }
   };
}
