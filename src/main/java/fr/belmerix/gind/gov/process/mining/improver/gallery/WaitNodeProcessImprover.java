/*
 * Finds points in a process where one activity ends at the place the next one starts, but the next
 * one starts more than 30 seconds after the first is expected to finish, and puts a Wait task into
 * that gap. couldBeImproved runs this check on the original model without changing it and stops at
 * the first match. doImprove walks every consecutive pair of the cloned model and hands each match
 * to insertWaitTask. insertWaitTask either adds the current require to a wait that already follows
 * the earlier node, or builds a new wait with its own start, duration and map marker. Timestamps
 * go through the parse-only df field, and durations come from an IndicatorManager built from the
 * project node.
 */
package fr.belmerix.gind.gov.process.mining.improver.gallery;

import fr.belmerix.gind.indicators.GJaxbIndicatorValue;
import fr.belmerix.gind.indicators.IndicatorManager;
import fr.belmerix.gind.indicators.parser.IndicatorsAnalyzer;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPoint;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.workflow.generator.ProcessDeductionHelper;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitNodeProcessImprover extends AbstractProcessMiningImprover {

	private static Logger LOG = LoggerFactory.getLogger(WaitNodeProcessImprover.class);

	/**
	 * Node type that marks wait tasks; pairs where either node already has this type are never
	 * given another wait.
	 */
	private static final QName WAIT_TYPE = new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Wait_Function");

	/**
	 * Static, so the constructor looks the type up only while it is still null, and every later
	 * instance reuses it.
	 */
	protected static GJaxbEffectiveConceptType metaWaitFunction = null;

	/**
	 * Name given to each newly created wait task.
	 */
	private static final String WAIT = "Wait";

	protected String unitPropertyTemplate = "[[{\"name\":\"value\",\"value\":\"0\"},{\"name\":\"ranges\",\"value\":\"[]\"},{\"name\":\"uncertainlyMode\",\"value\":\"PRECISE\"},{\"name\":\"uncertainlyMethod\",\"value\":\"RANGES\"},{\"name\":\"measure\",\"value\":\"TIME\"},{\"name\":\"unit\",\"value\":\"##UNIT##\"}]]";

	/**
	 * Set once in the constructor; both timestamp methods parse through it.
	 */
	private DateFormat df = null;

	/**
	 * The superclass constructor runs first, so findFunctionType can be called here.
	 */
	public WaitNodeProcessImprover() throws Exception {
		super();
		if (metaWaitFunction == null) {
			metaWaitFunction = findFunctionType(WAIT_TYPE);
		}
		// Parse-only format accepting both 24-hour and AM/PM timestamps
		df = new DateFormat() {

			private static final long serialVersionUID = 1L;

			// Parsed as 24-hour time, e.g. 2020-01-01T14:05:00.
			final static String FORMAT1 = "yyyy-MM-dd'T'HH:mm:ss";
			// Parsed as 12-hour time with an AM/PM marker after a space, e.g. 2020-01-01T2:05:00
			// PM.
			final static String FORMAT2 = "yyyy-MM-dd'T'h:mm:ss a";

			final SimpleDateFormat sdf1 = new SimpleDateFormat(FORMAT1);
			final SimpleDateFormat sdf2 = new SimpleDateFormat(FORMAT2);

			@Override
			public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
				// The format is only used for reading timestamps, so formatting throws.
				throw new UnsupportedOperationException();
			}

			@Override
			public Date parse(String source, ParsePosition pos) {
				// A trailing M can only come from an AM or PM marker, so the 12-hour pattern is
				// chosen; any other text goes to the 24-hour pattern.
				if (source.endsWith("M")) {
					return sdf2.parse(source, pos);
				} else {
					return sdf1.parse(source, pos);
				}
			}
		};
	}

	@Override
	public String getName() {
		return "wait nodes improver";
	}

	@Override
	public String getDescription() {
		return "Try to insert wait activity nodes when possible";
	}

	@Override
	public boolean couldBeImproved(GJaxbGenericModel originalProcess, GJaxbNode project, String collab, String knowledge) throws Exception {
		IndicatorsAnalyzer parser = new IndicatorsAnalyzer();
		// The duration indicator values that isWaiting reads come from this manager, built fresh
		// from the project on each call.
		IndicatorManager indMan = parser.parse(project);

		Map<JSONArray, List<List<GJaxbNode>>> res = extractSequencesOfResources(originalProcess, Arrays.asList(WAIT_TYPE));
		if (res != null && !res.isEmpty()) {
			// Flattens the paths of every require into one stream; findAny stops at the first path
			// that has a waiting pair.
			return res.values().stream().flatMap(lln -> lln.stream()).filter(l -> {
				if (l.size() > 1) {
					for (int i = 0; i < l.size() - 1; i++) {
						// If either node of the pair is already a wait, the pair is skipped, so a
						// wait that was inserted earlier does not trigger the check again.
						if (!l.get(i).getType().equals(WAIT_TYPE)) {
							if (!l.get(i + 1).getType().equals(WAIT_TYPE)) {
								GJaxbProperty startProp = GenericModelHelper.findProperty("start", l.get(i).getProperty());
								GJaxbNode.Geolocation p1 = findLastPointOfNode(l.get(i));
								GJaxbNode.Geolocation p2 = findFirstPointOfNode(l.get(i + 1));
								// Only pairs where the earlier node's last point equals the later
								// node's first point are tested, meaning the resource stays in one
								// place between them.
								if (areEquals(p1, p2)) {
									LOG.trace("areEquals : true");
									if (startProp != null) {
										GJaxbProperty durationProp = GenericModelHelper.findProperty("duration", l.get(i).getProperty());
										if (durationProp != null) {
											GJaxbProperty startOtherProp = GenericModelHelper.findProperty("start", l.get(i + 1).getProperty());
											if (startOtherProp != null) {
												try {
													if (isWaiting(startProp.getValue(), startOtherProp.getValue(), l.get(i), indMan)) {
														LOG.debug("Find a Wait betwwen " + GenericModelHelper.getName(l.get(i)) + " and " + GenericModelHelper.getName(l.get(i + 1)));
														return true;
													}
												} catch (Exception e) {
													// The lambda cannot throw checked exceptions, so
													// failures from isWaiting are wrapped and ended the
													// whole stream.
													throw new RuntimeException(e);
												}
											}
										}
									}
								} else {
									LOG.trace("areEquals: false");
								}
							}
						}
					}
					return false;
				}
				return false;
			}).findAny().isPresent();
		}
		return false;
	}

	public void computeWaitDurationForFunction(String timestamp, String timestampOther, GJaxbNode function, IndicatorManager indMan) throws Exception {
		// The current duration value object is fetched first so that its precise value can be
		// overwritten and written back below.
		GJaxbIndicatorValue indVal = indMan.interpretFromNode("duration", function, null, null, null);
		String unit = indMan.getIndicators().get("duration").getDefinition().getUnit();
		LOG.debug("Compute wait (start" + timestamp + ") ---" + indVal.getTheoricValue().getPrecise() + " " + unit + "--->(end " + timestampOther + ")");
		// Both timestamps must match one of df's patterns, otherwise the ParseException reaches
		// the caller.
		LocalDateTime d = df.parse(timestamp).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
		LocalDateTime otherDate = df.parse(timestampOther).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
		// The gap between the two times, in the duration indicator's unit: whole seconds, or whole
		// minutes truncated by toMinutes (in hours for Hours). For example, 10:00:00 to 10:05:40
		// gives 340 Seconds, 5 Minutes or 0.0833 Hours.
		Duration gap = Duration.between(d, otherDate);
		// Any unit other than Seconds or Hours, including Minutes or an unknown unit, takes the
		// minutes branch; a later start before the earlier one gives a negative result.
		float res = "Seconds".equalsIgnoreCase(unit) ? gap.toSeconds() : "Hours".equalsIgnoreCase(unit) ? gap.toMinutes() / 60f : gap.toMinutes();
		indVal.getTheoricValue().setPrecise(res);
		// Stores the computed gap as the function's theoretical duration, so the wait carries its
		// length in the project's unit.
		indMan.setTheoricValue("duration", function, null, indVal.getTheoricValue());
	}

	public boolean isWaiting(String timestamp, String timestampOther, GJaxbNode function, IndicatorManager indMan) throws Exception {
		// Added in every known unit, so the next start must come more than 30 seconds after the
		// expected end to count as a wait.
		int minWait = 30;// 30 seconds
		try {
			LocalDateTime d = df.parse(timestamp).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime otherDate = df.parse(timestampOther).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
			GJaxbIndicatorValue indVal = indMan.interpretFromNode("duration", function, null, null, null);
			String unit = indMan.getIndicators().get("duration").getDefinition().getUnit();
			// Without a precise duration value the pair is never treated as waiting.
			if (indVal.getTheoricValue().isSetPrecise()) {
				double dur = indVal.getTheoricValue().getPrecise().floatValue();
				if ("Minutes".equalsIgnoreCase(unit)) {
					// Minutes: the whole part is added as minutes and the fraction as rounded
					// seconds. For example, 2.5 from 10:00:00 gives 10:02:00 plus 30 + 30 seconds,
					// so 10:03:00.
					d = d.plusMinutes((int) dur);
					d = d.plusSeconds(minWait + Math.round((dur - Math.floor(dur)) * 60));
				} else if ("Seconds".equalsIgnoreCase(unit)) {
					// Seconds: for example, 45 from 10:00:00 moves the end to 10:01:15.
					d = d.plusSeconds(minWait + Math.round(dur));
				} else if ("Hours".equalsIgnoreCase(unit)) {
					// Hours: for example, 1.25 adds 1 hour, 30 seconds and round(0.25 × 60) = 15
					// minutes. An unknown unit adds nothing, and the start itself is compared.
					d = d.plusHours((int) dur);
					d = d.plusSeconds(minWait);
					d = d.plusMinutes(Math.round((dur - Math.floor(dur)) * 60));
				}
				LOG.debug("Waiting ? " + d + " " + otherDate + " : " + d.isBefore(otherDate));
				// The check is strict, so a later start exactly at the shifted time is not a wait.
				if (d.isBefore(otherDate)) {
					return true;
				}
				return false;
			}
			return false;
		} catch (ParseException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Override
	public void doImprove(GJaxbGenericModel clonedProcess, GJaxbNode project, String collab, String knowledge) throws Exception {
		LOG.debug("Perform Improve Wait");
		// Works on the clone, so inserted waits change only the copy and not the caller's original
		// model.
		Map<JSONArray, List<List<GJaxbNode>>> res = extractSequencesOfResources(clonedProcess, Arrays.asList(WAIT_TYPE));
		IndicatorsAnalyzer parser = new IndicatorsAnalyzer();
		IndicatorManager indMan = parser.parse(project);
		// Each map key is the require array that the waits inserted for that key's paths are
		// given.
		for (Map.Entry<JSONArray, List<List<GJaxbNode>>> entry : res.entrySet()) {
			JSONArray require = entry.getKey();
			List<List<GJaxbNode>> paths = entry.getValue();
			for (List<GJaxbNode> path : paths) {
				if (path != null) {
					if (path.size() > 1) {
						for (int i = 0; i < path.size() - 1; i++) {
							GJaxbProperty startNodeBefore = GenericModelHelper.findProperty("start", path.get(i).getProperty());
							GJaxbNode.Geolocation p1 = findLastPointOfNode(path.get(i));
							GJaxbNode.Geolocation p2 = findFirstPointOfNode(path.get(i + 1));
							LOG.trace("node 1 " + GenericModelHelper.findProperty("name", path.get(i).getProperty()).getValue());
							LOG.trace("node 2 " + GenericModelHelper.findProperty("name", path.get(i + 1).getProperty()).getValue());
							if (areEquals(p1, p2)) {
								LOG.trace("areEquals");
								if (startNodeBefore != null) {
									LOG.trace("start property of node before not null");
									GJaxbProperty durationBefore = GenericModelHelper.findProperty("duration", path.get(i).getProperty());
									if (durationBefore != null) {
										LOG.trace("duration property of node before not null");
										GJaxbProperty startNodeAfter = GenericModelHelper.findProperty("start", path.get(i + 1).getProperty());
										if (startNodeAfter != null) {
											LOG.trace("start property of node after not null");
											// Unlike couldBeImproved, this loop does not skip wait
											// nodes; insertWaitTask makes that check.
											if (isWaiting(startNodeBefore.getValue(), startNodeAfter.getValue(), path.get(i), indMan)) {
												LOG.debug("waiting.... insert Wait task between " + GenericModelHelper.getName(path.get(i)) + " and "
														+ GenericModelHelper.getName(path.get(i + 1)));
												// The earlier node's last point is passed on as the
												// place where the wait is drawn.
												insertWaitTask(require, path.get(i), path.get(i + 1), clonedProcess, p1, project);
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
	}

	private void insertWaitTask(JSONArray require, GJaxbNode nodeBefore, GJaxbNode nodeAfter, GJaxbGenericModel process, GJaxbNode.Geolocation position,
			GJaxbNode project) throws Exception {
		LOG.debug("inserting wait with require " + require);
		// Inserting next to an existing wait would stack waits, so such pairs are left unchanged.
		if (!(nodeBefore.getType().equals(WAIT_TYPE)) && !nodeAfter.getType().equals(WAIT_TYPE)) {
			IndicatorsAnalyzer parser = new IndicatorsAnalyzer();
			IndicatorManager indMan = parser.parse(project);
			GenericModelManager mm = new GenericModelManager(process);
			// Looks for a wait already linked directly after nodeBefore, so several resource
			// sequences that share the same gap share one wait.
			Optional<GJaxbEdge> waitAlreadyAdded = mm.findOutputEdgesOfNode(nodeBefore).stream().filter(e -> {
				GJaxbNode targetNode = e.getTarget();
				return targetNode.getType().equals(WAIT_TYPE);
			}).findAny();
			if (waitAlreadyAdded.isPresent()) {
				LOG.debug("wait already present, updating requires");
				GJaxbNode alreadyWait = waitAlreadyAdded.get().getTarget();
				JSONArray existingRequires = GenericModelHelper.parsePropertyValueAsJSONArray(alreadyWait, "requires");
				// A result of -1 means this require is not yet listed; otherwise the wait is left
				// as it is, so the same require is never added twice.
				int index = findIndexInJsonArray(existingRequires, require);
				if (index == -1) {
					LOG.debug("wait old requires " + existingRequires);
					existingRequires.put(require);
					// The requires property stores JSON text, so the updated array is written back
					// as a string.
					GenericModelHelper.findProperty("requires", waitAlreadyAdded.get().getTarget().getProperty()).setValue(existingRequires.toString());
					LOG.debug("Adding require to wait " + require.toString());
					LOG.debug("wait new requires " + existingRequires);
				}
			} else {
				LOG.debug("Create new wait activity with require " + require);
				GJaxbNode function = GenericModelHelper.createNodeFromMetaModel(metaWaitFunction, true);
				GJaxbProperty durationBefore = GenericModelHelper.findProperty("duration", nodeBefore.getProperty());
				GJaxbProperty startNodeAfter = GenericModelHelper.findProperty("start", nodeAfter.getProperty());
				// The wait starts when the earlier node ends, which is its start plus its
				// duration, and lasts until the later node starts.
				String startDateWait = computeStartFromStartAndDurationBefore(nodeBefore);
				// Sets the wait's duration to the time from the earlier node's end up to the later
				// node's start.
				computeWaitDurationForFunction(startDateWait, startNodeAfter.getValue(), function, indMan);

				GJaxbNode task = ProcessDeductionHelper.getInstance().createTask(function, null, null, project);
				GenericModelHelper.findProperty("name", task.getProperty(), true).setValue(WAIT);
				GJaxbProperty originalRequire = GenericModelHelper.findProperty("requires", task.getProperty(), true);
				// requires holds an array of require arrays; a new wait starts with just this one,
				// in the same shape the reuse branch appends to.
				JSONArray root = new JSONArray();
				root.put(require);
				originalRequire.setValue(root.toString());
				GenericModelHelper.findProperty("start", task.getProperty(), true).setValue(startDateWait);
				// Builds a single item view with a small filled circle whose point copies the
				// latitude, longitude and altitude of the first item view at position.
				GJaxbNode.Geolocation geoloc = new GJaxbNode.Geolocation();
				geoloc.getItemView().add(new GJaxbNode.Geolocation.ItemView());
				GJaxbNode.Geolocation.ItemView.PredefinedShape ps = new GJaxbNode.Geolocation.ItemView.PredefinedShape();
				GJaxbNode.Geolocation.ItemView.PredefinedShape.Circle psCircle = new GJaxbNode.Geolocation.ItemView.PredefinedShape.Circle();
				psCircle.setRadius(5.0f);
				ps.setPoint(new GJaxbPoint());
				ps.setFillColor("#991111");
				ps.setCircle(psCircle);
				geoloc.getItemView().get(0).setPredefinedShape(ps);
				geoloc.getItemView().get(0).getPredefinedShape().getPoint().setLatitude(position.getItemView().get(0).getPoint().getLatitude());
				geoloc.getItemView().get(0).getPredefinedShape().getPoint().setLongitude(position.getItemView().get(0).getPoint().getLongitude());
				geoloc.getItemView().get(0).getPredefinedShape().getPoint().setAltitude(position.getItemView().get(0).getPoint().getAltitude());
				task.setGeolocation(geoloc);
				// Placing the wait directly after nodeBefore is what the output-edge search above
				// depends on to reuse it for later requires.
				ProcessDeductionHelper.getInstance().insertNodeAfter(task, nodeBefore, new GenericModelManager(process));
			}
		}
	}

	/**
	 * Keeps each of nodeBefore's require entries whose id property matches the id of any of
	 * nodeAfter's entries. The break stops the inner loop at the first match, so each entry is
	 * added at most once and the order of nodeBefore is kept. For example, ids [A, B] and [B, C]
	 * give [B]. The result is a new property that is not attached to either node.
	 */
	private GJaxbProperty intersectRequires(GJaxbNode nodeBefore, GJaxbNode nodeAfter) {
		LOG.debug("compute requires intersection betwwen " + GenericModelHelper.getName(nodeBefore) + " and " + GenericModelHelper.getName(nodeAfter));
		JSONArray requiresBefore = GenericModelHelper.parsePropertyValueAsJSONArray(nodeBefore, "requires");
		JSONArray requiresAfter = GenericModelHelper.parsePropertyValueAsJSONArray(nodeAfter, "requires");
		LOG.debug("requires before " + requiresBefore);
		LOG.debug("requires adter " + requiresAfter);
		JSONArray intersectArray = new JSONArray();
		for (int i = 0; i < requiresBefore.length(); i++) {
			JSONArray arrayBefore = requiresBefore.getJSONArray(i);
			List<GJaxbProperty> propsBefore = GenericModelHelper.convertJSONArrayToPropertyList(arrayBefore);
			for (int j = 0; j < requiresAfter.length(); j++) {
				JSONArray arrayAfter = requiresAfter.getJSONArray(j);
				List<GJaxbProperty> propsAfter = GenericModelHelper.convertJSONArrayToPropertyList(arrayAfter);
				if (GenericModelHelper.findProperty("id", propsBefore).getValue().equals(GenericModelHelper.findProperty("id", propsAfter).getValue())) {
					intersectArray.put(arrayBefore);
					break;
				}
			}
		}
		GJaxbProperty res = new GJaxbProperty();
		res.setName("requires");
		LOG.debug("requires intersection " + intersectArray.toString());
		res.setValue(intersectArray.toString());
		return res;
	}

	@Override
	public void initialize(Map<String, Object> context) throws Exception {
		// No setup of its own; the context is handled entirely by the superclass.
		super.initialize(context);
	}

	@Override
	public List<String> domains() {
		return null;
	}

}
