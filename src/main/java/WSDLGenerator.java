/*
 * Generates WSDL and XML Schema documents from the annotated Java declarations that an annotation
 * processor sees. The constructor reads the processor options into fields and checks them.
 * process() then works out the target namespace, runs a check-and-collect pass over every
 * non-annotation type declaration, and writes up to three files, depending on which file options
 * are present. Each writer resets the shared indentation level, writes through the emit helpers,
 * and checks afterwards that every indent was matched by an unindent. Separate declaration
 * visitors walk the same declarations once per section, in source order, so the names they build
 * for one method must agree across messages, port type, binding and schema.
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
import java.util.Calendar;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import evdatix.link;
import evdatix.managed;
import evdatix.optional;

/**
 * Option fields are filled once by the constructor and read by process() and the emit methods. The
 * layout flags, need-flags, declaration mirrors, indentation level and _messager are not declared
 * here and come from the base class.
 */
public class WSDLGenerator extends BaseXMLGenerator {
    // Used for -wsdl-service option
    private String _wsdlServiceFilename;

    // Used for -wsdl-interface option
    private String _wsdlInterfaceFilename;

    // Used for -xsd option
    private String _xsdFilename;

    // Used for the -wsdl-name option
    private String _serviceName;

    // @service equivalent for the -namespace option
    private String _targetNamespace;

    // @service equivalent for the -namespace-prefix option
    private String _targetNSPrefix;

    // -wsdl-service-location option
    private String _serviceLocation = "https://localhost/";

    /**
     * Each prefix ends with '=' so that, for example, -Awsdl-service-location=... does not start
     * with -Awsdl-service= and is not taken as the service file name. Error messages drop the '='
     * by taking substring(0, length - 1).
     */
    private static final String wsdlService =
        "-Awsdl-service=";
    private static final String wsdlInterface =
        "-Awsdl-interface=";
    private static final String xsd =
        "-Axsd=";
    private static final String wsdlOutputDir =
        "-Awsdl-outputDir=";
    private static final String wsdlUnstableDir =
        "-Awsdl-unstableDir=";
    private static final String wsdlName =
        "-Awsdl-name=";
    private static final String wsdlNamespace =
        "-Awsdl-namespace=";
    private static final String wsdlNamespacePrefix =
        "-Awsdl-Nnamespace-prefix=";
    private static final String wsdlCompatibleWith =
        "-Awsdl-compatible-with=";
    private static final String wsdlServiceLocation =
        "-Awsdl-service-location=";
    private static final String wsdlShowInternal =
        "-Awsdl-show-internal=";
    private static final String twoOperationsForTaskMethods =
        "-Atwo-operations-for-task-methods=";

    // True if we need a MethodFault type.
    private boolean _needMethodFaultType;

    // True if we need a RuntimeFault type.
    private boolean _needRuntimeFaultType;

    /**
     * When true, most data-object complex types are written as complexContent extensions of
     * DynamicData, MethodFault or their superclass. The 1.2 mode clears it, so those types become
     * plain sequences.
     */
    private boolean _extendDynamicDataType = true;
    /**
     * Controls whether emitSchema appends its own DynamicData complex type. The 1.2 mode clears
     * it, and the types visitor also clears it when it reaches the DynamicData class itself, so
     * the type name is declared at most once per schema.
     */
    private boolean _emitDynamicDataType = true;
    /**
     * When true, every method gets its plain operation and a task method also gets a task
     * operation, across messages, port type, binding and schema elements. When false, a task
     * method yields only its task form.
     */
    private boolean _twoOperationsForTaskMethod = false;

    /*
     * Interpret the following options:
     *
     * -Awsdl-service=...			Name of the XML file for the WSDL <service> section.
     * -Awsdl-interface=...			Name of the XML file for the WSDL <interface> sections.
     * -Axsd=...				Name of the XML file for the XS schema.
     *
     * At least one of the -Awsdl-service and -Axsd options must appear.  If both the -Awsdl-service
     * and -Axsd options are present, the <service> section refers to the given XS schema instead of
     * containing one.  If the -Awsdl-interface option appears, the <interface> sections are in a
     * separate XML file with a name given by the option value, and the <service> section refers to
     * that file.  If the -Awsdl-interface option is absent, the <interface> sections are written
     * into the <service> file.
     *
     * -Awsdl-outputDir=...			Directory in which to write the XML data.
     * -Awsdl-unstableDir=			Directory in which to look for unstable data.
     * -Awsdl-name=...				Name for the WSDL <service> section (required with
     *					-Awsdl-service).
     * -Awsdl-namespace=...			Target namespace URN (typically, data types belong to
     *					this namespace or subsidiaries thereof).
     * -Awsdl-Nnamespace-prefix=...		Prefix used when referencing Namespace.
     * -Awsdl-compatible-with=...		1.2 is the only accepted value; it selects the older
     *					schema layout.
     * -Awsdl-service-location=...		Location URL for the service port (a default location
     *					is provided, but it would be a good idea to specify
     *					something more reasonable).
     * -Awsdl-show-internal=			true (display internal definitions) or false (hide them)
     * -Atwo-operations-for-task-methods=	true (emit both the plain and the task operation for
     *					each task method) or false (emit one operation per method)
     */
    public WSDLGenerator(AnnotationProcessorEnvironment env, EvdatixApf evdatixApf) {
        // The base constructor runs first, so the inherited fields assigned below and _messager,
        // used for the errors, are available.
        super(env, evdatixApf);
        // Use each option present to set a field
        for (String thisOption : env.getOptions().keySet()) {
            // Each option key is matched by prefix, and the text after the prefix is taken as its
            // value. A key that matches no branch is ignored. If two keys share a prefix, the one
            // iterated last sets the field.
            if (thisOption.startsWith(wsdlService)) {
                _wsdlServiceFilename = thisOption.substring(wsdlService.length());
            } else if (thisOption.startsWith(wsdlInterface)) {
                _wsdlInterfaceFilename = thisOption.substring(wsdlInterface.length());
            } else if (thisOption.startsWith(xsd)) {
                _xsdFilename = thisOption.substring(xsd.length());
            } else if (thisOption.startsWith(wsdlOutputDir)) {
                _outputDirPath = thisOption.substring(wsdlOutputDir.length());
            } else if (thisOption.startsWith(wsdlUnstableDir)) {
                _changingDirPath = thisOption.substring(wsdlUnstableDir.length());
            } else if (thisOption.startsWith(wsdlName)) {
                _serviceName = thisOption.substring(wsdlName.length());
            } else if (thisOption.startsWith(wsdlNamespace)) {
                _targetNamespace = thisOption.substring(wsdlNamespace.length());
            } else if (thisOption.startsWith(wsdlNamespacePrefix)) {
                _targetNSPrefix = thisOption.substring(wsdlNamespacePrefix.length());
            } else if (thisOption.startsWith(wsdlServiceLocation)) {
                _serviceLocation = thisOption.substring(wsdlServiceLocation.length());
            } else if (thisOption.startsWith(wsdlCompatibleWith)) {
                // Only "1.2" is accepted. It maps managed objects to xsd:string, drops the _this
                // parameter and the RuntimeFault from operations, clears _synthesizeArrayTypes and
                // array wrapping, imports the external autoprep schema, uses a single shared fault
                // message, and turns off the DynamicData base and type.
                String version = thisOption.substring(wsdlCompatibleWith.length());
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
                    // Any other value is reported and aborts construction. The message names the
                    // option without its '=', here -Awsdl-compatible-with.
                    final String optionName = wsdlCompatibleWith.substring(
                        0, wsdlCompatibleWith.length() - 1);
                    _messager.printError("Invalid value: " + version + " for " + optionName);
                    throw new InvalidOptionValueException(optionName, version);
                }
            } else if (thisOption.startsWith(wsdlShowInternal)) {
                // Boolean.parseBoolean is true only for "true", ignoring case, so any other value,
                // including an empty one, hides internal declarations.
                _hideInternalDecls = !Boolean.parseBoolean(
                    thisOption.substring(wsdlShowInternal.length()));
            } else if (thisOption.startsWith(twoOperationsForTaskMethods)) {
                // Any value other than "true", ignoring case, keeps one operation per method.
                _twoOperationsForTaskMethod = Boolean.parseBoolean(
                    thisOption.substring(twoOperationsForTaskMethods.length()));
            }
        }
        // Now make sure the option fields are consistent and sufficient
        if (_wsdlServiceFilename == null
            && _xsdFilename == null) {
            // Neither output file was requested, so there is nothing to write. The error text
            // names both options, but the exception carries only the first.
            String optionName1 = wsdlService.substring(0, wsdlService.length() - 1);
            String optionName2 = xsd.substring(0, xsd.length() - 1);
            _messager.printError("Options " + optionName1 + " and " + optionName2
                + " are both missing.  At least one must be specified.");
            throw new MissingRequiredOptionException(optionName1);
        }
        if (_wsdlServiceFilename != null
            && _serviceName == null) {
            // The service name is built into the portType, binding, service and port names, so a
            // service WSDL cannot be written without it.
            final String optionName = wsdlName.substring(0, wsdlName.length() - 1);
            _messager.printError("Required option " + optionName + " is missing");
            throw new MissingRequiredOptionException(optionName);
        }
        // We can't discover that we need these types simply by examining
        // property, parameter, and result types, so remember that we
        // conservatively need them.  If we don't really need them then
        // we won't generate them.
        _needMethodFaultType = _addRuntimeFaultToOPerations;
        // This is read after the option loop, so in 1.2 mode both stay false and
        // schemaTypeOrLocalizedMethodFaultReference never substitutes LocalizedMethodFault.
        _needRuntimeFaultType = _addRuntimeFaultToOPerations;
    }

    /**
     * Derives the namespace and prefix, validates the declarations, and then writes files. Nothing
     * is written if the collection pass or the conflict checks leave _errorCount above zero.
     */
    @Override
    public void process() {
        if (_targetNamespace == null) {
            // Without a -Awsdl-namespace option, the namespace comes from the target version's
            // effective namespace id. An empty id is reported at the position of the target
            // version's declaration.
            Version targetVersion = VersionUtil.getTargetVersion();
            _targetNamespace = _evdatixApf.getServiceUtil()
                .effectiveNamespaceId(targetVersion);
            if (_targetNamespace.isEmpty()) {
                _messager.printError(_env.getTypeDeclaration(targetVersion.getName())
                    .getPosition(), "The target version must have an @wsdlName annotation " +
                    "or some containing scope scope must have an @service annotation.");
            }
            // When internal declarations are shown, "internal" is put in front of the id, so id
            // abc becomes internalabc and later urn:internalabc.
            if (!_hideInternalDecls)
                _targetNamespace = "internal" + _targetNamespace;
        }
        // The prefix defaults to the bare id, taken before "urn:" is added at the next step, so
        // abc yields prefix abc and namespace urn:abc. An explicit -Awsdl-namespace value also
        // gets "urn:" prepended.
        if (_targetNSPrefix == null)
            _targetNSPrefix = _targetNamespace;
        _targetNamespace = "urn:" + _targetNamespace;
        // The count is reset here so that only errors from this pass and the conflict checks below
        // decide whether files are written.
        _errorCount = 0;
        // The conflict checks and the emitters run only after this pass has visited every
        // non-annotation type declaration.
        CheckAndCollectVisitor checkAndCollectVisitor = new CheckAndCollectVisitor();
        checkAndCollectVisitor.InitCheckAndCollectVisitor(sourceOrderComparator);
        for (TypeDeclaration td : _env.getTypeDeclarations()) {
            if (!(td instanceof AnnotationTypeDeclaration))
                td.accept(checkAndCollectVisitor);
        }
        checkForTypeNameConflicts();
        checkForMethodNameConflicts();
        if (_errorCount == 0) {
            // Dispatch on the file options. Xsd alone writes a bare schema. Service alone writes
            // one WSDL holding everything. Service plus interface splits the service and interface
            // sections into two files. Adding xsd to either moves the schema into its own file,
            // which the WSDL imports.
            if (_wsdlServiceFilename == null) {
                if (_xsdFilename != null) {
                    // A schema-only run still warns when operations were collected, because
                    // messages, port type and binding are written only into a WSDL file.
                    if (!_operations.isEmpty())
                        _messager.printWarning("Generating XML Schema (not WSDL) but EVDATIX contains methods");
                    generateSchema(_xsdFilename, _targetNSPrefix, _targetNamespace);
                }
            } else {
                if (_wsdlInterfaceFilename == null) {
                    if (_xsdFilename == null) {
                        generateServiceWSDL(_wsdlServiceFilename, null, null,
                                            _targetNSPrefix, _targetNamespace);
                    } else {
                        generateServiceWSDL(_wsdlServiceFilename, null, _xsdFilename,
                                            _targetNSPrefix, _targetNamespace);
                        generateSchema(_xsdFilename, _targetNSPrefix, _targetNamespace);
                    }
                } else {
                    if (_xsdFilename == null) {
                        generateServiceWSDL(_wsdlServiceFilename, _wsdlInterfaceFilename, null,
                                            _targetNSPrefix, _targetNamespace);
                        generateInterfaceWSDL(_wsdlInterfaceFilename, null,
                                              _targetNSPrefix, _targetNamespace);
                    } else {
                        generateServiceWSDL(_wsdlServiceFilename, _wsdlInterfaceFilename, _xsdFilename,
                                            _targetNSPrefix, _targetNamespace);
                        generateInterfaceWSDL(_wsdlInterfaceFilename, _xsdFilename,
                                              _targetNSPrefix, _targetNamespace);
                        generateSchema(_xsdFilename, _targetNSPrefix, _targetNamespace);
                    }
                }
            }
        }
    }

    /**
     * Writes the service WSDL. Without an interface file, the definitions element binds
     * targetNSPrefix and holds the types, messages, port type and binding inline. With one, it
     * takes targetNS + "Service" as its own namespace, binds the prefix "interface" to targetNS,
     * imports the interface file, and lets the port refer to the binding through that prefix.
     */
    private void generateServiceWSDL(String serviceWSDLFilename, String interfaceWSDLFilename,
                                     String schemaFilename, String targetNSPrefix, String targetNS) {
        // The level is shared state used by every writer, so it is reset per file. The check after
        // close catches any emit path whose indent and unindent calls do not pair up.
        _indentationLevel = 0;
        PrintWriter out = _evdatixApf.createTextFile(new File(_outputDirPath, serviceWSDLFilename));
        emitXMLDeclaration(out);
        emitCopyrightNotice(out);
        // Inline case: the target prefix is bound here, and the service section refers to the
        // binding through it.
        if (interfaceWSDLFilename == null) {
            emitDefinitionsStartTag(out, targetNSPrefix, targetNS, null, null, "http://schemas.xmlsoap.org/wsdl/", true, true, true);
            emitInterfaceSections(out, schemaFilename, targetNSPrefix, targetNS);
            emitServiceSection(out, targetNSPrefix);
        } else {
            // targetNSPrefix is null here, so no prefix is bound to the service's own namespace,
            // and the mime and xsd declarations are left out because this file holds no types.
            emitDefinitionsStartTag(out, null, targetNS + "Service", "interface", targetNS, "http://schemas.xmlsoap.org/wsdl/", false, true, false);
            emitIndentedLine(out, "<import location=\"%s\" namespace=\"%s\" />", interfaceWSDLFilename, targetNS);
            emitServiceSection(out, "interface");
        }
        emitDefinitionsEndTag(out);
        out.close();
        // A non-zero level means some section opened more levels than it closed. The file is
        // already closed by the time this is detected.
        if (_indentationLevel != 0)
            throw new IllegalStateException("non-zero indentation level");
    }

    /**
     * Writes the same interface sections as the inline service case, but in a file of their own,
     * with targetNS as the namespace so that the service file's import matches it.
     */
    private void generateInterfaceWSDL(String interfaceWSDLFilename, String schemaFilename,
                                       String targetNSPrefix, String targetNS) {
        _indentationLevel = 0;
        PrintWriter out = _evdatixApf.createTextFile(new File(_outputDirPath, interfaceWSDLFilename));
        emitXMLDeclaration(out);
        emitCopyrightNotice(out);
        emitDefinitionsStartTag(out, targetNSPrefix, targetNS, null, null, "http://schemas.xmlsoap.org/wsdl/", true, true, true);
        emitInterfaceSections(out, schemaFilename, targetNSPrefix, targetNS);
        emitDefinitionsEndTag(out);
        out.close();
        if (_indentationLevel != 0)
            throw new IllegalStateException("non-zero indentation level");
    }

    /**
     * Writes a standalone schema document. The same emitSchema output is embedded inside <types>
     * when no schema file is given.
     */
    private void generateSchema(String schemaFilename, String targetNSPrefix, String targetNS) {
        _indentationLevel = 0;
        PrintWriter out = _evdatixApf.createTextFile(new File(_outputDirPath, schemaFilename));
        emitXMLDeclaration(out);
        emitCopyrightNotice(out);
        emitSchema(out, targetNSPrefix, targetNS);
        out.close();
        if (_indentationLevel != 0)
            throw new IllegalStateException("non-zero indentation level");
    }

    private void emitXMLDeclaration(PrintWriter out) {
        emitIndentedLine(out, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
    }

    private void emitCopyrightNotice(PrintWriter out) {
        emitIndentedLine(out, "<!--");
        indent();
        // The year comes from the clock when the file is written, so the output differs from one
        // calendar year to the next.
        emitIndentedLine(out, "Copyright 2005-"
            + Calendar.getInstance().get(Calendar.YEAR) + " Example Corp.  All rights reserved.");
        unindent();
        emitIndentedLine(out, "-->");
    }

    /**
     * Writes the opening definitions tag with one namespace declaration per line, indented one
     * level, then '>' at the outer level. It leaves the indentation one level deeper for the body,
     * which emitDefinitionsEndTag undoes.
     */
    private void emitDefinitionsStartTag(PrintWriter out, String targetNSPrefix, String targetNS,
                                         String importNSPrefix, String importNS, String defaultNS,
                                         boolean mimeNS, boolean soapNS, boolean xsdNS) {
        emitIndentedLine(out, "<definitions targetNamespace=\"%s\"", targetNS);
        indent();
        emitIndentedLine(out, "xmlns=\"%s\"", defaultNS);
        if (mimeNS)
            emitIndentedLine(out, "xmlns:mime=\"http://schemas.xmlsoap.org/wsdl/mime/\"");
        if (soapNS)
            emitIndentedLine(out, "xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"");
        if (targetNSPrefix != null)
            emitIndentedLine(out, "xmlns:%s=\"%s\"", targetNSPrefix, targetNS);
        if (xsdNS)
            emitIndentedLine(out, "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
        // A null importNSPrefix with a non-null importNS binds the prefix "import". A null
        // importNS writes no import declaration at all.
        if (importNS != null) {
            if (importNSPrefix == null)
                emitIndentedLine(out, "xmlns:import=\"%s\"", importNS);
            else
                emitIndentedLine(out, "xmlns:%s=\"%s\"", importNSPrefix, importNS);
        }
        unindent();
        emitIndentedLine(out, ">");
        // This level stays open until emitDefinitionsEndTag, so every section written in between
        // sits one level inside definitions.
        indent();
    }

    private void emitDefinitionsEndTag(PrintWriter out) {
        unindent();
        emitIndentedLine(out, "</definitions>");
    }

    /**
     * Sections follow WSDL's order: types, messages, portType, binding. Each later section refers
     * by name to entries of the earlier ones.
     */
    private void emitInterfaceSections(PrintWriter out, String schemaFilename, String targetNSPrefix, String targetNS) {
        emitTypesSection(out, schemaFilename, targetNSPrefix, targetNS);
        emitMessages(out);
        emitPortTypeSection(out);
        emitBindingSection(out);
    }

    private void emitTypesSection(PrintWriter out, String schemaFilename, String targetNSPrefix, String targetNS) {
        emitIndentedLine(out, "<types>");
        indent();
        // With no schema file, the full schema is written inline. Otherwise a stub schema imports
        // targetNS from the schema file, using the xsd prefix declared on definitions.
        if (schemaFilename == null)
            emitSchema(out, targetNSPrefix, targetNS);
        else {
            emitIndentedLine(out, "<schema xmlns=\"http://www.w3.org/2001/XMLSchema\">");
            indent();
            emitIndentedLine(out, "<xsd:import namespace=\"%s\" schemaLocation=\"%s\" />", targetNS, schemaFilename);
            unindent();
            emitIndentedLine(out, "</schema>");
        }
        unindent();
        emitIndentedLine(out, "</types>");
    }

    /**
     * A fresh visitor per call means the single-fault flag inside it starts false for each WSDL
     * file written.
     */
    private void emitMessages(PrintWriter out) {
        GenerateMessagesVisitor generateMessagesVisitor = new GenerateMessagesVisitor();
        generateMessagesVisitor.InitGenerateMessagesVisitor(out);
        for (TypeDeclaration td : _env.getTypeDeclarations()) {
            if (!(td instanceof AnnotationTypeDeclaration))
                td.accept(generateMessagesVisitor);
        }
    }

    /**
     * Writes one <message> per operation direction and one per fault class. Message names are the
     * operation name plus RequestMsg or ResponseMsg, and their parts refer to the operation's
     * request and response elements. For operation Foo, FooRequestMsg refers to prefix:Foo and
     * FooResponseMsg to prefix:FooResponse.
     */
    private class GenerateMessagesVisitor extends SimpleDeclarationVisitor {
        private PrintWriter _out;

        // Set once the shared FaultMessage has been written in single-fault mode.
        private boolean _faultMessageEmitted;

        /**
         * Must be called before the visitor is accepted, since every emit here writes to _out.
         */
        public void InitGenerateMessagesVisitor(PrintWriter out) {
            this._out = out;
        }

        /**
         * Managed-object classes contribute request and response messages for their non-property
         * methods, and fault classes contribute a fault message. MethodFault and RuntimeFault are
         * skipped unless their need-flags are set, and other classes contribute nothing.
         */
        public void visitClassDeclaration(ClassDeclaration cd) {
            if (!shouldGenerateFor(cd, cd))
                return;
            if (classIsManagedObjectType(cd)) {
                for (MethodDeclaration md : sortedDeclarations(cd.getMethods(),
                                                               sourceOrderComparator)) {
                    if (shouldGenerateFor(md, cd)
                        && !methodIsProperty(md)) {
                        // In two-operation mode, every method gets the plain pair and a task
                        // method also gets the task pair, so a task method yields four messages in
                        // this mode and two otherwise.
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
            } else if (isFaultType(cd))
                if ((cd != _methodFaultDeclaration || _needMethodFaultType)
                    && (cd != _runtimeFaultDeclaration || _needRuntimeFaultType))
                    generateFaultMessageElement(cd);
        }

        public void visitEnumDeclaration(EnumDeclaration ed) {
            // No messages for enums.
        }

        /**
         * Every generated non-property method of a generated interface becomes an operation, under
         * the same per-method message rules as managed-object classes.
         */
        public void visitInterfaceDeclaration(InterfaceDeclaration id) {
            if (!shouldGenerateFor(id, id))
                return;
            for (MethodDeclaration md : sortedDeclarations(id.getMethods(),
                                                           sourceOrderComparator)) {
                if (shouldGenerateFor(md, id)
                    && !methodIsProperty(md)) {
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
        }

        /**
         * elementSuffix names the part element and messageSuffix names the message. The request
         * part uses the bare operation name, which GenerateTypesVisitor declares as the request
         * element.
         */
        private void generateMessageElement(MethodDeclaration md, String elementSuffix, String messageSuffix, boolean forTaskOperation) {
            String name = forTaskOperation ? wsdlTaskOperationName(md) :
                                             wsdlOperationName(md);
            // The name is wsdlTaskOperationName or wsdlOperationName, matching the choice made by
            // the port-type and binding visitors for the same flag.
            emitIndentedLine(_out, "<message name=\"%s%sMsg\">", name, messageSuffix);
            indent();
            emitIndentedLine(_out, "<part name=\"parameters\" element=\"%s:%s%s\" />", _targetNSPrefix, name, elementSuffix);
            unindent();
            emitIndentedLine(_out, "</message>");
        }

        /**
         * In multi-fault mode, each fault class Bar gets BarFaultMsg, whose part is the element
         * prefix:BarFault. In single-fault mode, the shared FaultMessage's part is the first fault
         * class's own element, which emitFaultTypeElementDecl declares without the Fault suffix.
         */
        public void generateFaultMessageElement(ClassDeclaration cd) {
            String name = schemaTypeName(cd);
            // In single-fault mode, only the first fault class writes the shared message,
            // FaultMessage.
            if (_singleFault) {
                if (_faultMessageEmitted)
                    return;
                _faultMessageEmitted = true;
                emitIndentedLine(_out, "<message name=\"FaultMessage\">");
            } else
                emitIndentedLine(_out, "<message name=\"%sFaultMsg\">", name);
            indent();
            if (_singleFault)
                emitIndentedLine(_out, "<part name=\"fault\" element=\"%s:%s\" />", _targetNSPrefix, name);
            else
                emitIndentedLine(_out, "<part name=\"fault\" element=\"%s:%sFault\" />", _targetNSPrefix, name);
            unindent();
            emitIndentedLine(_out, "</message>");
        }
    }

    /**
     * The portType is named after the service name plus PortType, and the binding refers back to
     * it under that name with the target prefix.
     */
    private void emitPortTypeSection(PrintWriter out) {
        emitIndentedLine(out, "<portType name=\"%sPortType\">", _serviceName);
        indent();
        GeneratePortTypeOperationsVisitor generatePortTypeOperationsVisitor =
            new GeneratePortTypeOperationsVisitor();
        generatePortTypeOperationsVisitor.InitGeneratePortTypeOperationsVisitor(out);
        for (TypeDeclaration td : _env.getTypeDeclarations()) {
            if (!(td instanceof AnnotationTypeDeclaration))
                td.accept(generatePortTypeOperationsVisitor);
        }
        unindent();
        emitIndentedLine(out, "</portType>");
    }

    /**
     * Writes one abstract operation per message pair, visiting methods in the same order and under
     * the same rules as GenerateMessagesVisitor, so the messages each input and output names have
     * been written.
     */
    private class GeneratePortTypeOperationsVisitor extends SimpleDeclarationVisitor {
        private PrintWriter _out;

        public void InitGeneratePortTypeOperationsVisitor(PrintWriter out) {
            this._out = out;
        }

        /**
         * Only managed-object classes have operations. Fault classes need no port-type entry of
         * their own, because operations name them in their <fault> children.
         */
        public void visitClassDeclaration(ClassDeclaration cd) {
            if (!shouldGenerateFor(cd, cd))
                return;
            if (classIsManagedObjectType(cd)) {
                for (MethodDeclaration md : sortedDeclarations(cd.getMethods(),
                                                               sourceOrderComparator))
                    if (shouldGenerateFor(md, cd)
                        && !methodIsProperty(md)) {
                        if (_twoOperationsForTaskMethod) {
                            generateOperationElement(md, false);
                            if (isTaskMethod(md))
                                generateOperationElement(md, true);
                        } else
                            generateOperationElement(md, isTaskMethod(md));
                    }
            }
        }

        public void visitEnumDeclaration(EnumDeclaration ed) {
            // No operations for enums.
        }

        public void visitInterfaceDeclaration(InterfaceDeclaration id) {
            if (!shouldGenerateFor(id, id))
                return;
            for (MethodDeclaration md : sortedDeclarations(id.getMethods(),
                                                           sourceOrderComparator))
                if (shouldGenerateFor(md, id)
                    && !methodIsProperty(md)) {
                    if (_twoOperationsForTaskMethod) {
                        generateOperationElement(md, false);
                        if (isTaskMethod(md))
                            generateOperationElement(md, true);
                    } else
                        generateOperationElement(md, isTaskMethod(md));
                }
        }

        /**
         * Input and output name the messages built from the same operation name, for example
         * prefix:FooRequestMsg and prefix:FooResponseMsg.
         */
        private void generateOperationElement(MethodDeclaration md, boolean forTaskOperation) {
            String name = forTaskOperation ? wsdlTaskOperationName(md) :
                                             wsdlOperationName(md);
            emitIndentedLine(_out, "<operation name=\"%s\">", name);
            indent();
            emitIndentedLine(_out, "<input message=\"%s:%sRequestMsg\" />", _targetNSPrefix, name);
            emitIndentedLine(_out, "<output message=\"%s:%sResponseMsg\" />", _targetNSPrefix, name);
            // Each thrown class type adds a fault named after its schema type plus Fault. Thrown
            // types that are not class types are skipped.
            Collection<ReferenceType> faults = md.getThrownTypes();
            for (ReferenceType rt : faults) {
                if (rt instanceof ClassType) {
                    ClassType ct = (ClassType) rt;
                    ClassDeclaration cd = ct.getDeclaration();
                    // In single-fault mode every fault points at the shared FaultMessage while
                    // keeping its own fault name, for example BarFault.
                    if (_singleFault)
                        emitIndentedLine(_out, "<fault name=\"%sFault\" message=\"%s:FaultMessage\"/>", schemaTypeName(cd), _targetNSPrefix, schemaTypeName(cd));
                    else
                        emitIndentedLine(_out, "<fault name=\"%sFault\" message=\"%s:%sFaultMsg\"/>", schemaTypeName(cd), _targetNSPrefix, schemaTypeName(cd));
                }
            }
            // RuntimeFault is added to every operation when the flag is on, whether or not it is
            // declared as thrown. Its message name follows the multi-fault pattern of type name
            // plus FaultMsg.
            if (_addRuntimeFaultToOPerations)
                emitIndentedLine(_out, "<fault name=\"RuntimeFault\" message=\"%s:RuntimeFaultFaultMsg\"/>", _targetNSPrefix);
            unindent();
            emitIndentedLine(_out, "</operation>");
        }
    }

    /**
     * Declares SOAP document style over HTTP, then one binding operation per port-type operation,
     * found by the same traversal.
     */
    private void emitBindingSection(PrintWriter out) {
        emitIndentedLine(out, "<binding name=\"%sBinding\" type=\"%s:%sPortType\">", _serviceName, _targetNSPrefix, _serviceName);
        indent();
        emitIndentedLine(out, "<soap:binding style=\"document\" %s", "transport=\"http://schemas.xmlsoap.org/soap/http\" />");
        GenerateBindingOperationsVisitor generateBindingOperationsVisitor = new GenerateBindingOperationsVisitor();
        generateBindingOperationsVisitor.InitGenerateBindingOperationsVisitor(out);
        for (TypeDeclaration td : _env.getTypeDeclarations()) {
            if (!(td instanceof AnnotationTypeDeclaration))
                td.accept(generateBindingOperationsVisitor);
        }
        unindent();
        emitIndentedLine(out, "</binding>");
    }

    /**
     * Mirrors GeneratePortTypeOperationsVisitor's traversal, so binding operations and port-type
     * operations correspond one to one by name.
     */
    private class GenerateBindingOperationsVisitor extends SimpleDeclarationVisitor {
        private PrintWriter _out;

        public void InitGenerateBindingOperationsVisitor(PrintWriter out) {
            this._out = out;
        }

        public void visitClassDeclaration(ClassDeclaration cd) {
            if (!shouldGenerateFor(cd, cd))
                return;
            if (classIsManagedObjectType(cd)) {
                for (MethodDeclaration md : sortedDeclarations(cd.getMethods(),
                                                               sourceOrderComparator))
                    if (shouldGenerateFor(md, cd)
                        && !methodIsProperty(md)) {
                        if (_twoOperationsForTaskMethod) {
                            generateOperationElement(md, false);
                            if (isTaskMethod(md))
                                generateOperationElement(md, true);
                        } else
                            generateOperationElement(md, isTaskMethod(md));
                    }
            }
        }

        public void visitEnumDeclaration(EnumDeclaration ed) {
            // No operations for enums.
        }

        public void visitInterfaceDeclaration(InterfaceDeclaration id) {
            if (!shouldGenerateFor(id, id))
                return;
            for (MethodDeclaration md : sortedDeclarations(id.getMethods(),
                                                           sourceOrderComparator))
                if (shouldGenerateFor(md, id)
                    && !methodIsProperty(md)) {
                    if (_twoOperationsForTaskMethod) {
                        generateOperationElement(md, false);
                        if (isTaskMethod(md))
                            generateOperationElement(md, true);
                    } else
                        generateOperationElement(md, isTaskMethod(md));
                }
        }

        /**
         * Each operation uses literal input and output bodies. Faults are repeated under the same
         * names as in the port type, so the binding covers each of them.
         */
        private void generateOperationElement(MethodDeclaration md, boolean forTaskOperation) {
            emitIndentedLine(_out, "<operation name=\"%s\">", forTaskOperation ? wsdlTaskOperationName(md) :
                                                                                 wsdlOperationName(md));
            indent();
            // The soapAction is the target namespace joined to the target version id with '/', so
            // urn:abc and v1 give urn:abc/v1. Without a version id it is empty.
            Version targetVersion = VersionUtil.getTargetVersion();
            String versionId = targetVersion.getVersionId();
            if (versionId == null)
                emitIndentedLine(_out, "<soap:operation soapAction=\"\" style=\"document\" />");
            else
                emitIndentedLine(_out, "<soap:operation soapAction=\"%s\" style=\"document\" />", _targetNamespace + "/" + versionId);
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
            Collection<ReferenceType> faults = md.getThrownTypes();
            for (ReferenceType rt : faults) {
                if (rt instanceof ClassType) {
                    ClassType ct = (ClassType) rt;
                    ClassDeclaration cd = ct.getDeclaration();
                    emitIndentedLine(_out, "<fault name=\"%sFault\">", schemaTypeName(cd));
                    indent();
                    emitIndentedLine(_out, "<soap:fault name=\"%sFault\" use=\"literal\" />",
                                     schemaTypeName(cd));
                    unindent();
                    emitIndentedLine(_out, "</fault>");
                }
            }
            // Kept in step with the port type, which also adds RuntimeFault under this flag.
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
    }

    /**
     * interfaceNSPrefix is the prefix under which the binding is visible: the target prefix when
     * the binding is inline, and "interface" when it is imported.
     */
    private void emitServiceSection(PrintWriter out, String interfaceNSPrefix) {
        emitIndentedLine(out, "<service name=\"%sService\">", _serviceName);
        indent();
        emitIndentedLine(out, "<port binding=\"%s:%sBinding\" name=\"%sPort\">", interfaceNSPrefix, _serviceName, _serviceName);
        indent();
        emitIndentedLine(out, "<soap:address location=\"%s\" />", _serviceLocation);
        unindent();
        emitIndentedLine(out, "</port>");
        unindent();
        emitIndentedLine(out, "</service>");
    }

    private void emitManagedObjectReferenceType(PrintWriter out) {
        // Emits the complexType for the ManagedObjectReference.
        emitIndentedLine(out, "<complexType name=\"ManagedObjectReference\">");
        indent();
        emitIndentedLine(out, "<simpleContent>");
        indent();
        emitIndentedLine(out, "<extension base=\"xsd:string\">");
        indent();
        // The reference is an xsd:string value carrying a string attribute named type.
        emitIndentedLine(out, "<attribute name=\"type\" type=\"xsd:string\"/>");
        // serverGuid is emitted only when internal declarations are shown and the target version
        // descends from evdatix.version.version1.
        if (!_hideInternalDecls
            && VersionUtil.isAncestorTargetVersion("evdatix.version.version1"))
            emitIndentedLine(out, "<attribute name=\"serverGuid\" type=\"xsd:string\" use=\"optional\"/>");
        unindent();
        emitIndentedLine(out, "</extension>");
        unindent();
        emitIndentedLine(out, "</simpleContent>");
        unindent();
        emitIndentedLine(out, "</complexType>");
    }

    /**
     * Writes a schema element. The types visitor runs first because it may clear
     * _emitDynamicDataType when it reaches the DynamicData class, and only then are the shared
     * built-in types appended as the flags require.
     */
    private void emitSchema(PrintWriter out, String targetNSPrefix, String targetNS) {
        emitIndentedLine(out, "<schema");
        indent();
        emitIndentedLine(out, "targetNamespace=\"%s\"", targetNS);
        emitIndentedLine(out, "xmlns=\"http://www.w3.org/2001/XMLSchema\"");
        emitIndentedLine(out, "xmlns:mime=\"http://schemas.xmlsoap.org/wsdl/mime/\"");
        emitIndentedLine(out, "xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"");
        emitIndentedLine(out, "xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\"");
        // The target prefix is bound here so that type references such as prefix:Bar inside the
        // schema resolve to targetNS.
        emitIndentedLine(out, "xmlns:%s=\"%s\"", targetNSPrefix, targetNS);
        emitIndentedLine(out, "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
        emitIndentedLine(out, "elementFormDefault=\"qualified\"");
        unindent();
        emitIndentedLine(out, ">");
        indent();
        // In 1.2 mode, an import of an external schema is written first. Its namespace and
        // location are fixed strings.
        if (_importAutoPrepTypes)
            emitIndentedLine(out, "<import namespace=\"urn:sysimage-vmware-com:autoprep1\" %s", "schemaLocation=\"autoprep-types.xsd\" />");
        GenerateTypesVisitor generateTypesVisitor = new GenerateTypesVisitor();
        generateTypesVisitor.InitGenerateTypesVisitor(out);
        for (TypeDeclaration td : _env.getTypeDeclarations()) {
            if (!(td instanceof AnnotationTypeDeclaration)) {
                td.accept(generateTypesVisitor);
            }
        }
        // The ManagedObjectReference type is written only when it is needed and managed objects
        // are not mapped to xsd:string.
        if (_needManagedObjectReferenceType && !_mapManagedObjectsToXsdString)
            emitManagedObjectReferenceType(out);
        // The DynamicData type holds an optional dynamicType string and any number of
        // DynamicProperty elements.
        if (_emitDynamicDataType) {
            emitIndentedLine(out, "<complexType name=\"DynamicData\">");
            indent();
            emitIndentedLine(out, "<sequence>");
            indent();
            emitIndentedLine(out, "<element name=\"dynamicType\" type=\"xsd:string\" %s", "minOccurs=\"0\" />");
            emitIndentedLine(out, "<element name=\"dynamicProperty\" type=\"%s:DynamicProperty\" minOccurs=\"0\" maxOccurs=\"unbounded\" />", _targetNSPrefix);
            unindent();
            emitIndentedLine(out, "</sequence>");
            unindent();
            emitIndentedLine(out, "</complexType>");
        }
        // Each built-in array wrapper is written at most once, under its flag. For example, the
        // string one yields complexType ArrayOfString with a repeated element string of type
        // xsd:string.
        if (_needStringArrayType)
            emitBuiltinArrayType(out, "ArrayOfString", "string", "xsd:string");
        if (_needAnyTypeArrayType)
            emitBuiltinArrayType(out, "ArrayOfAnyType", "anyType", "xsd:anyType");
        if (_needDateTimeArrayType)
            emitBuiltinArrayType(out, "ArrayOfDateTime", "dateTime", "xsd:dateTime");
        if (_needUriArrayType)
            emitBuiltinArrayType(out, "ArrayOfAnyURI", "anyURI", "xsd:anyURI");
        if (_needBinaryArrayType)
            emitBuiltinArrayType(out, "ArrayOfBase64Binary", "base64Binary", "xsd:base64Binary");
        // The ManagedObjectReference array holds plain strings in 1.2 mode and
        // prefix:ManagedObjectReference items otherwise.
        if (_needManagedObjectReferenceArrayType) {
            if (_mapManagedObjectsToXsdString)
                emitBuiltinArrayType(out, "ArrayOfManagedObjectReference", "string", "xsd:string");
            else
                emitBuiltinArrayType(out, "ArrayOfManagedObjectReference", "ManagedObjectReference", targetNSPrefix + ":ManagedObjectReference");
        }
        for (PrimitiveType t : _primitiveTypesNeedingArrayTypes) {
            String name = t.toString();
            // Each collected primitive gets its own wrapper. int, for instance, gives ArrayOfInt
            // with element int of the primitive's mapped schema type.
            emitBuiltinArrayType(out, "ArrayOf" + capitalize(name), name, schemaTypeReference(null, t));
        }
        Version targetVersion = VersionUtil.getTargetVersion();
        // Only a target version that is neither the default nor has a default
        // child declares the versionURI element.
        if (!VersionUtil.isDefault(targetVersion)
            && !VersionUtil.hasDefaultChild(targetVersion))
            emitIndentedLine(out, "<element name=\"versionURI\" type=\"xsd:string\" />");
        unindent();
        emitIndentedLine(out, "</schema>");
    }

    /**
     * Writes the body of the schema: request types and request and response elements for
     * operations, complex types for data and fault classes, simple types for enums, and per-type
     * array wrappers.
     */
    private class GenerateTypesVisitor extends SimpleDeclarationVisitor {
        private PrintWriter _out;

        public void InitGenerateTypesVisitor(PrintWriter out) {
            this._out = out;
        }

        /**
         * Managed-object classes yield only operation declarations. Other classes become complex
         * types, except MethodFault and RuntimeFault when they are not needed and the declarations
         * held in _dataObjectDeclaration and _managedObjectReferenceDeclaration.
         */
        public void visitClassDeclaration(ClassDeclaration cd) {
            if (!shouldGenerateFor(cd, cd))
                return;
            if (classIsManagedObjectType(cd)) {
                // Sort the fields and methods
                SortedSet<MemberDeclaration> fieldsAndMethods =
                    new TreeSet<MemberDeclaration>(sourceOrderComparator);
                // Fields and methods are merged into one source-ordered set. A TreeSet keeps only
                // one of any members the comparator ranks as equal.
                fieldsAndMethods.addAll(cd.getFields());
                fieldsAndMethods.addAll(cd.getMethods());
                // Emit the XML element declarations and type definitions
                for (MemberDeclaration md : fieldsAndMethods) {
                    if (shouldGenerateFor(md, cd))
                        md.accept(new SimpleDeclarationVisitor() {
                            public void visitFieldDeclaration(FieldDeclaration fd) {
                                // Fields of managed objects produce no schema declarations.
                            }

                            public void visitMethodDeclaration(MethodDeclaration md) {
                                if (!methodIsProperty(md)) {
                                    // The request type is written once per method under the plain
                                    // operation name, and both the plain and the task elements
                                    // refer to it.
                                    emitMethodRequestType(md);
                                    if (_twoOperationsForTaskMethod) {
                                        emitMethodRequestAndResponse(md, false);
                                        if (isTaskMethod(md))
                                            emitMethodRequestAndResponse(md, true);
                                    } else
                                        emitMethodRequestAndResponse(md, isTaskMethod(md));
                                }
                            }
                        });
                }
            } else if ((cd != _methodFaultDeclaration || _needMethodFaultType)
                       && (cd != _runtimeFaultDeclaration || _needRuntimeFaultType)
                       && cd != _dataObjectDeclaration && cd != _managedObjectReferenceDeclaration) {
                // The complexType is named after the class's schema type name, which the array
                // wrapper and fault element below also use.
                emitIndentedLine(_out, "<complexType name=\"%s\">", schemaTypeName(cd));
                indent();
                ClassType base = cd.getSuperclass();
                // needsExtension starts false for DynamicArray and DynamicProperty and is then
                // cleared for DynamicData and MethodFault, so those four types are written as
                // plain sequences.
                boolean needsExtension = ((cd != _dynamicArrayDeclaration)
                               && (cd != _dynamicPropertyDeclaration));
                if (cd == _dynamicDataDeclaration) {
                    needsExtension = false;
                    // Writing the DynamicData class here stops emitSchema from appending its own
                    // DynamicData type, so the name is declared only once.
                    _emitDynamicDataType = false;
                } else if (cd == _methodFaultDeclaration) {
                    needsExtension = false;
                }
                if (needsExtension
                    && _extendDynamicDataType) {
                    emitIndentedLine(_out, "<complexContent>");
                    indent();
                    // If this class directly extends Object then our base is DynamicData.
                    // With a single fault message, faults also extend DynamicData.
                    String baseName;
                    // The base is chosen in order. A superclass of Object, or a fault in
                    // single-fault mode, gives DynamicData. RuntimeFault gives MethodFault.
                    // Anything else gives its superclass's reference, so class B extends A yields
                    // the prefix plus A's schema type name.
                    if (_objectMirror.equals(base)
                        || (isFaultType(cd) && _singleFault))
                        baseName = _targetNSPrefix + ":DynamicData";
                    else if (cd == _runtimeFaultDeclaration)
                        baseName = _targetNSPrefix + ":MethodFault";
                    else
                        baseName = schemaTypeReference(null, base);
                    // The extension and complexContent opened here add two indentation levels,
                    // which the closing block below removes under the same condition.
                    emitIndentedLine(_out, "<extension base=\"%s\">", baseName);
                    indent();
                }
                emitIndentedLine(_out, "<sequence>");
                indent();
                // Sort the fields and methods
                SortedSet<MemberDeclaration> fieldsAndMethods =
                    new TreeSet<MemberDeclaration>(sourceOrderComparator);
                // MethodFault gets no extension, so DynamicData's properties
                // are inlined into it.
                if (cd == _methodFaultDeclaration) {
                    // MethodFault has no extension, so DynamicData's members are merged into its
                    // own set. This relies on _dynamicDataDeclaration being set whenever
                    // MethodFault is generated.
                    fieldsAndMethods.addAll(_dynamicDataDeclaration.getFields());
                    fieldsAndMethods.addAll(_dynamicDataDeclaration.getMethods());
                }
                fieldsAndMethods.addAll(cd.getFields());
                fieldsAndMethods.addAll(cd.getMethods());
                // Emit the XML element declarations and type definitions
                for (MemberDeclaration md : fieldsAndMethods) {
                    if (shouldGenerateFor(md, cd))
                        md.accept(new SimpleDeclarationVisitor() {
                            public void visitFieldDeclaration(FieldDeclaration fd) {
                                // Fields marked by EvdatixApf.shouldSkip are left out. Property
                                // methods contribute elements typed by their return type.
                                if (EvdatixApf.shouldSkip(fd))
                                    return;
                                emitPropertyElementDecl(fd, cd, fd.getType());
                            }

                            public void visitMethodDeclaration(MethodDeclaration md) {
                                if (methodIsProperty(md))
                                    emitPropertyElementDecl(md, cd, md.getReturnType());
                            }
                        });
                }
                unindent();
                emitIndentedLine(_out, "</sequence>");
                // Closes extension and complexContent under the same condition that opened them,
                // keeping the nesting and the indentation balanced.
                if (needsExtension
                    && _extendDynamicDataType) {
                    unindent();
                    emitIndentedLine(_out, "</extension>");
                    unindent();
                    emitIndentedLine(_out, "</complexContent>");
                }
                unindent();
                emitIndentedLine(_out, "</complexType>");
                // The array wrapper and the fault element come after the complexType they refer
                // to.
                emitArrayType(cd);
                if (isFaultType(cd))
                    emitFaultTypeElementDecl(cd);
            }
        }

        /**
         * Each enum becomes a restriction of xsd:string listing its generated constants in source
         * order, under their evdatix names, followed by its array wrapper if one is needed.
         */
        public void visitEnumDeclaration(EnumDeclaration ed) {
            if (!shouldGenerateFor(ed, ed))
                return;
            emitIndentedLine(_out, "<simpleType name=\"%s\">", schemaTypeName(ed));
            indent();
            emitIndentedLine(_out, "<restriction base=\"xsd:string\">");
            indent();
            for (EnumConstantDeclaration ecd :
                     sortedDeclarations(ed.getEnumConstants(), sourceOrderComparator))
                if (shouldGenerateFor(ecd, ed))
                    emitIndentedLine(_out, "<enumeration value=\"%s\" />", evdatixName(ecd));
            unindent();
            emitIndentedLine(_out, "</restriction>");
            unindent();
            emitIndentedLine(_out, "</simpleType>");
            emitArrayType(ed);
        }

        /**
         * Interfaces produce the same operation declarations as managed-object classes.
         */
        public void visitInterfaceDeclaration(InterfaceDeclaration id) {
            if (!shouldGenerateFor(id, id))
                return;
            for (MethodDeclaration md : sortedDeclarations(id.getMethods(),
                                                           sourceOrderComparator))
                if (shouldGenerateFor(md, id)
                    && !methodIsProperty(md)) {
                    emitMethodRequestType(md);
                    if (_twoOperationsForTaskMethod) {
                        emitMethodRequestAndResponse(md, false);
                        if (isTaskMethod(md))
                            emitMethodRequestAndResponse(md, true);
                    } else
                        emitMethodRequestAndResponse(md, isTaskMethod(md));
                }
        }

        /**
         * Single-fault mode names the element after the type itself, which is what the shared
         * FaultMessage's part refers to. Otherwise the element is the type name plus Fault, so Bar
         * gives element BarFault of type prefix:Bar.
         */
        public void emitFaultTypeElementDecl(ClassDeclaration cd) {
            if (_singleFault)
                emitIndentedLine(_out, "<element name=\"%s\" type=\"%s:%s\"/>",
                    schemaTypeName(cd), _targetNSPrefix, schemaTypeName(cd));
            else
                emitIndentedLine(_out, "<element name=\"%sFault\" type=\"%s:%s\"/>",
                    schemaTypeName(cd), _targetNSPrefix, schemaTypeName(cd));
        }

        private void emitPropertyElementDecl(MemberDeclaration md, TypeDeclaration context, TypeMirror type) {
            String typeName = schemaTypeOrLocalizedMethodFaultReference(md, type);
            emitIndentation(_out);
            emitFormattedString(_out, "<element name=\"%s\" type=\"%s\"", evdatixName(md), typeName);
            int minOccurs = minOccurs(md);
            // Properties declared in a version that is neither the default nor
            // has a default child are optional.
            Version version = _evdatixApf.getDeclarationVersion(md, context);
            // A member declared in a version that is neither the default nor has a default child
            // is forced to minOccurs 0, even without @optional.
            if (version != null
                && !VersionUtil.isDefault(version)
                && !VersionUtil.hasDefaultChild(version))
                minOccurs = 0;
            if (minOccurs != 1)
                emitFormattedString(_out, " minOccurs=\"%d\"", minOccurs);
            int maxOccurs = maxOccurs(type);
            if (maxOccurs == -1)
                emitString(_out, " maxOccurs=\"unbounded\"");
            else if (maxOccurs != 1)
                emitFormattedString(_out, " maxOccurs=\"%d\"", maxOccurs);
            emitString(_out, " />");
            emitNewline(_out);
        }

        /**
         * Written only for declared types recorded in _declaredTypesNeedingArrayTypes. Bar gives
         * ArrayOfBar, with a repeated element Bar of type prefix:Bar.
         */
        private void emitArrayType(TypeDeclaration td) {
            if (_declaredTypesNeedingArrayTypes.contains(td)) {
                String name = schemaTypeName(td);
                emitIndentedLine(_out, "<complexType name=\"ArrayOf%s\">", name);
                indent();
                emitIndentedLine(_out, "<sequence>");
                indent();
                emitIndentedLine(_out, "<element name=\"%s\" type=\"%s:%s\" minOccurs=\"0\" %s", name, _targetNSPrefix, name, "maxOccurs=\"unbounded\" />");
                unindent();
                emitIndentedLine(_out, "</sequence>");
                unindent();
                emitIndentedLine(_out, "</complexType>");
            }
        }

        /**
         * With no parameters and no _this, the request type is an empty complexType. Otherwise
         * _this comes first, then each generated parameter in declaration order.
         */
        private void emitMethodRequestType(MethodDeclaration md) {
            String name = wsdlOperationName(md);
            Collection<ParameterDeclaration> params = md.getParameters();
            if (params.isEmpty()
                && !_addThisParameterToOperations)
                emitIndentedLine(_out, "<complexType name=\"%sRequestType\" />", name);
            else {
                emitIndentedLine(_out, "<complexType name=\"%sRequestType\">", name);
                indent();
                emitIndentedLine(_out, "<sequence>");
                indent();
                if (_addThisParameterToOperations)
                    emitThisElementDecl();
                // Parameters are filtered with the method's declaring type as their context.
                TypeDeclaration context = md.getDeclaringType();
                for (ParameterDeclaration pd : params) {
                    if (shouldGenerateFor(pd, context))
                        emitParameterElementDecl(pd);
                }
                unindent();
                emitIndentedLine(_out, "</sequence>");
                unindent();
                emitIndentedLine(_out, "</complexType>");
            }
        }

        /**
         * Element names follow the chosen operation name, but the request element always refers to
         * the plain operation's request type. The response holds a ManagedObjectReference
         * returnval for the task form, is empty for void, and otherwise holds one returnval
         * element.
         */
        private void emitMethodRequestAndResponse(MethodDeclaration md, boolean forTaskOperation) {
            String name = forTaskOperation ? wsdlTaskOperationName(md) :
                                             wsdlOperationName(md);
            emitIndentedLine(_out, "<element name=\"%s\"  type=\"%s:%sRequestType\" />", name, _targetNSPrefix, wsdlOperationName(md));
            emitIndentedLine(_out, "<element name=\"%sResponse\">", name);
            indent();
            TypeMirror returnType = md.getReturnType();
            // The task form applies only when the method is a task method and the task operation
            // was asked for. The plain operation of a task method falls through to its real return
            // type.
            if (isTaskMethod(md) && forTaskOperation) {
                emitIndentedLine(_out, "<complexType>");
                indent();
                emitIndentedLine(_out, "<sequence>");
                indent();
                emitIndentedLine(_out, "<element name=\"returnval\" type=\"%s:ManagedObjectReference\" />", _targetNSPrefix);
                unindent();
                emitIndentedLine(_out, "</sequence>");
                unindent();
                emitIndentedLine(_out, "</complexType>");
            } else if (returnType instanceof VoidType)
                emitIndentedLine(_out, "<complexType />");
            else {
                emitIndentedLine(_out, "<complexType>");
                indent();
                emitIndentedLine(_out, "<sequence>");
                indent();
                int minOccurs = minOccurs(md);
                int maxOccurs = maxOccurs(returnType);
                // With array wrapping on, an array result becomes a single returnval of an ArrayOf
                // type instead of a repeated element. Only array types give maxOccurs -1, so the
                // cast holds.
                if (maxOccurs == -1
                    && _wrapArrayTypeParameters) {
                    TypeMirror componentType = ((ArrayType) returnType).getComponentType();
                    emitIndentedLine(_out, "<element name=\"returnval\" type=\"%s\" />",
                                     schemaArrayTypeReference(componentType));
                } else {
                    // Unwrapped results use the same bounds rules as properties, without the
                    // version adjustment. An @optional int result, for example, gives
                    // minOccurs="0".
                    String typeName = schemaTypeOrLocalizedMethodFaultReference(md, returnType);
                    emitIndentation(_out);
                    emitFormattedString(_out, "<element name=\"returnval\" type=\"%s\"", typeName);
                    if (minOccurs != 1)
                        emitFormattedString(_out, " minOccurs=\"%d\"", minOccurs);
                    if (maxOccurs == -1)
                        emitString(_out, " maxOccurs=\"unbounded\"");
                    else if (maxOccurs != 1)
                        emitFormattedString(_out, " maxOccurs=\"%d\"", maxOccurs);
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
        }

        /**
         * _this comes first when _addThisParameterToOperations is set. Its type follows the
         * managed-object mapping.
         */
        private void emitThisElementDecl() {
            if (_mapManagedObjectsToXsdString)
                emitIndentedLine(_out, "<element name=\"_this\" type=\"xsd:string\" />");
            else
                emitIndentedLine(_out, "<element name=\"_this\" type=\"%s:ManagedObjectReference\" />", _targetNSPrefix);
        }

        private void emitParameterElementDecl(ParameterDeclaration pd) {
            TypeMirror type = pd.getType();
            int minOccurs = minOccurs(pd);
            int maxOccurs = maxOccurs(type);
            if (maxOccurs == -1
                && _wrapArrayTypeParameters) {
                TypeMirror componentType = ((ArrayType) type).getComponentType();
                emitIndentedLine(_out, "<element name=\"%s\" type=\"%s\" />", evdatixName(pd),
                                 schemaArrayTypeReference(componentType));
            } else {
                String typeName = schemaTypeOrLocalizedMethodFaultReference(pd, type);
                emitIndentation(_out);
                emitFormattedString(_out, "<element name=\"%s\" type=\"%s\"",
                                    evdatixName(pd), typeName);
                if (minOccurs != 1)
                    emitFormattedString(_out, " minOccurs=\"%d\"", minOccurs);
                if (maxOccurs == -1)
                    emitString(_out, " maxOccurs=\"unbounded\"");
                else if (maxOccurs != 1)
                    emitFormattedString(_out, " maxOccurs=\"%d\"", maxOccurs);
                emitString(_out, " />");
                emitNewline(_out);
            }
        }
    }

    /**
     * Helper for fixed-name wrappers: a sequence of zero or more elementName items of type
     * elementType.
     */
    private void emitBuiltinArrayType(PrintWriter out, String typeName, String elementName, String elementType) {
        emitIndentedLine(out, "<complexType name=\"%s\">", typeName);
        indent();
        emitIndentedLine(out, "<sequence>");
        indent();
        emitIndentedLine(out, "<element name=\"%s\" type=\"%s\" %s", elementName, elementType, "minOccurs=\"0\" maxOccurs=\"unbounded\" />");
        unindent();
        emitIndentedLine(out, "</sequence>");
        unindent();
        emitIndentedLine(out, "</complexType>");
    }

    private String schemaTypeReference(Declaration d, TypeMirror type) {
        if (d != null
            && d.getAnnotation(link.class) != null)
            return "xsd:string";
        class ConvertToSchemaTypeVisitor extends SimpleTypeVisitor {
            // The schema type reference for the visited type.
            String _result = null;

            public void visitPrimitiveType(PrimitiveType t) {
                // Primitive kinds go through the inherited kind-to-schema map, and a kind that is
                // not in the map gives null.
                _result = _primitiveTypeMap.get(t.getKind());
            }

            public void visitClassType(ClassType t) {
                ClassDeclaration cd = t.getDeclaration();
                // Built-in mappings
                if (_stringMirror.equals(t))
                    _result = "xsd:string";
                else if (_anyMirror.equals(t))
                    _result = "xsd:anyType";
                else if (_managedObjectMirror.equals(t)) {
                    // The managed-object base type and every managed-object class become
                    // references, or plain strings in 1.2 mode.
                    if (_mapManagedObjectsToXsdString)
                        _result = "xsd:string";
                    else
                        _result = _targetNSPrefix + ":ManagedObjectReference";
                } else if (_dateTimeMirror.equals(t))
                    _result = "xsd:dateTime";
                else if (_propertyPathMirror.equals(t))
                    _result = "xsd:string";
                else if (_typeNameMirror.equals(t))
                    _result = "xsd:string";
                else if (_methodNameMirror.equals(t))
                    _result = "xsd:string";
                else if (_uriMirror.equals(t))
                    _result = "xsd:anyURI";
                else if (_binaryMirror.equals(t))
                    _result = "xsd:base64Binary";
                else if (classIsManagedObjectType(cd)) {
                    if (_mapManagedObjectsToXsdString)
                        _result = "xsd:string";
                    else
                        _result = _targetNSPrefix + ":ManagedObjectReference";
                } else
                    _result = _targetNSPrefix + ':' + schemaTypeName(cd);
            }

            /**
             * Enums refer to their simple type by prefix and schema type name.
             */
            public void visitEnumType(EnumType t) {
                _result = _targetNSPrefix + ':' + schemaTypeName(t.getDeclaration());
            }

            /**
             * Every interface type is treated as a managed-object reference, whatever interface it
             * is.
             */
            public void visitInterfaceType(InterfaceType t) {
                if (_mapManagedObjectsToXsdString)
                    _result = "xsd:string";
                else
                    _result = _targetNSPrefix + ":ManagedObjectReference";
            }

            // Declared type for an array variable is the array mirror itself,
            // from which we want to extract the component type (which maps
            // easily to the corresponding element type).
            public void visitArrayType(ArrayType t) {
                // Only the component is mapped, recursively, so both int[] and int[][] give the
                // int mapping. Callers write repetition as maxOccurs.
                t.getComponentType().accept(this);
            }
        }
        ConvertToSchemaTypeVisitor visitor = new ConvertToSchemaTypeVisitor();
        type.accept(visitor);
        return visitor._result;
    }

    /**
     * Wraps schemaTypeReference for fault types when _needMethodFaultType is set. MethodFault, or
     * an array of it, becomes prefix:LocalizedMethodFault, except in members of
     * LocalizedMethodFault itself, which get prefix:MethodFault. Any other fault type is reported
     * and yields null.
     */
    private String schemaTypeOrLocalizedMethodFaultReference(Declaration d, TypeMirror type) {
        String schemaTypeName = schemaTypeReference(d, type);
        // The array is unwrapped only for the fault check. The reference already computed keeps
        // the component mapping.
        if (type instanceof ArrayType)
            type = ((ArrayType) type).getComponentType();
        if (type instanceof ClassType) {
            ClassDeclaration cd = ((ClassType) type ).getDeclaration();
            if (_needMethodFaultType
                && isFaultType(cd)) {
                if (cd == _methodFaultDeclaration) {
                    String typeName = "LocalizedMethodFault";
                    if (d instanceof MemberDeclaration) {
                        TypeDeclaration declaringType = ((MemberDeclaration) d).getDeclaringType();
                        if (declaringType == _localizedMethodFaultDeclaration)
                            typeName = "MethodFault";
                    }
                    schemaTypeName = _targetNSPrefix + ':' + typeName;
                } else {
                    _messager.printError(d.getPosition(), "Properties, parameters, and method results whose type is a fault that is not MethodFault are not supported");
                    schemaTypeName = null;
                }
            }
        }
        return schemaTypeName;
    }

    private String schemaArrayTypeReference(TypeMirror type) {
        // The buffer starts with the prefix, and the type name is appended after it, so index n,
        // the prefix length, is the type name's first character.
        StringBuilder b = new StringBuilder(_targetNSPrefix);
        if (type instanceof DeclaredType) {
            TypeDeclaration td = ((DeclaredType) type).getDeclaration();
            // Known built-in mirrors map to fixed wrapper names. The three string-like mirrors
            // share ArrayOfString.
            if (_anyMirror.equals(type))
                return _targetNSPrefix + ":ArrayOfAnyType";
            if (_managedObjectMirror.equals(type))
                return _targetNSPrefix + ":ArrayOfManagedObjectReference";
            if (_dateTimeMirror.equals(type))
                return _targetNSPrefix + ":ArrayOfDateTime";
            if (_propertyPathMirror.equals(type))
                return _targetNSPrefix + ":ArrayOfString";
            if (_typeNameMirror.equals(type))
                return _targetNSPrefix + ":ArrayOfString";
            if (_methodNameMirror.equals(type))
                return _targetNSPrefix + ":ArrayOfString";
            if (_uriMirror.equals(type))
                return _targetNSPrefix + ":ArrayOfAnyURI";
            if (_binaryMirror.equals(type))
                return _targetNSPrefix + ":ArrayOfBase64Binary";
            // Classes annotated @managed and every interface map to the ManagedObjectReference
            // array.
            if (td.getAnnotation(managed.class) != null
                || td instanceof InterfaceDeclaration)
                return _targetNSPrefix + ":ArrayOfManagedObjectReference";
            else
                b.append(schemaTypeName(td));
        } else
            b.append(type.toString());
        // Capitalize first character of the element type name.
        int n = _targetNSPrefix.length();
        // For prefix abc and int, b is abcint. Position 3 becomes I, giving abcInt, and then
        // :ArrayOf is inserted at 3, giving abc:ArrayOfInt. Capitalizing before inserting keeps n
        // pointing at the type name.
        b.setCharAt(n, Character.toUpperCase(b.charAt(n)));
        b.insert(n, ":ArrayOf");
        return b.toString();
    }

    private static int minOccurs(Declaration d) {
        if (d.getAnnotation(optional.class) != null)
            return 0;
        else
            return 1;
    }

    /**
     * -1 stands for unbounded and is returned only for arrays. Callers write it as
     * maxOccurs="unbounded" and use it to spot arrays for wrapping.
     */
    private static int maxOccurs(TypeMirror type) {
        if (type instanceof ArrayType)
            return -1;
        else
            return 1;
    }
}
