/*
 * Parses the model file named by the first argument and prints what XMLUtil reports about it: the
 * languages, whether it is sortable, the names of its attributes and queries, and each enumeration
 * document under package "org.example". It then applies the stylesheet named by the second
 * argument to the same model and writes the result to standard output. The optional third argument
 * is passed as the "title" parameter.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import galvalor.generator.XMLUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs XMLUtil on a model file: Example MODEL.xml STYLESHEET.xsl [TITLE]
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Document model = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(args[0]);
        System.out.println("languages: " + XMLUtil.definedLanguages(model));
        System.out.println("sortable: " + XMLUtil.isSortable(model));
        System.out.println("attributes: " + names(XMLUtil.attributes(model, null)));
        System.out.println("queries: " + names(XMLUtil.queries(model)));
        for (Map.Entry<String, Document> e : XMLUtil.enumerations(model, "org.example").entrySet()) {
            System.out.println("enum " + e.getKey() + ": " + XMLUtil.asString(e.getValue()));
        }
        // This writer has no auto-flush and is never closed, so the flush after the transform is
        // what pushes the result to the console.
        PrintWriter out = new PrintWriter(System.out);
        // Try-with-resources closes the stylesheet stream even when the transform throws.
        try (InputStream xslt = new FileInputStream(args[1])) {
            // With only two arguments the title falls back to "Model"; a third argument such as
            // "Shop" is used as given.
            XMLUtil.xsltTransform(model, xslt, out, Map.of("title", args.length > 2 ? args[2] : "Model"));
        }
        out.flush();
    }

    /**
     * Joins the "name" attribute of each node with ", ", so nodes named a and b give "a, b" and an
     * empty list gives "". Each node must be an Element because of the cast.
     */
    private static String names(NodeList nodes) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < nodes.getLength(); i++) {
            names.append(i == 0 ? "" : ", ").append(((Element) nodes.item(i)).getAttribute("name"));
        }
        return names.toString();
    }
}
