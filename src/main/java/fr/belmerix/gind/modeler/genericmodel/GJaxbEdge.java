/*
 * A typed link between two nodes of a GJaxbGenericModel, with its own properties and an optional
 * relation mode. Source and target are written as the ids of the nodes they point at (@XmlIDREF),
 * so those nodes need their ids set.
 */
package fr.belmerix.gind.modeler.genericmodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlIDREF;

@XmlAccessorType(XmlAccessType.FIELD)
public class GJaxbEdge {

	protected String id;
	protected QName type;
	/**
	 * COMPOSITION is the only value; null means no mode is set.
	 */
	protected GJaxbRelationModeType relationMode;
	/**
	 * Written as the source node's id rather than as a nested node.
	 */
	@XmlIDREF
	protected GJaxbNode source;
	@XmlIDREF
	protected GJaxbNode target;
	/**
	 * Created empty on the first getProperty call, so that getter never returns null and additions
	 * go straight into the edge.
	 */
	protected List<GJaxbProperty> property;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public QName getType() {
		return type;
	}

	public void setType(QName value) {
		this.type = value;
	}

	public GJaxbRelationModeType getRelationMode() {
		return relationMode;
	}

	public void setRelationMode(GJaxbRelationModeType value) {
		this.relationMode = value;
	}

	public GJaxbNode getSource() {
		return source;
	}

	public void setSource(GJaxbNode value) {
		this.source = value;
	}

	public GJaxbNode getTarget() {
		return target;
	}

	public void setTarget(GJaxbNode value) {
		this.target = value;
	}

	public List<GJaxbProperty> getProperty() {
		if (property == null) {
			property = new ArrayList<GJaxbProperty>();
		}
		return this.property;
	}

}
