/*
 * Root element "genericModel" holding a model's name, instance id, nodes and edges.
 * JSONJAXBContext.unmarshall reads it from {"genericModel": ...}.
 */
package fr.belmerix.gind.modeler.genericmodel;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A model document: its nodes, then the edges between them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "genericModel")
public class GJaxbGenericModel {

	protected String name;
	protected String instanceId;
	protected List<GJaxbNode> node;
	protected List<GJaxbEdge> edge;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String value) {
		this.instanceId = value;
	}

	/**
	 * Creates the list lazily, so this getter never returns null and callers add nodes to it
	 * directly. A model read with no nodes still gives an empty list.
	 */
	public List<GJaxbNode> getNode() {
		if (node == null) {
			node = new ArrayList<GJaxbNode>();
		}
		return this.node;
	}

	public List<GJaxbEdge> getEdge() {
		if (edge == null) {
			edge = new ArrayList<GJaxbEdge>();
		}
		return this.edge;
	}

}
