/*
 * Checks the "move nodes improver". When two activities of the same resource follow each other at
 * different places, it inserts a MoveFunction between them, inside their common Process container.
 * The move carries a polyline, distance, duration, start and required resources, and afterwards
 * nothing is left to improve. twoPlaces builds the usual fixture, and preciseValue reads indicator
 * values back through an IndicatorsAnalyzer parsed from a Seconds project.
 */
package fr.belmerix.gind.gov.process.mining.improver.gallery;

import static fr.belmerix.gind.gov.process.mining.TestModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import fr.belmerix.gind.indicators.parser.IndicatorsAnalyzer;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPoint;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MoveNodeProcessImproverTest {

	/** From WEST to EAST: 0.01 degree of longitude at latitude 43.929. */
	private static final double DISTANCE = 802.0;

	/**
	 * Shared by every test and loaded once before them.
	 */
	private static AbstractProcessMiningImprover move;

	@BeforeAll
	static void loadImprover() throws Exception {
		move = manager().getImprovers().get("move nodes improver");
	}

	/**
	 * Node order is start, A, B, end, then the container, so indices 1 and 2 are A and B. A starts
	 * at 10:00 at WEST and lasts 300 in the project's unit; B starts at 11:00 at EAST. Both get
	 * the same resources.
	 */
	private static GJaxbGenericModel twoPlaces(String... resources) {
		GJaxbNode container = node("Process", "p", "name", "Delivery");
		GJaxbGenericModel process = sequence(node("Start_Event", "se", "name", "start"),
				activity("A", WEST, "2024-05-01T10:00:00", "300", "Seconds", resources),
				activity("B", EAST, "2024-05-01T11:00:00", null, null, resources), node("End_Event", "end", "name", "end"));
		process.getNode().add(container);
		compose(process, process.getNode().get(1), container);
		compose(process, process.getNode().get(2), container);
		return process;
	}

	@Test
	void insertsAMoveBetweenActivitiesAtTwoPlaces() throws Exception {
		GJaxbGenericModel process = twoPlaces("r1");

		GJaxbGenericModel improved = move.improve(process, project("Seconds"), COLLAB, KNOWLEDGE);

		// Exactly one node is added, the move.
		assertEquals(process.getNode().size() + 1, improved.getNode().size());
		assertEquals(List.of("start", "A", "Move", "B", "end"), flowFrom(improved, improved.getNode().get(0)));
		GJaxbNode moveTask = nodesOfType(improved, "MoveFunction").get(0);
		assertEquals("Delivery", GenericModelHelper.getName(GenericModelHelper.findFirstParent(moveTask, improved)));
		List<GJaxbPoint> way = moveTask.getGeolocation().getItemView().get(0).getPolyline().getPoint();
		assertEquals(2, way.size());
		assertEquals(WEST[1], way.get(0).getLongitude());
		assertEquals(EAST[1], way.get(1).getLongitude());
		// Duration is distance divided by 1.4 per second: about 802 / 1.4 ≈ 572.9 seconds in a
		// Seconds project.
		float distance = preciseValue(moveTask, "distance");
		assertEquals(DISTANCE, distance, 2.0);
		assertEquals(distance / 1.4, preciseValue(moveTask, "duration"), 0.01);
		// The move starts when A ends: 10:00 plus 300 seconds is 10:05.
		assertEquals("2024-05-01T10:05:00", value(moveTask, "start"));
		// Requires is a table whose first row names r1 in its first cell.
		assertEquals("r1", new JSONArray(value(moveTask, "requires")).getJSONArray(0).getJSONObject(0).getString("value"));
		assertFalse(move.couldBeImproved(improved, project("Seconds"), COLLAB, KNOWLEDGE));
	}

	@Test
	void sameEndAndStartPointsNeedNoMove() throws Exception {
		GJaxbGenericModel process = sequence(node("Start_Event", "se"), activity("A", WEST, "2024-05-01T10:00:00", "5", "Seconds", "r1"),
				activity("B", WEST, "2024-05-01T11:00:00", null, null, "r1"));

		// A and B share the same place, so no move is needed even though their start times differ.
		assertFalse(move.couldBeImproved(process, project("Seconds"), COLLAB, KNOWLEDGE));
	}

	@Test
	void durationInMinutesKeepsTwoDecimals() throws Exception {
		GJaxbGenericModel improved = move.improve(twoPlaces("r1"), project("Minutes"), COLLAB, KNOWLEDGE);

		GJaxbNode moveTask = nodesOfType(improved, "MoveFunction").get(0);
		// In Minutes the duration is floored to two decimals. For 802 m, 572.86 s is 9.5476 min,
		// which gives floor(954.76) / 100 = 9.54.
		double seconds = preciseValue(moveTask, "distance") / 1.4;
		assertEquals((float) Math.floor(seconds / 60 * 100) / 100f, preciseValue(moveTask, "duration"));
		// A's duration, 300, counts in the project's unit too
		assertEquals("2024-05-01T15:00:00", value(moveTask, "start"));
	}

	@Test
	void secondResourceJoinsTheExistingMove() throws Exception {
		// Both resources follow the same path, so they share one move rather than getting one
		// each.
		GJaxbGenericModel improved = move.improve(twoPlaces("r1", "r2"), project("Seconds"), COLLAB, KNOWLEDGE);

		List<GJaxbNode> moves = nodesOfType(improved, "MoveFunction");
		assertEquals(1, moves.size());
		JSONArray requires = new JSONArray(value(moves.get(0), "requires"));
		// The two rows may come in either order, so they are compared as a set.
		assertEquals(Set.of("r1", "r2"), Set.of(requires.getJSONArray(0).getJSONObject(0).getString("value"),
				requires.getJSONArray(1).getJSONObject(0).getString("value")));
	}

	@Test
	void everyPathOfAResourceIsWalkedAndALoopOnce() throws Exception {
		GJaxbGenericModel process = twoPlaces("r1");
		GJaxbNode start = process.getNode().get(0), a = process.getNode().get(1), b = process.getNode().get(2);
		// Adds a third activity of r1 at NORTH, reached only from the start event.
		GJaxbNode alone = activity("alone", NORTH, "2024-05-01T09:00:00", null, null, "r1");
		process.getNode().add(alone);
		// Inserted at index 0, so the start's first outgoing edge leads to the branch that ends at
		// alone, before the branch through A.
		process.getEdge().add(0, GenericModelHelper.createEdgeBetweenNodes(start, alone, QName.valueOf(C + "Sequence_Flow"), null));
		// Adds a loop from B back to A.
		link(process, "Sequence_Flow", b, a);

		GJaxbGenericModel improved = move.improve(process, project("Seconds"), COLLAB, KNOWLEDGE);

		GenericModelManager mm = new GenericModelManager(improved);
		// Each move is named by its predecessor and successor. Exactly two moves, one for each
		// direction of the loop, show that the loop is walked once and that the dead-end branch
		// through alone gets no move.
		assertEquals(Set.of("A -> B", "B -> A"), nodesOfType(improved, "MoveFunction").stream()
				.map(m -> GenericModelHelper.getName(mm.findInputEdgesOfNode(m).get(0).getSource()) + " -> "
						+ GenericModelHelper.getName(mm.findOutputEdgesOfNode(m).get(0).getTarget()))
				.collect(Collectors.toSet()));
	}

	/**
	 * Always parses a Seconds project, whatever unit the model was improved with, and returns the
	 * indicator's precise theoric value.
	 */
	private static float preciseValue(GJaxbNode node, String indicator) {
		return new IndicatorsAnalyzer().parse(project("Seconds")).interpretFromNode(indicator, node, null, null, null).getTheoricValue()
				.getPrecise();
	}

}
