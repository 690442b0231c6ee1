/*
 * Holds one stored record (a user, a data type, a string-to-string attribute map and a payload
 * string) and maps it to a StoreObject XML element through JAXB field access, with dataType as an
 * XML attribute. Equality and hashing ignore the payload. Two records with the same user, data
 * type and attributes therefore count as the same entry when collections compare them.
 */
package com.vmware.plugininstall.vcc.cloudconfig;

import com.vmware.plugininstall.vcc.cloudconfig.adaptors.PayloadXMLAdaptor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name="StoreObject")
@XmlAccessorType(XmlAccessType.FIELD)
public class StoreObject {
	private Map<String, String> attributes;
	
	/**
	 * The payload passes through PayloadXMLAdaptor whenever it is marshalled or unmarshalled.
	 */
	@XmlJavaTypeAdapter(PayloadXMLAdaptor.class)
	private String payload;
	
	private String user;
	@XmlAttribute
	private String dataType;
	
	/**
	 * JAXB needs this no-argument constructor, and it starts with an empty attribute map.
	 */
	public StoreObject(){
		attributes = new HashMap<String, String>();
	}
	
	public StoreObject(Map<String, String> attributes, String payload, String user, String dataType){
		this.attributes = attributes;
		this.payload = payload;
		this.user = user;
		this.dataType = dataType;
	}

	public String getDataType() {
		return dataType;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	
	@Override
	public String toString(){
		return "User: " + user + "| Payload: " + payload;
	}
	
	@Override
	public boolean equals(Object other){
		// Attributes match when the sizes are equal and every key of this map gives an equal value
		// in the other, e.g. {a=1} and {a=1} match, while {a=1} and {a=2} do not.
		if (other instanceof StoreObject){
			StoreObject otherStore = (StoreObject) other;
			if (Objects.equals(this.getUser(), otherStore.getUser()) 
					&& Objects.equals(this.getDataType(), otherStore.getDataType())
					&& this.attributes.size() == otherStore.getAttributes().size()){
				for (String key : this.attributes.keySet()){
					if (!Objects.equals(this.attributes.get(key), otherStore.getAttributes().get(key))){
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode(){
		return Objects.hash(user, dataType);
	}
}
