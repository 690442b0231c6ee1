package com.vmware.plugininstall.common;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helpers to read values out of XML documents
 */
public class XMLUtils {

	/**
	 * Returns the text of the first element with the given local name, in
	 * any namespace.
	 * 
	 * @param xml
	 *            the XML document
	 * @param tag
	 *            the element name
	 * @return the text of the element, or <code>null</code> if there is none
	 */
	public static String getValueOfTag(String xml, String tag)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(true);
		docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = docFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		NodeList nodes = doc.getElementsByTagNameNS("*", tag);
		if (nodes.getLength() == 0) {
			return null;
		}
		return nodes.item(0).getTextContent();
	}
}
