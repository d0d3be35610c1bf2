/*
 * Checks the "maple unlinked nodes" improver. Nodes not yet on any edge are threaded by start time
 * into the flow of the start event with the same eui. Nodes with no eui go to a start event that
 * also has none. The placed nodes are composed into a Process container named after the patient in
 * upper case, and afterwards nothing is left to improve. task and startEvent build nodes whose id
 * equals their name, so names read back as ids in the assertions.
 */
package fr.belmerix.gind.gov.process.mining.improver.gallery;

import static fr.belmerix.gind.gov.process.mining.TestModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UnlinkedMapleNodeProcessTest {

	/**
	 * Shared by every test and loaded once before them.
	 */
	private static AbstractProcessMiningImprover maple;

	@BeforeAll
	static void loadImprover() throws Exception {
		maple = manager().getImprovers().get("maple unlinked nodes");
	}

	/**
	 * The node id equals its name; start and eui decide where the improver places the node.
	 */
	private static GJaxbNode task(String name, String start, String eui) {
		return node("HumanFunction", name, "name", name, "start", start, "eui", eui);
	}

	/**
	 * The patient goes into requires; the container names asserted below derive from it.
	 */
	private static GJaxbNode startEvent(String id, String eui, String patient) {
		return node("Start_Event", id, "name", id, "eui", eui, "requires", requires(patient));
	}

	@Test
	void placesEachUnlinkedNodeInTheFlowOfItsEuiByTime() throws Exception {
		GJaxbNode alice = startEvent("aliceStart", "eui-A", "alice"), bob = startEvent("bobStart", "eui-B", "bob");
		// Two separate flows in one model. Node order is aliceStart, aliceEnd, bobStart, bobEnd,
		// so index 2 below is bobStart.
		GJaxbGenericModel process = sequence(alice, node("End_Event", "aliceEnd", "name", "aliceEnd"));
		GJaxbGenericModel bobFlow = sequence(bob, node("End_Event", "bobEnd", "name", "bobEnd"));
		process.getNode().addAll(bobFlow.getNode());
		process.getEdge().addAll(bobFlow.getEdge());
		// Unlinked tasks of both euis are added out of time order, so placement must sort them.
		process.getNode().addAll(List.of(task("bob2", "2024-05-01T11:00:00", "eui-B"), task("alice2", "2024-05-01T10:30:00", "eui-A"),
				task("alice1", "2024-05-01T10:00:00", "eui-A"), task("bob1", "2024-05-01T09:00:00", "eui-B")));

		GJaxbGenericModel improved = maple.improve(process, project("Seconds"), COLLAB, KNOWLEDGE);

		// Alice's tasks are threaded by time between her start and end, and none of Bob's get in.
		assertEquals(List.of("aliceStart", "alice1", "alice2", "aliceEnd"), flowFrom(improved, improved.getNode().get(0)));
		assertEquals(List.of("bobStart", "bob1", "bob2", "bobEnd"), flowFrom(improved, improved.getNode().get(2)));
		GenericModelManager mm = new GenericModelManager(improved);
		List<GJaxbNode> processes = nodesOfType(improved, "Process");
		assertEquals(Set.of("ALICE", "BOB"), processes.stream().map(GenericModelHelper::getName).collect(Collectors.toSet()));
		for (GJaxbNode container : processes) {
			String patient = GenericModelHelper.getName(container).toLowerCase();
			// Each container holds only its patient's placed tasks, not the start or end events.
			assertEquals(Set.of(patient + "1", patient + "2"),
					mm.getChildNodes(container).stream().map(GenericModelHelper::getName).collect(Collectors.toSet()));
		}
		assertFalse(maple.couldBeImproved(improved, project("Seconds"), COLLAB, KNOWLEDGE));
	}

	@Test
	void oneStartEventTakesEveryNodeAndTheLatestGoesAfterTheLastNode() throws Exception {
		// Visit is already linked after the start; discharge at 12:00 and checkup at 11:00 are
		// unlinked, and all have no eui.
		GJaxbNode start = startEvent("start", null, "carol");
		GJaxbGenericModel process = sequence(start, task("visit", "2024-05-01T10:00:00", null));
		process.getNode().addAll(List.of(task("discharge", "2024-05-01T12:00:00", null), task("checkup", "2024-05-01T11:00:00", null)));

		GJaxbGenericModel improved = maple.improve(process, project("Seconds"), COLLAB, KNOWLEDGE);

		// Checkup falls between visit and discharge by time, and discharge, the latest, is linked
		// after the last node of the flow.
		assertEquals(List.of("start", "visit", "checkup", "discharge"), flowFrom(improved, improved.getNode().get(0)));
	}

	@Test
	void aLoopIsWalkedOnceOnTheWayToTheEnd() throws Exception {
		// A and B at 10:00 and 10:30 are linked; checkup at 11:00 is later than both.
		GJaxbNode a = task("A", "2024-05-01T10:00:00", null), b = task("B", "2024-05-01T10:30:00", null), end = node("End_Event", "end", "name", "end");
		GJaxbGenericModel process = sequence(startEvent("start", null, "carol"), a, b);
		// B leads both back to A and on to end, so finding where checkup goes means walking
		// through the loop.
		link(process, "Sequence_Flow", b, a);
		link(process, "Sequence_Flow", b, end);
		process.getNode().addAll(List.of(end, task("checkup", "2024-05-01T11:00:00", null)));

		GJaxbGenericModel improved = maple.improve(process, project("Seconds"), COLLAB, KNOWLEDGE);

		GenericModelManager mm = new GenericModelManager(improved);
		// Index 4 is checkup: start, A and B come from sequence, then end and checkup are added in
		// that order.
		GJaxbNode checkup = improved.getNode().get(4);
		// Checkup lands between B and end, so the walk passes the loop once and reaches the end.
		assertEquals("B", GenericModelHelper.getName(mm.findInputEdgesOfNode(checkup).get(0).getSource()));
		assertEquals("end", GenericModelHelper.getName(mm.findOutputEdgesOfNode(checkup).get(0).getTarget()));
	}

	@Test
	void aRiskComposedIntoATaskIsNotPlaced() throws Exception {
		GJaxbNode visit = task("visit", "2024-05-01T10:00:00", null), risk = node("Risk", "risk", "name", "Fall");
		GJaxbGenericModel process = sequence(startEvent("start", null, "carol"), visit);
		process.getNode().addAll(List.of(risk, task("checkup", "2024-05-01T11:00:00", null)));
		// The composition edge links the risk to visit, so it is not an unlinked node.
		compose(process, risk, visit);

		GJaxbGenericModel improved = maple.improve(process, project("Seconds"), COLLAB, KNOWLEDGE);

		assertEquals(List.of("start", "visit", "checkup"), flowFrom(improved, improved.getNode().get(0)));
		// The risk gains no flow edge: its only outgoing edge is still the one to visit.
		assertEquals(List.of("visit"), improved.getEdge().stream().filter(e -> e.getSource().getId().equals("risk")).map(e -> e.getTarget().getId())
				.collect(Collectors.toList()));
	}

}
