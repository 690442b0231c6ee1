/*
 * JAXB root element named StoreObjects that holds a list of StoreObject entries, read and written
 * directly through the field.
 */
package com.vmware.plugininstall.vcc.cloudconfig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="StoreObjects")
@XmlAccessorType(XmlAccessType.FIELD)
public class StoreObjects {
	/**
	 * Each list entry maps to its own repeated StoreObject child element, with no wrapper element
	 * around them; the list starts empty, so an element with no children gives an empty list.
	 */
	@XmlElement(name="StoreObject")
	List<StoreObject> objects = new ArrayList<StoreObject>();

	public List<StoreObject> getObjects() {
		return objects;
	}

	public void setObjects(List<StoreObject> objects) {
		this.objects = objects;
	}
}
