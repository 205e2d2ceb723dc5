/*
 * Stand-in for the maker's shared XML helper, which the connector host provides: only the members
 * this project calls.
 */
package com.ixsadex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XMLUtils {
  /** Output properties that leave out the XML declaration. */
  public static final Map<String, String> OMIT_XML = Collections.singletonMap(OutputKeys.OMIT_XML_DECLARATION, "yes");

  /** Parses the stream into a namespace-aware DOM. */
  public static Document loadDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(in);
  }

  /** The first node the XPath expression selects from the given node, or null. */
  public static Node getNode(String xpath, Node node) throws XPathExpressionException {
    return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODE);
  }

  /** The node serialized with the given Transformer output properties; null for a null node. */
  public static String toString(Node node, Map<String, String> outputProperties) throws TransformerException {
    if (node == null) {
      return null;
    }
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    outputProperties.forEach(transformer::setOutputProperty);
    StringWriter writer = new StringWriter();
    transformer.transform(new DOMSource(node), new StreamResult(writer));
    return writer.toString();
  }
}
