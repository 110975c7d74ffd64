/*
 * JUnit tests that pin down XMLUtil's behaviour: building and serializing documents, XSLT with
 * parameters, and the lookups for languages, sorting, attributes, queries, finders and
 * enumerations. Each test builds its input either with the local parse helper or with
 * XMLUtil.newDocument, then asserts on the nodes or strings XMLUtil returns. The tests share no
 * state, so they can run in any order.
 */
package galvalor.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XMLUtilTest {

    /**
     * Encodes the inline XML as UTF-8 and parses it with a default factory, which does not resolve
     * namespaces.
     */
    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void buildsAndWritesADocument() throws Exception {
        // The expected output shows that the package value becomes the root's first child element.
        Document doc = XMLUtil.newDocument("org.demo", "model");
        XMLUtil.addChildElement(doc, "name", "Person");
        // The second "name" child is absent from the expected string, so addChildElement skips a
        // tag the document already has.
        XMLUtil.addChildElement(doc, "name", "Other");
        // A null text gives the empty element <empty/>.
        XMLUtil.addChildElement(doc, "empty", null);
        Node root = doc.getDocumentElement();
        XMLUtil.attribute(root, "version", "1");
        // The output keeps version="1", so attribute leaves an existing value in place.
        XMLUtil.attribute(root, "version", "2");
        String xml = XMLUtil.asString(doc);
        // endsWith checks only the tail, so anything asString writes before the root element is
        // not asserted. The second argument prints the whole string if the test fails.
        assertTrue(xml.endsWith("<model version=\"1\"><package>org.demo</package><name>Person</name><empty/></model>"),
                   xml);
    }

    @Test
    void documentWithoutPackageAndTagsFoundAtAnyDepth() throws Exception {
        // With a null package the root gets no children at all.
        Document doc = XMLUtil.newDocument(null, "model");
        assertFalse(doc.getDocumentElement().hasChildNodes());
        Element inner = doc.createElement("inner");
        inner.appendChild(doc.createElement("deep"));
        doc.getDocumentElement().appendChild(inner);
        // "deep" already exists two levels down, so nothing is added: the count stays 1 and the
        // root still has only "inner".
        XMLUtil.addChildElement(doc, "deep", "x");
        assertEquals(1, doc.getElementsByTagName("deep").getLength());
        assertEquals(1, doc.getDocumentElement().getChildNodes().getLength());
    }

    @Test
    void appliesXsltWithParameters() throws Exception {
        String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:output method='text'/><xsl:param name='greeting'/><xsl:param name='mark'/>"
                + "<xsl:template match='/'><xsl:value-of select='concat($greeting, \" \", /object/name, $mark)'/>"
                + "</xsl:template></xsl:stylesheet>";
        StringWriter out = new StringWriter();
        XMLUtil.xsltTransform(parse("<object><name>Person</name></object>"),
                              new ByteArrayInputStream(xsl.getBytes(StandardCharsets.UTF_8)), out,
                              Map.of("greeting", "Hello", "mark", "!"));
        // Each map entry reaches the xsl:param of the same name. The text output method keeps
        // markup out of the result.
        assertEquals("Hello Person!", out.toString());
    }

    @Test
    void findsDistinctLanguagesAnywhere() throws Exception {
        Document doc = parse("<object language='en'><attributes><a><caption language='de'/>"
                                     + "<caption language='en'/></a></attributes></object>");
        // Languages are collected at any depth and repeats are merged, so "en" appears once even
        // though it is used twice.
        assertEquals(Set.of("en", "de"), XMLUtil.definedLanguages(doc));
        assertTrue(XMLUtil.definedLanguages(parse("<object><caption/></object>")).isEmpty());
    }

    @Test
    void sortableOnlyWithOneSortedOfExactlyTrue() throws Exception {
        assertTrue(XMLUtil.isSortable(parse("<object><sorted>true</sorted></object>")));
        assertFalse(XMLUtil.isSortable(parse("<object><sorted>True</sorted></object>")));
        assertFalse(XMLUtil.isSortable(parse("<object><sorted>true</sorted><sorted>true</sorted></object>")));
        // Four cases are covered: exactly "true" passes, "True" fails because the check is
        // case-sensitive, two sorted elements fail, and a sorted element nested under another
        // element fails.
        assertFalse(XMLUtil.isSortable(parse("<object><other><sorted>true</sorted></other></object>")));
    }

    @Test
    void selectsAttributesAndQueries() throws Exception {
        Document doc = parse("<object><attributes><string name='a'/><int name='b'/><string name='c'/></attributes>"
                                     + "<queries><query name='q1'/><other/><query name='q2'/></queries></object>");
        // A null type returns every child of the attributes element, while "string" keeps only
        // matching tags in document order, so item 1 is "c".
        assertEquals(3, XMLUtil.attributes(doc, null).getLength());
        NodeList strings = XMLUtil.attributes(doc, "string");
        assertEquals(2, strings.getLength());
        assertEquals("c", ((Element) strings.item(1)).getAttribute("name"));
        // The <other/> child is skipped, leaving q1 and q2 in order.
        NodeList queries = XMLUtil.queries(doc);
        assertEquals(2, queries.getLength());
        assertEquals("q2", ((Element) queries.item(1)).getAttribute("name"));
    }

    @Test
    void findsFindersByNameSkippingOtherChildren() throws Exception {
        // The newlines create text nodes between the elements, so finder must step past them and
        // past the non-finder <x/>.
        Node parent = parse("<object>\n <x/>\n <finder name='a'/>\n <finder/>\n <finder name='b'/>\n</object>").getDocumentElement();
        assertEquals("b", ((Element) XMLUtil.finder(parent, "b")).getAttribute("name"));
        // A null name returns the first finder. An unknown name, or a parent with no finder,
        // returns null.
        assertEquals("a", ((Element) XMLUtil.finder(parent, null)).getAttribute("name"));
        assertNull(XMLUtil.finder(parent, "c"));
        assertNull(XMLUtil.finder(parse("<object><x/></object>").getDocumentElement(), null));
    }

    @Test
    void addsFindersOnceUnlessForced() throws Exception {
        Document doc = XMLUtil.newDocument(null, "object");
        Node parent = doc.getDocumentElement();
        Node first = XMLUtil.addFinder(doc, parent, "{1}", false);
        // Without force, the existing finder is returned and its json stays "{1}". With force, a
        // second finder is added anyway, for two in total.
        assertSame(first, XMLUtil.addFinder(doc, parent, "{2}", false));
        assertEquals("{1}", ((Element) first).getAttribute("json"));
        Node forced = XMLUtil.addFinder(doc, parent, "{3}", true);
        assertEquals("{3}", ((Element) forced).getAttribute("json"));
        assertEquals(2, doc.getElementsByTagName("finder").getLength());
    }

    @Test
    void addsEachNamedFinderOnce() throws Exception {
        Document doc = XMLUtil.newDocument(null, "object");
        Node parent = doc.getDocumentElement();
        Node byName = XMLUtil.addFinder(doc, parent, "byName", "{1}");
        // Finders are deduplicated by name: a repeated name returns the original with its first
        // json, and a new name adds one.
        assertSame(byName, XMLUtil.addFinder(doc, parent, "byName", "{2}"));
        XMLUtil.addFinder(doc, parent, "byAge", "{3}");
        assertEquals("{1}", ((Element) byName).getAttribute("json"));
        assertEquals("byName", ((Element) byName).getAttribute("name"));
        assertEquals(2, doc.getElementsByTagName("finder").getLength());
    }

    @Test
    void extractsGlobalEnumsPerClass() throws Exception {
        Document models = parse("<models><object><enum scope='global' class='Color' fieldName='color'><v>RED</v></enum>"
                                        + "<enum scope='local' class='Size' fieldName='size'/></object>"
                                        + "<object><enum scope='global' class='Kind' fieldName='kind'/></object></models>");
        // Only enums with scope "global" become entries, keyed by their class, so the local Size
        // enum is left out.
        Map<String, Document> enums = XMLUtil.enumerations(models, "org.demo");
        assertEquals(Set.of("Color", "Kind"), enums.keySet());
        String xml = XMLUtil.asString(enums.get("Color"));
        // Each entry's document has an "enums" root holding the package, the class as name, the
        // fieldName, and then a copy of the enum element with its children.
        assertTrue(xml.endsWith("<enums><package>org.demo</package><name>Color</name><fieldName>color</fieldName>"
                                        + "<enum class=\"Color\" fieldName=\"color\" scope=\"global\"><v>RED</v></enum></enums>"),
                   xml);
    }
}
