/*
 * Base for process-mining improvers: subclasses decide whether a model can be improved and change
 * it, while this class wraps the change in a clone-then-modify step and supplies shared helpers.
 * improve clones the input, parses the project's indicators into indicatorsManager and only then
 * calls doImprove. Helpers that read indicators, such as computeStartFromStartAndDurationBefore,
 * therefore work only during or after an improve call. Other helpers reduce a node's geolocation
 * to a single point. Another collects, for each required resource, the paths of consecutive flow
 * nodes that need it, starting from start events and their direct successors.
 */
package fr.belmerix.gind.gov.process.mining.improver.gallery;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.xml.XMLGregorianCalendarHelper;
import fr.belmerix.gind.gov.process.mining.ResourcesHelper;
import fr.belmerix.gind.indicators.GJaxbTheoricValue;
import fr.belmerix.gind.indicators.IndicatorManager;
import fr.belmerix.gind.indicators.parser.IndicatorsAnalyzer;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPoint;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.models.generic.modeler.effective_meta_model.EffectiveMetaModelManager;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.gind.emac.gov.core_gov.CoreGov;
import fr.gind.emac.gov.models_gov.ModelsGov;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractProcessMiningImprover {

	protected boolean isSelected = false;
	/**
	 * Set by initialize; null until then.
	 */
	protected Map<String, Object> context = null;

	private CoreGov core = null;

	private ModelsGov models = null;

	/**
	 * Replaced on every improve call from the project passed in; null before the first call.
	 */
	private IndicatorManager indicatorsManager;

	/**
	 * Static, so all improver instances share one manager, and each
	 * setProcessEffectiveMetaModelManager call replaces it for all of them.
	 */
	protected static EffectiveMetaModelManager processEffectiveMetaModelManager = null;

	private static Logger LOG = LoggerFactory.getLogger(AbstractProcessMiningImprover.class);

	public abstract String getName();

	public abstract String getDescription();

	/**
	 * A null result makes couldBeImprovedUsingDomains skip domain filtering entirely.
	 */
	public abstract List<String> domains();

	public AbstractProcessMiningImprover() throws Exception {
	}

	public boolean isSelected() {
		return isSelected;
	}

	public abstract boolean couldBeImproved(GJaxbGenericModel originalProcess, GJaxbNode project, String collab, String knowledge)
			throws Exception;

	/**
	 * Every requested domain must be in domains(); e.g. with domains() = [a, b], a request for [a]
	 * reaches couldBeImproved while [a, c] returns false at once.
	 */
	public boolean couldBeImprovedUsingDomains(GJaxbGenericModel originalProcess, GJaxbNode project, String collaborationName,
			String knowledgeSpaceName, String... domains) throws Exception {
		if (domains != null && domains.length > 0
				&& List.of(domains).parallelStream().anyMatch(s -> domains() != null && domains().contains(s) == false)) {
			return false;
		}
		return couldBeImproved(originalProcess, project, collaborationName, knowledgeSpaceName);
	}

	public GJaxbGenericModel improve(GJaxbGenericModel originalProcess, GJaxbNode project, String collab, String knowledge)
			throws Exception {
		// Work on modifiable clone of the original process - the one that continue to
		// be improved by the other improvers
		GJaxbGenericModel clonedProcess = GenericModelHelper.cloneGenericModel(originalProcess);
		// Indicators are re-parsed from this project on each call, so
		// computeStartFromStartAndDurationBefore sees the current project's units and values.
		IndicatorsAnalyzer parser = new IndicatorsAnalyzer();
		indicatorsManager = parser.parse(project);
		// doImprove returns nothing and changes the clone in place, so the clone is the result.
		doImprove(clonedProcess, project, collab, knowledge);

		return clonedProcess;
	}

	/**
	 * Receives the clone made by improve and must change it in place; despite the parameter name,
	 * it is not the caller's model.
	 */
	public abstract void doImprove(GJaxbGenericModel originalProcess, GJaxbNode project, String collab, String knowledge)
			throws Exception;

	/**
	 * Trims each entry and removes the literal three-character texts "//n" and "//t"; e.g. " a//nb
	 * " becomes "ab". A null entry throws NullPointerException.
	 */
	protected static List<String> cleanList(List<String> roles) {
		List<String> list = new ArrayList<String>();
		for (String role : roles) {
			list.add(role.trim().replace("//n", "").replace("//t", ""));
		}
		return list;
	}

	/**
	 * The manager calls this before setting the clients.
	 */
	public void initialize(Map<String, Object> context) throws Exception {
		this.context = context;
	}

	/**
	 * Compares only the first item view of each geolocation, by latitude and longitude; altitude
	 * is ignored. A null geolocation or point on either side gives false, and an empty item-view
	 * list throws IndexOutOfBoundsException.
	 */
	protected boolean areEquals(GJaxbNode.Geolocation first, GJaxbNode.Geolocation second) {

		if (first == null
				|| first.getItemView().get(0).getPoint() == null
				|| second == null
				|| second.getItemView().get(0).getPoint() == null) {
			return false;
		}

		if (first.getItemView().get(0).getPoint().getLatitude() == second.getItemView().get(0).getPoint().getLatitude()
				&& first.getItemView().get(0).getPoint().getLongitude() == second.getItemView().get(0).getPoint().getLongitude()) {
			return true;
		}
		return false;
	}

	protected GJaxbNode.Geolocation findFirstPointOfNode(GJaxbNode node) {
		return findSidePointOfNode(node, 0);
	}

	protected GJaxbNode.Geolocation findLastPointOfNode(GJaxbNode node) {
		return findSidePointOfNode(node, 1);
	}

	/**
	 * Reduces the first item view of a node's geolocation to one point. side 0 picks the first
	 * polyline point and any positive side the last; an area always gives its first point and a
	 * predefined shape its own point, whatever the side. Returns null when there is no
	 * geolocation, no shape kind is set, or the polyline is empty.
	 */
	protected GJaxbNode.Geolocation findSidePointOfNode(GJaxbNode node, int side) {
		if (node.getGeolocation() == null) {
			LOG.debug(
					"no geoloc for node " + node.getId() + " " + GenericModelHelper.findProperty("name", node.getProperty()));
			return null;
		}

		if (node.getGeolocation().getItemView().get(0).isSetArea() == false
				&& node.getGeolocation().getItemView().get(0).isSetPoint() == false
				&& node.getGeolocation().getItemView().get(0).isSetPolyline() == false
				&& node.getGeolocation().getItemView().get(0).isSetPredefinedShape() == false) {
			LOG.trace("geoloc not set for node " + node.getId() + " "
					+ GenericModelHelper.findProperty("name", node.getProperty()));
			return null;
		}

		// A new one-point geolocation is built for every kind except a plain point.
		GJaxbNode.Geolocation res = new GJaxbNode.Geolocation();
		res.getItemView().add(new GJaxbNode.Geolocation.ItemView());
		res.getItemView().get(0).setPoint(new GJaxbPoint());
		if (node.getGeolocation().getItemView().get(0).isSetArea()) {
			LOG.trace("no geoloc is area " + node.getId() + " "
					+ GenericModelHelper.findProperty("name", node.getProperty()));
			GJaxbPoint areaPoint = node.getGeolocation().getItemView().get(0).getArea().getPoint().get(0);
			res.getItemView().get(0).getPoint()
					.setLatitude(areaPoint.getLatitude());
			res.getItemView().get(0).getPoint()
					.setLongitude(areaPoint.getLongitude());
			res.getItemView().get(0).getPoint()
					.setAltitude(areaPoint.getAltitude());
		} else if (node.getGeolocation().getItemView().get(0).isSetPoint()) {
			LOG.trace("geoloc is point for node " + node.getId() + " "
					+ GenericModelHelper.findProperty("name", node.getProperty()));
			// A point geolocation is returned as the node's own object, so changing the result
			// changes the node; the other kinds yield a new object.
			res = node.getGeolocation();
		} else if (node.getGeolocation().getItemView().get(0).isSetPolyline()) {
			LOG.trace("geoloc is polyline " + node.getId() + " "
					+ GenericModelHelper.findProperty("name", node.getProperty()));
			if (node.getGeolocation().getItemView().get(0).getPolyline().getPoint().isEmpty()) {
				LOG.trace("no geoloc for node " + node.getId() + " "
						+ GenericModelHelper.findProperty("name", node.getProperty()));
				return null;
			}
			GJaxbPoint polylinePoint = side > 0
					? node.getGeolocation().getItemView().get(0).getPolyline().getPoint()
							.get(node.getGeolocation().getItemView().get(0).getPolyline().getPoint().size() - 1)
					: node.getGeolocation().getItemView().get(0).getPolyline().getPoint().get(0);
			res.getItemView().get(0).getPoint()
					.setLatitude(polylinePoint.getLatitude());
			res.getItemView().get(0).getPoint()
					.setLongitude(polylinePoint.getLongitude());
			res.getItemView().get(0).getPoint()
					.setAltitude(polylinePoint.getAltitude());
		} else if (node.getGeolocation().getItemView().get(0).isSetPredefinedShape()) {
			res.getItemView().get(0).getPoint()
					.setLatitude(node.getGeolocation().getItemView().get(0).getPredefinedShape().getPoint().getLatitude());
			res.getItemView().get(0).getPoint()
					.setLongitude(node.getGeolocation().getItemView().get(0).getPredefinedShape().getPoint().getLongitude());
			res.getItemView().get(0).getPoint()
					.setAltitude(node.getGeolocation().getItemView().get(0).getPredefinedShape().getPoint().getAltitude());
		} else {
			throw new RuntimeException("geometry not supported: " + node.getGeolocation());
		}

		return res;
	}

	/**
	 * Writes to standard output each key's "name", then each path as its node names joined by " ->
	 * " and closed by "End ]". Every node must have a "name" property, or a NullPointerException
	 * follows.
	 */
	protected void printRequirePaths(Map<JSONObject, List<List<GJaxbNode>>> res) {
		for (Map.Entry<JSONObject, List<List<GJaxbNode>>> entry : res.entrySet()) {
			System.out.println("============================\nRequire : " + entry.getKey().getString("name"));
			entry.getValue().forEach(lls -> {
				System.out.print("[");
				lls.forEach(ls -> System.out
						.print(GenericModelHelper.findProperty("name", ls.getProperty()).getValue() + " -> "));
				System.out.println("End ]");
			});
		}
	}

	/**
	 * Start of the following step is the start of nodeBefore plus its duration, in the unit of the
	 * project's duration indicator. The precise value is used, otherwise the minimum of the first
	 * range. The fraction is dropped, so 90.7 Seconds adds 90 seconds. Without a duration
	 * property, one second is added.
	 * nodeBefore must have a "start" property.
	 */
	protected String computeStartFromStartAndDurationBefore(GJaxbNode nodeBefore) throws Exception {
		// Throws NullPointerException when nodeBefore has no "start" property.
		String startBefore = GenericModelHelper.findProperty("start", nodeBefore.getProperty()).getValue();
		LOG.trace("# 1 # " + startBefore);
		XMLGregorianCalendar calD = XMLGregorianCalendarHelper.getInstance().getNewCalendar(startBefore);
		// Keeps the wall-clock time in the calendar's own zone and drops the offset, so the
		// returned text carries no zone.
		LocalDateTime startLocalDateTime = calD.toGregorianCalendar().toZonedDateTime().toLocalDateTime();
		LOG.trace("# 2 #" + startLocalDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
		GJaxbProperty durationNodeBeforeProperty = GenericModelHelper.findProperty("duration",
				nodeBefore.getProperty());
		if (durationNodeBeforeProperty != null) {
			// indicatorsManager comes from the last improve call; outside doImprove it may be null
			// or belong to another project.
			GJaxbTheoricValue thValue = indicatorsManager
					.interpretFromNode("duration", nodeBefore, null, null, null).getTheoricValue();
			Double duration;
			if (thValue.isSetPrecise()) {
				duration = thValue.getPrecise().doubleValue();
			} else {
				// Only the first range's minimum is used; a value with neither a precise number
				// nor any range throws.
				duration = thValue.getRanges().get(0).getMin().doubleValue();
			}

			String unit = indicatorsManager.getIndicators().get("duration").getDefinition().getUnit();

			LocalDateTime startLocalDateTimeMove = null;

			// Units are matched ignoring case; e.g. a start of 10:00:00 with precise duration 5
			// and unit "Minutes" gives 10:05:00. Any other unit throws UncheckedException.
			if (unit.toLowerCase().equals("minutes")) {
				startLocalDateTimeMove = startLocalDateTime.plusMinutes(duration.longValue());
			} else if (unit.toLowerCase().equals("seconds")) {
				startLocalDateTimeMove = startLocalDateTime.plusSeconds(duration.longValue());
			} else if (unit.toLowerCase().equals("hours")) {
				startLocalDateTimeMove = startLocalDateTime.plusHours(duration.longValue());
			} else {
				throw new UncheckedException("This unit not supported for now !!! : " + unit);
			}

			return startLocalDateTimeMove.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
		}
		LOG.debug("Node before move has no start property " + GenericModelHelper.getName(nodeBefore));
		return startLocalDateTime.plusSeconds(1).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
	}

	public void setCore(CoreGov coreClient) {
		this.core = coreClient;
	}

	public CoreGov getCore() {
		return this.core;
	}

	public ModelsGov getModels() {
		return models;
	}

	public void setModels(ModelsGov models) {
		this.models = models;
	}

	public void setProcessEffectiveMetaModelManager(EffectiveMetaModelManager pef) {
		processEffectiveMetaModelManager = pef;
	}

	public EffectiveMetaModelManager getProcessEffectiveMetaModelManager() {
		return processEffectiveMetaModelManager;
	}

	/**
	 * Looks the concept up by qualified name in the plugin manager's shared instance; the static
	 * meta-model field is not used here.
	 */
	protected static GJaxbEffectiveConceptType findFunctionType(QName functionQName) throws Exception {
		GJaxbEffectiveConceptType metaf = EffectiveMetaModelPluginManager.getInstance()
				.getConceptByType(functionQName);
		LOG.debug("process improver : looking for type " + functionQName);
		return metaf;
	}

	/**
	 * Maps each distinct required resource to the paths that use it. Seeds are every Start_Event
	 * node and the direct targets of its output edges. Each entry in a seed's "requires" JSON
	 * array starts a one-node path under that resource. A node that follows two start events seeds
	 * two identical paths. buildPath then grows each key's seeds, and the finished paths replace
	 * them.
	 */
	protected Map<JSONArray, List<List<GJaxbNode>>> extractSequencesOfResources(GJaxbGenericModel process,
			List<QName> validTypes) throws Exception {
		Map<JSONArray, List<List<GJaxbNode>>> res = new HashMap<JSONArray, List<List<GJaxbNode>>>();

		GenericModelManager mm = new GenericModelManager(new GJaxbGenericModel[] { process });

		List<GJaxbNode> startEventNodes = mm
				.getNodesByType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Start_Event"));

		startEventNodes.forEach(startEventNode -> {
			List<GJaxbNode> list = new ArrayList<GJaxbNode>();
			list.add(startEventNode);
			list.addAll(mm.findOutputEdgesOfNode(startEventNode).stream()
					.map(e -> e.getTarget()).collect(Collectors.toList()));
			list.forEach(node -> {
				JSONArray currentRequiresArray = GenericModelHelper.parsePropertyValueAsJSONArray(node, "requires");
				if (currentRequiresArray != null) {
					for (int i = 0; i < currentRequiresArray.length(); i++) {
						JSONArray require = currentRequiresArray.getJSONArray(i);
						// Lookup goes through ResourcesHelper.equals instead of the map's own key
						// matching, so equal resources from different nodes share the key stored
						// first.
						List<List<GJaxbNode>> requiresList = getResourcesListInMap(res, require);
						if (requiresList == null) {
							List<List<GJaxbNode>> element = new ArrayList<List<GJaxbNode>>();
							List<GJaxbNode> firstPath = new ArrayList<GJaxbNode>();
							firstPath.add(node);
							element.add(firstPath);
							res.put(require, element);
						} else {
							List<GJaxbNode> anotherPath = new ArrayList<GJaxbNode>();
							anotherPath.add(node);
							requiresList.add(anotherPath);
						}

					}
				}
			});
		});

		// Replacing the value of an existing key leaves the key set unchanged, so putting while
		// iterating it is allowed.
		res.keySet().stream().forEach(require -> {
			List<List<GJaxbNode>> resultingPaths = new ArrayList<List<GJaxbNode>>();
			buildPath(mm, require, res.get(require), resultingPaths, validTypes);
			res.put(require, resultingPaths);
		});

		return res;
	}

	/**
	 * Linear scan returning the first list whose key matches, or null when none does.
	 */
	private List<List<GJaxbNode>> getResourcesListInMap(Map<JSONArray, List<List<GJaxbNode>>> res,
			JSONArray requireFind) {
		for (Map.Entry<JSONArray, List<List<GJaxbNode>>> entry : res.entrySet()) {
			JSONArray requireCurrent = entry.getKey();
			if (ResourcesHelper.equals(requireCurrent, requireFind)) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Depth-first walk using paths as a work list, where index 0 is the path being extended. A
	 * next node qualifies when its type is not in validTypes and its "requires" has an entry with
	 * the same id. Extra qualifying nodes start new paths from the current node. A path ends at a
	 * node that it already holds, so a loop is walked once. Finished paths move to res.
	 */
	protected void buildPath(GenericModelManager mm, JSONArray require, List<List<GJaxbNode>> paths,
			List<List<GJaxbNode>> res, List<QName> validTypes) {
		// Recursion continues until paths is empty. Each extension, finished path and fork adds
		// one call level, so depth grows with the total number of steps walked.
		if (paths != null && paths.isEmpty() == false) {
			List<GJaxbNode> currentPath = paths.get(0);
			GJaxbNode currentNode = currentPath.get(currentPath.size() - 1);
			// currentNode is the last element and indexOf finds its first occurrence, so the test
			// fails only when the node already appears earlier in the path; every successor is
			// then dropped and the path ends. Edge order is kept, so the first qualifying
			// successor extends the current path.
			List<GJaxbNode> followingNodes = mm.findOutputEdgesOfNode(currentNode).parallelStream()
					.map(e -> e.getTarget())
					.filter(n -> (currentPath.indexOf(currentNode) == currentPath.size() - 1
							&& validTypes.contains(n.getType()) == false
							&& GenericModelHelper.findProperty("requires", n.getProperty()) != null
							&& findIndexInJsonArray(
									GenericModelHelper.parsePropertyValueAsJSONArray(n, "requires"),
									require) != -1))
					.collect(Collectors.toList());
			// first update the current path
			if (followingNodes != null && followingNodes.isEmpty() == false) {
				currentPath.add(followingNodes.get(0));
				followingNodes.remove(0);
				// recursive call
				buildPath(mm, require, paths, res, validTypes);
				// then forks (other following roles) are processed
				followingNodes.forEach(newSeed -> {
					// By now the recursion above has finished and removed every pending path, so
					// each fork becomes the only entry in paths. A fork holds just currentNode and
					// its seed, so its loop check sees only nodes after the branch; e.g. with A→B
					// and A→C both needing the resource, the results are [..., A, B, ...] and [A,
					// C, ...].
					List<GJaxbNode> otherPath = new ArrayList<GJaxbNode>();
					otherPath.add(currentNode);
					otherPath.add(newSeed);
					paths.add(otherPath);
					// then recursive call
					buildPath(mm, require, paths, res, validTypes);
				});
			} else {
				// no more following role keep the current path
				res.add(currentPath);
				// Removing the finished path makes the next pending one index 0 for the recursive
				// call.
				paths.remove(0);
				buildPath(mm, require, paths, res, validTypes);
			}
		}
	}

	/**
	 * Returns the index of the first entry in array whose "id" property equals the "id" of o, or
	 * -1 for a null array or no match. Each entry must itself be a JSON array, and no other
	 * property is compared.
	 */
	protected int findIndexInJsonArray(JSONArray array, JSONArray o) {
		if (array == null)
			return -1;
		List<GJaxbProperty> props1 = GenericModelHelper.convertJSONArrayToPropertyList(o);
		for (int i = 0; i < array.length(); i++) {
			List<GJaxbProperty> props2 = GenericModelHelper.convertJSONArrayToPropertyList(array.getJSONArray(i));
			if (GenericModelHelper.findProperty("id", props1).getValue()
					.equals(GenericModelHelper.findProperty("id", props2).getValue())) {
				return i;
			}
		}
		return -1;
	}

}
