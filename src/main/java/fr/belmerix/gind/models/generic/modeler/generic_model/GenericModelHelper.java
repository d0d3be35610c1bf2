/*
 * Static helpers for generic models. They look up properties by name, where the first match wins,
 * and build properties, edges and nodes, giving edges and nodes random UUID-based ids. They also
 * find a node's container through composition edges, find or add modeling packages, and make deep
 * copies through a JSON marshal and unmarshal round trip. Node tests on edges use reference
 * identity. GenericModelManager uses the COMPOSE type to set composition edges aside or to follow
 * them.
 */
package fr.belmerix.gind.models.generic.modeler.generic_model;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and edits the nodes, edges and properties of generic models. A table property holds a
 * JSON array of rows, each row an array of {"name","value"} objects.
 */
public class GenericModelHelper {

	/**
	 * Composition edges run from the contained node to its container. The constant is
	 * package-visible so GenericModelManager can exclude or follow these edges by type.
	 */
	static final QName COMPOSE = new QName("http://fr.belmerix.gind/uml-model", "Compose");

	public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties) {
		for (GJaxbProperty property : properties) {
			// Calls equals on the name, so a null name throws NullPointerException, while a
			// property with a null name simply does not match.
			if (name.equals(property.getName())) {
				return property;
			}
		}
		return null;
	}

	/**
	 * With create, a missing property is added to the list with an empty value.
	 */
	public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties, boolean create) {
		GJaxbProperty property = findProperty(name, properties);
		if (property == null && create) {
			// The added property starts with "" rather than null, so the caller can set or read
			// its value at once.
			property = createProperty(name, "");
			properties.add(property);
		}
		return property;
	}

	public static GJaxbProperty createProperty(String name, String value) {
		GJaxbProperty property = new GJaxbProperty();
		property.setName(name);
		property.setValue(value);
		return property;
	}

	public static List<GJaxbProperty> convertJSONArrayToPropertyList(JSONArray row) {
		List<GJaxbProperty> properties = new ArrayList<GJaxbProperty>();
		for (int i = 0; i < row.length(); i++) {
			JSONObject cell = row.getJSONObject(i);
			// A cell without "value" gives a property whose value is null, while a cell without
			// "name" makes getString throw JSONException. For example,
			// [{"name":"id","value":"r1"}] gives the single property id=r1.
			properties.add(createProperty(cell.getString("name"), cell.optString("value", null)));
		}
		return properties;
	}

	public static JSONArray parsePropertyValueAsJSONArray(GJaxbNode node, String name) {
		GJaxbProperty property = findProperty(name, node.getProperty());
		if (property == null) {
			return null;
		}
		// A missing property gives null, but a present value that is not JSON array text makes the
		// JSONArray constructor throw JSONException.
		return new JSONArray(property.getValue());
	}

	public static String getName(GJaxbNode node) {
		GJaxbProperty name = findProperty("name", node.getProperty());
		// Never returns null, so callers can concatenate or compare the name directly.
		return name == null || name.getValue() == null ? "" : name.getValue();
	}

	public static GJaxbEdge createEdgeBetweenNodes(GJaxbNode source, GJaxbNode target, QName type, GJaxbRelationModeType mode) {
		GJaxbEdge edge = new GJaxbEdge();
		// A fresh random UUID per call, so two edges between the same pair of nodes still get
		// different ids.
		edge.setId("edge_" + UUID.randomUUID().toString());
		edge.setSource(source);
		edge.setTarget(target);
		edge.setType(type);
		// The mode is stored as given. Sequence flows pass null, and composition edges in the
		// tests pass COMPOSITION.
		edge.setRelationMode(mode);
		return edge;
	}

	/**
	 * The container of the node: the target of its first composition edge.
	 */
	public static GJaxbNode findFirstParent(GJaxbNode node, GJaxbGenericModel model) {
		for (GJaxbEdge edge : model.getEdge()) {
			// Matches the source by reference, so a copy of the node with the same id is not
			// found. Only the first composition edge in list order counts.
			if (edge.getSource() == node && COMPOSE.equals(edge.getType())) {
				return edge.getTarget();
			}
		}
		return null;
	}

	/**
	 * A new node of the concept, with a new id when generateId is set.
	 */
	public static GJaxbNode createNodeFromMetaModel(GJaxbEffectiveConceptType concept, boolean generateId) {
		GJaxbNode node = new GJaxbNode();
		node.setType(concept.getType());
		if (generateId) {
			// Without generateId the id stays unset, for the caller to fill in. Only the type is
			// taken from the concept; no properties are copied.
			node.setId("node_" + UUID.randomUUID().toString());
		}
		return node;
	}

	public static GJaxbNode.Modeling.Package findPackage(GJaxbNode node, String name, boolean create) {
		if (node.getModeling() != null) {
			for (GJaxbNode.Modeling.Package modelingPackage : node.getModeling().getPackage()) {
				if (name.equals(modelingPackage.getName())) {
					return modelingPackage;
				}
			}
		}
		// Without create, the node is never altered, not even by adding an empty Modeling holder.
		if (!create) {
			return null;
		}
		// The Modeling holder is made lazily, only when a package must be added.
		if (node.getModeling() == null) {
			node.setModeling(new GJaxbNode.Modeling());
		}
		GJaxbNode.Modeling.Package modelingPackage = new GJaxbNode.Modeling.Package();
		modelingPackage.setName(name);
		node.getModeling().getPackage().add(modelingPackage);
		return modelingPackage;
	}

	/**
	 * A deep copy, written and read back through the JSON binding.
	 */
	public static <T> T clone(Object object, Class<T> clazz) {
		try {
			JSONJAXBContext context = JSONJAXBContext.getInstance();
			// The object is rebuilt from text, so the result shares no objects with the source.
			// Any failure is rethrown as UncheckedException naming the object and the message.
			return context.unmarshallAnyElement(context.marshallAnyElement(object), clazz);
		} catch (Exception e) {
			throw new UncheckedException("cannot clone " + object + ": " + e.getMessage());
		}
	}

	public static GJaxbNode cloneNode(GJaxbNode node) {
		// Same round trip as clone, so later changes to the copy leave the given node untouched.
		return clone(node, GJaxbNode.class);
	}

	/**
	 * A copy whose edges point at its own copied nodes.
	 */
	public static GJaxbGenericModel cloneGenericModel(GJaxbGenericModel model) {
		return clone(model, GJaxbGenericModel.class);
	}

}
