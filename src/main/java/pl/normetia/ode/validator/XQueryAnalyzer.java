package pl.normetia.ode.validator;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.pattern.CombinedNodeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.ItemTypeFactory;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.TypeHierarchy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ode.bpel.compiler.api.CompilationException;
import org.apache.ode.bpel.compiler.api.CompilationMessage;
import org.apache.ode.bpel.compiler.api.CompilerContext;
import org.apache.ode.bpel.compiler.api.SourceLocation;
import org.apache.ode.bpel.o.OElementVarType;
import org.apache.ode.bpel.o.OVarType;
import org.apache.ode.bpel.o.OXsdTypeVarType;

/**
 * Wraps a schema-aware Saxon processor that holds the compiler context's schemas plus the bundled
 * ode-validator.xsd. It compiles generated queries to infer their static item type and checks
 * whether one type can be assigned to another.
 */
public class XQueryAnalyzer {

    private static final Log __log = LogFactory.getLog(XQueryAnalyzer.class);

    private Configuration config;
    private Processor processor;
    /**
     * Maps a target namespace to the URIs of the schemas declaring it. Filled by init and read by
     * Validator to write import schema.
     */
    public Map<String, List<URI>> schemaNamespaces;

    /**
     * Returns null when the schema has no targetNamespace attribute, because the query then yields
     * an empty sequence.
     */
    private String getSchemaTNS(XdmItem schema) throws SaxonApiException {
        XQueryEvaluator e = processor.newXQueryCompiler()
                .compile("declare namespace xsd = \"http://www.w3.org/2001/XMLSchema\"; xsd:string(xsd:schema/@targetNamespace)")
                .load();
        e.setContextItem(schema);
        XdmValue v = e.evaluate();
        if (v instanceof XdmEmptySequence) {
            return null;
        }
        return v.toString();
    }

    private XdmNode buildXdmNode(Source s, URI baseURI) throws SaxonApiException {
        DocumentBuilder builder = processor.newDocumentBuilder();
        builder.setBaseURI(baseURI);
        return builder.build(s);
    }

    public void init(CompilerContext compilerContext) throws Exception {

        // true requests a schema-aware processor, which import schema and validate in the
        // generated queries need.
        processor = new Processor(true);

        Configuration underlyingConfig = processor.getUnderlyingConfiguration();
        underlyingConfig.displayLicenseMessage();
        underlyingConfig.setValidationWarnings(true);
        // None of these handlers throw, so schema loading goes on after errors. Fatal errors whose
        // message contains "Duplicate" are not logged at all.
        underlyingConfig.setErrorListener(new ErrorListener() {

            @Override
            public void error(TransformerException exception) throws TransformerException {

                __log.error(exception);

            }

            @Override
            public void fatalError(TransformerException exception) throws TransformerException {

                if (!exception.getMessage().contains("Duplicate")) {

                    __log.fatal(exception);
                }

            }

            @Override
            public void warning(TransformerException exception) throws TransformerException {

                __log.warn(exception);

            }

        });

        __log.debug("schemaSourcesURIs " + compilerContext.getSchemaSources().keySet());

        schemaNamespaces = new HashMap<String, List<URI>>();
        URI baseURI = compilerContext.getBaseResourceURI();
        Map<URI, Source> odeSchemaSources = compilerContext.getSchemaSources();
        Map<URI, XdmNode> schemaSources = new HashMap<URI, XdmNode>();

        for (URI uri : odeSchemaSources.keySet()) {

            // A relative schema URI gets the process base URI as its base for resolving its own
            // includes.
            schemaSources.put(uri, buildXdmNode(odeSchemaSources.get(uri), uri.isAbsolute() ? uri : baseURI));

        }

        schemaSources.put(URI.create("ode-validator.xsd"),
                buildXdmNode(new StreamSource(getClass().getResourceAsStream("/ode-validator.xsd")), baseURI));

        for (URI uri : schemaSources.keySet()) {

            XdmNode schema = schemaSources.get(uri);

            String tns = getSchemaTNS(schema);

            __log.debug("Schema URI: " + uri + " tns: " + tns);
            // A schema Saxon rejects is only warned about. Its namespace stays out of
            // schemaNamespaces, so queries just declare the namespace.
            try {

                underlyingConfig.addSchemaSource(schema.asSource());
                __log.debug("schema contents: " + schema);

                if (tns != null) {
                    List<URI> namespaceUris = schemaNamespaces.get(tns);
                    if (namespaceUris == null) {
                        namespaceUris = new ArrayList<URI>();
                        schemaNamespaces.put(tns, namespaceUris);
                    }
                    namespaceUris.add(uri);
                }

            } catch (Exception e) {
                __log.warn("Can't load schema " + uri + " due to " + e);
            }
        }

    }

    /**
     * xsd types become element(*, T) tests. Element types whose namespace URI contains "database"
     * become item(), and all others schema-element(E). Any other type gives null, meaning no
     * required context type.
     */
    ItemType resolveType(ItemTypeFactory itf, OVarType t) throws SaxonApiException {

        if (t instanceof OXsdTypeVarType) {

            return itf.getElementTest(null, new QName(((OXsdTypeVarType) t).xsdType), false).getUnderlyingItemType();
        } else if (t instanceof OElementVarType) {

            OElementVarType e = (OElementVarType) t;
            if (e.elementType.getNamespaceURI().contains("database"))
                return AnyItemType.getInstance();
            else
                return itf.getSchemaElementTest(new QName(e.elementType)).getUnderlyingItemType();

        } else
            return null;

    }

    public Object analyze(String query, URI baseResourceURI, SourceLocation sourceLocation, OVarType rootNodeType)
            throws CompilationException {

        Object resultType = null;

        // Copied for each query so that this query's error listener does not replace the shared
        // one set in init.
        config = processor.getUnderlyingConfiguration().copy();
        config.setHostLanguage(Configuration.XQUERY);
        final List<Object> errors = new ArrayList<Object>();

        config.setErrorListener(new ErrorListener() {

            @Override
            public void error(TransformerException exception) throws TransformerException {
                errors.add(exception);
            }

            @Override
            public void fatalError(TransformerException exception) throws TransformerException {
                errors.add(exception);

            }

            // Warnings are collected too, so any warning fails the compile.
            @Override
            public void warning(TransformerException exception) throws TransformerException {
                errors.add(exception);

            }

        });

        StaticQueryContext staticEnv = new StaticQueryContext(config);

        try {
            ItemTypeFactory itf = new ItemTypeFactory(processor);

            ItemType contextType = resolveType(itf, rootNodeType);
            __log.debug("resolved context item type " + contextType);
            staticEnv.setRequiredContextItemType(contextType);
            staticEnv.setBaseURI(baseResourceURI.toString());

            XQueryExpression compiled = staticEnv.compileQuery(query);
            // Only the item type is kept; cardinality is not.
            resultType = compiled.getExpression().getItemType(config.getTypeHierarchy());

        } catch (XPathException err) {

            // line stays -1 and module stays null when the error has no locator.
            int line = -1;
            String module = null;
            if (err.getLocator() != null) {
                line = err.getLocator().getLineNumber();
                module = err.getLocator().getSystemId();
            }
            errors.add("line " + line + " module " + module + " " + err);

        } catch (SaxonApiException saxonException) {

            __log.error(query, saxonException);
            errors.add(saxonException);

        } catch (Exception e) {
            __log.error(query, e);
            errors.add(e);
        }

        // All collected problems go into one message, including listener reports from a compile
        // that otherwise succeeded.
        if (errors.size() > 0) {

            CompilationMessage message = new CompilationMessage();
            message.severity = CompilationMessage.ERROR;
            message.code = "";
            message.setSource(sourceLocation);
            message.messageText = errors.toString();

            __log.debug(message + " query: " + query + " errors " + errors);

            throw new CompilationException(message);

        }

        return resultType;

    }

    /**
     * Accepts a Saxon ItemType as it is, or resolves an ODE OVarType. Anything else, or a
     * resolution failure, gives null.
     */
    public ItemType unifyTypeFromODE(Object type) {

        ItemTypeFactory itf = new ItemTypeFactory(processor);

        if (type instanceof ItemType) {
            return (ItemType) type;
        } else if (type instanceof OVarType) {

            try {
                return resolveType(itf, (OVarType) type);
            } catch (SaxonApiException e) {
                __log.error(e);
                return null;
            }

        } else
            return null;

    }

    /**
     * True only for types that stay non-atomic after simplify. Atomic or unresolvable types give
     * false.
     */
    public boolean doValidate(Object requestedType) {

        ItemType itemType = unifyTypeFromODE(requestedType);

        itemType = simplify(itemType);

        if (itemType == null || itemType.isAtomicType()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A combined test reduces to its second component. A node with complex content is kept, and
     * other non-simple content, apart from xs:anyType, becomes item(). Simple or xs:anyType
     * content is atomized and walked up to a built-in type; for example, a restriction of xs:int
     * gives xs:int.
     */
    private ItemType simplify(ItemType itemType) {

        TypeHierarchy typeHierarchy = processor.getUnderlyingConfiguration().getTypeHierarchy();

        if (itemType instanceof CombinedNodeTest) {

            CombinedNodeTest combined = (CombinedNodeTest) itemType;
            __log.debug(combined.getComponentNodeTests());

            return simplify(combined.getComponentNodeTests()[1]);
        } else if (itemType instanceof NodeTest) {

            NodeTest nodeTest = (NodeTest) itemType;
            __log.debug(nodeTest);

            SchemaType contentType = nodeTest.getContentType();

            if (!contentType.isSimpleType() && !contentType.equals(AnyType.getInstance())) {

                if (contentType.isComplexType())
                    return nodeTest;
                else {
                    return AnyItemType.getInstance();
                }

            } else {

                // walk up to the nearest built-in atomic type
                AtomicType atomic = itemType.getAtomizedItemType();

                while (!atomic.isBuiltInType()) {

                    atomic = atomic.getSuperType(typeHierarchy).getAtomizedItemType();

                }

                return atomic;

            }

        } else if (itemType == null) {
            return null;
        }
        else {
            return itemType.getAtomizedItemType();
        }

    }

    /**
     * Holds when from equals to or is a subtype of it.
     */
    public boolean checkAssign(ItemType to, ItemType from) {

        TypeHierarchy typeHierarchy = processor.getUnderlyingConfiguration().getTypeHierarchy();
        return typeHierarchy.isSubType(from, to);

    }

    public void verifyAssignable(SourceLocation sourceLocation, String expr, Object toType, Object fromType)
            throws CompilationException {

        ItemType toItemType = unifyTypeFromODE(toType);
        ItemType fromItemType = unifyTypeFromODE(fromType);

        if (toItemType != null && fromItemType != null) {

            ItemType toSimplified = simplify(toItemType);
            ItemType fromSimplified = simplify(fromItemType);

            __log.debug("resolved: " + toItemType + " := " + fromItemType + " simplified: " + toSimplified + " := "
                    + fromSimplified + " expression: " + expr);

            // If either side simplifies to xs:anyAtomicType, nothing can be decided, so the check
            // is skipped.
            if (toSimplified.equals(BuiltInAtomicType.ANY_ATOMIC) || fromSimplified.equals(BuiltInAtomicType.ANY_ATOMIC)) {

                __log.debug("omiting verify assign due to anyTypes " + toItemType + " := " + fromItemType + " " + sourceLocation);
                return;

            }

            if (!checkAssign(toSimplified, fromSimplified)) {

                CompilationMessage message = new CompilationMessage();
                message.severity = CompilationMessage.ERROR;
                message.code = "";
                message.setSource(sourceLocation);
                message.messageText = "Incompatible copy error: " + toItemType + " := " + fromItemType + " simplified: "
                        + toSimplified + " := " + fromSimplified + " expression: " + expr;
                throw new CompilationException(message);

            }
        } else {

            // An unresolvable side only produces a warning and never fails compilation.
            __log.warn("Unable to verify assign " + toItemType + " := " + fromItemType + " " + sourceLocation);
        }

    }

}
