/*
 * Static helpers that build, query and render the DOM documents describing generated models, whose
 * root element is "object" with children such as attributes, queries, sorted and finder.
 * newDocument creates a root element before addChildElement adds children to it, and enumerations
 * uses both to copy each global enum into a document of its own. The query methods evaluate fixed
 * XPath paths, and xsltTransform and asString serialize documents. No state is shared: each call
 * creates its own XPath or Transformer from the factories.
 */
package galvalor.generator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Generic XML helper stuff
 */
public class XMLUtil {

    /** Applies the given XSLT to the node, passing all entries of param as stylesheet parameters. */
    public static void xsltTransform(@NotNull Node xml, @NotNull InputStream xslt, @NotNull Writer out,
                                     @NotNull Map<String, String> param) throws TransformerException {
        Source xmlSource = new DOMSource(xml);
        Source xsltSource = new StreamSource(xslt);
        Transformer transformer = TransformerFactory.newInstance().newTransformer(xsltSource);
        // Parameters must be set before transform runs so the stylesheet sees them; each map entry
        // becomes one stylesheet parameter.
        for (String key : param.keySet()) {
            transformer.setParameter(key, param.get(key));
        }
        transformer.transform(xmlSource, new StreamResult(out));
    }

    /**
     * Get all the languages defined within the given document
     */
    public static @NotNull Set<String> definedLanguages(@NotNull Document doc) throws ModelGenerationException {
        Set<String> retVal = new HashSet<>();
        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList langNodes;
        try {
            // The expression selects every language attribute anywhere in the document; the set
            // drops repeats, so nodes "en", "nl", "en" give a size of 2.
            langNodes = (NodeList) xpath.evaluate("//@language", doc, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new ModelGenerationException("Filter on language failed", e);
        }
        // When no node list comes back, the message is printed and an empty set is returned.
        if (langNodes != null) {
            for (int i = 0; i < langNodes.getLength(); i++) {
                retVal.add(langNodes.item(i).getNodeValue());
            }
            System.out.println("Found " + retVal.size() + " different languages.");
        } else {
            System.out.println("No captions found, the client will be using the model attribute names for caption.");
        }
        return retVal;
    }

    /**
     * True only when exactly one /object/sorted element exists and its first child's value is
     * exactly "true". Zero or two sorted elements, or the text "TRUE", give false. The single
     * element is expected to have a text child.
     */
    public static boolean isSortable(@NotNull Document doc) throws XPathExpressionException {
        XPath           xpath  = XPathFactory.newInstance().newXPath();
        NodeList        sorted = (NodeList) xpath.evaluate("/object/sorted", doc, XPathConstants.NODESET);
        return sorted.getLength() == 1 && sorted.item(0).getFirstChild().getNodeValue().equals("true");
    }

    /**
     * The filter is an XPath step appended to /object/attributes/, so "string" selects
     * /object/attributes/string. A null filter becomes "*", which selects every child element.
     */
    public static @NotNull NodeList attributes(@NotNull Document doc, @Nullable String filter)
            throws XPathExpressionException {
        XPath   xpath = XPathFactory.newInstance().newXPath();
        if (filter == null) {
            filter = "*";
        }
        return (NodeList) xpath.evaluate("/object/attributes/" + filter, doc, XPathConstants.NODESET);
    }

    /**
     * Returns the query elements under /object/queries in document order, or an empty list when
     * there are none.
     */
    public static NodeList queries(@NotNull Document doc) throws XPathExpressionException {
        XPath   xpath = XPathFactory.newInstance().newXPath();
        return (NodeList) xpath.evaluate("/object/queries/query", doc, XPathConstants.NODESET);
    }

    /**
     * The attribute is added only when absent, so an existing value wins. Setting json to "a" and
     * then "b" leaves "a".
     */
    public static void attribute(@NotNull Node node, @NotNull String name, @NotNull String value) {
        if (node.getAttributes().getNamedItem(name) == null) {
            Attr att = node.getOwnerDocument().createAttribute(name);
            att.setNodeValue(value);
            node.getAttributes().setNamedItem(att);
        }
    }

    /**
     * Only direct children of parent are searched, and the first match in document order is
     * returned, or null when nothing matches.
     */
    public static @Nullable Node finder(@NotNull Node parent, @Nullable String name) {
        NodeList finders = parent.getChildNodes();
        for (int f = 0; f < finders.getLength(); f++) {
            if ("finder".equals(finders.item(f).getNodeName())) { // there might be other nodes, like #text
                // A null name matches the first finder child; a finder without a name attribute
                // matches no other name.
                if (name == null || finders.item(f).getAttributes().getNamedItem("name") != null &&
                        name.equals(finders.item(f).getAttributes().getNamedItem("name").getNodeValue())) {
                    return finders.item(f);
                }
            }
        }
        return null;
    }

    /**
     * Without forceCreate, the first finder child is reused whatever its name. Because attribute
     * does not overwrite, a reused finder keeps its existing json value. With forceCreate, a new
     * finder is appended even when one exists.
     */
    public static @NotNull Node addFinder(@NotNull Document doc, @NotNull Node parent, String jsonValue, boolean forceCreate) {
        Node retVal = finder(parent, null);
        if (forceCreate || retVal == null) {
            retVal = doc.createElement("finder");
            parent.appendChild(retVal);
        }
        attribute(retVal, "json", jsonValue);
        return retVal;
    }

    /**
     * Matches by name, so a finder is reused only when its name attribute equals name. A new
     * finder gets both json and name, while a reused one keeps any json it already had.
     */
    public static @NotNull Node addFinder(@NotNull Document doc, @NotNull Node parent, String name, String jsonValue) {
        Node retVal = finder(parent, name);
        if (retVal == null) {
            retVal = doc.createElement("finder");
            parent.appendChild(retVal);
        }
        attribute(retVal, "json", jsonValue);
        attribute(retVal, "name", name);
        return retVal;
    }

    public static void addChildElement(@NotNull Document doc, @NotNull String tag,
                                       @Nullable String value) {
        // The check covers the whole document, not just the root's children, so an element with
        // this tag at any depth prevents the addition. When value is null, the element is left
        // empty.
        if (doc.getElementsByTagName(tag).getLength() == 0) {
            Node tagNode = doc.createElement(tag);
            if (value != null) {
                tagNode.setTextContent(value);
            }
            // The first child of the document is the root element that newDocument creates, so new
            // elements end up under that root.
            doc.getFirstChild().appendChild(tagNode);
        }
    }

    /**
     * @return mapping class to XML document
     * @throws ModelGenerationException
     */
    public static  @NotNull Map<String, Document> enumerations(@NotNull Document allModels, @NotNull String basePackage)
            throws ModelGenerationException {
        Map<String, Document>   retVal    = new HashMap<>();
        XPath                   xpath     = XPathFactory.newInstance().newXPath();
        NodeList                enumNodes;
        try {
            // Only enum elements whose scope attribute is exactly "global" are selected, at any
            // depth in the combined models.
            enumNodes = (NodeList) xpath.evaluate("//enum[@scope='global']", allModels, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new ModelGenerationException("The search on global scoped enums failed", e);
        }
        if (enumNodes != null) {
            for (int i = 0; i < enumNodes.getLength(); i++) {
                // Each selected enum must carry class and fieldName attributes. The class value is
                // the map key, so a later enum with the same class replaces the earlier entry.
                String      name    = enumNodes.item(i).getAttributes().getNamedItem("class").getNodeValue();
                // Each enum gets its own document: an "enums" root holding package, name and
                // fieldName, followed by the enum element itself.
                Document    enumDoc = XMLUtil.newDocument(basePackage, "enums");
                XMLUtil.addChildElement(enumDoc, "name", name);
                XMLUtil.addChildElement(enumDoc, "fieldName",
                                        enumNodes.item(i).getAttributes().getNamedItem("fieldName").getNodeValue());
                // Per the DOM standard, a node from allModels cannot be appended to another
                // document. importNode with deep set to true copies it, with all its descendants,
                // into enumDoc first.
                enumDoc.getFirstChild().appendChild(enumDoc.importNode(enumNodes.item(i), true));
                retVal.put(name, enumDoc);
            }
        } else {
            System.out.println("No captions found, the client will be using the model attribute names for caption.");
        }
        return retVal;
    }

    public static @NotNull Document newDocument(@Nullable String basePackage, @NotNull String root) throws ModelGenerationException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new ModelGenerationException("Strange, the DOM is not configured right, it worked before! " +
                                                       "Maybe you have some system properties set that interfere with me", e);
        }
        // The root has to exist before addChildElement runs, because that method appends to the
        // document's first child.
        doc.appendChild(doc.createElement(root));
        if (basePackage != null) {
            XMLUtil.addChildElement(doc, "package", basePackage);
        }
        return doc;
    }

    public static @NotNull String asString(@NotNull Document doc) {
        Source              source = new DOMSource(doc);
        OutputStream out    = new ByteArrayOutputStream();
        Result              result = new StreamResult(out);
        try {
            // A transformer with no stylesheet copies the document unchanged into the byte stream,
            // which serializes it to XML text.
            TransformerFactory.newInstance().newTransformer().transform(source, result);
        } catch (TransformerException e) {
            // If the transform fails, the stack trace is printed and whatever was written so far
            // is returned, possibly an empty string.
            e.printStackTrace();
        }
        // ByteArrayOutputStream.toString decodes the bytes with the platform's default charset.
        return out.toString();
    }

}
