/*
 * Inserts "move" activities into a process model between consecutive activities that the inherited
 * extractSequencesOfResources groups by a shared "requires" value, so that the travel between
 * their locations appears as its own step. couldBeImproved only checks whether such a gap exists,
 * while doImprove walks every grouped path and calls insertMoveTask for each adjacent pair.
 * insertMoveTask either adds the require to a move node already following the earlier node or
 * builds a new move task, asks the distance/time matrix for a journey via invokeShortestPath,
 * fills its geometry, distance, duration and start, and splices it into the edge between the pair.
 * The matrix must be set before any journey lookup, either by initialize through the "MATRIX"
 * context entry or by doImprove, which replaces it with the global matrix for the collaboration
 * and knowledge.
 */
package fr.belmerix.gind.gov.process.mining.improver.gallery;

import fr.belmerix.gind.commons.gis.DistanceTimeMatrix;
import fr.belmerix.gind.commons.gis.GlobalDistanceTimeMatrices;
import fr.belmerix.gind.distancetimeMatrix.data.GJaxbLocalization;
import fr.belmerix.gind.distancetimeMatrix.data.GJaxbPair;
import fr.belmerix.gind.indicators.GJaxbTheoricValue;
import fr.belmerix.gind.indicators.IndicatorManager;
import fr.belmerix.gind.indicators.parser.IndicatorsAnalyzer;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPoint;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPosition;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.workflow.generator.ProcessDeductionHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoveNodeProcessImprover extends AbstractProcessMiningImprover {

	private static Logger LOG = LoggerFactory.getLogger(MoveNodeProcessImprover.class);
	/**
	 * Type name that marks move nodes; it is used both to exclude moves from the sequence
	 * extraction and to skip pairs that already touch a move.
	 */
	public static final QName MOVE_TYPE = QName.valueOf("{http://fr.belmerix.gind/collaborative-model}MoveFunction");
	/**
	 * Journey source used by invokeShortestPath; it stays null until initialize or doImprove
	 * assigns it, and a lookup before that fails.
	 */
	protected DistanceTimeMatrix distanceMatrix = null;
	/**
	 * Metamodel concept used to instantiate new move nodes; it is static, so it is resolved once
	 * and then shared by every instance.
	 */
	protected static GJaxbEffectiveConceptType metaMoveFunction = null;

	/**
	 * Only the first construction pays for the metamodel lookup, because later instances see the
	 * static field already set.
	 */
	public MoveNodeProcessImprover() throws Exception {
		if (metaMoveFunction == null) {
			metaMoveFunction = findFunctionType(MOVE_TYPE);
		}
	}

	@Override
	public String getName() {
		return "move nodes improver";
	}

	@Override
	public String getDescription() {
		return "Try to insert move activity nodes when 2 activities in sequence have requires properties in common";
	}

	@Override
	public boolean couldBeImproved(GJaxbGenericModel originalProcess, GJaxbNode project, String collab, String knowledge) throws Exception {
		// Here we get a map : key --> requires , value --> list of path
		Map<JSONArray, List<List<GJaxbNode>>> res = extractSequencesOfResources(originalProcess, Arrays.asList(MOVE_TYPE));

		if ((res != null) && (!res.isEmpty())) {
			// For each path the first adjacent pair whose boundary points both exist and differ
			// decides the result, and no later pair is examined: a move node before the gap means
			// it is already covered (false), any other node means a move could be added (true).
			// Pairs with a null point or equal points are skipped, and a single-node path never
			// qualifies.
			return res.values().stream().flatMap(lln -> lln.stream()).filter(l -> {

				if (l.size() > 1) {
					for (int i = 0; i < l.size() - 1; i++) {
						GJaxbNode.Geolocation p1 = findLastPointOfNode(l.get(i));
						GJaxbNode.Geolocation p2 = findFirstPointOfNode(l.get(i + 1));
						if (p1 != null & p2 != null && !areEquals(p1, p2)) {
							if (l.get(i).getType().equals(MOVE_TYPE))
								return false;
							else
								return true;
						}
					}
				}
				return false;
			}).findAny().isPresent();
		}

		return false;

	}

	/**
	 * For each require we have a set of paths in which we can insert move nodes.
	 */
	@Override
	public void doImprove(GJaxbGenericModel clonedProcess, GJaxbNode project, String collab, String knowledge) throws Exception {
		// Here we get a map : key --> requires , value --> list of path
		LOG.debug("Perform Improve Move");
		// Fetched here so the journeys computed below use the matrix of this collaboration and
		// knowledge, overriding any matrix passed to initialize.
		this.distanceMatrix = GlobalDistanceTimeMatrices.get(collab, knowledge);
		Map<JSONArray, List<List<GJaxbNode>>> res = extractSequencesOfResources(clonedProcess, Arrays.asList(MOVE_TYPE));

		for (Map.Entry<JSONArray, List<List<GJaxbNode>>> entry : res.entrySet()) {
			JSONArray require = entry.getKey();
			List<List<GJaxbNode>> paths = entry.getValue();

			for (List<GJaxbNode> path : paths) {
				if ((path != null) && (path.size() > 1)) {
					// Every adjacent pair gets a move attempt; insertMoveTask itself decides
					// whether to skip, merge into an existing move or create one.
					for (int i = 0; i < path.size() - 1; i++) {
						insertMoveTask(require, path.get(i), path.get(i + 1), clonedProcess, project);
					}
				}
			}

		}

	}

	/**
	 * Insert a single move activity node to the input process
	 */
	private void insertMoveTask(JSONArray require, GJaxbNode nodeBefore, GJaxbNode nodeAfter, GJaxbGenericModel process, GJaxbNode project) throws Exception {
		LOG.debug("inserting move with require " + require);
		// A pair where either side is already a move is left untouched, so moves are never chained
		// next to other moves.
		if (!nodeBefore.getType().equals(MOVE_TYPE) && !nodeAfter.getType().equals(MOVE_TYPE)) {
			IndicatorsAnalyzer parser = new IndicatorsAnalyzer();
			// The indicator definitions are reparsed from the project on every insertion; they
			// supply the duration unit and receive the theoretical distance and duration of the
			// new move.
			IndicatorManager indMan = parser.parse(project);

			GenericModelManager mm = new GenericModelManager(new GJaxbGenericModel[] { process });
			// Check if a move activity is already added and if the require is already in the requires list
			Optional<GJaxbEdge> moveAlreadyAdded = mm.findOutputEdgesOfNode(nodeBefore).stream().filter(e -> {
				GJaxbNode targetNode = e.getTarget();
				return targetNode.getType().equals(MOVE_TYPE);
			}).findAny();
			if (moveAlreadyAdded.isPresent()) {
				LOG.debug("move already present, updating requires");
				GJaxbNode alreadyMove = moveAlreadyAdded.get().getTarget();
				JSONArray existingRequires = GenericModelHelper.parsePropertyValueAsJSONArray(alreadyMove, "requires");
				// Adds the require only when it is absent, so calling again for the same pair does
				// not duplicate entries; the property holds a JSON array of require arrays, for
				// example [["truck"]] becoming [["truck"],["crane"]].
				if (findIndexInJsonArray(existingRequires, require) == -1) {
					LOG.debug("move old requires " + existingRequires);
					existingRequires.put(require);
					GenericModelHelper.findProperty("requires", moveAlreadyAdded.get().getTarget().getProperty()).setValue(existingRequires.toString());
					LOG.debug("Adding require to move " + require.toString());
					LOG.debug("move new requires " + existingRequires);
				}

			} else {
				LOG.debug("create new move activity");
				// The boolean argument and the null arguments of createTask are passed through as
				// they are to the metamodel and process helpers.
				GJaxbNode moveFunction = GenericModelHelper.createNodeFromMetaModel(metaMoveFunction, true);
				GJaxbNode task = ProcessDeductionHelper.getInstance().createTask(moveFunction, null, null, project);

				GenericModelHelper.findProperty("name", task.getProperty(), true).setValue("Move");
				// attach the move task to the parent of the node before
				GJaxbNode nodeBeforeParent = GenericModelHelper.findFirstParent(nodeBefore, process);
				// The Compose composition edge places the move under the same parent as
				// nodeBefore, so it belongs to the same container as the activity it follows.
				GJaxbEdge containsEdge = GenericModelHelper.createEdgeBetweenNodes(task, nodeBeforeParent, new QName("http://fr.belmerix.gind/uml-model", "Compose"),
						GJaxbRelationModeType.COMPOSITION);
				process.getEdge().add(containsEdge);
				// adding modeling
				task.setModeling(new GJaxbNode.Modeling());
				// Gives the task a view in the "process" package at position (0, 0).
				GJaxbNode.Modeling.Package catProcess = new GJaxbNode.Modeling.Package();
				catProcess.setName("process");
				catProcess.getItemView().add(new GJaxbNode.Modeling.Package.ItemView());
				catProcess.getItemView().get(0).setPosition(new GJaxbPosition());
				catProcess.getItemView().get(0).getPosition().setX(0f);
				catProcess.getItemView().get(0).getPosition().setY(0f);
				task.getModeling().getPackage().add(catProcess);
				// add require property
				GJaxbProperty originalRequire = GenericModelHelper.findProperty("requires", task.getProperty(), true);
				// Wraps the single require in an outer array so the value has the same nested
				// shape that the merge branch above appends to.
				JSONArray root = new JSONArray();
				root.put(require);
				originalRequire.setValue(root.toString());

				// Reads the unit of the "duration" indicator, which fails if the project defines
				// no such indicator; it selects the conversion below.
				String timeUnit = indMan.getIndicators().get("duration").getDefinition().getUnit();
				String distanceUnit = "m";

				// ensure the distance property exists
				GenericModelHelper.findProperty("distance", task.getProperty(), true);

				GJaxbPair journey = invokeShortestPath(nodeBefore, nodeAfter);

				// Runs before the unit conversion below, which matters: it writes the raw journey
				// time as duration, and the converted value written afterwards replaces it.
				this.setGeolocalisationToNode(task, journey, indMan);

				if (journey != null) {

					// distanceUnit is fixed to metres, so a found journey always records its
					// distance as the theoretical "distance".
					if ("m".equalsIgnoreCase(distanceUnit)) {
						GJaxbTheoricValue thDistance = new GJaxbTheoricValue();
						thDistance.setPrecise((float) journey.getDistance());
						indMan.setTheoricValue("distance", task, null, thDistance);
					}
					GJaxbTheoricValue thDuration = new GJaxbTheoricValue();
					// Journey times are stored as is for second-based units and are only converted
					// for minute-based ones.
					if (timeUnit.toLowerCase().contains("second")) {
						thDuration.setPrecise((float) journey.getTime());
						indMan.setTheoricValue("duration", task, null, thDuration);

					} else {
						if (timeUnit.toLowerCase().contains("minute")) {
							double durationInSeconds = journey.getTime();
							// Converts seconds to minutes truncated to two decimals, for example
							// 125 s gives 2.0833, then floor(208.33) = 208, then 2.08 minutes; any
							// unit containing neither "second" nor "minute" throws.
							thDuration.setPrecise((float) Math.floor(((durationInSeconds / 60d) * 100d)) / 100f);
							indMan.setTheoricValue("duration", task, null, thDuration);
						} else {
							throw new RuntimeException("Not yet implemented");
						}
					}
				} else {
					LOG.warn("geolocalization problem for " + nodeBefore.getId() + " and " + nodeAfter.getId());
				}
				// compute and set start date of the move
				String startDateMove = computeStartFromStartAndDurationBefore(nodeBefore);
				GenericModelHelper.findProperty("start", task.getProperty(), true).setValue(startDateMove);

				if (journey == null) {
					// Without a journey the move still receives a placeholder duration of 1 in the
					// project's duration unit.
					GJaxbTheoricValue thDuration = new GJaxbTheoricValue();
					thDuration.setPrecise(1f);
					indMan.setTheoricValue("duration", task, null, thDuration);
				}

				LOG.debug("inserting move task " + GenericModelHelper.getName(task) + " " + task.getId() + " between " + GenericModelHelper.getName(nodeBefore)
						+ " and  " + GenericModelHelper.getName(nodeAfter));

				// Splices the task into the connection found between nodeBefore and nodeAfter,
				// using the same manager built over this process above.
				ProcessDeductionHelper.getInstance().insertNodeInEdge(task,
						ProcessDeductionHelper.getInstance().findConnectionBetweenNodes(nodeBefore, nodeAfter, mm), mm);
			}
		}
	}

	/**
	 * Builds a single-item-view polyline from the journey's JSON array of {lat, lng} objects and
	 * records its time as the task's duration; when the journey has no path it only logs an error
	 * and leaves the task's geometry unset.
	 */
	protected void setGeolocalisationToNode(GJaxbNode task, GJaxbPair journey, IndicatorManager indMan) throws Exception {
		GJaxbNode.Geolocation geoRes = new GJaxbNode.Geolocation();
		geoRes.getItemView().add(new GJaxbNode.Geolocation.ItemView());
		GJaxbNode.Geolocation.ItemView.Polyline resPolyline = new GJaxbNode.Geolocation.ItemView.Polyline();
		geoRes.getItemView().get(0).setPolyline(resPolyline);
		geoRes.getItemView().get(0).getPolyline().setFillOpacity(0.8);
		if (journey.getJourney() != null) {
			LOG.debug("JOURNEY " + journey.getJourney() + "\n" + journey.getDistance() + "\n" + journey.getTime());
			JSONArray journeyArray = new JSONArray(journey.getJourney());
			for (int i = 0; i < journeyArray.length(); i++) {
				GJaxbPoint point = new GJaxbPoint();
				point.setLatitude((float) journeyArray.getJSONObject(i).getDouble("lat"));
				point.setLongitude((float) journeyArray.getJSONObject(i).getDouble("lng"));
				geoRes.getItemView().get(0).getPolyline().getPoint().add(point);
			}
			GJaxbTheoricValue thDuration = new GJaxbTheoricValue();
			thDuration.setPrecise((float) journey.getTime());
			indMan.setTheoricValue("duration", task, null, thDuration);
			task.setGeolocation(geoRes);
		} else {
			LOG.error(GenericModelHelper.getName(task) + "  has no journey");
		}
	}

	/**
	 * Only the first item view is inspected, and it must exist when a geolocation is set; any of
	 * point, area, predefined shape or polyline counts as a location.
	 */
	private boolean hasGeolocalisation(GJaxbNode node) {
		if (node.isSetGeolocation()) {
			if (node.getGeolocation().getItemView().get(0).isSetPoint() || node.getGeolocation().getItemView().get(0).isSetArea()
					|| node.getGeolocation().getItemView().get(0).isSetPredefinedShape() || node.getGeolocation().getItemView().get(0).isSetPolyline()) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Returns an empty pair, with no matrix call, unless both nodes are located; otherwise the
	 * journey runs from where nodeBefore ends to where nodeAfter begins.
	 */
	protected GJaxbPair invokeShortestPath(GJaxbNode nodeBefore, GJaxbNode nodeAfter) throws Exception {
		if (hasGeolocalisation(nodeBefore) && hasGeolocalisation(nodeAfter)) {
			// create localization
			GJaxbLocalization startLocalization = new GJaxbLocalization();
			startLocalization.setId(nodeBefore.getId());
			startLocalization.setName(GenericModelHelper.findProperty("name", nodeBefore.getProperty()).getValue());
			fr.belmerix.gind.distancetimeMatrix.data.GJaxbPoint jaxbStartPoint = new fr.belmerix.gind.distancetimeMatrix.data.GJaxbPoint();
			startLocalization.setPoint(jaxbStartPoint);

			GJaxbLocalization endLocalization = new GJaxbLocalization();
			endLocalization.setId(nodeAfter.getId());
			endLocalization.setName(GenericModelHelper.findProperty("name", nodeAfter.getProperty()).getValue());
			fr.belmerix.gind.distancetimeMatrix.data.GJaxbPoint jaxbEndPoint = new fr.belmerix.gind.distancetimeMatrix.data.GJaxbPoint();
			endLocalization.setPoint(jaxbEndPoint);

			// create start and end points
			if (nodeBefore.getGeolocation().getItemView().get(0).isSetPolyline()) {
				GJaxbPoint pointModel = nodeBefore.getGeolocation().getItemView().get(0).getPolyline().getPoint()
						.get(nodeBefore.getGeolocation().getItemView().get(0).getPolyline().getPoint().size() - 1);
				jaxbStartPoint.setLatitude(pointModel.getLatitude());
				jaxbStartPoint.setLongitude(pointModel.getLongitude());
			} else if (nodeBefore.getGeolocation().getItemView().get(0).isSetPoint()) {
				jaxbStartPoint.setLatitude(nodeBefore.getGeolocation().getItemView().get(0).getPoint().getLatitude());
				jaxbStartPoint.setLongitude(nodeBefore.getGeolocation().getItemView().get(0).getPoint().getLongitude());
			} else {
				// A predefined shape contributes its anchor point, and an area its first point.
				if (nodeBefore.getGeolocation().getItemView().get(0).isSetPredefinedShape()) {
					jaxbStartPoint.setLatitude(nodeBefore.getGeolocation().getItemView().get(0).getPredefinedShape().getPoint().getLatitude());
					jaxbStartPoint.setLongitude(nodeBefore.getGeolocation().getItemView().get(0).getPredefinedShape().getPoint().getLongitude());
				} else if (nodeBefore.getGeolocation().getItemView().get(0).isSetArea()) {
					jaxbStartPoint.setLatitude(nodeBefore.getGeolocation().getItemView().get(0).getArea().getPoint().get(0).getLatitude());
					jaxbStartPoint.setLongitude(nodeBefore.getGeolocation().getItemView().get(0).getArea().getPoint().get(0).getLongitude());
				} else {
					throw new Exception("Geometry not supported ");
				}
			}
			if (nodeAfter.getGeolocation().getItemView().get(0).isSetPolyline()) {
				// For the end, a polyline contributes its first point so the move finishes where
				// the next route starts.
				GJaxbPoint endPointModel = nodeAfter.getGeolocation().getItemView().get(0).getPolyline().getPoint().get(0);
				jaxbEndPoint.setLatitude(endPointModel.getLatitude());
				jaxbEndPoint.setLongitude(endPointModel.getLongitude());
			} else if (nodeAfter.getGeolocation().getItemView().get(0).isSetPoint()) {
				jaxbEndPoint.setLatitude(nodeAfter.getGeolocation().getItemView().get(0).getPoint().getLatitude());
				jaxbEndPoint.setLongitude(nodeAfter.getGeolocation().getItemView().get(0).getPoint().getLongitude());
			} else {
				if (nodeAfter.getGeolocation().getItemView().get(0).isSetPredefinedShape()) {
					jaxbEndPoint.setLatitude(nodeAfter.getGeolocation().getItemView().get(0).getPredefinedShape().getPoint().getLatitude());
					jaxbEndPoint.setLongitude(nodeAfter.getGeolocation().getItemView().get(0).getPredefinedShape().getPoint().getLongitude());
				} else if (nodeAfter.getGeolocation().getItemView().get(0).isSetArea()) {
					jaxbEndPoint.setLatitude(nodeAfter.getGeolocation().getItemView().get(0).getArea().getPoint().get(0).getLatitude());
					jaxbEndPoint.setLongitude(nodeAfter.getGeolocation().getItemView().get(0).getArea().getPoint().get(0).getLongitude());
				} else {
					throw new Exception("Geometry not supported");
				}
			}

			LOG.debug("Invoke DistanceTimeMatrix " + this.distanceMatrix.getType());
			// The result is dereferenced just after for logging, so this code expects the matrix
			// to return a pair rather than null.
			GJaxbPair journey = this.distanceMatrix.findJourney(startLocalization, endLocalization);
			LOG.trace("Journey " + journey.getJourney());
			LOG.trace("Time  " + journey.getTime());

			return journey;
		} else {
			return new GJaxbPair();
		}

	}

	@Override
	public void initialize(Map<String, Object> context) throws Exception {
		super.initialize(context);
		// Lets a caller supply the matrix under the "MATRIX" key; a missing or null entry keeps
		// the current one.
		if (context != null && context.get("MATRIX") != null) {
			this.distanceMatrix = (DistanceTimeMatrix) context.get("MATRIX");
		}
	}

	@Override
	public List<String> domains() {
		// Returns null rather than a list of domains.
		return null;
	}

	/**
	 * Reports the human function type from the collaborative-model namespace, not MOVE_TYPE.
	 */
	protected QName getFunctionType() {
		return QName.valueOf("{http://fr.belmerix.gind/collaborative-model}HumanFunction");
	}

}
