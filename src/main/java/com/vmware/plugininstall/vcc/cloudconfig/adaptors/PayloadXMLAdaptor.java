package com.vmware.plugininstall.vcc.cloudconfig.adaptors;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Keeps the XML payload of a store object as XML in the store: the payload
 * string is parsed and written as the content of the payload element, and
 * read back as an XML string.
 */
public class PayloadXMLAdaptor extends XmlAdapter<PayloadXMLAdaptor.Payload, String> {

	/**
	 * The payload element, holding the payload document's root element
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Payload {
		@XmlAnyElement
		Element content;
	}

	@Override
	public Payload marshal(String payload) throws Exception {
		if (payload == null) {
			return null;
		}
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(true);
		docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Payload result = new Payload();
		result.content = docFactory.newDocumentBuilder()
				.parse(new InputSource(new StringReader(payload))).getDocumentElement();
		return result;
	}

	@Override
	public String unmarshal(Payload payload) throws Exception {
		if (payload == null || payload.content == null) {
			return null;
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter sw = new StringWriter();
		transformer.transform(new DOMSource(payload.content), new StreamResult(sw));
		return sw.toString();
	}
}
