/*
 * Adds risk nodes to a process model by cloning risk definitions found through graph queries on a
 * knowledge space. Two searches feed it. The first uses danger nodes whose "Risks generation"
 * table names a concept, an action and risk ids, matched by geometry against process nodes of that
 * concept. The second uses process adjustment tasks whose knowledge counterparts list facts linked
 * to Potentiality nodes. Each search returns a map from a process node to the risks to create,
 * leaving out ids already cited in the "similar concepts" of a child risk of that node. createRisk
 * clones one knowledge risk and links it to its parent, then the callers rename, place and add it;
 * a separate backward path walk, built on PathInProcess, stops at gateways with repeated branch
 * conditions.
 */
package fr.belmerix.gind.gov.process.mining.improver.gallery;

import static fr.belmerix.gind.rio.PluginCollaborativeModel.COLLABORATIVE_NAMESPACE;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.indicators.GJaxbImpactedInstance;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPoint;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.models.generic.modeler.effective_meta_model.EffectiveMetaModelManager;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.models.generic.modeler.utils.GeometryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This improver it's for insert all new risk from knowledge without duplicated risk in node
 */
public class FeedRisksImprover extends AbstractProcessMiningImprover {
	private static final Logger LOG = LoggerFactory.getLogger(FeedRisksImprover.class.getName());

	public FeedRisksImprover() throws Exception {
	}

	@Override
	public String getName() {
		return "Feed Risks";
	}

	@Override
	public String getDescription() {
		return "Add new risks from knowledge";
	}

	@Override
	public List<String> domains() {
		return null;
	}

	/**
	 * Runs the same searches and queries that doImprove runs; the adjustment-task search runs only
	 * when the danger search finds no node, since || stops at the first true operand.
	 */
	@Override
	public boolean couldBeImproved(GJaxbGenericModel originalProcess, GJaxbNode project, String collaborationName, String knowledgeSpaceName) throws Exception {
		return findRisksByDanger(originalProcess, project, collaborationName, knowledgeSpaceName).size() > 0 || findRisksByAdjustmentTask(originalProcess, project, collaborationName, knowledgeSpaceName).size() > 0;
	}

	/**
	 * Danger risks are added to originalProcess first, so the adjustment-task search, which checks
	 * each task's child risks, runs against the already extended model.
	 */
	@Override
	public void doImprove(GJaxbGenericModel originalProcess, GJaxbNode project, String collaborationName, String knowledgeSpaceName) throws Exception {
		// Only the danger step uses the meta model, to take the map image of the risk concept.
		EffectiveMetaModelManager effMM = getProcessEffectiveMetaModelManager();

		// find and create risk by danger
		Map<GJaxbNode, List<GeolocatedRiskToProduce>> risksByNode = findRisksByDanger(originalProcess, project, collaborationName, knowledgeSpaceName);
		if (risksByNode != null && risksByNode.size() > 0) {
			createRisksByDanger(risksByNode, effMM, originalProcess, collaborationName, knowledgeSpaceName);
		}

		// find and create risk by adjustment task
		Map<GJaxbNode, List<RiskAttachedToAdjTaskToProduce>> risksByAdjustmentTask = findRisksByAdjustmentTask(originalProcess, project, collaborationName, knowledgeSpaceName);
		if (risksByAdjustmentTask != null && risksByAdjustmentTask.size() > 0) {
			createRisksAndAdjustmentTasks(risksByAdjustmentTask, effMM, originalProcess, collaborationName, knowledgeSpaceName);
		}
	}
	

	/**
	 * For each process adjustment task and each queued risk, clones the knowledge risk under that
	 * task, suffixes its name with the fact name and a running number and adds it to the process.
	 * It then writes the fact as a one-row table into the "fact" property of the task's
	 * Adjustment_Sequence_Flow edges, and findProperty with true creates that property where it is
	 * absent.
	 */
	private void createRisksAndAdjustmentTasks(Map<GJaxbNode, List<RiskAttachedToAdjTaskToProduce>> risksbyAdjTask, EffectiveMetaModelManager effM, GJaxbGenericModel originalProcess,
			String collaborationName, String knowledgeSpaceName) throws Exception {
		// index is shared by all tasks, so numbers run 1, 2, 3 across the whole map; since the map
		// is a HashMap, which task gets which numbers is not fixed.
		int index = 0;
		for (Map.Entry<GJaxbNode, List<RiskAttachedToAdjTaskToProduce>> entry : risksbyAdjTask.entrySet()) {
			GJaxbNode parentNode = entry.getKey();
			for (RiskAttachedToAdjTaskToProduce riskToProduce : entry.getValue()) {
				GJaxbNode newRisk = createRisk(riskToProduce.getIdRisk(), parentNode, collaborationName, knowledgeSpaceName, originalProcess);
				LOG.debug("risk created from adjustment task " + GenericModelHelper.getName(newRisk));
				GJaxbProperty property = GenericModelHelper.findProperty("name", newRisk.getProperty());
				String value = GenericModelHelper.findProperty("name", newRisk.getProperty()).getValue();
				String name = GenericModelHelper.getName(riskToProduce.getFact());
				// The clone keeps the knowledge risk's name; e.g. name "Leak" with fact
				// "Overpressure" as the first risk overall gives "Leak generates fact Overpressure
				// 1".
				property.setValue(value + " generates fact " + name + " " + (++index));

				// createRisk only adds the composition edge, so the node itself must be added here
				// for that edge to point at a node of the model.
				originalProcess.getNode().add(newRisk);

				//add fact in edge between task and risk
				GenericModelManager mm = new GenericModelManager(originalProcess);
				// Same shape as the knowledge tasks' "fact" tables read in
				// findRisksByAdjustmentTask: an array of rows, each an array of name/value
				// objects, here one row holding the fact's name and id.
				JSONArray tableArray = new JSONArray();
				JSONArray rowArray = new JSONArray();

				rowArray.put(Map.of("name", "name", "value", GenericModelHelper.getName(riskToProduce.getFact())));
				rowArray.put(Map.of("name", "id", "value", riskToProduce.getFact().getId()));
				tableArray.put(rowArray);
				
				// fact as property           			
				String factAsProp = tableArray.toString();

				// get all edges of the adjustment task 
				mm.findEdgesOfNode(parentNode).stream()
						// keep only adjustment sequence flows
						.filter(e -> e.getType().equals(new QName(COLLABORATIVE_NAMESPACE, "Adjustment_Sequence_Flow")))
						// store the fact on each of them
						.forEach(e -> GenericModelHelper.findProperty("fact", e.getProperty(), true).setValue(factAsProp));
			} // end for

		} // end outer for
	}

	/**
	 * Walks the process backwards from node along input edges, extending the last path in paths
	 * and appending one new path per extra input edge, each starting from a copy of the walk up to
	 * node. Precondition: paths is non-empty and its last path ends at node or is empty. A branch
	 * stops at a node with no input edge, at a node met earlier on its own path, or right after
	 * reaching a first-edge source that detectInvalidGateway flags.
	 */
	public void makePathsUntilInvalidGatewayFound(GJaxbNode node, GenericModelManager mm, List<PathInProcess> paths) {

		List<GJaxbEdge> inputEdges = mm.findInputEdgesOfNode(node);
		// A node that the path already held before closes a loop: the walk stops there.
		List<GJaxbNode> walked = paths.get(paths.size() - 1).nodes;
		// Example: path [A, B, C] with node C gives indexOf 2 and size-1 2, so the walk goes on;
		// path [C, B, C] gives indexOf 0, below 2, so it stops. An empty path gives -1 >= -1 and
		// goes on.
		if (inputEdges.size() > 0 && walked.indexOf(node) >= walked.size() - 1) {
			// the walk back to this node, which each further input edge's path starts from
			PathInProcess pathToNode = new PathInProcess();
			// Copied before the first edge is added below, so sibling branches do not inherit that
			// edge.
			pathToNode.copyProcessInPath(paths.get(paths.size() - 1));
			paths.get(paths.size() - 1).addEdge(inputEdges.get(0));
			paths.get(paths.size() - 1).addNode(inputEdges.get(0).getSource());
			// The gateway test applies to the first edge's source only; when it holds, the current
			// path ends at that gateway and none of node's other input edges is explored.
			if (detectInvalidGateway(inputEdges.get(0).getSource(), mm)){
				return; 
			}else{
				if (inputEdges.size() == 1) {
					makePathsUntilInvalidGatewayFound(inputEdges.get(0).getSource(), mm, paths);
				} else {
					// Example: node T with input edges e1 from A and e2 from B, and paths [[T]],
					// ends as [[T, A, ...], [T, B, ...]]. Each sibling path is appended just
					// before its own recursion, so it is the last path that the recursive call
					// extends.
					makePathsUntilInvalidGatewayFound(inputEdges.get(0).getSource(), mm, paths);
					for (int i = 1; i < inputEdges.size(); i++) {
						PathInProcess newPath = new PathInProcess();
						newPath.copyProcessInPath(pathToNode);
						paths.add(newPath);
						newPath.addEdge(inputEdges.get(i));
						newPath.addNode(inputEdges.get(i).getSource());
						makePathsUntilInvalidGatewayFound(inputEdges.get(i).getSource(), mm, paths);
					}
				}
			}
		}
	}

	/**
	 * A backward walk: nodes begins with the starting node and each added edge's source follows,
	 * so when a path starts with one node, edges[k]'s source is nodes[k+1]. Being an inner class,
	 * each instance needs an enclosing improver.
	 */
	public class PathInProcess {
		public List<GJaxbNode> nodes = new ArrayList<GJaxbNode>();
		public List<GJaxbEdge> edges = new ArrayList<GJaxbEdge>();

		public void addNode(GJaxbNode node) {
			this.nodes.add(node);
		}

		public void addEdge(GJaxbEdge edge) {
			this.edges.add(edge);
		}

		/**
		 * Appends rather than replaces, so it is meant for a fresh path; the lists receive the
		 * same node and edge references.
		 */
		public void copyProcessInPath(PathInProcess parentPath) {
			nodes.addAll(parentPath.nodes);
			edges.addAll(parentPath.edges);
		}

		/**
		 * Logs one source-->target line per edge at debug level, falling back on the type's local
		 * name when a node's name is blank.
		 */
		public void print() {
			for (GJaxbEdge edge : edges) {
				String source = GenericModelHelper.getName(edge.getSource());
				if (source.isBlank()) {
					source = edge.getSource().getType().getLocalPart();
				}
				String target = GenericModelHelper.getName(edge.getTarget());
				if (target.isBlank()) {
					target = edge.getTarget().getType().getLocalPart();
				}
				LOG.debug(source + "-->" + target);
			}
		}
	}

	/**
	 * Returns true when two or more non-blank conditionExpression values on the node's output
	 * edges are equal, e.g. ["x>1", "x>1", "y"]. Edges without a condition are ignored, so a node
	 * with fewer than two conditioned outputs is never flagged.
	 */
	private boolean detectInvalidGateway(GJaxbNode node, GenericModelManager mm) {
		List<String> conditions = mm.findOutputEdgesOfNode(node).stream().map(e -> GenericModelHelper.findProperty("conditionExpression", e.getProperty()).getValue())
				.filter(c -> c != null && !c.isBlank()).collect(Collectors.toList());
		if (conditions != null && conditions.size() > 0) {
			Set<String> duplicates = findDuplicates(conditions);
			if (duplicates.isEmpty() == false) {
				LOG.debug("duplicate condition found " + duplicates.iterator().next());
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns each value that occurs more than once, once: ["a", "b", "a", "a"] gives {"a"}, since
	 * seen.add is false from the second occurrence on.
	 */
	private Set<String> findDuplicates(List<String> conditions) {
		final Set<String> setToReturn = new HashSet<>();
		final Set<String> seen = new HashSet<>();

		for (String cond : conditions) {
			if (!seen.add(cond)) {
				setToReturn.add(cond);
			}
		}
		return setToReturn;
	}

	// escapes a value to be embedded in a single-quoted Cypher string literal
	private static String escapeCypherLiteral(String value) {
		// Null passes through, and string concatenation then writes the four letters null into the
		// query.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, since the other order would double
		// the backslash just added: it's becomes it\'s and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Loads one risk by its modelNodeId, which is idRisk followed by _c__ with the collaboration
	 * name and _k__ with the knowledge space name, and returns a clone with a fresh id. The clone
	 * is linked to parentNode by a Compose edge added to originalProcess, but the node itself is
	 * not added. Only the first node of the response is used.
	 */
	private GJaxbNode createRisk(String idRisk, GJaxbNode parentNode, String collaborationName, String knowledgeSpaceName, GJaxbGenericModel originalProcess) throws Exception {
		GJaxbQuery request = new GJaxbQuery();
		request.setQuery("match (r:risk { modelNodeId : '" + escapeCypherLiteral(idRisk) + "_c__" + RegExpHelper.toRegexFriendlyName(collaborationName) + "_k__" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName)
				+ "' }) return r");
		request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		GJaxbQueryResponse response = this.getCore().query(request);
		GJaxbGenericModel model = response.getSingle().getGenericModel();

		GJaxbNode risk_freeze = model.getNode().get(0);
		GJaxbNode newRisk = GenericModelHelper.cloneNode(risk_freeze);
		// A new id per call, so the same knowledge risk can be cloned under several parents
		// without id clashes.
		newRisk.setId("risk_" + UUID.randomUUID().toString());

		//Add similar Concept in new Risk
		JSONArray table = new JSONArray();
		JSONArray row = new JSONArray();
		// This one-row table, with near 100 and the knowledge risk's id, is the text that
		// deleteRiskAlreadyExistInNode searches to tell that this risk is already under a node.
		row.put(Map.of("name", "name", "value", GenericModelHelper.getName(risk_freeze)));
		row.put(Map.of("name", "near", "value", "100"));
		row.put(Map.of("name", "id", "value", risk_freeze.getId()));
		table.put(row);

		GenericModelHelper.findProperty("similar concepts", newRisk.getProperty(), true).setValue(table.toString());

		// A missing or null impacts value is set to "[]", so the parse below has a value and the
		// rewrite loop does nothing.
		GJaxbProperty impactsProperty = GenericModelHelper.findProperty("impacts", newRisk.getProperty());
		if (impactsProperty == null || impactsProperty.getValue() == null) {
			GenericModelHelper.findProperty("impacts", newRisk.getProperty(), true).setValue("[]");
		}
		JSONArray tableImpacts = new JSONArray(GenericModelHelper.findProperty("impacts", newRisk.getProperty()).getValue());
		if (tableImpacts != null && tableImpacts.length() > 0) {
			List<GJaxbImpactedInstance> newTableImpacts = new ArrayList<GJaxbImpactedInstance>();
			for (int i = 0; i < tableImpacts.length(); i++) {
				// Each stored entry is wrapped under impactedValue before unmarshalling into
				// GJaxbImpactedInstance.
				GJaxbImpactedInstance impactedInstance = JSONJAXBContext.getInstance().unmarshall("{ \"impactedValue\": " + tableImpacts.getJSONObject(i).toString() + " }",
						GJaxbImpactedInstance.class);
				newTableImpacts.add(impactedInstance);
				// Instances whose id does not start with generic are kept as they are, yet every
				// entry is re-marshalled into the new impacts value.
				if (impactedInstance.getInstance().getId().startsWith("generic")) {
					//replace the generic node id in the risks by the parent node id
					impactedInstance.getInstance().setId(parentNode.getId());
					impactedInstance.getInstance().setName(GenericModelHelper.getName(parentNode));
				}
			}
			JSONArray newTableImpactsJson = new JSONArray();
			for (GJaxbImpactedInstance ii : newTableImpacts) {
				newTableImpactsJson.put(new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(ii)));
			}
			GenericModelHelper.findProperty("impacts", newRisk.getProperty()).setValue(newTableImpactsJson.toString());
		}

		// The edge runs from the new risk to the parent, with COMPOSITION mode and a Compose type
		// in the uml-model namespace.
		GJaxbEdge containsEdge = GenericModelHelper.createEdgeBetweenNodes(newRisk, parentNode, new QName("http://fr.belmerix.gind/uml-model", "Compose"), GJaxbRelationModeType.COMPOSITION);
		originalProcess.getEdge().add(containsEdge);

		LOG.debug("creating risk " + GenericModelHelper.getName(newRisk));
		return newRisk;

	}

	/**
	 * For each node and queued risk, clones the risk, names it after the danger with a running
	 * number, keeps only its process package, gives it a single map point and adds it to the
	 * process. The index runs across all nodes in HashMap order, as in
	 * createRisksAndAdjustmentTasks.
	 */
	private void createRisksByDanger(Map<GJaxbNode, List<GeolocatedRiskToProduce>> risksByNode, EffectiveMetaModelManager effM, GJaxbGenericModel originalProcess, String collaborationName,
			String knowledgeSpaceName) throws Exception {
		int index = 0;
		for (Map.Entry<GJaxbNode, List<GeolocatedRiskToProduce>> entry : risksByNode.entrySet()) {
			GJaxbNode parentNode = entry.getKey();
			for (GeolocatedRiskToProduce riskToProduce : entry.getValue()) {
				GJaxbNode newRisk = createRisk(riskToProduce.getIdRisk(), parentNode, collaborationName, knowledgeSpaceName, originalProcess);
				LOG.debug("risk created from danger.");
				GJaxbProperty property = GenericModelHelper.findProperty("name", newRisk.getProperty());
				String value = GenericModelHelper.findProperty("name", newRisk.getProperty()).getValue();
				String name = GenericModelHelper.getName(riskToProduce.getCausedBy());
				// e.g. risk "Flood" from danger "River" as the third risk overall becomes "Flood
				// caused by River 3".
				property.setValue(value + " caused by " + name + " " + (++index));

				// When a process package is found, the clone's modeling is replaced by a new one
				// holding only a clone of that package, so any other package is dropped; otherwise
				// the modeling stays as cloned.
				GJaxbNode.Modeling.Package catProcessParent = GenericModelHelper.findPackage(newRisk, "process", false);
				if (catProcessParent != null) {
					newRisk.setModeling(new GJaxbNode.Modeling());
					GJaxbNode.Modeling.Package catProcess = GenericModelHelper.clone(catProcessParent, catProcessParent.getClass());
					newRisk.getModeling().getPackage().add(catProcess);
				}
				//geolocation 
				newRisk.setGeolocation(new GJaxbNode.Geolocation());
				newRisk.getGeolocation().getItemView().add(new GJaxbNode.Geolocation.ItemView());
				newRisk.getGeolocation().getItemView().get(0).setPoint(new GJaxbPoint());
				// The marker image comes from the effective meta model's concept for the risk
				// type, not from the cloned node.
				newRisk.getGeolocation().getItemView().get(0).getPoint().setImage(effM.getConceptByType(newRisk.getType()).getGeolocation().getPoint().getImage());
				// A null position comes from the contains action, and the risk then sits on the
				// first point of the parent's first polyline, so the parent needs polyline
				// geolocation; the intersects action supplies the first intersection point
				// instead.
				if (riskToProduce.getPosition() == null) {
					newRisk.getGeolocation().getItemView().get(0).getPoint()
							.setLatitude(parentNode.getGeolocation().getItemView().get(0).getPolyline().getPoint().get(0).getLatitude());
					newRisk.getGeolocation().getItemView().get(0).getPoint()
							.setLongitude(parentNode.getGeolocation().getItemView().get(0).getPolyline().getPoint().get(0).getLongitude());
					newRisk.getGeolocation().getItemView().get(0).getPoint()
							.setAltitude(parentNode.getGeolocation().getItemView().get(0).getPolyline().getPoint().get(0).getAltitude());
				} else {
					newRisk.getGeolocation().getItemView().get(0).getPoint().setLatitude(riskToProduce.getPosition().getLatitude());
					newRisk.getGeolocation().getItemView().get(0).getPoint().setLongitude(riskToProduce.getPosition().getLongitude());
					newRisk.getGeolocation().getItemView().get(0).getPoint().setAltitude(riskToProduce.getPosition().getAltitude());
				}
				originalProcess.getNode().add(newRisk);
	
				
			}
		}
	}



	/**
	 * For each process node typed exactly Adjustment_Task, finds frozen knowledge tasks whose name
	 * starts with its name and reads their fact ids. For every Potentiality linked to such a fact
	 * in the knowledge graph, it queues a risk under the process task with that fact. Returns an
	 * empty map when no task, match or fact is found.
	 */
	private Map<GJaxbNode, List<RiskAttachedToAdjTaskToProduce>> findRisksByAdjustmentTask(GJaxbGenericModel originalProcess, GJaxbNode project, String collaborationName,
			String knowledgeSpaceName) throws Exception {
		Map<GJaxbNode, List<RiskAttachedToAdjTaskToProduce>> res = new HashMap<GJaxbNode, List<RiskAttachedToAdjTaskToProduce>>();
		GJaxbQuery request;
		GJaxbQueryResponse response;
		// get all adjustment task in process 
		List<GJaxbNode> adjTasksOfProcess = originalProcess.getNode().stream().filter(n -> n.getType().equals(new QName(COLLABORATIVE_NAMESPACE, "Adjustment_Task")))
				.collect(Collectors.toList());
		// Tasks come from an exact type match, so subtypes of Adjustment_Task are not picked,
		// unlike the inherited checks on Potentiality and Actuality below.
		for (GJaxbNode adjTaskOfProcess : adjTasksOfProcess) {
			// Prefix match: a process task "Check" also matches knowledge tasks named "Check
			// valve".
			String whereCause = " where  n:`{" + COLLABORATIVE_NAMESPACE + "}Adjustment_Task` and n.property_name STARTS WITH '" + escapeCypherLiteral(GenericModelHelper.getName(adjTaskOfProcess)) + "' ";
			request = new GJaxbQuery();
			request.setQuery("match (n:FREEZE) " + whereCause + " return n");
			request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
			response = this.getCore().query(request);
			if (response.getSingle() != null) {
				GJaxbGenericModel model = response.getSingle().getGenericModel();
	
				if (model.getNode().isEmpty() == false) {
					for (GJaxbNode adjTask : model.getNode()) {
						LOG.debug("adjustment task found in knowledge " + GenericModelHelper.getName(adjTask));
						// Each element of the fact table is a row of name/value pairs; only its id
						// is used, to build the Actuality's modelNodeId the same way createRisk
						// builds a risk's.
						JSONArray facts = GenericModelHelper.parsePropertyValueAsJSONArray(adjTask,"fact");
						if (facts != null) {
							for (int i = 0; i < facts.length(); i++) {
								JSONArray fact = facts.getJSONArray(i);
								List<GJaxbProperty> factProp = GenericModelHelper.convertJSONArrayToPropertyList(fact);
								String factId = GenericModelHelper.findProperty("id", factProp).getValue();
								//get risk attach to all fact of adjustment task 
								request = new GJaxbQuery();
								// The relation has no direction or type and both ends are
								// returned, so the response holds the fact node as well as its
								// risks; the filters below split them by inherited type.
								request.setQuery("match (n:`{" + COLLABORATIVE_NAMESPACE + "}Actuality` {modelNodeId : '" + escapeCypherLiteral(factId) + "_c__" + RegExpHelper.toRegexFriendlyName(collaborationName)
										+ "_k__" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName) + "' })-[rel]-(r:`{" + COLLABORATIVE_NAMESPACE + "}Potentiality`) return r,n");
								request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
								request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
								request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
								response = this.getCore().query(request);
								GJaxbGenericModel riskModel = response.getSingle().getGenericModel();
								if (!riskModel.getNode().isEmpty()) {
									// Keeps nodes whose type is Potentiality or inherits from it;
									// a getInherits failure becomes a RuntimeException and ends
									// the whole search.
									for (GJaxbNode riskFound : riskModel.getNode().stream().filter(node -> {
										try {
											List<QName> validTypes = EffectiveMetaModelPluginManager.getInstance().getInherits(node.getType()).stream().map(t -> t.getType())
													.collect(Collectors.toList());
											validTypes.add(node.getType());
											return validTypes.contains(new QName(COLLABORATIVE_NAMESPACE, "Potentiality"));
										} catch (Exception e) {
											e.printStackTrace();
											throw new RuntimeException(e);
										}
									}).collect(Collectors.toList())) {
											// A child risk of the task whose "similar concepts"
											// holds this risk's id means it is already there.
											if (deleteRiskAlreadyExistInNode(List.of(riskFound.getId()), adjTaskOfProcess, originalProcess).isEmpty()) {
												continue;
											}
									
											// adjTask here is the knowledge task, kept as
											// parentNode; creation uses the map key instead. The
											// fact is an Actuality-typed node taken from the same
											// response.
											RiskAttachedToAdjTaskToProduce riskToProduce = new RiskAttachedToAdjTaskToProduce(riskFound.getId(), adjTask, riskModel.getNode().stream().filter(node -> {
												try {
													List<QName> validTypes = EffectiveMetaModelPluginManager.getInstance().getInherits(node.getType()).stream().map(t -> t.getType())
															.collect(Collectors.toList());
													validTypes.add(node.getType());
													return validTypes.contains(new QName(COLLABORATIVE_NAMESPACE, "Actuality"));
												} catch (Exception e) {
													e.printStackTrace();
													throw new RuntimeException(e);
												}
											}).findAny().get());
											// Results are keyed by the process task, not by the
											// knowledge task it matched. Every Potentiality found
											// is queued, unless the task already has its risk.
											List<RiskAttachedToAdjTaskToProduce> tempList = res.get(adjTaskOfProcess);
											if (tempList == null) {
												tempList = new ArrayList<RiskAttachedToAdjTaskToProduce>();
												res.put(adjTaskOfProcess, tempList);
											}
											tempList.add(riskToProduce);
										
									}
								}
							}
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * Reads every danger node of the knowledge space and its "Risks generation" table, where each
	 * row names a concept QName, an action and the risk ids it produces. Process nodes of that
	 * concept are matched, risks they already hold are removed, and the rest are queued per node
	 * when the action's geometry test passes. couldBeImproved and doImprove both call it.
	 */
	public Map<GJaxbNode, List<GeolocatedRiskToProduce>> findRisksByDanger(GJaxbGenericModel originalProcess, GJaxbNode project, String collaborationName, String knowledgeSpaceName)
			throws Exception {

		Map<GJaxbNode, List<GeolocatedRiskToProduce>> risksByNode = new HashMap<GJaxbNode, List<GeolocatedRiskToProduce>>();

		GJaxbQuery request = new GJaxbQuery();
		request.setQuery("match (n:danger) return n");
		request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		GJaxbQueryResponse response = this.getCore().query(request);
		if (response.getSingle() != null) {
			GJaxbGenericModel model = response.getSingle().getGenericModel();
			if (model.getNode().isEmpty() == false) {
				for (GJaxbNode danger : model.getNode()) {
					GJaxbProperty prop = GenericModelHelper.findProperty("Risks generation", danger.getProperty());
					JSONArray table = new JSONArray(prop.getValue());
					for (int i = 0; i < table.length(); i++) {
						JSONArray row = table.getJSONArray(i);
						List<GJaxbProperty> propsRow = GenericModelHelper.convertJSONArrayToPropertyList(row);
						GJaxbProperty concept = GenericModelHelper.findProperty("Concept", propsRow);
						// Concept is itself a table of which only the first row is read; its QName
						// value uses the {namespace}local form, e.g. {ns}Road, which QName.valueOf
						// splits.
						JSONArray conceptTable = new JSONArray(concept.getValue()).getJSONArray(0);
						List<GJaxbProperty> propsConcepts = GenericModelHelper.convertJSONArrayToPropertyList(conceptTable);

						QName conceptQName = QName.valueOf(GenericModelHelper.findProperty("QName", propsConcepts).getValue());
						// Only "intersects" and "contains", after trimming, have an effect; any
						// other action queues nothing.
						String action = GenericModelHelper.findProperty("Action", propsRow).getValue();
						GJaxbProperty produces = GenericModelHelper.findProperty("Produces", propsRow);
						JSONArray producesTable = new JSONArray(produces.getValue());
						List<String> risksIdToProduce = new ArrayList<String>();
						for (int j = 0; j < producesTable.length(); j++) {
							JSONArray riskRow = producesTable.getJSONArray(j);
							List<GJaxbProperty> riskRowProp = GenericModelHelper.convertJSONArrayToPropertyList(riskRow);
							risksIdToProduce.add(GenericModelHelper.findProperty("id", riskRowProp).getValue());
						}
						// A node matches when its type equals the concept exactly, or when it is
						// or inherits Abstract_Task and the first row of invokedFunction has that
						// type; e.g. a task invoking a {ns}Road function matches {ns}Road though
						// its own type differs.
						List<GJaxbNode> conceptsImpactedByDanger = originalProcess.getNode().stream().filter(n -> {
							try {
								List<QName> validTypes = EffectiveMetaModelPluginManager.getInstance().getInherits(n.getType()).stream().map(t -> t.getType()).collect(Collectors.toList());
								validTypes.add(n.getType());
								if (validTypes.contains(new QName(COLLABORATIVE_NAMESPACE, "Abstract_Task"))) {
									GJaxbProperty invokedFunction = GenericModelHelper.findProperty("invokedFunction", n.getProperty());
									if (invokedFunction != null) {
										JSONArray fnctTables = new JSONArray(invokedFunction.getValue());
										if (fnctTables.length() > 0) {
											JSONArray fnctRow = fnctTables.getJSONArray(0);
											List<GJaxbProperty> fnctProps = GenericModelHelper.convertJSONArrayToPropertyList(fnctRow);
											QName functionType = QName.valueOf(GenericModelHelper.findProperty("type", fnctProps).getValue());
											if (conceptQName.equals(functionType)) {
												return true;
											}
										}
									}
								}
								return conceptQName.equals(n.getType());
							} catch (Exception e1) {
								e1.printStackTrace();
								throw new RuntimeException(e1);
							}
						}).collect(Collectors.toList());

						for (GJaxbNode nodeIBD : conceptsImpactedByDanger) {
							
							//Check if a similar risk is not already in node
							List<String> validRisk = deleteRiskAlreadyExistInNode(risksIdToProduce, nodeIBD, originalProcess);
							if(!validRisk.isEmpty()) { 
								// intersects places each risk at the first intersection of node
								// and danger; contains needs the danger to enclose the node and
								// leaves the position null.
								if ("intersects".equals(action.trim())) {
									if (GeometryHelper.getInstance().intersects(nodeIBD, danger)) {
										// A node already queued by an earlier row or danger gets
										// its new risks appended to the same list.
										if (!risksByNode.containsKey(nodeIBD)) {
											risksByNode.put(nodeIBD, new ArrayList<GeolocatedRiskToProduce>());
										}
										for(String riskId : validRisk) {
											risksByNode.get(nodeIBD).add(new GeolocatedRiskToProduce(riskId, GeometryHelper.getInstance().getFirstIntersection(nodeIBD, danger), danger));	
										}

									}
									
								} else {
									if ("contains".equals(action.trim())) {
										if (GeometryHelper.getInstance().contains(danger, nodeIBD)) {
											if (!risksByNode.containsKey(nodeIBD)) {
												risksByNode.put(nodeIBD, new ArrayList<GeolocatedRiskToProduce>());
											}
											for(String riskId : validRisk) {
												risksByNode.get(nodeIBD).add(new GeolocatedRiskToProduce(riskId, null, danger));
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return risksByNode;
	}

	/**
	 * Returns, in input order, the ids that no child of nodeIBD typed as or inheriting
	 * Potentiality mentions in its "similar concepts" value; e.g. ids [r1, r2] with one child risk
	 * citing r1 give [r2]. The test is a plain substring search on the stored JSON text. An empty
	 * input gives an empty list.
	 */
	private List<String> deleteRiskAlreadyExistInNode(List<String> risksIdToProduce, GJaxbNode nodeIBD, GJaxbGenericModel originalProcess) throws Exception {
		List<String> validRisk = new ArrayList<String>();
		GenericModelManager mm = new GenericModelManager(originalProcess);
		List<GJaxbNode>  child = mm.getChildNodes(nodeIBD);
		List<GJaxbNode> childRisks = child.stream().filter(c -> {
			try {
				List<QName> validTypes = EffectiveMetaModelPluginManager.getInstance().getInherits(c.getType()).stream().map(t->t.getType()).collect(Collectors.toList());
				validTypes.add(c.getType());
				return validTypes.contains(new QName(COLLABORATIVE_NAMESPACE, "Potentiality"));
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}).collect(Collectors.toList());
		
		
		for (String riskId : risksIdToProduce) {
			boolean found = false; 
			for(GJaxbNode childRisk : childRisks) {
				GJaxbProperty similarConcepts = GenericModelHelper.findProperty("similar concepts", childRisk.getProperty());
				if(similarConcepts.getValue().contains(riskId)) {//check if similar concepts contains the risk id
					//if true the risk is already present
					found = true; 
					break;
				}
			}
			if(!found) {
				validRisk.add(riskId);
			}
		}
		return validRisk;
	}

	/**
	 * One risk to create under an adjustment task: the knowledge id of a Potentiality, the
	 * knowledge task that led to it, and the Actuality fact whose name and id go into the new
	 * risk's name and the task's edges.
	 */
	private class RiskAttachedToAdjTaskToProduce {
		private String idRisk; // id of the risk can be product by this adv
		private GJaxbNode parentNode; //adjustement task 
		private GJaxbNode fact;

		public RiskAttachedToAdjTaskToProduce(String idRisk, GJaxbNode parentNode, GJaxbNode f) {
			this.idRisk = idRisk;
			this.parentNode = parentNode;
			this.fact = f;
		}

		public String getIdRisk() {
			return idRisk;
		}

		public GJaxbNode getParentNode() {
			return parentNode;
		}
		public GJaxbNode getFact() {
			return fact;
		}
	}

	/**
	 * One risk to create from a danger: the risk id, the point to place it at (null for the
	 * contains action, meaning the parent's first point) and the danger node, whose name goes into
	 * the risk name.
	 */
	private class GeolocatedRiskToProduce {
		private String idRisk;
		private GJaxbPoint position;
		private GJaxbNode causedBy;

		public GeolocatedRiskToProduce(String idRisk, GJaxbPoint position, GJaxbNode causedBy) {
			this.idRisk = idRisk;
			this.position = position;
			this.causedBy = causedBy;
		}

		public String getIdRisk() {
			return idRisk;
		}

		public GJaxbPoint getPosition() {
			return position;
		}

		public GJaxbNode getCausedBy() {
			return causedBy;
		}
	}
}
