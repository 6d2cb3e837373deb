package pl.normetia.ode.validator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ode.bpel.compiler.api.CompilationException;
import org.apache.ode.bpel.compiler.api.CompilationMessage;
import org.apache.ode.bpel.compiler.api.CompilerContext;
import org.apache.ode.bpel.compiler.api.ExpressionValidator;
import org.apache.ode.bpel.compiler.api.SourceLocation;
import org.apache.ode.bpel.compiler.bom.Expression;
import org.apache.ode.bpel.compiler.bom.Query;
import org.apache.ode.bpel.o.OConstantVarType;
import org.apache.ode.bpel.o.OElementVarType;
import org.apache.ode.bpel.o.OMessageVarType;
import org.apache.ode.bpel.o.OScope;
import org.apache.ode.bpel.o.OVarType;
import org.apache.ode.bpel.o.OXsdTypeVarType;
import org.apache.ode.utils.DOMUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Checks a BPEL expression by turning it into an XQuery and compiling it with XQueryAnalyzer. The
 * query has a prolog of namespace or schema imports, the include text, and an external declaration
 * for each visible variable. The compile infers the result type, which is then checked against the
 * requested type.
 */
public class Validator implements ExpressionValidator {

    private static final Log __log = LogFactory.getLog(Validator.class);

    private CompilerContext compilerContext;
    private Node node;
    public Map<String, String> prefixMap;
    private Properties prefixesProperties = new Properties();
    private String includeXQ;
    private XQueryAnalyzer xqueryAnalyzer;

    /**
     * Defaults come from two classpath resources. A failure is only logged, not thrown, so the
     * validator is still built with whatever loaded.
     */
    public Validator() {
        try (InputStream prefixes = getClass().getResourceAsStream("/ode-validator-prefixes.properties");
                InputStream include = getClass().getResourceAsStream("/ode-validator-include.xq")) {

            prefixesProperties.load(prefixes);
            includeXQ = readInputStream(include);

        } catch (Exception e) {
            __log.error("Can't load", e);
        }

    }

    /**
     * Each byte is cast straight to a char, so only single-byte characters come through unchanged.
     * Any read error returns the empty string instead of throwing.
     */
    public static String readInputStream(InputStream in) {

        try {
            StringBuffer buffer = new StringBuffer();
            int ch;

            while ((ch = in.read()) != -1) {

                buffer.append((char) ch);

            }

            return buffer.toString();

        } catch (Exception e) {
            __log.error("", e);
            return "";
        }

    }

    /**
     * With a DOM node set, the node's in-scope declarations decide where they bind ns. Otherwise
     * this is a reverse lookup in prefixMap that returns the first match in HashMap order, or null.
     */
    private String lookupPrefix(String ns) {

        if (node != null && node.lookupPrefix(ns) != null) {
            return node.lookupPrefix(ns);
        } else {

            for (String p : prefixMap.keySet()) {
                if (prefixMap.get(p).equals(ns)) {
                    return p;
                }
            }

            return null;
        }

    }

    /**
     * Records the prefix in prefixMap so that the prolog built later declares or imports it. A
     * namespace that no prefix binds gets a free one of its own.
     */
    private String convert(QName q) {
        __log.debug("convert " + q);
        String prefix = lookupPrefix(q.getNamespaceURI());
        for (int i = prefixMap.size(); prefix == null; i++) {
            prefix = prefixMap.containsKey("ns" + i) ? null : "ns" + i;
        }
        prefixMap.put(prefix, q.getNamespaceURI());
        return prefix + ":" + q.getLocalPart();

    }

    /**
     * Only "db:" names get a plain element() test. All others use schema-element(), which needs a
     * global declaration in an imported schema; for example "db:row" gives "element(db:row)".
     */
    private String element(String s) {

        if (s.startsWith("db:")) {
            return "element(" + s + ")";
        } else {
            return "schema-element(" + s + ")";
        }

    }

    /**
     * Returns null for any other type, such as a constant type, and genDeclaration then drops the
     * variable.
     */
    private String genXsdTypeOrElement(OVarType vtype) {
        if (vtype instanceof OElementVarType) {
            return element(convert(((OElementVarType) vtype).elementType));
        } else if (vtype instanceof OXsdTypeVarType) {
            return "element(*, " + convert(((OXsdTypeVarType) vtype).xsdType) + ")";
        } else if (vtype instanceof OConstantVarType) {
            __log.debug("constant var type " + vtype);
        }
        return null;
    }

    /**
     * For example, variable "x", suffix ".p" and element tns:order give "declare variable $x.p as
     * schema-element(tns:order) external;".
     */
    private String genDeclaration(OScope.Variable v, String suffix, OVarType vtype) {

        String declaration = "declare variable $" + v.name + suffix + " as ";
        String terminator = " external;\n";

        String typeDeclaration = genXsdTypeOrElement(vtype);

        if (typeDeclaration != null) {
            return declaration + typeDeclaration + terminator;
        } else {
            return "";
        }

    }

    /**
     * A message variable is declared as an element named by the message type's local part, without
     * a prefix. Each part becomes its own variable named "$var.part".
     */
    private String genDeclarations(OScope.Variable v) {

        if (v.type instanceof OMessageVarType) {

            OMessageVarType messageVar = (OMessageVarType) v.type;

            StringBuffer buf = new StringBuffer();
            buf.append("declare variable $" + v.name + " as element(" + messageVar.messageType.getLocalPart() + ") external;\n");

            for (OMessageVarType.Part part : messageVar.parts.values()) {
                buf.append(genDeclaration(v, "." + part.name, part.type));

            }

            return buf.toString();

        } else {
            return genDeclaration(v, "", v.type);
        }

    }

    /**
     * The body is built before the prolog, because convert adds prefixes to prefixMap while the
     * declarations are generated. The prolog is then written in front of the body.
     */
    public Object generateExpression(String expr, SourceLocation source, OVarType rootNodeType, Object requestedResultType)
            throws CompilationException {

        StringBuffer buf = new StringBuffer();

        // Keyed by name. getAccessibleVariables lists the innermost scope first, so the first
        // variable of a name, the one that the expression sees, is kept.
        Map<String, OScope.Variable> visibleVars = new HashMap<String, OScope.Variable>();
        for (OScope.Variable v : compilerContext.getAccessibleVariables()) {
            if (!visibleVars.containsKey(v.name)) {
                visibleVars.put(v.name, v);
            }
        }

        for (OScope.Variable v : visibleVars.values()) {
            buf.append(genDeclarations(v));
        }

        // The context node type is exposed to the query as $__rootNode.
        OScope.Variable rootNode = new OScope.Variable(null, rootNodeType);
        rootNode.name = "__rootNode";
        buf.append(genDeclarations(rootNode));

        // The body is wrapped in validate only when a non-atomic result type is requested.
        if (requestedResultType != null && xqueryAnalyzer.doValidate(requestedResultType)) {

            buf.append("validate {\n");
            buf.append(expr);
            buf.append("\n}\n");

        } else {
            buf.append(expr);
        }

        ByteArrayOutputStream query = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(query);

        StringBuffer prolog = new StringBuffer();
        // A namespace that is the target of a loaded schema gets import schema with every location
        // joined by spaces, for example at " a.xsd b.xsd". Any other namespace gets a plain
        // declaration.
        for (String prefix : prefixMap.keySet()) {
            String ns = prefixMap.get(prefix);
            if (xqueryAnalyzer.schemaNamespaces.containsKey(ns)) {
                StringBuffer schemaNames = new StringBuffer();
                for (URI uri : xqueryAnalyzer.schemaNamespaces.get(ns)) {
                    schemaNames.append(" ");
                    schemaNames.append(uri.toString());
                }
                prolog.append("import schema namespace " + prefix + "=\"" + ns + "\" at \"" + schemaNames.toString() + "\";\n");

            } else {
                prolog.append("declare namespace " + prefix + "=\"" + ns + "\";\n");
            }

        }

        prolog.append(includeXQ);
        prolog.append(buf.toString());
        writer.println(prolog.toString());

        writer.flush();
        writer.close();
        if (__log.isDebugEnabled()) {
            __log.debug("generated query: " + query);
        }
        // Throws CompilationException on any error or warning from the compile.
        Object resultType = xqueryAnalyzer.analyze(query.toString(), compilerContext.getBaseResourceURI(), source, rootNodeType);

        if (requestedResultType != null) {
            xqueryAnalyzer.verifyAssignable(source, expr, requestedResultType, resultType);

        }

        return resultType;

    }

    private void resolvePrefixes(Node current) {

        // ancestors first, so that nearer declarations override outer ones
        if (current.getParentNode() != null) {
            resolvePrefixes(current.getParentNode());
        }

        if (current instanceof Element) {

            NamedNodeMap attributes = current.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node item = attributes.item(i);

                // Only xmlns:p attributes are collected. A default namespace declaration has no
                // prefix and is skipped.
                if (item instanceof Attr && item.getPrefix() != null && item.getPrefix().equals("xmlns")) {
                    String prefix = item.getLocalName();
                    String ns = item.getNodeValue();
                    prefixMap.put(prefix, ns);
                }
            }

        }

    }

    /**
     * Resets prefixMap to the defaults from properties. It must run before resolvePrefixes for
     * each expression, since both resolvePrefixes and convert add to the map.
     */
    public void initPrefixMap() {

        prefixMap = new HashMap<String, String>();

        for (Object prefix : prefixesProperties.keySet()) {
            prefixMap.put((String) prefix, (String) prefixesProperties.get(prefix));
        }

    }

    /**
     * Compiles the expression as an XQuery against the visible variables and returns the inferred result type.
     */

    public Object validate(Expression expression, OVarType rootNodeType, Object requestedResultType) throws CompilationException {

        __log.debug("validate " + expression + " type: " + rootNodeType + " requestedResultType:" + requestedResultType);

        // Query is tested first because it is also an Expression. Both branches set node so that
        // lookupPrefix uses the DOM's declarations.
        if (expression instanceof Query) {

            Query q = (Query) expression;
            this.node = q.getExpression();
            initPrefixMap();
            resolvePrefixes(node);

            return generateExpression(DOMUtils.domToString(q.getExpression()), q, rootNodeType,
                    requestedResultType);

        } else if (expression instanceof Expression) {

            this.node = expression.getExpression();
            initPrefixMap();
            resolvePrefixes(node);

            return generateExpression(DOMUtils.domToString(expression.getExpression()), expression, rootNodeType,
                    requestedResultType);

        } else {
            return null;

        }

    }

    /**
     * Join conditions are not checked.
     */

    public void validateJoinCondition(Object source) throws CompilationException {
    }

    /**
     * L-value expressions are checked the same way as ordinary expressions.
     */

    public Object validateLValue(Expression src, OVarType rootNodeType, Object requestedType) throws CompilationException {

        return validate(src, rootNodeType, requestedType);

    }

    /**
     * After this, validate needs bpelImportsLoaded to run again, because the analyzer is gone.
     */
    public void bpelCompilationCompleted(org.apache.ode.bpel.compiler.bom.Process source) throws CompilationException {

        __log.debug("bpelCompilationCompleted");
        xqueryAnalyzer = null;

    }

    /**
     * An init failure becomes a CompilationException whose message names the cause, and
     * compilerContext is then left unassigned.
     */
    public void bpelImportsLoaded(org.apache.ode.bpel.compiler.bom.Process source, CompilerContext cc) throws CompilationException {

        __log.debug("bpelImportsLoaded");
        xqueryAnalyzer = new XQueryAnalyzer();
        try {
            xqueryAnalyzer.init(cc);
        } catch (Exception e) {
            __log.error("", e);
            CompilationMessage message = new CompilationMessage();
            message.severity = CompilationMessage.ERROR;
            message.code = "";
            message.setSource(source);
            message.messageText = "Can't load the schemas: " + e;
            throw new CompilationException(message, e);
        }

        compilerContext = cc;

    }

}
