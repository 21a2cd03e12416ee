package com.prinorix.helpers.json;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Turns an XML document into a JSONObject: the root element becomes the single key. An element
 * becomes an object of its attributes and child elements (a repeated child becomes a JSONArray),
 * with its trimmed text under "content"; an element with text only becomes that string. All values
 * stay strings.
 */
public final class XML {

    private XML() {
    }

    public static JSONObject toJSONObject(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setCoalescing(true);
            factory.setIgnoringComments(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // External entities and DTDs read as empty, so a document can't make the parser open a
            // file or a URL.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
            return new JSONObject().accumulate(root.getTagName(), convert(root));
        } catch (Exception e) {
            throw new JSONException("XML could not be parsed: " + e.getMessage());
        }
    }

    private static Object convert(Element element) {
        JSONObject json = new JSONObject();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            json.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                json.accumulate(node.getNodeName(), convert((Element) node));
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(node.getNodeValue());
            }
        }
        String content = text.toString().trim();
        if (json.length() == 0) {
            return content;
        }
        if (!content.isEmpty()) {
            json.accumulate("content", content);
        }
        return json;
    }
}
