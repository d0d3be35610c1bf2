/*
 * One name/value pair of a node or edge. The value is a String, so structured values such as
 * indicator tables are stored as JSON text.
 */
package fr.belmerix.gind.modeler.genericmodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class GJaxbProperty {

	protected String name;
	protected String value;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
