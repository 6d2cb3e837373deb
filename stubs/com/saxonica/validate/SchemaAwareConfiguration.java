/*
 * Stand-in for Saxon-SA's schema-aware configuration, which Saxon-B's new Processor(true) loads by this name.
 * Compile-time only: it answers Saxon-B's static questions (element declarations, types, permitted children and
 * attributes, derivation) from the schemas added with addSchemaSource, and validates no instance. It has no
 * licence of its own. It is kept out of the plug-in's jar, so that a real Saxon-SA can take its place.
 */
package com.saxonica.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.Token;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.om.Navigator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.CombinedNodeTest;
import net.sf.saxon.pattern.ContentTypeTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Value;

import org.apache.commons.logging.LogFactory;

public class SchemaAwareConfiguration extends Configuration {

    /** The configuration that holds the schemas; copies share it. */
    private SchemaAwareConfiguration schemas = this;
    private final Set<String> namespaces = new HashSet<String>();
    /** Top-level xs:element and xs:complexType / xs:simpleType definitions, by fingerprint; the first one stays. */
    private final Map<Integer, NodeInfo> elementDefs = new HashMap<Integer, NodeInfo>();
    private final Map<Integer, NodeInfo> typeDefs = new HashMap<Integer, NodeInfo>();
    /** What was built from them: one instance per name, anonymous types under a fingerprint of their own. */
    private final Map<Integer, SchemaDeclaration> elements = new HashMap<Integer, SchemaDeclaration>();
    private final Map<Integer, SchemaType> types = new HashMap<Integer, SchemaType>();
    private int anonymous;

    @Override
    public Configuration copy() {
        SchemaAwareConfiguration copy = new SchemaAwareConfiguration();
        copyTo(copy);
        copy.schemas = schemas;
        return copy;
    }

    @Override
    public boolean isSchemaAware(int language) {
        return true;
    }

    @Override
    public void displayLicenseMessage() {
        LogFactory.getLog(getClass()).info("Stand-in for Saxon-SA's schema-aware configuration: compile-time only, no licence of its own");
    }

    @Override
    public void addSchemaSource(Source source, ErrorListener listener) throws SchemaException {
        NodeInfo schema = (NodeInfo) source;
        if (schema.getNodeKind() == Type.DOCUMENT && !children(schema).isEmpty()) {
            schema = children(schema).get(0);
        }
        if (!isXs(schema, "schema")) {
            throw new SchemaException("Not an XML schema: " + source.getSystemId());
        }
        schemas.add(schema);
    }

    private void add(NodeInfo schema) {
        String tns = targetNamespace(schema);
        namespaces.add(tns);
        for (NodeInfo def : children(schema)) {
            String name = attr(def, "name");
            if (name != null) {
                Map<Integer, NodeInfo> defs = isXs(def, "element") ? elementDefs : def.getLocalPart().endsWith("Type") ? typeDefs : null;
                int fp = fingerprint(tns, name);
                if (defs != null && !defs.containsKey(fp)) {
                    defs.put(fp, def);
                }
            }
        }
    }

    @Override
    public boolean isSchemaAvailable(String targetNamespace) {
        return schemas.namespaces.contains(targetNamespace);
    }

    @Override
    public SchemaDeclaration getElementDeclaration(int fingerprint) {
        return schemas.element(fingerprint & NamePool.FP_MASK);
    }

    @Override
    public SchemaType getSchemaType(int fingerprint) {
        return schemas.type(fingerprint & NamePool.FP_MASK);
    }

    private SchemaDeclaration element(int fp) {
        if (!elements.containsKey(fp) && elementDefs.containsKey(fp)) {
            elements.put(fp, new Element(fp, elementDefs.get(fp)));
        }
        return elements.get(fp);
    }

    private SchemaType type(int fp) {
        if (fp < 1023) {
            return super.getSchemaType(fp);
        }
        if (!types.containsKey(fp) && typeDefs.containsKey(fp)) {
            build(typeDefs.get(fp), fp);
        }
        return types.get(fp);
    }

    private SchemaType build(NodeInfo def, int fp) {
        SchemaType type = isXs(def, "complexType") ? new Complex(fp, def) : simple(def);
        types.put(fp, type);
        return type;
    }

    /** A simple type goes to Saxon as the built-in type that it restricts; a list or a union as xs:anySimpleType. */
    private SchemaType simple(NodeInfo def) {
        for (NodeInfo c : children(def)) {
            if (isXs(c, "restriction")) {
                String base = attr(c, "base");
                return base != null ? type(resolve(c, base)) : simple(children(c).get(0));
            }
        }
        return AnySimpleType.getInstance();
    }

    /** The type of an element or attribute declaration: named, anonymous or, with neither, xs:anyType / xs:anySimpleType. */
    private SchemaType typeOf(NodeInfo decl) {
        String name = attr(decl, "type");
        if (name != null) {
            return type(resolve(decl, name));
        }
        for (NodeInfo c : children(decl)) {
            if (c.getLocalPart().endsWith("Type")) {
                return build(c, getNamePool().allocate("", NamespaceConstant.ANONYMOUS, "anonymous" + anonymous++));
            }
        }
        return isXs(decl, "attribute") ? AnySimpleType.getInstance() : AnyType.getInstance();
    }

    private int resolve(NodeInfo node, String qname) {
        String prefix = qname.indexOf(':') < 0 ? "" : qname.substring(0, qname.indexOf(':'));
        String uri = new InscopeNamespaceResolver(node).getURIForPrefix(prefix, true);
        return fingerprint(uri == null ? "" : uri, qname.substring(qname.indexOf(':') + 1));
    }

    private int fingerprint(String uri, String local) {
        return getNamePool().allocate("", uri, local) & NamePool.FP_MASK;
    }

    private static NodeInfo schemaOf(NodeInfo node) {
        while (!isXs(node, "schema")) {
            node = node.getParent();
        }
        return node;
    }

    private static String targetNamespace(NodeInfo node) {
        String tns = attr(schemaOf(node), "targetNamespace");
        return tns == null ? "" : tns;
    }

    /** A local declaration is in the target namespace when its form, or the schema's default, says qualified. */
    private int localName(NodeInfo decl, String formDefault) {
        String form = attr(decl, "form") != null ? attr(decl, "form") : attr(schemaOf(decl), formDefault);
        return fingerprint("qualified".equals(form) ? targetNamespace(decl) : "", attr(decl, "name"));
    }

    private static boolean isXs(NodeInfo node, String local) {
        return NamespaceConstant.SCHEMA.equals(node.getURI()) && local.equals(node.getLocalPart());
    }

    private static String attr(NodeInfo node, String name) {
        return Navigator.getAttributeValue(node, "", name);
    }

    private static List<NodeInfo> children(NodeInfo node) {
        List<NodeInfo> list = new ArrayList<NodeInfo>();
        AxisIterator it = node.iterateAxis(Axis.CHILD, NodeKindTest.ELEMENT);
        for (NodeInfo c = (NodeInfo) it.next(); c != null; c = (NodeInfo) it.next()) {
            list.add(c);
        }
        return list;
    }

    private class Element implements SchemaDeclaration {
        private final int fp;
        private final NodeInfo def;
        private SchemaType type;

        Element(int fp, NodeInfo def) {
            this.fp = fp;
            this.def = def;
        }

        public SchemaType getType() {
            if (type == null) {
                type = typeOf(def);
            }
            return type;
        }

        public NodeTest makeSchemaNodeTest() {
            return new CombinedNodeTest(new NameTest(Type.ELEMENT, fp, getNamePool()), Token.INTERSECT,
                    new ContentTypeTest(Type.ELEMENT, getType(), SchemaAwareConfiguration.this));
        }

        public boolean isNillable() {
            return "true".equals(attr(def, "nillable"));
        }

        public boolean isAbstract() {
            return "true".equals(attr(def, "abstract"));
        }
    }

    /** A complex type, read from its definition when first asked: content model, attributes and base type. */
    private class Complex implements ComplexType {
        private final int fp;
        private final NodeInfo def;
        private Map<Integer, SchemaType> children;
        private final Map<Integer, Integer> cardinalities = new HashMap<Integer, Integer>();
        private final Map<Integer, SchemaType> attributes = new HashMap<Integer, SchemaType>();
        private SchemaType base = AnyType.getInstance();
        private int derivation = DERIVATION_RESTRICTION;
        private SimpleType simpleContent;
        private boolean wildcard;

        Complex(int fp, NodeInfo def) {
            this.fp = fp;
            this.def = def;
        }

        private Complex read() {
            if (children == null) {
                children = new HashMap<Integer, SchemaType>();
                read(def);
            }
            return this;
        }

        private void read(NodeInfo node) {
            for (NodeInfo c : children(node)) {
                String kind = c.getLocalPart();
                if (isXs(c, "extension") || isXs(c, "restriction")) {
                    base = type(resolve(c, attr(c, "base")));
                    derivation = isXs(c, "extension") ? DERIVATION_EXTENSION : DERIVATION_RESTRICTION;
                    if (base instanceof Complex) {
                        Complex b = ((Complex) base).read();
                        attributes.putAll(b.attributes);
                        simpleContent = b.simpleContent;
                        if (derivation == DERIVATION_EXTENSION) {
                            children.putAll(b.children);
                            cardinalities.putAll(b.cardinalities);
                            wildcard = b.wildcard;
                        }
                    } else if (base instanceof SimpleType) {
                        simpleContent = (SimpleType) base;
                    }
                    read(c);
                } else if (isXs(c, "element")) {
                    String ref = attr(c, "ref");
                    int name = ref != null ? resolve(c, ref) : localName(c, "elementFormDefault");
                    SchemaDeclaration global = ref != null ? element(name) : null;
                    children.put(name, ref == null ? typeOf(c) : global != null ? global.getType() : AnyType.getInstance());
                    String max = attr(c, "maxOccurs");
                    cardinalities.put(name, StaticProperty.ALLOWS_ONE | ("0".equals(attr(c, "minOccurs")) ? StaticProperty.ALLOWS_ZERO : 0)
                            | (max != null && !"1".equals(max) ? StaticProperty.ALLOWS_MANY : 0));
                } else if (isXs(c, "attribute")) {
                    String ref = attr(c, "ref");
                    attributes.put(ref != null ? resolve(c, ref) : localName(c, "attributeFormDefault"),
                            ref != null ? AnySimpleType.getInstance() : typeOf(c));
                } else if (isXs(c, "any")) {
                    wildcard = true;
                } else if (kind.endsWith("Content") || isXs(c, "sequence") || isXs(c, "choice") || isXs(c, "all")) {
                    read(c);
                }
            }
        }

        public SchemaType getElementParticleType(int name, boolean considerExtensions) {
            SchemaType type = read().children.get(name & NamePool.FP_MASK);
            return type == null && wildcard ? AnyType.getInstance() : type;
        }

        public int getElementParticleCardinality(int name, boolean considerExtensions) {
            Integer cardinality = read().cardinalities.get(name & NamePool.FP_MASK);
            return cardinality != null ? cardinality : wildcard ? StaticProperty.ALLOWS_ZERO_OR_MORE : StaticProperty.EMPTY;
        }

        public SchemaType getAttributeUseType(int name) {
            return read().attributes.get(name & NamePool.FP_MASK);
        }

        public boolean allowsAttributes() {
            return !read().attributes.isEmpty();
        }

        public void gatherAllPermittedChildren(IntHashSet result) {
            for (int name : read().children.keySet()) {
                result.add(name);
            }
            if (wildcard) {
                result.add(-1);
            }
        }

        public void gatherAllPermittedDescendants(IntHashSet result) throws SchemaException {
            for (Map.Entry<Integer, SchemaType> child : read().children.entrySet()) {
                if (result.add(child.getKey()) && child.getValue() instanceof ComplexType) {
                    ((ComplexType) child.getValue()).gatherAllPermittedDescendants(result);
                }
            }
            if (wildcard) {
                result.add(-1);
            }
        }

        public boolean isSimpleContent() {
            return read().simpleContent != null;
        }

        public SimpleType getSimpleContentType() {
            return read().simpleContent;
        }

        public boolean isComplexContent() {
            return !isSimpleContent();
        }

        public boolean isEmptyContent() {
            return read().children.isEmpty() && !wildcard && simpleContent == null && !isMixedContent();
        }

        public boolean isEmptiable() {
            for (int cardinality : read().cardinalities.values()) {
                if ((cardinality & StaticProperty.ALLOWS_ZERO) == 0) {
                    return false;
                }
            }
            return simpleContent == null;
        }

        public boolean isMixedContent() {
            return "true".equals(attr(def, "mixed"));
        }

        public boolean isAllContent() {
            return false;
        }

        public boolean isRestricted() {
            return getDerivationMethod() == DERIVATION_RESTRICTION;
        }

        public boolean isAbstract() {
            return "true".equals(attr(def, "abstract"));
        }

        public SchemaType getBaseType() {
            return read().base;
        }

        public int getDerivationMethod() {
            return read().derivation;
        }

        public boolean allowsDerivation(int derivation) {
            return true;
        }

        public int getBlock() {
            return 0;
        }

        public boolean isSameType(SchemaType other) {
            return other == this;
        }

        public String getName() {
            return getNamePool().getLocalName(fp);
        }

        public String getTargetNamespace() {
            return getNamePool().getURI(fp);
        }

        public int getNameCode() {
            return fp;
        }

        public int getFingerprint() {
            return fp;
        }

        public String getDisplayName() {
            return isAnonymousType() ? "anonymous type of " + attr(def.getParent(), "name") : getName();
        }

        public String getDescription() {
            return getDisplayName();
        }

        public String getSystemId() {
            return def.getSystemId();
        }

        public boolean isAnonymousType() {
            return NamespaceConstant.ANONYMOUS.equals(getTargetNamespace());
        }

        public boolean isComplexType() {
            return true;
        }

        public boolean isSimpleType() {
            return false;
        }

        public boolean isAtomicType() {
            return false;
        }

        public int getValidationStatus() {
            return VALIDATED;
        }

        public void analyzeContentExpression(Expression expression, int kind, StaticContext env) {
        }

        public SequenceIterator getTypedValue(NodeInfo node) {
            throw new UnsupportedOperationException("compile-time only");
        }

        public Value atomize(NodeInfo node) {
            throw new UnsupportedOperationException("compile-time only");
        }

        public void checkTypeDerivationIsOK(SchemaType base, int block) {
            throw new UnsupportedOperationException("compile-time only");
        }
    }
}
