package fr.belmerix.gind.modeler.metamodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * A concept of a meta-model: its type and the types of the concepts that it directly inherits.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GJaxbConceptType {

	protected QName type;
	protected List<QName> inherit;

	public QName getType() {
		return type;
	}

	public void setType(QName value) {
		this.type = value;
	}

	public List<QName> getInherit() {
		if (inherit == null) {
			inherit = new ArrayList<QName>();
		}
		return this.inherit;
	}

}
