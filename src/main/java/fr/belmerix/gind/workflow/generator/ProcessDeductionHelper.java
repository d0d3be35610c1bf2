package fr.belmerix.gind.workflow.generator;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.rio.PluginCollaborativeModel;

import java.util.UUID;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Edits the sequence of a process: makes tasks from functions and splices them into the
 * sequence flows. The process is the first model of the manager given.
 */
public class ProcessDeductionHelper {

	private static final QName SEQUENCE_FLOW = new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Sequence_Flow");

	private static ProcessDeductionHelper INSTANCE = null;

	private ProcessDeductionHelper() {
	}

	public static synchronized ProcessDeductionHelper getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ProcessDeductionHelper();
		}
		return INSTANCE;
	}

	/**
	 * A new task that invokes the function: of the function's type, with copies of its
	 * properties and an "invokedFunction" table naming it. With no taskId it gets a new id; with
	 * a taskName it is so named.
	 */
	public GJaxbNode createTask(GJaxbNode function, String taskId, String taskName, GJaxbNode project) {
		GJaxbNode task = new GJaxbNode();
		task.setId(taskId != null ? taskId : "node_" + UUID.randomUUID().toString());
		task.setType(function.getType());
		function.getProperty().forEach(p -> task.getProperty().add(GenericModelHelper.createProperty(p.getName(), p.getValue())));
		if (taskName != null) {
			GenericModelHelper.findProperty("name", task.getProperty(), true).setValue(taskName);
		}
		JSONArray row = new JSONArray();
		row.put(new JSONObject().put("name", "id").put("value", function.getId()));
		row.put(new JSONObject().put("name", "type").put("value", function.getType().toString()));
		GenericModelHelper.findProperty("invokedFunction", task.getProperty(), true).setValue(new JSONArray().put(row).toString());
		return task;
	}

	/**
	 * Puts the node on the edges that entered before, then links it to before.
	 */
	public void insertNodeBefore(GJaxbNode node, GJaxbNode before, GenericModelManager mm) {
		addToProcess(node, mm);
		mm.findInputEdgesOfNode(before).forEach(e -> e.setTarget(node));
		mm.getModels().get(0).getEdge().add(createSequenceFlow(node, before));
	}

	/**
	 * Links after to the node, which takes over the edges that left after.
	 */
	public void insertNodeAfter(GJaxbNode node, GJaxbNode after, GenericModelManager mm) {
		addToProcess(node, mm);
		mm.findOutputEdgesOfNode(after).forEach(e -> e.setSource(node));
		mm.getModels().get(0).getEdge().add(createSequenceFlow(after, node));
	}

	/**
	 * Puts the node between the source and the target of the edge.
	 */
	public void insertNodeInEdge(GJaxbNode node, GJaxbEdge edge, GenericModelManager mm) {
		addToProcess(node, mm);
		GJaxbNode target = edge.getTarget();
		edge.setTarget(node);
		mm.getModels().get(0).getEdge().add(createSequenceFlow(node, target));
	}

	/**
	 * The edge from source to target, or null.
	 */
	public GJaxbEdge findConnectionBetweenNodes(GJaxbNode source, GJaxbNode target, GenericModelManager mm) {
		return mm.findOutputEdgesOfNode(source).stream().filter(e -> e.getTarget() == target).findFirst().orElse(null);
	}

	private void addToProcess(GJaxbNode node, GenericModelManager mm) {
		GJaxbGenericModel process = mm.getModels().get(0);
		if (!process.getNode().contains(node)) {
			process.getNode().add(node);
		}
	}

	private GJaxbEdge createSequenceFlow(GJaxbNode source, GJaxbNode target) {
		return GenericModelHelper.createEdgeBetweenNodes(source, target, SEQUENCE_FLOW, null);
	}

}
