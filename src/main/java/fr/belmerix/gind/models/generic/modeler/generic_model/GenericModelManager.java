package fr.belmerix.gind.models.generic.modeler.generic_model;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

/**
 * Walks the nodes and edges of some models. It reads their lists at each call, so it sees the
 * nodes and edges added since it was made. Composition edges run from a child to its container.
 */
public class GenericModelManager {

	private List<GJaxbGenericModel> models;

	public GenericModelManager(GJaxbGenericModel... models) {
		this.models = new ArrayList<GJaxbGenericModel>(Arrays.asList(models));
	}

	public List<GJaxbGenericModel> getModels() {
		return models;
	}

	public List<GJaxbNode> getNodesByType(QName type) {
		return models.stream().flatMap(m -> m.getNode().stream()).filter(n -> type.equals(n.getType()))
				.collect(Collectors.toList());
	}

	/**
	 * The edges that leave the node, compositions aside.
	 */
	public List<GJaxbEdge> findOutputEdgesOfNode(GJaxbNode node) {
		return findEdges(e -> e.getSource() == node && !GenericModelHelper.COMPOSE.equals(e.getType()));
	}

	/**
	 * The edges that enter the node, compositions aside.
	 */
	public List<GJaxbEdge> findInputEdgesOfNode(GJaxbNode node) {
		return findEdges(e -> e.getTarget() == node && !GenericModelHelper.COMPOSE.equals(e.getType()));
	}

	public List<GJaxbEdge> findEdgesOfNode(GJaxbNode node) {
		return findEdges(e -> e.getSource() == node || e.getTarget() == node);
	}

	/**
	 * The nodes that the node contains: the sources of the compositions that enter it.
	 */
	public List<GJaxbNode> getChildNodes(GJaxbNode node) {
		return findEdges(e -> e.getTarget() == node && GenericModelHelper.COMPOSE.equals(e.getType())).stream()
				.map(GJaxbEdge::getSource).collect(Collectors.toList());
	}

	private List<GJaxbEdge> findEdges(Predicate<GJaxbEdge> filter) {
		return models.stream().flatMap(m -> m.getEdge().stream()).filter(filter).collect(Collectors.toList());
	}

}
