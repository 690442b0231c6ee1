/*
 * Keeps StoreObject records in one XML file whose path comes from VCCStoreConfigSettings, and
 * reads and writes it through JAXB as a StoreObjects root. Adding and removing load the whole
 * file, change the collection in memory and write it all back. Lookups build an XPath expression,
 * run it over a DOM of the file and turn each matched node back into a StoreObject. The mutating
 * methods and queryStore are synchronized on this instance, and the getStoreObjects overloads
 * reach the file only through queryStore.
 */
package com.vmware.plugininstall.vcc.cloudconfig.impl;

import com.vmware.plugininstall.vcc.cloudconfig.CloudConfigure;
import com.vmware.plugininstall.vcc.cloudconfig.DataStoreException;
import com.vmware.plugininstall.vcc.cloudconfig.StoreObject;
import com.vmware.plugininstall.vcc.cloudconfig.StoreObjects;
import com.vmware.plugininstall.vcc.cloudconfig.adaptors.VCCStoreConfigSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CloudConfigureImpl implements CloudConfigure {
	VCCStoreConfigSettings config;
	/**
	 * Cached JAXB context for StoreObjects, created on first use by getJAXBContextForStoreObjects.
	 */
	JAXBContext storeObjectContext = null;
	private final static Logger logger = LoggerFactory.getLogger(CloudConfigureImpl.class); 

	public CloudConfigureImpl() {
		config = VCCStoreConfigSettings.getInstance();
	}


	/**
	 * Builds a new context per call and reads through a StAX reader with DTD support and external
	 * entities switched off. A stream error is wrapped in JAXBException, so callers handle one
	 * exception type.
	 */
	private <T> T unmarshal(String xmlRepresentation, Class<T> objectClass) throws JAXBException {
		JAXBContext jc = JAXBContext.newInstance(objectClass);
		Unmarshaller unmarshaller = jc.createUnmarshaller();
		// parse without DTDs and external entities
		XMLInputFactory xif = XMLInputFactory.newFactory();
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try {
			XMLStreamReader reader = xif.createXMLStreamReader(new StringReader(xmlRepresentation));
			return (T) unmarshaller.unmarshal(reader);
		} catch (XMLStreamException e) {
			throw new JAXBException(e);
		}
	}

	/**
	 * Returns an empty StoreObjects when the file has length zero, which File.length also reports
	 * for a missing file. On any failure it returns null instead of throwing, so callers must
	 * check.
	 */
	private StoreObjects loadObjects() {
		StoreObjects objects = new StoreObjects();
		try{
			File file = new File(getCloudConfigFile());
			if (file.length() != 0) {
				String config = FileUtils.readFileToString(file);
				objects = unmarshal(config, StoreObjects.class);
			}
			return objects;
		} catch(JAXBException e) {
			logger.warn("JAXB error while loading objects from XML", e);
			return null;
		} catch (IOException e) {
			logger.warn("IO error while loading objects from XML", e);
			return null;
		} catch (Exception e) {
			logger.warn("Unexpected error while loading objects from XML", e);
			return null;
		}
	}

	@Override
	public synchronized void removeStoreObject(StoreObject storeObj) throws DataStoreException {
		FileOutputStream fos = null;
		try{
			JAXBContext jaxbContext = getJAXBContextForStoreObjects();

			StoreObjects objects = loadObjects();

			// Removal goes through removeAll, so every stored entry equal to storeObj is dropped.
			// The match is on user, data type and attributes, and the payload is ignored.
			if (objects != null) {
				List<StoreObject> objectToRemove = new ArrayList<StoreObject>();
				objectToRemove.add(storeObj);
				objects.getObjects().removeAll(objectToRemove);

				Marshaller marshaller = jaxbContext.createMarshaller();
				String cloudConfigXml = getCloudConfigFile();
				fos = new FileOutputStream(cloudConfigXml);
				marshaller.marshal(objects, fos);
			} else {
				// The handler below catches this exception and rethrows it wrapped as Cannot
				// remove object.
				throw new DataStoreException("Cannot load objects", null);
			}
		} catch (Exception e) {
			logger.error("Error while removing object:" + storeObj + ". Throwing VCC exception.");
			throw new DataStoreException("Cannot remove object", e);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				logger.warn("Exception while closing the file output stream");
			}
		}
	}

	@Override
	public synchronized void addStoreObject(StoreObject obj) throws DataStoreException {
		FileOutputStream fos = null;
		try {
			JAXBContext jaxbContext = getJAXBContextForStoreObjects();
			Marshaller marshaller = jaxbContext.createMarshaller();
			// If loading fails, the null result makes the add below throw, and the catch block
			// reports it as DataStoreException.
			StoreObjects objects = loadObjects();

			String cloudConfigXml = getCloudConfigFile();
			boolean added = objects.getObjects().add(obj);
			// The file is rewritten only when the collection reports a change. The XML is
			// marshalled into memory first, so a marshalling error leaves the existing file
			// untouched.
			if (added) {
				ByteArrayOutputStream xml = new ByteArrayOutputStream();
				marshaller.marshal(objects, xml);
				fos = new FileOutputStream(cloudConfigXml);
				xml.writeTo(fos);
			}
		} catch (Exception e) {
			logger.error("Error while adding object:" + obj + ". Throwing VCC exception.");
			throw new DataStoreException("Cannot add store object", e);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				logger.warn("Exception while closing the file output stream");
			}
		}
	}

	/**
	 * Creates one context lazily and reuses it; both callers are synchronized, so the check and
	 * set do not race within this instance.
	 */
	private JAXBContext getJAXBContextForStoreObjects() throws JAXBException {
		if (storeObjectContext == null) {
			storeObjectContext = JAXBContext.newInstance( StoreObjects.class );
		}
		return storeObjectContext;
	}

	// Quotes a value as an XPath string literal, whatever quotes it contains
	private static String toXPathLiteral(String value) {
		// Uses single quotes if the text has none, otherwise double quotes, otherwise splits on
		// single quotes with concat, because XPath 1.0 literals have no escapes. For example,
		// a'b"c becomes concat('a',"'",'b"c'). A null value becomes the text null.
		String text = String.valueOf(value);
		if (!text.contains("'")) {
			return "'" + text + "'";
		}
		if (!text.contains("\"")) {
			return "\"" + text + "\"";
		}
		return "concat('" + text.replace("'", "',\"'\",'") + "')";
	}

	@Override
	public List<StoreObject> getStoreObjects(String user, String dataType, Map<String, String> attributes) {
		// Each attribute adds a predicate that needs an entry with that key and value in the JAXB
		// layout of the attribute map. All predicates must hold, and stored objects may carry
		// extra attributes. An empty map gives the same query as the two-argument overload.
		String expression = "/StoreObjects/StoreObject[@dataType=" + toXPathLiteral(dataType) + " and user/text()=" + toXPathLiteral(user);
		for (String key: attributes.keySet()) {
			String value = attributes.get(key);
			expression += " and attributes/entry[key/text()=" + toXPathLiteral(key) + " and value/text()=" + toXPathLiteral(value) + "]";
		}

		expression += "]";
		return queryStore(expression);
	}
	
	@Override
	public List<StoreObject> getStoreObjects(String dataType) {
		String expression = "/StoreObjects/StoreObject[@dataType=" + toXPathLiteral(dataType) + "]";
		return queryStore(expression);
	}
	
	@Override
	public List<StoreObject> getStoreObjects(String user, String dataType) {
		String expression = "/StoreObjects/StoreObject[@dataType=" + toXPathLiteral(dataType) + " and user/text()=" + toXPathLiteral(user) + "]";
		return queryStore(expression);
	}

	@Override
	public synchronized List<StoreObject> queryStore(String expression) {
		FileInputStream fis = null;
		try {
			List<StoreObject> result = new ArrayList<StoreObject>();
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// Rejects any document that contains a DOCTYPE declaration, so parsing fails instead
			// of processing it.
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			TransformerFactory tf = TransformerFactory.newInstance();
			DocumentBuilder docBuilder;
			// One transformer is created per query and reused for every matched node.
			Transformer transformer = tf.newTransformer();
			docBuilder = docFactory.newDocumentBuilder();
			File cloudConfig = new File(getCloudConfigFile());
			// An empty or missing file yields an empty list. Any parse, XPath or I/O error is
			// logged and becomes null.
			if (cloudConfig.length() != 0) {
				fis = new FileInputStream(cloudConfig);
				Document doc = docBuilder.parse(fis);

				XPath xPath =  XPathFactory.newInstance().newXPath();
				NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);

				for (int i=0; i<nodeList.getLength(); i++) {
					Node node = nodeList.item(i);
					// Nodes that fail to convert come back null and are skipped, so the result can
					// hold fewer objects than the nodes matched.
					StoreObject cloudDetail = getObjectFromNode(node, transformer);
					if (cloudDetail != null) {
						result.add(cloudDetail);
					}
				}
			}
			return result;
		} catch(Exception e) {
			logger.warn("Unexpected error while querying objects from XML", e);
			return null;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				logger.warn("Exception while closing the file output stream");
			}
		}
	}

	/**
	 * Serializes the matched element back to an XML string without a declaration and unmarshals it
	 * as a standalone StoreObject. Returns null on failure.
	 */
	private StoreObject getObjectFromNode(Node node, Transformer transformer) {
		try {
			StringWriter sw = new StringWriter();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(node), new StreamResult(sw));
			return unmarshal(sw.toString(), StoreObject.class); 
		} catch (TransformerException e) {
			logger.warn("Transformation error while transforming Node \"" + node.getNodeValue() + "\" to JAXB bean", e);
		} catch (JAXBException e) {
			logger.warn("JAXB error while transforming Node \"" + node.getNodeValue() + "\" to JAXB bean", e);
		}
		return null;
	}

	@Override
	public long getStoreLastModificationTime() {
		// File.lastModified returns 0 when the file does not exist or cannot be read.
		return new File(getCloudConfigFile()).lastModified();
	}


	public String getCloudConfigFile() {
		// The path is looked up from the settings on every call, so a changed setting applies to
		// the next operation.
		String cloudConfigFileLocation = VCCStoreConfigSettings.getInstance().getSetting(VCCStoreConfigSettings.CLOUD_CONFIG_FILE_KEY);
		return cloudConfigFileLocation;
	}
	
}
