/*
 * Turns annotated Java declarations seen during annotation processing into XML Schema and WSDL
 * text files. The constructor reads processor options into fields and compatibility flags. process
 * then fixes the target namespace and runs a checking visitor over every non-annotation type. Only
 * if no errors were counted does it write one types schema, and optionally one message-types
 * schema, per service in the import map, followed by the target schema and the service and
 * interface WSDLs. Separate visitor classes walk the same declarations for schema types, messages,
 * port-type operations and binding operations, so an operation's names must agree across all four.
 * Every emitter shares the inherited indentation level, which each file writer resets to zero and
 * expects back at zero when it finishes.
 */
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.EnumConstantDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MemberDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.ClassType;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.EnumType;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.type.VoidType;
import com.sun.mirror.util.SimpleDeclarationVisitor;
import com.sun.mirror.util.SimpleTypeVisitor;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import evdatix.link;
import evdatix.managed;
import evdatix.optional;
import evdatix.ssoToken;

public class WSDLGenerator2 extends BaseXMLGenerator {

   /**
    * Output file name for the WSDL that holds the service element. It stays null unless the
    * wsdl-service option is given, and in that case the constructor also requires the wsdl-name
    * option.
    */
   private String _wsdlServiceFilename = null;
   /**
    * When set, the interface sections (types, messages, port type, binding) go to this separate
    * file and the service WSDL imports it instead of containing them.
    */
   private String _wsdlInterfaceFilename = null;
   /**
    * Name of the target schema file. When null, the target schema is inlined into the WSDL types
    * section instead of being imported from a file.
    */
   private String _xsdFilename = null;
   /**
    * Prefix for the generated WSDL names: a value X yields XPortType, XBinding, XService and
    * XPort.
    */
   private String _serviceName = null;
   /**
    * Assigned at the start of generation in process and null before then, so the should-generate
    * checks and schema emitters that read it can only run after process has begun.
    */
   private ServiceUtil _serviceUtil = null;
   /**
    * Maps each service to the wrapper element declarations buffered while its schema was written.
    * emitTargetSchema writes all of these into the target schema, so generateSchemas must have run
    * before any target schema or inlined types section is emitted.
    */
   private HashMap<String, String> _elementMap = new HashMap<String, String>();
   /**
    * Either given by option or derived in process. In both cases process prefixes it with "urn:",
    * so an option value is written without that scheme.
    */
   private String _targetNamespace = null;
   /**
    * Prefix used in qualified names such as prefix:FooRequestMsg and prefix:XPortType. When no
    * option sets it, process copies the namespace id before "urn:" is added.
    */
   private String _targetNSPrefix = null;
   /**
    * Written as the soap:address location of the single port in the service section.
    */
   private String _serviceLocation = "https://localhost/"; // Default value

   /////
   // Options
   /////

   private static final String wsdlService = "-Awsdl-service=";
   /**
    * Option keys are matched by prefix in the constructor, and the option value is the text after
    * the '='. The trailing '=' keeps apart keys whose names share a start, such as wsdl-service
    * and wsdl-service-location, and it is stripped again when an option is named in an error
    * message.
    */
   private static final String wsdlInterface = "-Awsdl-interface=";
   private static final String xsd = "-Axsd=";
   private static final String wsdlOutputDir = "-Awsdl-outputDir=";
   private static final String wsdlUnstableDir = "-Awsdl-unstableDir=";
   private static final String wsdlName = "-Awsdl-name=";
   private static final String wsdlNamespace = "-Awsdl-namespace=";
   private static final String wsdlNamespacePrefix = "-Awsdl-Nnamespace-prefix=";
   private static final String wsdlCompatibleWith = "-Awsdl-compatible-with=";
   private static final String wsdlServiceLocation = "-Awsdl-service-location=";
   private static final String wsdlShowInternal = "-Awsdl-show-internal=";
   // Generate a second operation for task methods in WSDL
   private static final String twoOperationsForTaskMethods = "-Atwo-operations-for-task-methods=";
   // Generate security policies in WSDL for WS-Policy support
   private static final String wsdlAddSecurityPolicies = "-Awsdl-add-security-policies=";

   // IDs of security policies
   private static final String samlHokTokenPolicyId = "SecPolicy_HoKToken";
   /**
    * Each policy id becomes the wsu:Id of one emitted policy and the fragment of PolicyReference
    * URIs. SecurityPolicyGenerator and computeRefPolicyId must therefore use the same constants
    * for the references to resolve.
    */
   private static final String samlBearerTokenPolicyId = "SecPolicy_BearerToken";
   private static final String samlAllAltPolicyId = "SecPolicy_All";

   /**
    * Control whether the MethodFault and RuntimeFault types, their elements and their fault
    * messages are generated. Both copy _addRuntimeFaultToOPerations at the end of the constructor,
    * after the compatibility option may have cleared it.
    */
   private boolean _needMethodFaultType;
   private boolean _needRuntimeFaultType;

   /**
    * Both are true by default and the compatibility option clears both, so classes are then
    * written as plain sequences with no extension base and no built-in DynamicData is emitted.
    * _emitDynamicDataType is also cleared while visiting a declared DynamicData class.
    */
   private boolean _extendDynamicDataType = true;
   private boolean _emitDynamicDataType = true;
   /**
    * When true, a task method yields both a plain operation and a task operation. When false it
    * yields a single operation, named and shaped as a task operation if isTaskMethod holds.
    */
   private boolean _twoOperationsForTaskMethod = false;
   /**
    * Turns on the policy namespace declarations, the policy blocks in the interface WSDL and the
    * per-operation PolicyReference elements in the binding.
    */
   private boolean _wsdlAddSecurityPolicies = false;

   /**
    * Reads the processor options and checks the required combinations. On a bad or missing option
    * it prints an error and then throws InvalidOptionValueException or
    * MissingRequiredOptionException, so construction stops there.
    */
   public WSDLGenerator2(AnnotationProcessorEnvironment env,
                         EvdatixApf evdatixApf) {
      super(env, evdatixApf);

      // Each key is tested against the prefixes in turn and the first match wins. Keys that match
      // none are ignored. If two keys share a prefix, whichever the options map yields last sets
      // the field.
      for (String s : env.getOptions().keySet()) {
         if (s.startsWith(wsdlService)) {
            _wsdlServiceFilename = s.substring(wsdlService.length());
         } else if (s.startsWith(wsdlInterface)) {
            _wsdlInterfaceFilename = s.substring(wsdlInterface.length());
         } else if (s.startsWith(xsd)) {
            _xsdFilename = s.substring(xsd.length());
         } else if (s.startsWith(wsdlOutputDir)) {
            _outputDirPath = s.substring(wsdlOutputDir.length());
         } else if (s.startsWith(wsdlUnstableDir)) {
            _changingDirPath = s.substring(wsdlUnstableDir.length());
         } else if (s.startsWith(wsdlName)) {
            _serviceName = s.substring(wsdlName.length());
         } else if (s.startsWith(wsdlNamespace)) {
            _targetNamespace = s.substring(wsdlNamespace.length());
         } else if (s.startsWith(wsdlNamespacePrefix)) {
            _targetNSPrefix = s.substring(wsdlNamespacePrefix.length());
         } else if (s.startsWith(wsdlServiceLocation)) {
            _serviceLocation = s.substring(wsdlServiceLocation.length());
         } else if (s.startsWith(wsdlCompatibleWith)) {
            String version = s.substring(wsdlCompatibleWith.length());
            // Only this one compatibility value is accepted; any other value is an error. It
            // switches to a reduced form: managed objects become xsd:string, operations get no
            // _this parameter and no runtime fault, array types are neither synthesized nor
            // wrapped, an extra fixed schema is imported, all faults share one message, and
            // DynamicData is neither extended nor emitted.
            if ("1.2".equals(version)) {
               _mapManagedObjectsToXsdString = true;
               _addThisParameterToOperations = false;
               _addRuntimeFaultToOPerations = false;
               _synthesizeArrayTypes = false;
               _wrapArrayTypeParameters = false;
               _importAutoPrepTypes = true;
               _singleFault = true;
               _extendDynamicDataType = false;
               _emitDynamicDataType = false;
            } else {
               // Drops the trailing '=' so the message names the option as it is typed, for
               // example "-Awsdl-compatible-with".
               String optionName = wsdlCompatibleWith.substring(0,
                     wsdlCompatibleWith.length() - 1);
               _messager.printError("Invalid value: " + version + " for "
                                    + optionName);
               throw new InvalidOptionValueException(optionName, version);
            }
         } else if (s.startsWith(wsdlShowInternal)) {
            // Boolean.parseBoolean yields true only for "true" in any letter case. Any other
            // value, including an empty one, therefore keeps internal declarations hidden.
            _hideInternalDecls = !Boolean.parseBoolean(s.substring(wsdlShowInternal.length()));
         } else if (s.startsWith(twoOperationsForTaskMethods)) {
            _twoOperationsForTaskMethod = Boolean.parseBoolean(s.substring(twoOperationsForTaskMethods.length()));
         } else if (s.startsWith(wsdlAddSecurityPolicies)) {
            _wsdlAddSecurityPolicies = Boolean.parseBoolean(s.substring(wsdlAddSecurityPolicies.length()));
         }
      }

      // At least one of the service WSDL or the schema file must be named. An interface file name
      // given without a service file name is not used by process.
      if (_wsdlServiceFilename == null && _xsdFilename == null) {
         String optionName1 = wsdlService.substring(0,
               wsdlService.length() - 1);
         String optionName2 = xsd.substring(0, xsd.length() - 1);
         _messager.printError("Options " + optionName1 + " and "
                              + optionName2 + " are both missing.  At least one must be specified.");
         throw new MissingRequiredOptionException(optionName1);
      }

      // The service name only appears in WSDL output, so it is required just when a service WSDL
      // is requested.
      if (_wsdlServiceFilename != null && _serviceName == null) {
         String optionName = wsdlName.substring(0, wsdlName.length() - 1);
         _messager.printError("Required option " + optionName
                              + " is missing");
         throw new MissingRequiredOptionException(optionName);
      }

      // Copied after the loop so they reflect the final value of _addRuntimeFaultToOPerations,
      // including a change made by the compatibility option.
      _needMethodFaultType = _addRuntimeFaultToOPerations;
      _needRuntimeFaultType = _addRuntimeFaultToOPerations;
   }

   /**
    * Runs the whole generation once the constructor has read the options. Each call prepends
    * "urn:" to the namespace and appends the target service to the output directory, so a second
    * call on the same instance would apply both changes twice.
    */
   public void process() {

      // Example: if effectiveNamespaceId gives "ns1" and internal declarations are shown, the id
      // becomes "internalns1", the prefix defaults to "internalns1" and the namespace becomes
      // "urn:internalns1". An empty id is reported as an error, but generation still goes on.
      if (_targetNamespace == null) {
         Version targetVersion = VersionUtil.getTargetVersion();
         _targetNamespace = _evdatixApf.getServiceUtil()
               .effectiveNamespaceId(targetVersion);
         if (_targetNamespace.isEmpty()) {
            _messager
                  .printError("The target version " + targetVersion.getName()
                              + " must have an @wsdlName annotation or "
                              + "some containing scope scope must have an @service annotation.");
         }
         if (!_hideInternalDecls) {
            _targetNamespace = "internal" + _targetNamespace;
         }
      }
      // Taken before "urn:" is added below, so a defaulted prefix is the bare id and is usable as
      // an XML namespace prefix.
      if (_targetNSPrefix == null) {
         _targetNSPrefix = _targetNamespace;
      }
      _targetNamespace = "urn:" + _targetNamespace;

      _serviceUtil = _evdatixApf.getServiceUtil();
      // Output goes to a subdirectory named after the target service, reported by the service util
      // fetched just above.
      _outputDirPath = _outputDirPath + File.separator +
            _serviceUtil.getTargetService();

      // Reset before the checking pass; files are written only if the count is still zero after
      // the visitor and both conflict checks.
      _errorCount = 0;

      // The checking visitor is initialized with the source-order comparator and then applied to
      // every type except annotation types, as are all the visitors here.
      CheckAndCollectVisitor checkAndCollectVisitor =
            new CheckAndCollectVisitor();
      checkAndCollectVisitor.InitCheckAndCollectVisitor(sourceOrderComparator);
      for (TypeDeclaration td : _env.getTypeDeclarations()) {
         if (!(td instanceof AnnotationTypeDeclaration)) {
            td.accept(checkAndCollectVisitor);
         }
      }

      checkForTypeNameConflicts();
      checkForMethodNameConflicts();

      if (_errorCount == 0) {
         // Per-service schemas go first because they fill _elementMap, whose buffered elements
         // both the target schema file and an inlined types section write out.
         generateSchemas();
         // Three layouts: without a service WSDL only the target schema is written; a service WSDL
         // without an interface file holds everything; with an interface file the service WSDL
         // imports the interface WSDL. In the WSDL cases a named schema file is imported rather
         // than inlined, and is written last.
         if (_wsdlServiceFilename == null) {
            // xsd only
            if (_xsdFilename != null) {
               // A schema-only run has no WSDL to hold operations, so any collected operations are
               // left out and only a warning is printed.
               if (!_operations.isEmpty()) {
                  _messager.printWarning("Generating XML Schema (not WSDL) but EVDATIX contains methods");
               }
               generateTargetSchema(_xsdFilename, _targetNSPrefix, _targetNamespace);
            }
         } else if (_wsdlInterfaceFilename == null) {
            // Everything in a single WSDL file - what we currently call ServiceWSDL
            if (_xsdFilename == null) {
               generateServiceWSDL(_wsdlServiceFilename, null, null, _targetNSPrefix, _targetNamespace);
            } else {
               generateServiceWSDL(_wsdlServiceFilename, null, _xsdFilename, _targetNSPrefix, _targetNamespace);
               generateTargetSchema(_xsdFilename, _targetNSPrefix, _targetNamespace);
            }
         } else {
            // Two WSDL files: the ServiceWSDL and the InterfaceWSDL
            if (_xsdFilename == null) {
               generateServiceWSDL(_wsdlServiceFilename, _wsdlInterfaceFilename, null, _targetNSPrefix, _targetNamespace);
               generateInterfaceWSDL(_wsdlInterfaceFilename, null, _targetNSPrefix, _targetNamespace);
            } else {
               generateServiceWSDL(_wsdlServiceFilename, _wsdlInterfaceFilename, _xsdFilename, _targetNSPrefix, _targetNamespace);
               generateInterfaceWSDL(_wsdlInterfaceFilename, _xsdFilename, _targetNSPrefix, _targetNamespace);
               generateTargetSchema(_xsdFilename, _targetNSPrefix, _targetNamespace);
            }
         }
      }
   }

   /**
    * Emit the ServiceWSDL file, the WSDL with <service> elements.
    * If no interfaceWSDLFilename is specified then the interface sections
    * are added to this file as well and an interface file is not created.
    */
   private void generateServiceWSDL(String serviceWSDLFilename,
                                    String interfaceWSDLFilename,
                                    String schemaFilename,
                                    String targetNSPrefix,
                                    String targetNS) {
      // Resets the shared indentation so the file starts at column zero. The check after closing
      // verifies that every emitter undid its own indents.
      _indentationLevel = 0;

      PrintWriter out = _evdatixApf.createTextFile(new File(_outputDirPath, serviceWSDLFilename));
      emitXMLDeclaration(out);
      emitCopyrightNotice(out);
      // The single file declares the target prefix and the mime, soap, xsd and policy namespaces,
      // and contains every interface section. In the two-file case the file declares no target
      // prefix, uses the target namespace plus "Service", and binds the prefix "interface" to the
      // interface namespace so the port's binding reference resolves through the import.
      if (interfaceWSDLFilename == null) {
         // Single WSDL files with everything
         emitDefinitionsStartTag(out, targetNSPrefix, targetNS, null, null,
               "http://schemas.xmlsoap.org/wsdl/", true, true, true, true);

         emitInterfaceSections(out, schemaFilename, targetNSPrefix,
               targetNS);

         emitServiceSection(out, targetNSPrefix);
      } else {
         // Two WSDL files
         emitDefinitionsStartTag(out, null, targetNS + "Service",
               "interface", targetNS, "http://schemas.xmlsoap.org/wsdl/", false, true, false, false);

         // Import interface elements from the other WSDL
         emitIndentedLine(out, "<import location=\"%s\" namespace=\"%s\" />",
               interfaceWSDLFilename, targetNS);

         // Passing "interface" makes the port name its binding as interface:XBinding, which lives
         // in the imported WSDL.
         emitServiceSection(out, "interface");
      }
      emitDefinitionsEndTag(out);
      out.close();

      if (_indentationLevel != 0) {
         throw new IllegalStateException("non-zero indentation level");
      }
   }

   /**
    * Writes the WSDL with types, messages, port type and binding but no service element. When
    * enabled, security policies come right after the definitions start tag, before the types
    * section.
    */
   private void generateInterfaceWSDL(String interfaceWSDLFilename,
                                      String schemaFilename,
                                      String targetNSPrefix,
                                      String targetNS) {
      _indentationLevel = 0;

      PrintWriter out = _evdatixApf.createTextFile(new File(_outputDirPath,
            interfaceWSDLFilename));
      emitXMLDeclaration(out);
      emitCopyrightNotice(out);
      emitDefinitionsStartTag(out, targetNSPrefix, targetNS, null, null,
            "http://schemas.xmlsoap.org/wsdl/", true, true, true, true);

      if (_wsdlAddSecurityPolicies) {
         emitSecurityPolicies(out);
      }

      emitInterfaceSections(out, schemaFilename, targetNSPrefix,
            targetNS);

      emitDefinitionsEndTag(out);
      out.close();

      if (_indentationLevel != 0) {
         throw new IllegalStateException("non-zero indentation level");
      }
   }

   /**
    * Decides whether a type's operations are emitted. The type's version must pass the service
    * util's operations check, and then the inherited check, with the type as its own context.
    */
   boolean shouldGenerateForOps(TypeDeclaration d) {
      EvdatixType.Object obj = _evdatixApf.getObject(d);
      Version objVersion = obj.getVersion();
      if (!_serviceUtil.shouldGenerateForOps(objVersion)) {
         return false;
      }
      return super.shouldGenerateFor(d, d);
   }

   /**
    * Adds a per-service schema check to the inherited check, but only for type declarations.
    * Members, parameters and enum constants are judged by the inherited check alone.
    */
   boolean shouldGenerateFor(Declaration d, TypeDeclaration context,
                             String service) {
      if (super.shouldGenerateFor(d, context)) {
         if (d instanceof TypeDeclaration) {
            EvdatixType.Object obj = _evdatixApf.getObject((TypeDeclaration) d);
            Version objVersion = obj.getVersion();
            if (!_serviceUtil.shouldGenerateForSchema(service, objVersion)) {
               return false;
            }
         }
         return true;
      }
      return false;
   }

   /**
    * Applies the same "internal" prefix as the namespace in process, so type references agree with
    * the declared namespaces. Example: "core" gives "internalcore" when internal declarations are
    * shown.
    */
   String schemaNamespaceId(TypeDeclaration td) {
      String serviceNS = super.schemaNamespaceId(td);
      if (!_hideInternalDecls) {
         serviceNS = "internal" + serviceNS;
      }
      return serviceNS;
   }

   /**
    * Service-name form of the id, used for import declarations and for core-qualified names such
    * as DynamicData, MethodFault and ManagedObjectReference.
    */
   private String schemaNamespaceId(String serviceName) {
      String serviceNS = _serviceUtil.schemaNamespaceId(serviceName);
      if (!_hideInternalDecls) {
         serviceNS = "internal" + serviceNS;
      }
      return serviceNS;
   }

   /**
    * Writes one schema per service key in the import map. Its namespace is "urn:" plus the id, for
    * example "urn:internalcore".
    */
   private void generateSchemas() {
      HashMap<String, Set<String>> importSchema = _serviceUtil.getImportTypesMap();
      for (String service : importSchema.keySet()) {
         String targetNSPrefix = schemaNamespaceId(service);
         String targetNS = "urn:" + targetNSPrefix;
         generateSchema(service, targetNSPrefix, targetNS);
      }
   }

   /**
    * Writes the standalone target schema file. It depends on generateSchemas having already filled
    * _elementMap.
    */
   private void generateTargetSchema(String xsdFileName,
                                     String targetNSPrefix,
                                     String targetNS) {
      _indentationLevel = 0;
      PrintWriter out = _evdatixApf.createTextFile(new File(_outputDirPath, xsdFileName));
      emitXMLDeclaration(out);
      emitCopyrightNotice(out);
      emitTargetSchema(out, targetNSPrefix, targetNS);
      out.close();
      if (_indentationLevel != 0) {
         throw new IllegalStateException("non-zero indentation level");
      }
   }

   // Returns a prefix for filenames, so that ordinary package
   // decorations are included, but the "internal" package decoration
   // can be controlled by configuration.
   private String getFilePrefix(String serviceName) {
      // Example: service "core" gives "internalcore" when internal declarations are shown and
      // "core" when they are hidden, so file names become "internalcore-types.xsd" or
      // "core-types.xsd".
      String internalWSDL = "";
      if (!_hideInternalDecls) {
         internalWSDL = "internal";
      }
      return internalWSDL + serviceName;
   }

   /**
    * Writes "<prefix>-types.xsd" and, if the service has messages, "<prefix>-messagetypes.xsd".
    * Wrapper elements go to an in-memory buffer that is stored in _elementMap under the service,
    * replacing any earlier entry for it.
    */
   private void generateSchema(String currentService,
                               String targetNSPrefix, String targetNS) {
      _indentationLevel = 0;

      PrintWriter out = _evdatixApf.createTextFile(new File(_outputDirPath,
            getFilePrefix(currentService) + "-types.xsd"));
      PrintWriter messageOut;

      // Otherwise messageOut stays null, which makes the types visitor skip request types and
      // wrapper elements for this service.
      if (_serviceUtil.shouldGenerateForMessages(currentService)) {
         messageOut = _evdatixApf.createTextFile(new File(_outputDirPath,
               getFilePrefix(currentService) + "-messagetypes.xsd"));
      } else {
         messageOut = null;
      }
      emitXMLDeclaration(out);
      emitCopyrightNotice(out);
      if (messageOut != null) {
         emitXMLDeclaration(messageOut);
         emitCopyrightNotice(messageOut);
      }

      // Buffer the wrapper elements in a string so that they can be
      // written out into the target schema later
      StringWriter stringBuf = new StringWriter();
      // Wrapper elements are written through this writer into the string buffer, so they appear in
      // no per-service file.
      PrintWriter elementOut = new PrintWriter(stringBuf);
      emitSchema(currentService, out, elementOut, messageOut,
            targetNSPrefix, targetNS);
      elementOut.close();

      if (messageOut != null) {
         messageOut.close();
      }
      out.close();
      _elementMap.put(currentService, stringBuf.getBuffer().toString());

      if (_indentationLevel != 0) {
         throw new IllegalStateException("non-zero indentation level");
      }
   }

   private void emitXMLDeclaration(PrintWriter out) {
      emitIndentedLine(out, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
   }

   private void emitCopyrightNotice(PrintWriter out) {
      emitIndentedLine(out, "<!--");
      indent();
      // The end year is read from the clock when the file is generated.
      emitIndentedLine(out, "Copyright 2005-" +
                       Calendar.getInstance().get(Calendar.YEAR) + " Example Corp.  All rights reserved.");
      unindent();
      emitIndentedLine(out, "-->");
   }

   /**
    * Writes the opening definitions tag with one attribute per line. The boolean flags choose
    * which standard namespaces are declared, and a null prefix or namespace leaves its declaration
    * out. It leaves the level one step deeper so the body is nested, and emitDefinitionsEndTag
    * must be called to undo that.
    */
   private void emitDefinitionsStartTag(PrintWriter out,
                                        String targetNSPrefix, String targetNS,
                                        String importNSPrefix, String importNS,
                                        String defaultNS, boolean mimeNS,
                                        boolean soapNS, boolean xsdNS, boolean wspNS) {
      emitIndentedLine(out, "<definitions targetNamespace=\"%s\"", targetNS);
      indent();
      emitIndentedLine(out, "xmlns=\"%s\"", defaultNS);
      if (mimeNS) {
         emitIndentedLine(out, "xmlns:mime=\"http://schemas.xmlsoap.org/wsdl/mime/\"");
      }
      if (soapNS) {
         emitIndentedLine(out, "xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"");
      }
      // A null target prefix is used for the two-file service WSDL, which refers to the interface
      // only through the import prefix.
      if (targetNSPrefix != null) {
         emitIndentedLine(out, "xmlns:%s=\"%s\"", targetNSPrefix, targetNS);
      }
      if (xsdNS) {
         emitIndentedLine(out, "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
      }
      // A null importNSPrefix falls back to the prefix "import".
      if (importNS != null) {
         if (importNSPrefix == null) {
            emitIndentedLine(out, "xmlns:import=\"%s\"", importNS);
         } else {
            emitIndentedLine(out, "xmlns:%s=\"%s\"", importNSPrefix, importNS);
         }
      }
      // Policy namespaces need both the caller's flag and the security option to be set.
      if (wspNS && _wsdlAddSecurityPolicies) {
         emitIndentedLine(out, "xmlns:wsp=\""
               + "http://www.w3.org/ns/ws-policy" + "\"");
         emitIndentedLine(out, "xmlns:wsu=\""
               + "http://docs.oasis-open.org/wss/2004/01/oasis-200401-"
               + "wss-wssecurity-utility-1.0.xsd" + "\"");
         emitIndentedLine(out, "xmlns:sp=\""
               + "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/" + "200702" + "\"");
      }
      // The attribute lines sit one level in. The closing '>' goes back to the tag's own level
      // before the body indent starts.
      unindent();
      emitIndentedLine(out, ">");
      indent();
   }

   private void emitDefinitionsEndTag(PrintWriter out) {
      unindent();
      emitIndentedLine(out, "</definitions>");
   }

   private void emitInterfaceSections(PrintWriter out,
                                      String schemaFilename,
                                      String targetNSPrefix,
                                      String targetNS) {
      emitTypesSection(out, schemaFilename, targetNSPrefix,
            targetNS);
      emitMessages(out);
      emitPortTypeSection(out);
      emitBindingSection(out);
   }

   /**
    * With no schema file the whole target schema is inlined. Otherwise a stub schema imports the
    * target namespace from the named file.
    */
   private void emitTypesSection(PrintWriter out, String schemaFilename,
                                 String targetNSPrefix, String targetNS) {
      emitIndentedLine(out, "<types>");
      indent();
      if (schemaFilename == null) {
         emitTargetSchema(out, targetNSPrefix, targetNS);
      } else {
         emitIndentedLine(out, "<schema xmlns=\"http://www.w3.org/2001/XMLSchema\">");
         indent();
         emitIndentedLine(out, "<xsd:import namespace=\"%s\" schemaLocation=\"%s\" />",
               targetNS, schemaFilename);
         unindent();
         emitIndentedLine(out, "</schema>");
      }
      unindent();
      emitIndentedLine(out, "</types>");
   }

   /**
    * Messages, port type and binding are each produced by their own visitor over all
    * non-annotation types, filtered for the target service. The three use the same filters and
    * operation-naming calls, so message, operation and binding names line up.
    */
   private void emitMessages(PrintWriter out) {
      GenerateMessagesVisitor generateMessagesVisitor = new
            GenerateMessagesVisitor();
      generateMessagesVisitor.InitGenerateMessagesVisitor(out, _serviceUtil.getTargetService());
      for (TypeDeclaration td : _env.getTypeDeclarations()) {
         if (!(td instanceof AnnotationTypeDeclaration)) {
            td.accept(generateMessagesVisitor);
         }
      }
   }

   private void emitPortTypeSection(PrintWriter out) {
      // The port type is named from _serviceName, and emitBindingSection refers to it by that same
      // name.
      emitIndentedLine(out, "<portType name=\"%sPortType\">", _serviceName);
      indent();
      GeneratePortTypeOperationsVisitor generatePortTypeOperationsVisitor = new
            GeneratePortTypeOperationsVisitor();
      generatePortTypeOperationsVisitor.InitGeneratePortTypeOperationsVisitor(out, _serviceUtil.getTargetService());
      for (TypeDeclaration td : _env.getTypeDeclarations()) {
         if (!(td instanceof AnnotationTypeDeclaration)) {
            td.accept(generatePortTypeOperationsVisitor);
         }
      }
      unindent();
      emitIndentedLine(out, "</portType>");
   }

   private void emitBindingSection(PrintWriter out) {
      // The binding's type must match the port type name above, qualified with the target prefix.
      emitIndentedLine(out, "<binding name=\"%sBinding\" type=\"%s:%sPortType\">",
            _serviceName, _targetNSPrefix, _serviceName);
      indent();
      emitIndentedLine(out, "<soap:binding style=\"document\" %s",
            "transport=\"http://schemas.xmlsoap.org/soap/http\" />");
      GenerateBindingOperationsVisitor generateBindingOperationsVisitor = new
            GenerateBindingOperationsVisitor();
      generateBindingOperationsVisitor.InitGenerateBindingOperationsVisitor(out, _serviceUtil.getTargetService());
      for (TypeDeclaration td : _env.getTypeDeclarations()) {
         if (!(td instanceof AnnotationTypeDeclaration)) {
            td.accept(generateBindingOperationsVisitor);
         }
      }
      unindent();
      emitIndentedLine(out, "</binding>");
   }

   /**
    * Written only into the core schema, and only when the reference type is needed and managed
    * objects are not mapped to xsd:string.
    */
   private void emitManagedObjectReferenceType(PrintWriter out) {
      emitIndentedLine(out, "<complexType name=\"ManagedObjectReference\">");
      indent();
      emitIndentedLine(out, "<simpleContent>");
      indent();
      emitIndentedLine(out, "<extension base=\"xsd:string\">");
      indent();
      emitIndentedLine(out, "<attribute name=\"type\" type=\"xsd:string\"/>");
      // Add serverGuid things for not-hidden version1
      if (!_hideInternalDecls
            && VersionUtil.isAncestorTargetVersion("evdatix.version.version1")) {
         // The serverGuid attribute is added only when internal declarations are shown and the
         // target version descends from the named version.
         emitIndentedLine(out, "<attribute name=\"serverGuid\" type=\"xsd:string\" use=\"optional\"/>");
      }
      unindent();
      emitIndentedLine(out, "</extension>");
      unindent();
      emitIndentedLine(out, "</simpleContent>");
      unindent();
      emitIndentedLine(out, "</complexType>");
   }

   /**
    * Opens a schema element with the target namespace and one xmlns declaration per imported
    * service. The indentation is balanced before it returns, so callers indent the body
    * themselves.
    */
   private void emitSchemaHeader(PrintWriter out, String currentService,
                                 String targetNSPrefix, String targetNS) {
      emitIndentedLine(out, "<schema");

      indent();
      emitIndentedLine(out, "targetNamespace=\"%s\"", targetNS);
      emitIndentedLine(out, "xmlns=\"http://www.w3.org/2001/XMLSchema\"");

      emitIndentedLine(out, "xmlns:%s=\"%s\"", targetNSPrefix, targetNS);
      emitIndentedLine(out, "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");

      Set<String> imports = _serviceUtil.getImportTypesMap().get(currentService);
      // Seeded with the target prefix so a service in the target's own namespace is not declared
      // again, and a prefix shared by several services is declared once.
      HashSet<String> nss = new HashSet<String>();
      nss.add(targetNSPrefix);
      for (String service : imports) {
         String importNSPrefix = schemaNamespaceId(service);
         if (!nss.contains(importNSPrefix)) {
            nss.add(importNSPrefix);
            emitIndentedLine(out, "xmlns:%s=\"%s\"", importNSPrefix,
                  "urn:" + importNSPrefix);
         }
      }

      emitIndentedLine(out, "elementFormDefault=\"qualified\"");
      unindent();
      emitIndentedLine(out, ">");
   }

   /**
    * Pulls in every imported service's schema: by include when it shares the target namespace, as
    * XML Schema include requires, and by import otherwise. A service with messages is referenced
    * through its messagetypes file, because that file itself includes the service's types file.
    */
   private void emitTargetSchema(PrintWriter out,
                                 String targetNSPrefix, String targetNS) {

      emitSchemaHeader(out, _serviceUtil.getTargetService(), targetNSPrefix, targetNS);

      Set<String> imports = _serviceUtil.getImportTypesMap().get(_serviceUtil.getTargetService());
      indent();
      for (String service : imports) {
         String importNamespacePrefix = schemaNamespaceId(service);
         String importFileName = getFilePrefix(service) + "-types.xsd";
         String messageFileName = getFilePrefix(service) + "-messagetypes.xsd";

         if (_serviceUtil.shouldGenerateForMessages(service)) {
            if (targetNSPrefix.equals(importNamespacePrefix)) {
               emitIndentedLine(out, "<include schemaLocation=\"" + messageFileName + "\" />");
            } else {
               emitIndentedLine(out, "<import namespace=\"urn:" +
                                importNamespacePrefix + "\" " +
                                "schemaLocation=\"" + messageFileName + "\" />");
            }
         } else if (targetNSPrefix.equals(importNamespacePrefix)) {
            emitIndentedLine(out, "<include schemaLocation=\"" + importFileName + "\" />");
         } else {
            emitIndentedLine(out, "<import namespace=\"urn:" +
                             importNamespacePrefix + "\" " +
                             "schemaLocation=\"" + importFileName + "\" />");
         }
      }

      emitIndentedLine(out, "<include schemaLocation=\"" +
                       getFilePrefix(_serviceUtil.getTargetService()) + "-messagetypes.xsd" + "\" />");

      Version targetVersion = VersionUtil.getTargetVersion();
      // The versionURI element is written only when the target version is not the default and has
      // no default child.
      if (!VersionUtil.isDefault(targetVersion) &&
          !VersionUtil.hasDefaultChild(targetVersion)) {
         // Don't emit a versionURI declaration if default is active
         emitIndentedLine(out, "<element name=\"versionURI\" type=\"xsd:string\" />");
      }
      // Wrapper elements buffered for each service are written here, inside the target schema,
      // after all includes and imports.
      for (String buf : _elementMap.values()) {
         out.write(buf);
      }
      unindent();
      emitIndentedLine(out, "</schema>");
   }

   /**
    * Writes one service's types schema to out. If messageOut is non-null, it also writes that
    * writer's header, references and closing tag, while the visitor adds request types there. Both
    * writers share one indentation level.
    */
   private void emitSchema(String currentService, PrintWriter out,
                           PrintWriter elementOut, PrintWriter messageOut,
                           String targetNSPrefix, String targetNS) {

      emitSchemaHeader(out, currentService, targetNSPrefix, targetNS);
      if (messageOut != null) {
         emitSchemaHeader(messageOut, currentService, targetNSPrefix, targetNS);
      }
      indent();

      // In the compatibility mode one extra fixed schema is imported before the per-service
      // references.
      if (_importAutoPrepTypes) {
         emitIndentedLine(out, "<import namespace=\"urn:sysimage-vmware-com:autoprep1\" %s",
               "schemaLocation=\"autoprep-types.xsd\" />");
      }

      Set<String> imports = _serviceUtil.getImportTypesMap().get(currentService);

      // Uses the same include-or-import choice as the target schema, but always refers to types
      // files. The message schema gets the same references so its request types can name those
      // types.
      for (String service : imports) {
         String importNamespacePrefix = schemaNamespaceId(service);
         String importFileName = getFilePrefix(service) + "-types.xsd";

         if (targetNSPrefix.equals(importNamespacePrefix)) {
            emitIndentedLine(out, "<include schemaLocation=\"" + importFileName + "\" />");
            if (messageOut != null) {
               emitIndentedLine(messageOut, "<include schemaLocation=\"" + importFileName + "\" />");
            }
         } else {
            emitIndentedLine(out, "<import namespace=\"urn:" +
                             importNamespacePrefix + "\" " +
                             "schemaLocation=\"" + importFileName + "\" />");
            if (messageOut != null) {
               emitIndentedLine(messageOut, "<import namespace=\"urn:" +
                                importNamespacePrefix + "\" " +
                                "schemaLocation=\"" + importFileName + "\" />");
            }
         }
      }

      // The message schema includes its own service's types file, which is why the target schema
      // can include only the message file.
      if (messageOut != null) {
         emitIndentedLine(messageOut, "<include schemaLocation=\"" +
                          getFilePrefix(currentService) + "-types.xsd" + "\" />");
      }

      GenerateTypesVisitor generateTypesVisitor = new GenerateTypesVisitor();
      generateTypesVisitor.InitGenerateTypesVisitor(out, elementOut, messageOut, currentService, targetNSPrefix);
      for (TypeDeclaration td : _env.getTypeDeclarations()) {
         if (!(td instanceof AnnotationTypeDeclaration)) {
            td.accept(generateTypesVisitor);
         }
      }

      // Built-in types go only into the core schema. They are written after the visitor because
      // visiting a declared DynamicData clears _emitDynamicDataType, and that must be seen here.
      if (currentService.equals("core")) {
         if (_needManagedObjectReferenceType &&
             !_mapManagedObjectsToXsdString) {
            emitManagedObjectReferenceType(out);
         }
         if (_emitDynamicDataType) {
            // Built-in DynamicData type, unless a declaration of it
            // has already been emitted.
            emitIndentedLine(out, "<complexType name=\"DynamicData\">");
            indent();
            emitIndentedLine(out, "<sequence>");
            indent();
            emitIndentedLine(out, "<element name=\"dynamicType\" type=\"xsd:string\" %s",
                  "minOccurs=\"0\" />");
            emitIndentedLine(out, "<element name=\"dynamicProperty\" " +
                             "type=\"%s:DynamicProperty\" " +
                             "minOccurs=\"0\" maxOccurs=\"unbounded\" />", targetNSPrefix);
            unindent();
            emitIndentedLine(out, "</sequence>");
            unindent();
            emitIndentedLine(out, "</complexType>");
         }

         // Builtin array types live in the core schema.
         if (_needStringArrayType) {
            emitBuiltinArrayType(out, "ArrayOfString", "string", "xsd:string");
         }

         if (_needAnyTypeArrayType) {
            emitBuiltinArrayType(out, "ArrayOfAnyType", "anyType", "xsd:anyType");
         }

         if (_needDateTimeArrayType) {
            emitBuiltinArrayType(out, "ArrayOfDateTime", "dateTime", "xsd:dateTime");
         }

         if (_needUriArrayType) {
            emitBuiltinArrayType(out, "ArrayOfAnyURI", "anyURI",
                  "xsd:anyURI");
         }

         if (_needBinaryArrayType) {
            emitBuiltinArrayType(out, "ArrayOfBase64Binary", "base64Binary",
                  "xsd:base64Binary");
         }

         if (_needManagedObjectReferenceArrayType) {
            if (_mapManagedObjectsToXsdString) {
               emitBuiltinArrayType(out, "ArrayOfManagedObjectReference",
                     "string", "xsd:string");
            } else {
               emitBuiltinArrayType(out, "ArrayOfManagedObjectReference",
                     "ManagedObjectReference",
                     targetNSPrefix + ":ManagedObjectReference");
            }
         }

         // Example: for int the type is named "ArrayOfInt", its element "int", and the element
         // type is int's mapped schema type.
         for (PrimitiveType t : _primitiveTypesNeedingArrayTypes) {
            String name = t.toString();
            emitBuiltinArrayType(out, "ArrayOf" + capitalize(name),
                  name, schemaTypeReference(null, t));
         }
      }

      // The message schema's closing tag is written at the same level as the types schema's.
      unindent();
      emitIndentedLine(out, "</schema>");
      if (messageOut != null) {
         emitIndentedLine(messageOut, "</schema>");
      }
   }

   private void emitServiceSection(PrintWriter out,
                                   String interfaceNSPrefix) {
      emitIndentedLine(out, "<service name=\"%sService\">", _serviceName);
      indent();
      // The port's binding is qualified with the given prefix: the target prefix in single-file
      // output and "interface" in the two-file case.
      emitIndentedLine(out, "<port binding=\"%s:%sBinding\" name=\"%sPort\">",
            interfaceNSPrefix, _serviceName, _serviceName);
      indent();
      emitIndentedLine(out, "<soap:address location=\"%s\" />",
            _serviceLocation);
      unindent();
      emitIndentedLine(out, "</port>");
      unindent();
      emitIndentedLine(out, "</service>");
   }

   /**
    * An array type is a sequence of one optional, unbounded element. For example, ArrayOfString
    * holds any number of "string" elements of type xsd:string.
    */
   private void emitBuiltinArrayType(PrintWriter out, String typeName,
                                     String elementName, String elementType) {
      emitIndentedLine(out, "<complexType name=\"%s\">", typeName);
      indent();
      emitIndentedLine(out, "<sequence>");
      indent();
      emitIndentedLine(out, "<element name=\"%s\" type=\"%s\" %s",
            elementName,
            elementType,
            "minOccurs=\"0\" maxOccurs=\"unbounded\" />");
      unindent();
      emitIndentedLine(out, "</sequence>");
      unindent();
      emitIndentedLine(out, "</complexType>");
   }

   private void emitSecurityPolicies(PrintWriter out) {
      SecurityPolicyGenerator polGenerator = new SecurityPolicyGenerator();
      polGenerator.emitSecurityPolicies(out);
   }

   /**
    *  Class that emits all hardcoded security policies that we support.
    */
   private class SecurityPolicyGenerator {
   
      /**
       * Emit all security policies.
       *
       * @param out
       */
      void emitSecurityPolicies(PrintWriter out) {
         // The combined policy refers to the other two by id, so all three are always written
         // together.
         emitHoKTokenPolicy(out);
         emitBearerTokenPolicy(out);
         emitAllAlternativesPolicy(out);
      }
   
      /**
       * Holder-of-key policy: an asymmetric binding with a SAML initiator token, an empty
       * recipient token policy, the Basic128 suite, strict layout, a timestamp and signing of
       * entire headers and body, followed by a signed-body requirement.
       */
      private void emitHoKTokenPolicy(PrintWriter out) {
         emitWsPolicyStart(out, samlHokTokenPolicyId);
         emitIndentedLine(out, "<sp:AsymmetricBinding>");
         indent();
         emitIndentedLine(out, "<wsp:Policy>");
         indent();
         emitIndentedLine(out, "<sp:InitiatorToken>");
         emitSamlTokenPolicy(out);
         emitIndentedLine(out, "</sp:InitiatorToken>");
         emitIndentedLine(out, "<sp:RecipientToken>");
         indent();
         emitIndentedLine(out, "<wsp:Policy />");
         unindent();
         emitIndentedLine(out, "</sp:RecipientToken>");
         emitIndentedLine(out, "<sp:AlgorithmSuite>");
         indent();
         emitIndentedLine(out, "<wsp:Policy>");
         indent();
         emitIndentedLine(out, "<sp:Basic128/>");
         unindent();
         emitIndentedLine(out, "</wsp:Policy>");
         unindent();
         emitIndentedLine(out, "</sp:AlgorithmSuite>");
         emitLayoutPolicy(out);
         emitIndentedLine(out, "<sp:IncludeTimestamp />");
         emitIndentedLine(out, "<sp:OnlySignEntireHeadersAndBody />");
         unindent();
         emitIndentedLine(out, "</wsp:Policy>");
         unindent();
         emitIndentedLine(out, "</sp:AsymmetricBinding>");
         emitSignedPartsPolicy(out);
         emitWsPolicyEnd(out);
      }
   
      /**
       * Bearer policy: the SAML token appears only as a supporting token, with no binding or
       * signing requirements.
       */
      private void emitBearerTokenPolicy(PrintWriter out) {
         emitWsPolicyStart(out, samlBearerTokenPolicyId);
         emitIndentedLine(out, "<sp:SupportingTokens>");
         emitSamlTokenPolicy(out);
         emitIndentedLine(out, "</sp:SupportingTokens>");
         emitWsPolicyEnd(out);
      }
   
      /**
       * After the first reference it closes the wsp:All opened by emitWsPolicyStart and opens a
       * second one, which emitWsPolicyEnd then closes. The result is one ExactlyOne with two
       * alternatives, holder-of-key or bearer.
       */
      private void emitAllAlternativesPolicy(PrintWriter out) {
         emitWsPolicyStart(out, samlAllAltPolicyId);
         emitIndentedLine(out, "<wsp:PolicyReference URI=\"#%s\"/>",
               samlHokTokenPolicyId);
         unindent();
         emitIndentedLine(out, "</wsp:All>");
         emitIndentedLine(out, "<wsp:All>");
         indent();
         emitIndentedLine(out, "<wsp:PolicyReference URI=\"#%s\"/>",
               samlBearerTokenPolicyId);
         emitWsPolicyEnd(out);
      }
   
      /**
       * Opens Policy, ExactlyOne and All with three indents. Each use must be paired with
       * emitWsPolicyEnd, which undoes them in reverse order.
       */
      private void emitWsPolicyStart(PrintWriter out, String policyId) {
         emitIndentedLine(out, "<wsp:Policy wsu:Id=\"%s\">", policyId);
         indent();
         emitIndentedLine(out, "<wsp:ExactlyOne>");
         indent();
         emitIndentedLine(out, "<wsp:All>");
         indent();
      }
   
      private void emitWsPolicyEnd(PrintWriter out) {
         unindent();
         emitIndentedLine(out, "</wsp:All>");
         unindent();
         emitIndentedLine(out, "</wsp:ExactlyOne>");
         unindent();
         emitIndentedLine(out, "</wsp:Policy>");
      }
   
      /**
       * Indents around its own content and unindents at the end, so callers write the enclosing
       * token tags at their own level and the level stays balanced.
       */
      private void emitSamlTokenPolicy(PrintWriter out) {
         indent();
         emitIndentedLine(out, "<wsp:Policy>");
         indent();
         emitIndentedLine(out, "<sp:SamlToken sp:IncludeToken=\"http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702/IncludeToken/AlwaysToRecipient\">");
         indent();
         emitIndentedLine(out, "<sp:WssSamlV20Token11 />");
         unindent();
         emitIndentedLine(out, "</sp:SamlToken>");
         unindent();
         emitIndentedLine(out, "</wsp:Policy>");
         unindent();
      }
   
      private void emitLayoutPolicy(PrintWriter out) {
         emitIndentedLine(out, "<sp:Layout>");
         indent();
         emitIndentedLine(out, "<wsp:Policy>");
         indent();
         emitIndentedLine(out, "<sp:Strict />");
         unindent();
         emitIndentedLine(out, "</wsp:Policy>");
         unindent();
         emitIndentedLine(out, "</sp:Layout>");
      }
   
      private void emitSignedPartsPolicy(PrintWriter out) {
         emitIndentedLine(out, "<sp:SignedParts>");
         indent();
         emitIndentedLine(out, "<sp:Body />");
         unindent();
         emitIndentedLine(out, "</sp:SignedParts>");
      }
   
   }

   /**
    * Writes schema content for one service: complex types for data classes, simple types for
    * enums, and, for managed-object classes and interfaces, request types into the message writer
    * and wrapper elements into the element buffer. InitGenerateTypesVisitor must be called before
    * visiting, because the visit methods read the fields it sets.
    */
   private class GenerateTypesVisitor extends SimpleDeclarationVisitor {
      private String _service;
      private String _NSPrefix;
      private PrintWriter _out;
      private PrintWriter _elementOut;
      private PrintWriter _messageOut;

      public void InitGenerateTypesVisitor(PrintWriter out, PrintWriter elementOut, PrintWriter messageOut, String service, String NSPrefix) {
         _out = out;
         _elementOut = elementOut;
         _messageOut = messageOut;
         _service = service;
         _NSPrefix = NSPrefix;
      };

      public void visitClassDeclaration(final ClassDeclaration cd) {
         if (!shouldGenerateFor(cd, cd, _service)) {
            return;
         }

         // Managed-object classes get no complexType. Only their non-property methods produce
         // output, as request types and wrapper elements, and their fields are ignored.
         if (classIsManagedObjectType(cd)) {
            SortedSet<MemberDeclaration> fieldsAndMethods =
                  new TreeSet<MemberDeclaration>(sourceOrderComparator);
            fieldsAndMethods.addAll(cd.getFields());
            fieldsAndMethods.addAll(cd.getMethods());

            for (MemberDeclaration md : fieldsAndMethods) {
               if (shouldGenerateFor(md, cd, _service)) {
                  md.accept(new SimpleDeclarationVisitor() {
                     public void visitFieldDeclaration(FieldDeclaration fd) {
                     }

                     public void visitMethodDeclaration(MethodDeclaration md) {
                        if (!methodIsProperty(md)) {
                           // Emits the request type with the parameter list
                           emitMethodRequestType(md);
                           // Example: with two operations enabled, a task method gets a plain
                           // request/response pair and a task pair. With it disabled, the single
                           // pair takes the task form whenever isTaskMethod holds.
                           if (_twoOperationsForTaskMethod) {
                              emitMethodRequestAndResponse(cd, md, false);
                              if (isTaskMethod(md)) {
                                 emitMethodRequestAndResponse(cd, md, true);
                              }
                           } else {
                              emitMethodRequestAndResponse(cd, md, isTaskMethod(md));
                           }
                        }
                     }
                  });
               }
            }
         } else if (cd == _methodFaultDeclaration &&
                    !_needMethodFaultType) {
            // Do nothing
         } else if (cd == _runtimeFaultDeclaration &&
                    !_needRuntimeFaultType) {
            // Do nothing
         } else if (cd == _dataObjectDeclaration || cd == _managedObjectReferenceDeclaration) {
            // Do nothing
         } else {
            // Every remaining class becomes a complexType named by schemaTypeName. MethodFault and
            // RuntimeFault reach here only when their types are needed.
            emitIndentedLine(_out, "<complexType name=\"%s\">",
                  schemaTypeName(cd));
            indent();
            ClassType base = cd.getSuperclass();
            // DynamicArray and DynamicProperty are written as plain sequences with no base type.
            boolean needsExtension =
                  (cd != _dynamicArrayDeclaration &&
                   cd != _dynamicPropertyDeclaration);
            if (cd == _dynamicDataDeclaration) {
               // DynamicData must not extend itself.
               needsExtension = false;
               // The declared type replaces the built-in DynamicData
               // definition.
               _emitDynamicDataType = false;
            } else if (cd == _methodFaultDeclaration) {
               // MethodFault gets the DynamicData members grafted in
               // below instead of extending it.
               needsExtension = false;
            }

            // In the compatibility mode no class gets an extension wrapper, whatever
            // needsExtension says.
            if (needsExtension && _extendDynamicDataType) {
               emitIndentedLine(_out, "<complexContent>");
               indent();

               String baseName;
               // Direct subclasses of Object, and every fault type in single-fault mode, extend
               // core DynamicData. RuntimeFault extends core MethodFault, and any other class
               // extends its superclass's schema type; for example, class B extends A gives base
               // prefix:A.
               if (_objectMirror.equals(base) ||
                   (isFaultType(cd) && _singleFault)) {
                  baseName = schemaNamespaceId("core") +
                        ":DynamicData";
               } else if (cd == _runtimeFaultDeclaration) {
                  baseName = schemaNamespaceId("core") +
                        ":MethodFault";
               } else {
                  baseName = schemaTypeReference(null, base);
               }
               emitIndentedLine(_out, "<extension base=\"%s\">",
                     baseName);
               indent();

            }
            emitIndentedLine(_out, "<sequence>");
            indent();

            SortedSet<MemberDeclaration> fieldsAndMethods =
                  new TreeSet<MemberDeclaration>(sourceOrderComparator);
            // DynamicData's members come first for MethodFault, so they precede its own members
            // just as an extension base's members would.
            if (cd == _methodFaultDeclaration) {
               // For MethodFault, graft in the fields and methods from
               // DynamicData, since it does not extend DynamicData.
               fieldsAndMethods.addAll(_dynamicDataDeclaration.getFields());
               fieldsAndMethods.addAll(_dynamicDataDeclaration.getMethods());
            }
            fieldsAndMethods.addAll(cd.getFields());
            fieldsAndMethods.addAll(cd.getMethods());

            // The TreeSet with the source-order comparator writes members in source order. Fields
            // use their declared type; methods count only if they are properties, and then use
            // their return type.
            for (MemberDeclaration md : fieldsAndMethods) {
               if (shouldGenerateFor(md, cd, _service)) {
                  md.accept(new SimpleDeclarationVisitor() {
                     public void visitFieldDeclaration(FieldDeclaration fd) {
                        if (EvdatixApf.shouldSkip(fd)) {
                           return;
                        }
                        emitPropertyElementDecl(fd, cd, fd.getType(), _out);
                     }

                     public void visitMethodDeclaration(MethodDeclaration md) {
                        if (methodIsProperty(md)) {
                           emitPropertyElementDecl(md, cd, md.getReturnType(), _out);
                        }
                     }
                  });
               }
            }

            unindent();
            emitIndentedLine(_out, "</sequence>");

            if (needsExtension && _extendDynamicDataType) {
               unindent();
               emitIndentedLine(_out, "</extension>");
               unindent();
               emitIndentedLine(_out, "</complexContent>");
            }

            unindent();
            emitIndentedLine(_out, "</complexType>");
            // An ArrayOf type follows only for declarations listed in
            // _declaredTypesNeedingArrayTypes.
            emitArrayType(cd);

            // Fault types also get a top-level element, written to the element buffer rather than
            // to the types file.
            if (isFaultType(cd)) {
               emitFaultTypeElementDecl(cd);
            }
         }
      }

      /**
       * Enums become string restrictions listing the evdatixName of each constant that passes the
       * service filter, in source order, followed by an ArrayOf type if one is needed.
       */
      public void visitEnumDeclaration(EnumDeclaration ed) {
         if (!shouldGenerateFor(ed, ed, _service)) {
            return;
         }

         emitIndentedLine(_out, "<simpleType name=\"%s\">", schemaTypeName(ed));
         indent();
         emitIndentedLine(_out, "<restriction base=\"xsd:string\">");
         indent();
         for (EnumConstantDeclaration ecd :
                 sortedDeclarations(ed.getEnumConstants(),
                       sourceOrderComparator)) {
            if (shouldGenerateFor(ecd, ed, _service)) {
               emitIndentedLine(_out, "<enumeration value=\"%s\" />",
                     evdatixName(ecd));
            }
         }
         unindent();
         emitIndentedLine(_out, "</restriction>");

         unindent();
         emitIndentedLine(_out, "</simpleType>");
         emitArrayType(ed);
      }

      /**
       * Interfaces produce only request types and wrapper elements for their non-property methods,
       * in the same way as managed-object classes.
       */
      public void visitInterfaceDeclaration(InterfaceDeclaration id) {
         if (!shouldGenerateFor(id, id, _service)) {
            return;
         }

         for (MethodDeclaration md : sortedDeclarations(id.getMethods(),
               sourceOrderComparator)) {
            if (!shouldGenerateFor(md, id, _service) ||
                methodIsProperty(md)) {
               continue;
            }
            emitMethodRequestType(md);
            if (_twoOperationsForTaskMethod) {
               emitMethodRequestAndResponse(id, md, false);
               if (isTaskMethod(md)) {
                  emitMethodRequestAndResponse(id, md, true);
               }
            } else {
               emitMethodRequestAndResponse(id, md, isTaskMethod(md));
            }
         }
      }

      /**
       * The local _out hides the field, so the element goes to the buffer. In single-fault mode
       * the element takes the type's own name; otherwise the name plus "Fault". The fault message
       * part uses the same choice.
       */
      public void emitFaultTypeElementDecl(ClassDeclaration cd) {
         PrintWriter _out = _elementOut;

         // Without a schema file the buffered text ends up inside the WSDL's definitions and types
         // elements, two levels deeper than in a schema file, so it is written two levels further
         // in.
         if (_xsdFilename == null) {
            indent();
            indent();
         }
         if (_singleFault) {
            emitIndentedLine(_out, "<element name=\"%s\" type=\"%s:%s\"/>",
                  schemaTypeName(cd), schemaNamespaceId(cd), schemaTypeName(cd));
         } else {
            emitIndentedLine(_out, "<element name=\"%sFault\" type=\"%s:%s\"/>",
                  schemaTypeName(cd), schemaNamespaceId(cd), schemaTypeName(cd));
         }
         if (_xsdFilename == null) {
            unindent();
            unindent();
         }
      }

      /**
       * Writes one element for a field or property. The type comes from
       * schemaTypeOrLocalizedMethodFaultReference, and minOccurs and maxOccurs are omitted when
       * they equal 1.
       */
      private void emitPropertyElementDecl(MemberDeclaration md,
                                           TypeDeclaration context,
                                           TypeMirror type, PrintWriter _out) {
         String typeName = schemaTypeOrLocalizedMethodFaultReference(md,
               type);

         emitIndentation(_out);
         emitFormattedString(_out, "<element name=\"%s\" type=\"%s\"",
               evdatixName(md), typeName);

         // Example: an @optional member, or one whose version is neither default nor has a default
         // child, gets minOccurs="0". An array-typed member adds maxOccurs="unbounded", and a
         // plain required member gets neither attribute.
         int minOccurs = minOccurs(md);
         Version version = _evdatixApf.getDeclarationVersion(md, context);
         if (version != null && !VersionUtil.isDefault(version) &&
             !VersionUtil.hasDefaultChild(version)) {
            // A property added in a version that is neither the default
            // nor has a default child is emitted as optional, since the
            // nillable attribute can not be used here.
            minOccurs = 0;
         }

         if (minOccurs != 1) {
            emitFormattedString(_out, " minOccurs=\"%d\"", minOccurs);
         }

         int maxOccurs = maxOccurs(type);
         if (maxOccurs == -1) {
            emitString(_out, " maxOccurs=\"unbounded\"");
         } else if (maxOccurs != 1) {
            emitFormattedString(_out, " maxOccurs=\"%d\"", maxOccurs);
         }

         emitString(_out, " />");
         emitNewline(_out);
      }

      private void emitArrayType(TypeDeclaration td) {
         if (_declaredTypesNeedingArrayTypes.contains(td)) {
            String name = schemaTypeName(td);
            emitIndentedLine(_out, "<complexType name=\"ArrayOf%s\">", name);
            indent();
            emitIndentedLine(_out, "<sequence>");
            indent();
            emitIndentedLine(_out, "<element name=\"%s\" type=\"%s:%s\" minOccurs=\"0\" %s",
                  name,
                  schemaNamespaceId(td),
                  name,
                  "maxOccurs=\"unbounded\" />");
            unindent();
            emitIndentedLine(_out, "</sequence>");
            unindent();
            emitIndentedLine(_out, "</complexType>");
         }
      }

      /**
       * The request type is always named from wsdlOperationName, so a task operation and a plain
       * operation share one request type.
       */
      private void emitMethodRequestType(MethodDeclaration md) {
         if (_messageOut == null) {
            return;
         }
         PrintWriter _out = _messageOut;
         String name = wsdlOperationName(md);
         Collection<ParameterDeclaration> params = md.getParameters();
         // With no parameters and no _this element, an empty complexType is written.
         if (params.isEmpty() && !_addThisParameterToOperations) {
            emitIndentedLine(_out, "<complexType name=\"%sRequestType\" />", name);
         } else {
            emitIndentedLine(_out, "<complexType name=\"%sRequestType\">", name);
            indent();
            emitIndentedLine(_out, "<sequence>");
            indent();
            if (_addThisParameterToOperations) {
               emitThisElementDecl(_out);
            }
            // Parameters are filtered with the method's declaring type as context, so a parameter
            // can be left out of a type that is otherwise generated.
            TypeDeclaration context = md.getDeclaringType();
            for (ParameterDeclaration pd : params) {
               if (shouldGenerateFor(pd, context, _service)) {
                  emitParameterElementDecl(pd, _out);
               }
            }
            unindent();
            emitIndentedLine(_out, "</sequence>");
            unindent();
            emitIndentedLine(_out, "</complexType>");
         }
      }

      /**
       * Writes the operation's request and response wrapper elements into the element buffer. The
       * request element points at the shared RequestType, and the response element holds an
       * anonymous type with a returnval element.
       */
      private void emitMethodRequestAndResponse(TypeDeclaration td,
                                                MethodDeclaration md,
                                                boolean forTaskOperation) {
         // Wrapper elements are tied to the message file: a service without messages gets no
         // request types and no wrapper elements.
         if (_messageOut == null) {
            return;
         }
         PrintWriter _out = _elementOut;

         if (_xsdFilename == null) {
            indent();
            indent();
         }

         String name = forTaskOperation ? wsdlTaskOperationName(md) : wsdlOperationName(md);

         // Example: for operation Foo this writes element Foo of type prefix:FooRequestType and
         // element FooResponse. A task operation uses the task name for both elements, but still
         // refers to FooRequestType.
         emitIndentedLine(_out, "<element name=\"%s\"  type=\"%s:%sRequestType\" />",
               name, schemaNamespaceId(td), wsdlOperationName(md));
         emitIndentedLine(_out, "<element name=\"%sResponse\">", name);
         indent();

         TypeMirror returnType = md.getReturnType();
         // Only the task form returns a core ManagedObjectReference. The plain form of a task
         // method falls through to its declared return type.
         if (isTaskMethod(md) && forTaskOperation) {
            // Task operations implicitly return an MoRef to the new
            // Task and don't return anything according to the return
            // type.
            emitIndentedLine(_out, "<complexType>");
            indent();
            emitIndentedLine(_out, "<sequence>");
            indent();
            emitIndentedLine(_out, "<element name=\"returnval\" type=\"%s:ManagedObjectReference\" />",
                  schemaNamespaceId("core"));
            unindent();
            emitIndentedLine(_out, "</sequence>");
            unindent();
            emitIndentedLine(_out, "</complexType>");
         } else if (returnType instanceof VoidType) {
            // A void method's response element has an empty complex type, with no returnval.
            emitIndentedLine(_out, "<complexType />");
         } else {
            emitIndentedLine(_out, "<complexType>");
            indent();
            emitIndentedLine(_out, "<sequence>");
            indent();

            int minOccurs = minOccurs(md);
            int maxOccurs = maxOccurs(returnType);
            // An array result is wrapped in an ArrayOf type in this case; otherwise it becomes a
            // repeated returnval element with maxOccurs="unbounded".
            if (maxOccurs == -1 && _wrapArrayTypeParameters) {
               TypeMirror componentType = ((ArrayType) returnType).getComponentType();
               emitIndentedLine(_out, "<element name=\"returnval\" type=\"%s\" />",
                     schemaArrayTypeReference(componentType, _NSPrefix));
            } else {
               String typeName = schemaTypeOrLocalizedMethodFaultReference(
                     md, returnType);
               emitIndentation(_out);
               emitFormattedString(_out, "<element name=\"returnval\" type=\"%s\"",
                     typeName);

               if (minOccurs != 1) {
                  emitFormattedString(_out, " minOccurs=\"%d\"", minOccurs);
               }

               if (maxOccurs == -1) {
                  emitString(_out, " maxOccurs=\"unbounded\"");
               } else if (maxOccurs != 1) {
                  emitFormattedString(_out, " maxOccurs=\"%d\"", maxOccurs);
               }

               emitString(_out, " />");
               emitNewline(_out);
            }

            unindent();
            emitIndentedLine(_out, "</sequence>");
            unindent();
            emitIndentedLine(_out, "</complexType>");
         }
         unindent();
         emitIndentedLine(_out, "</element>");

         if (_xsdFilename == null) {
            unindent();
            unindent();
         }
      }

      private void emitThisElementDecl(PrintWriter _out) {
         // _this is typed as xsd:string when managed objects are mapped to strings, and as the
         // core ManagedObjectReference otherwise.
         if (_mapManagedObjectsToXsdString) {
            emitIndentedLine(_out, "<element name=\"_this\" type=\"xsd:string\" />");
         } else {
            emitIndentedLine(_out, "<element name=\"_this\" type=\"%s:ManagedObjectReference\" />",
                  schemaNamespaceId("core"));
         }
      }

      private void emitParameterElementDecl(ParameterDeclaration pd,
                                            PrintWriter _out) {
         TypeMirror type = pd.getType();

         int minOccurs = minOccurs(pd);
         int maxOccurs = maxOccurs(type);
         // Array parameters are wrapped instead of using an occurrence constraint. For example, a
         // Foo[] parameter named "items" becomes one element of type prefix:ArrayOfFoo.
         if (maxOccurs == -1 && _wrapArrayTypeParameters) {
            // For array types, we wrap instead of using an occurrence constraint
            TypeMirror componentType = ((ArrayType) type).getComponentType();
            emitIndentedLine(_out, "<element name=\"%s\" type=\"%s\" />",
                  evdatixName(pd),
                  schemaArrayTypeReference(componentType, _NSPrefix));
         } else {
            String typeName = schemaTypeOrLocalizedMethodFaultReference(
                  pd, type);
            emitIndentation(_out);
            emitFormattedString(_out, "<element name=\"%s\" type=\"%s\"",
                  evdatixName(pd), typeName);
            if (minOccurs != 1) {
               emitFormattedString(_out, " minOccurs=\"%d\"", minOccurs);
            }

            if (maxOccurs == -1) {
               emitString(_out, " maxOccurs=\"unbounded\"");
            } else if (maxOccurs != 1) {
               emitFormattedString(_out, " maxOccurs=\"%d\"", maxOccurs);
            }

            emitString(_out, " />");
            emitNewline(_out);
         }
      }
   }

   /**
    * Writes WSDL message elements: a request and a response message for each operation of
    * managed-object classes and interfaces, and a fault message for each fault class. Enums
    * produce nothing.
    */
   private class GenerateMessagesVisitor extends SimpleDeclarationVisitor {
      private PrintWriter _out;
      private String _service;

      public void InitGenerateMessagesVisitor(PrintWriter out, String service) {
         _out = out;
         _service = service;
      };

      public void visitClassDeclaration(final ClassDeclaration cd) {
         if (classIsManagedObjectType(cd)) {
            if (!shouldGenerateForOps(cd)) {
               return;
            }
            for (MethodDeclaration md : sortedDeclarations(cd.getMethods(),
                  sourceOrderComparator)) {
               if (!shouldGenerateFor(md, cd, _service)) {
                  continue;
               }
               if (methodIsProperty(md)) {
                  continue;
               }
               // Same expansion as the types visitor, so every wrapper element there has a
               // matching message here.
               if (_twoOperationsForTaskMethod) {
                  generateMessageElement(md, "", "Request", false);
                  generateMessageElement(md, "Response", "Response", false);
                  if (isTaskMethod(md)) {
                     generateMessageElement(md, "", "Request", true);
                     generateMessageElement(md, "Response", "Response", true);
                  }
               } else {
                  generateMessageElement(md, "", "Request", isTaskMethod(md));
                  generateMessageElement(md, "Response", "Response", isTaskMethod(md));
               }
            }
         } else if (isFaultType(cd) &&
                    (cd != _methodFaultDeclaration || _needMethodFaultType) &&
                    (cd != _runtimeFaultDeclaration || _needRuntimeFaultType) &&
                    shouldGenerateFor(cd, cd)) {
            // Fault messages use the inherited two-argument check, not the per-service one.
            // MethodFault and RuntimeFault are left out unless their types are needed.
            generateFaultMessageElement(cd);
         }
      }

      public void visitEnumDeclaration(EnumDeclaration ed) {
      }

      public void visitInterfaceDeclaration(InterfaceDeclaration id) {
         if (!shouldGenerateForOps(id)) {
            return;
         }
         for (MethodDeclaration md : sortedDeclarations(id.getMethods(),
               sourceOrderComparator)) {
            if (!shouldGenerateFor(md, id, _service)) {
               continue;
            }
            if (methodIsProperty(md)) {
               continue;
            }
            if (_twoOperationsForTaskMethod) {
               generateMessageElement(md, "", "Request", false);
               generateMessageElement(md, "Response", "Response", false);
               if (isTaskMethod(md)) {
                  generateMessageElement(md, "", "Request", true);
                  generateMessageElement(md, "Response", "Response", true);
               }
            } else {
               generateMessageElement(md, "", "Request", isTaskMethod(md));
               generateMessageElement(md, "Response", "Response", isTaskMethod(md));
            }
         }
      }

      /**
       * The message is named operation name + messageSuffix + "Msg", and its part points at
       * operation name + elementSuffix. For operation Foo this gives FooRequestMsg with element
       * prefix:Foo and FooResponseMsg with prefix:FooResponse, matching the wrapper elements and
       * the port type.
       */
      private void generateMessageElement(MethodDeclaration md,
                                          String elementSuffix,
                                          String messageSuffix,
                                          boolean forTaskOperation) {
         String name = forTaskOperation
                       ? wsdlTaskOperationName(md) : wsdlOperationName(md);

         emitIndentedLine(_out, "<message name=\"%s%sMsg\">",
               name, messageSuffix);
         indent();
         emitIndentedLine(_out, "<part name=\"parameters\" element=\"%s:%s%s\" />",
               _targetNSPrefix, name, elementSuffix);
         unindent();
         emitIndentedLine(_out, "</message>");
      }

      public void generateFaultMessageElement(ClassDeclaration cd) {
         String name = schemaTypeName(cd);
         // Names mirror emitFaultTypeElementDecl: in single-fault mode the message is FaultMessage
         // and the part element is the bare type name; otherwise FooFaultMsg with element
         // FooFault.
         if (_singleFault) {
            emitIndentedLine(_out, "<message name=\"FaultMessage\">");
         } else {
            emitIndentedLine(_out, "<message name=\"%sFaultMsg\">", name);
         }
         indent();
         if (_singleFault) {
            emitIndentedLine(_out, "<part name=\"fault\" element=\"%s:%s\" />",
                  _targetNSPrefix, name);
         } else {
            emitIndentedLine(_out, "<part name=\"fault\" element=\"%s:%sFault\" />",
                  _targetNSPrefix, name);
         }
         unindent();
         emitIndentedLine(_out, "</message>");
      }
   }

   /**
    * Writes one portType operation per generated method, using the same filters and task expansion
    * as the message visitor so the RequestMsg and ResponseMsg names it references exist.
    */
   private class GeneratePortTypeOperationsVisitor extends
         SimpleDeclarationVisitor {
      private PrintWriter _out;
      private String _service;

      public void InitGeneratePortTypeOperationsVisitor(PrintWriter out, String service) {
         _out = out;
         _service = service;
      };

      public void visitClassDeclaration(final ClassDeclaration cd) {
         if (classIsManagedObjectType(cd)) {
            if (!shouldGenerateForOps(cd)) {
               return;
            }
            for (MethodDeclaration md : sortedDeclarations(cd.getMethods(),
                  sourceOrderComparator)) {
               if (!shouldGenerateFor(md, cd, _service)) {
                  continue;
               }
               if (methodIsProperty(md)) {
                  continue;
               }
               if (_twoOperationsForTaskMethod) {
                  generateOperationElement(md, false);
                  if (isTaskMethod(md)) {
                     generateOperationElement(md, true);
                  }
               } else {
                  generateOperationElement(md, isTaskMethod(md));
               }
            }
         }
      }

      public void visitEnumDeclaration(EnumDeclaration ed) {
      }

      public void visitInterfaceDeclaration(InterfaceDeclaration id) {
         if (!shouldGenerateForOps(id)) {
            return;
         }

         for (MethodDeclaration md : sortedDeclarations(id.getMethods(),
               sourceOrderComparator)) {
            if (!shouldGenerateFor(md, id, _service)) {
               continue;
            }
            if (methodIsProperty(md)) {
               continue;
            }
            if (_twoOperationsForTaskMethod) {
               generateOperationElement(md, false);
               if (isTaskMethod(md)) {
                  generateOperationElement(md, true);
               }
            } else {
               generateOperationElement(md, isTaskMethod(md));
            }
         }
      }

      private void generateOperationElement(MethodDeclaration md,
                                            boolean forTaskOperation) {
         String name = forTaskOperation
                       ? wsdlTaskOperationName(md) : wsdlOperationName(md);
         emitIndentedLine(_out, "<operation name=\"%s\">", name);
         indent();
         emitIndentedLine(_out, "<input message=\"%s:%sRequestMsg\" />",
               _targetNSPrefix, name);
         emitIndentedLine(_out, "<output message=\"%s:%sResponseMsg\" />",
                          _targetNSPrefix, name);
         // Only thrown class types become faults. Each fault is named after its schema type plus
         // "Fault", and its message follows the single-fault choice used by the message visitor.
         Collection<ReferenceType> faults = md.getThrownTypes();
         for (ReferenceType rt : faults) {
            if (rt instanceof ClassType) {
               ClassType ct = (ClassType) rt;
               ClassDeclaration cd = ct.getDeclaration();
               if (_singleFault) {
                  emitIndentedLine(_out, "<fault name=\"%sFault\" message=\"%s:FaultMessage\"/>",
                        schemaTypeName(cd), _targetNSPrefix, schemaTypeName(cd));
               } else {
                  emitIndentedLine(_out, "<fault name=\"%sFault\" message=\"%s:%sFaultMsg\"/>",
                        schemaTypeName(cd), _targetNSPrefix, schemaTypeName(cd));
               }
            }
         }
         // When enabled, every operation also declares the runtime fault message, which the
         // message visitor emits for RuntimeFault when its type is needed.
         if (_addRuntimeFaultToOPerations) {
            emitIndentedLine(_out, "<fault name=\"RuntimeFault\" message=\"%s:RuntimeFaultFaultMsg\"/>",
                  _targetNSPrefix);
         }
         unindent();
         emitIndentedLine(_out, "</operation>");
      }
   }

   /**
    * Writes one SOAP binding operation per generated method, with the same filters and task
    * expansion as the port type so every portType operation is bound.
    */
   private class GenerateBindingOperationsVisitor extends
         SimpleDeclarationVisitor {
      private PrintWriter _out;
      private String _service;

      public void InitGenerateBindingOperationsVisitor(PrintWriter out, String service) {
         _out = out;
         _service = service;
      };

      public void visitClassDeclaration(final ClassDeclaration cd) {
         if (classIsManagedObjectType(cd)) {
            if (!shouldGenerateForOps(cd)) {
               return;
            }
            for (MethodDeclaration md : sortedDeclarations(cd.getMethods(),
                  sourceOrderComparator)) {
               if (!shouldGenerateFor(md, cd, _service)) {
                  continue;
               }
               if (methodIsProperty(md)) {
                  continue;
               }
               if (_twoOperationsForTaskMethod) {
                  generateOperationElement(md, false);
                  if (isTaskMethod(md)) {
                     generateOperationElement(md, true);
                  }
               } else {
                  generateOperationElement(md, isTaskMethod(md));
               }
            }
         }
      }

      public void visitEnumDeclaration(EnumDeclaration ed) {
      }

      public void visitInterfaceDeclaration(InterfaceDeclaration id) {
         if (!shouldGenerateForOps(id)) {
            return;
         }

         for (MethodDeclaration md : sortedDeclarations(id.getMethods(),
               sourceOrderComparator)) {
            if (!shouldGenerateFor(md, id, _service)) {
               continue;
            }
            if (methodIsProperty(md)) {
               continue;
            }
            if (_twoOperationsForTaskMethod) {
               generateOperationElement(md, false);
               if (isTaskMethod(md)) {
                  generateOperationElement(md, true);
               }
            } else {
               generateOperationElement(md, isTaskMethod(md));
            }
         }
      }

      private void generateOperationElement(MethodDeclaration md,
                                            boolean forTaskOperation) {
         emitIndentedLine(_out,
               "<operation name=\"%s\">",
               forTaskOperation ? wsdlTaskOperationName(md)
                                : wsdlOperationName(md));
         indent();

         Version targetVersion = VersionUtil.getTargetVersion();
         String versionId = targetVersion.getVersionId();
         // Without a version id the soapAction is empty. Otherwise it is the namespace, a slash
         // and the id, for example "urn:ns1/v".
         if (versionId == null) {
            emitIndentedLine(_out, "<soap:operation soapAction=\"\" style=\"document\" />");
         } else {
            emitIndentedLine(_out, "<soap:operation soapAction=\"%s\" style=\"document\" />",
                  _targetNamespace + "/" + versionId);
         }

         // Task operations never get a policy reference, even when their method carries the token
         // annotation.
         if (_wsdlAddSecurityPolicies && !forTaskOperation) {
            generateSecurityPolicyRef(md);
         }

         emitIndentedLine(_out, "<input>");
         indent();
         emitIndentedLine(_out, "<soap:body use=\"literal\" />");
         unindent();
         emitIndentedLine(_out, "</input>");
         emitIndentedLine(_out, "<output>");
         indent();
         emitIndentedLine(_out, "<soap:body use=\"literal\" />");
         unindent();
         emitIndentedLine(_out, "</output>");
         // Fault names match those in the port type, and the runtime fault is added under the same
         // condition.
         Collection<ReferenceType> faults = md.getThrownTypes();
         for (ReferenceType rt : faults) {
            if (rt instanceof ClassType) {
               ClassType ct = (ClassType) rt;
               ClassDeclaration cd = ct.getDeclaration();
               emitIndentedLine(_out, "<fault name=\"%sFault\">", schemaTypeName(cd));
               indent();
               emitIndentedLine(_out, "<soap:fault name=\"%sFault\" use=\"literal\" />", schemaTypeName(cd));
               unindent();
               emitIndentedLine(_out, "</fault>");
            }
         }
         if (_addRuntimeFaultToOPerations) {
            emitIndentedLine(_out, "<fault name=\"RuntimeFault\">");
            indent();
            emitIndentedLine(_out, "<soap:fault name=\"RuntimeFault\" use=\"literal\" />");
            unindent();
            emitIndentedLine(_out, "</fault>");
         }
         unindent();
         emitIndentedLine(_out, "</operation>");
      }

      /**
       * Methods without the token annotation get no policy reference.
       */
      private void generateSecurityPolicyRef(MethodDeclaration md) {
         ssoToken ssoTokenAnno = md.getAnnotation(ssoToken.class);
         if (ssoTokenAnno == null) {
            return;
         }
         emitIndentedLine(_out, "<wsp:PolicyReference URI=\"#%s\" />",
               computeRefPolicyId(ssoTokenAnno));
      }

      /**
       * Maps each token type to the id of the policy that SecurityPolicyGenerator emits for it.
       * Any other token type throws, naming the annotation's runtime class.
       */
      private String computeRefPolicyId(ssoToken ssoTokenAnno) {
         ssoToken.TokenType tokenType = ssoTokenAnno.tokenType();
         switch (tokenType) {
            case SAML20_HOK:
               return samlHokTokenPolicyId;
            case SAML20_Bearer:
               return samlBearerTokenPolicyId;
            case SAML20_ALL:
               return samlAllAltPolicyId;
            default:
               throw new RuntimeException(String.format(
                  "Unsupported token type %s for annotation @%s",
                  tokenType.name(),
                  ssoTokenAnno.getClass().getSimpleName()));
         }

      }
   }

   /**
    * Returns the qualified schema type for a Java type, or for the component type of an array,
    * since arrays repeat the element rather than change its type. Kinds the visitor does not
    * handle leave the result null.
    */
   private String schemaTypeReference(Declaration d, TypeMirror type) {
      // A member marked @link is referenced as a string whatever its Java type.
      if (d != null && d.getAnnotation(link.class) != null) {
         return "xsd:string";
      }
      class ConvertToSchemaTypeVisitor extends SimpleTypeVisitor {
         String _result = null;

         public void visitPrimitiveType(PrimitiveType t) {
            _result = _primitiveTypeMap.get(t.getKind());
         }

         public void visitClassType(ClassType t) {
            ClassDeclaration cd = t.getDeclaration();

            // Special mirrors are checked before the managed-object test, so those types keep
            // their fixed mappings. Any other class is qualified with the namespace of the schema
            // that declares it.
            if (_stringMirror.equals(t)) {
               _result = "xsd:string";
            } else if (_anyMirror.equals(t)) {
               _result = "xsd:anyType";
            } else if (_managedObjectMirror.equals(t)) {
               if (_mapManagedObjectsToXsdString) {
                  _result = "xsd:string";
               } else {
                  _result = schemaNamespaceId("core") + ":ManagedObjectReference";
               }
            } else if (_dateTimeMirror.equals(t)) {
               _result = "xsd:dateTime";
            } else if (_uriMirror.equals(t)) {
               _result = "xsd:anyURI";
            } else if (_binaryMirror.equals(t)) {
               _result = "xsd:base64Binary";
            } else if (_propertyPathMirror.equals(t)) {
               _result = "xsd:string";
            } else if (_typeNameMirror.equals(t)) {
               _result = "xsd:string";
            } else if (_methodNameMirror.equals(t)) {
               _result = "xsd:string";
            } else if (classIsManagedObjectType(cd)) {
               if (_mapManagedObjectsToXsdString) {
                  _result = "xsd:string";
               } else {
                  _result = schemaNamespaceId("core") + ":ManagedObjectReference";
               }
            } else {
               _result = schemaNamespaceId(cd) + ':' + schemaTypeName(cd);
            }
         }

         public void visitEnumType(EnumType t) {
            _result = schemaNamespaceId(t.getDeclaration()) + ':' +
                  schemaTypeName(t.getDeclaration());
         }

         /**
          * Interface types are referenced as managed objects.
          */
         public void visitInterfaceType(InterfaceType t) {
            // Interfaces are referenced as managed objects.
            if (_mapManagedObjectsToXsdString) {
               _result = "xsd:string";
            } else {
               _result = schemaNamespaceId("core") + ":ManagedObjectReference";
            }
         }

         /**
          * Nested arrays recurse down to the innermost component type.
          */
         public void visitArrayType(ArrayType t) {
            t.getComponentType().accept(this);
         }
      }

      ConvertToSchemaTypeVisitor visitor = new ConvertToSchemaTypeVisitor();

      type.accept(visitor);
      return visitor._result;
   }

   // Return the schema type reference for a type.  If MethodFault is
   // needed and the type is MethodFault, refer to LocalizedMethodFault,
   // except for members declared in LocalizedMethodFault itself, which
   // refer to MethodFault.  Other fault types are reported as errors.
   private String schemaTypeOrLocalizedMethodFaultReference(
         Declaration d, TypeMirror type) {
      // The reference is computed first; the steps below replace it only for fault types, and only
      // when MethodFault is needed.
      String schemaTypeName = schemaTypeReference(d, type);

      if (type instanceof ArrayType) {
         type = ((ArrayType) type).getComponentType();
      }

      if (type instanceof ClassType) {
         ClassDeclaration cd = ((ClassType) type).getDeclaration();
         // Example: a MethodFault property becomes core LocalizedMethodFault, unless it is
         // declared in LocalizedMethodFault, where it becomes core MethodFault. Any other fault
         // type is reported at the declaration and yields null.
         if (_needMethodFaultType && isFaultType(cd)) {
            if (cd == _methodFaultDeclaration) {
               String typeName = "LocalizedMethodFault";
               if (d instanceof MemberDeclaration) {
                  TypeDeclaration declaringType = ((MemberDeclaration) d).getDeclaringType();
                  if (declaringType == _localizedMethodFaultDeclaration) {
                     typeName = "MethodFault";
                  }
               }
               schemaTypeName = schemaNamespaceId("core") +
                     ':' + typeName;
            } else {
               _messager
                     .printError(d.getPosition(),
                           "Properties, parameters, and method results whose type is a fault that is not MethodFault are not supported");
               schemaTypeName = null;
            }
         }
      }
      return schemaTypeName;
   }

   /**
    * Builds the name of a wrapping array type. Special and managed types map to the built-in core
    * ArrayOf types; any other type becomes currentNSPrefix:ArrayOf plus its capitalized name.
    */
   private String schemaArrayTypeReference(TypeMirror type,
                                           String currentNSPrefix) {
      // The prefix is placed first so its length can serve as the split point below.
      StringBuilder b = new StringBuilder(currentNSPrefix);
      if (type instanceof DeclaredType) {
         TypeDeclaration td = ((DeclaredType) type).getDeclaration();
         if (_anyMirror.equals(type)) {
            return schemaNamespaceId("core") + ":ArrayOfAnyType";
         } else if (_managedObjectMirror.equals(type)) {
            return schemaNamespaceId("core") + ":ArrayOfManagedObjectReference";
         } else if (_dateTimeMirror.equals(type)) {
            return schemaNamespaceId("core") + ":ArrayOfDateTime";
         } else if (_uriMirror.equals(type)) {
            return schemaNamespaceId("core") + ":ArrayOfAnyURI";
         } else if (_binaryMirror.equals(type)) {
            return schemaNamespaceId("core") + ":ArrayOfBase64Binary";
         } else if (_propertyPathMirror.equals(type)) {
            return schemaNamespaceId("core") + ":ArrayOfString";
         } else if (_typeNameMirror.equals(type)) {
            return schemaNamespaceId("core") + ":ArrayOfString";
         } else if (_methodNameMirror.equals(type)) {
            return schemaNamespaceId("core") + ":ArrayOfString";
         } else if (td.getAnnotation(managed.class) != null || td instanceof InterfaceDeclaration) {
            return schemaNamespaceId("core") + ":ArrayOfManagedObjectReference";
         } else {
            b.append(schemaTypeName(td));
         }
      } else {
         b.append(type.toString());
      }
      // Example: prefix "ns" and component Foo give "nsFoo", then "nsFoo" with the letter after
      // the prefix uppercased, then "ns:ArrayOfFoo"; for int, "nsint" becomes "ns:ArrayOfInt".
      int n = currentNSPrefix.length();
      b.setCharAt(n, Character.toUpperCase(b.charAt(n)));
      b.insert(n, ":ArrayOf");
      return b.toString();
   }

   private static int minOccurs(Declaration d) {
      if (d.getAnnotation(optional.class) != null) {
         return 0;
      }
      return 1;
   }

   /**
    * Returns -1 for any array type, which callers write as maxOccurs="unbounded" or as a wrapping
    * array type.
    */
   private static int maxOccurs(TypeMirror type) {
      if (type instanceof ArrayType) {
         return -1;
      }
      return 1;
   }
}
