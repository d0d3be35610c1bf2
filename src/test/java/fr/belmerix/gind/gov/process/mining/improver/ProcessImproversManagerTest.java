/*
 * Tests the improvers manager: which improvers it loads, building its core client from a
 * governance URL, filtering improvers by domain and by name, running improvement on a copy until
 * none applies, and running only selected improvers. Two helper tests cover requirement equality
 * and precise-value resource properties. Most tests call the core directly in-process; one reaches
 * it over SOAP.
 */
package fr.belmerix.gind.gov.process.mining.improver;

import static fr.belmerix.gind.gov.process.mining.TestModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.process.mining.ResourcesHelper;
import fr.belmerix.gind.gov.process.mining.improver.gallery.AbstractProcessMiningImprover;
import fr.belmerix.gind.gov.standin.CoreGovStandIn;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import jakarta.xml.ws.Endpoint;

class ProcessImproversManagerTest {

	@Test
	void loadsTheFourImprovers() throws Exception {
		// No core is needed just to list the improvers, whose names are the keys of the map.
		ProcessImproversManager manager = new ProcessImproversManager(null, null, null, EffectiveMetaModelPluginManager.getInstance());

		assertEquals(Set.of("move nodes improver", "wait nodes improver", "Feed Risks", "maple unlinked nodes"),
				manager.getImprovers().keySet());
	}

	@Test
	void buildsItsClientsFromTheGovernanceUrl() throws Exception {
		int port = freePort();
		Endpoint endpoint = Endpoint.publish("http://localhost:" + port + "/GovCore", new CoreGovStandIn(COLLAB, KNOWLEDGE, sampleKnowledge()));
		try {
			// The manager gets only the "governance" URL and no core object, so any risk found
			// below came through the SOAP endpoint published here.
			ProcessImproversManager manager = new ProcessImproversManager(Map.of("governance", "http://localhost:" + port + "/gov"), null,
					null, EffectiveMetaModelPluginManager.getInstance());
			GJaxbNode move = node("MoveFunction", "move", "name", "Move");
			// The path runs from longitude 2.146 to 2.156 at latitude 43.929. That crosses the
			// flood zone, which spans latitude 43.928 to 43.930 and longitude 2.150 to 2.152, so
			// the move meets Flood zone 1.
			move.setGeolocation(geolocation(GJaxbNode.Geolocation.ItemView::setPolyline, polyline(WEST, EAST)));

			GJaxbGenericModel improved = manager.getImprovers().get("Feed Risks").improve(sequence(node("Start_Event", "se"), move),
					project("Seconds"), COLLAB, KNOWLEDGE);

			GJaxbNode risk = nodesOfType(improved, "Risk").get(0);
			assertEquals("Flooded path caused by Flood zone 1", GenericModelHelper.getName(risk));
			// The risk is composed into the move node, which is its container.
			assertEquals("move", GenericModelHelper.findFirstParent(risk, improved).getId());
		} finally {
			endpoint.stop();
		}
	}

	/** Two activities at two places (a move), the second at the same place as a third that starts late (a wait). */
	private static GJaxbGenericModel tour() {
		// A is at WEST from 10:00 to 10:05 and B at EAST from 10:20, so A and B are at different
		// places (a move). B ends at 10:25 and C starts at 11:00 at the same place, leaving a
		// 35-minute gap (a wait). All three use r1.
		return sequence(node("Start_Event", "se", "name", "start"), activity("A", WEST, "2024-05-01T10:00:00", "5", "Minutes", "r1"),
				activity("B", EAST, "2024-05-01T10:20:00", "5", "Minutes", "r1"), activity("C", EAST, "2024-05-01T11:00:00", "5", "Minutes", "r1"));
	}

	@Test
	void couldBeImprovedUsingDomainsLeavesOutImproversOfOtherDomains() throws Exception {
		GJaxbGenericModel process = tour();
		// A node with no edges and no geolocation, the case the "maple unlinked nodes" improver
		// reports.
		process.getNode().add(node("HumanFunction", "unlinked", "name", "unlinked", "start", "2024-05-01T12:00:00"));
		ProcessImproversManager manager = manager();

		// With no domains named, three improvers apply. Naming "transport" keeps only the move and
		// wait improvers.
		assertEquals(Set.of("move nodes improver", "wait nodes improver", "maple unlinked nodes"),
				names(manager.couldBeImprovedUsingDomains(process, project("Minutes"), COLLAB, KNOWLEDGE)));
		assertEquals(Set.of("move nodes improver", "wait nodes improver"),
				names(manager.couldBeImprovedUsingDomains(process, project("Minutes"), COLLAB, KNOWLEDGE, "transport")));
	}

	@Test
	void couldBeImprovedUsingSelectedImproversKeepsTheNamedOnes() throws Exception {
		// "maple unlinked nodes" is selected but does not apply, since the tour has no unlinked
		// node, and the move improver is not named, so only the wait improver remains.
		assertEquals(Set.of("wait nodes improver"), names(manager().couldBeImprovedUsingSelectedImprovers(tour(), project("Minutes"),
				COLLAB, KNOWLEDGE, "wait nodes improver", "maple unlinked nodes")));
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void improveRunsEveryImproverUntilNoneAppliesOnACopy() throws Exception {
		GJaxbGenericModel process = tour();
		// JSON snapshot of the input, compared at the end to show the input was not changed.
		String before = JSONJAXBContext.getInstance().marshallAnyElement(process);
		ProcessImproversManager manager = manager();

		GJaxbGenericModel improved = manager.improve(process, project("Minutes"), COLLAB, KNOWLEDGE);

		assertFalse(nodesOfType(improved, "MoveFunction").isEmpty());
		assertFalse(nodesOfType(improved, "Wait_Function").isEmpty());
		assertTrue(GenericModelHelper.getName(nodesOfType(improved, "Risk").get(0)).startsWith("Flooded path caused by Flood zone"));
		// After improvement no improver applies any more, so the loop stopped at a fixed point.
		assertEquals(List.of(), manager.couldBeImprovedUsingDomains(improved, project("Minutes"), COLLAB, KNOWLEDGE));
		// The input is unchanged because improve works on a copy.
		assertEquals(before, JSONJAXBContext.getInstance().marshallAnyElement(process));
	}

	@Test
	void improveOnlyWithSelectImproversRunsNoOther() throws Exception {
		GJaxbGenericModel improved = manager().improveOnlyWithSelectImprovers(tour(), List.of("move nodes improver"), project("Minutes"),
				COLLAB, KNOWLEDGE);

		assertFalse(nodesOfType(improved, "MoveFunction").isEmpty());
		// Only the move improver ran, so neither a wait nor a risk was added.
		assertTrue(nodesOfType(improved, "Wait_Function").isEmpty());
		assertTrue(nodesOfType(improved, "Risk").isEmpty());
	}

	@Test
	void requirementsAreEqualByIdAlone() {
		// Requirements are equal when their "id" cells match, whatever the name and the order of
		// the cells.
		assertTrue(ResourcesHelper.equals(row("id", "r1", "name", "truck"), row("name", "lorry", "id", "r1")));
		assertFalse(ResourcesHelper.equals(row("id", "r1", "name", "truck"), row("id", "r2", "name", "truck")));
	}

	@Test
	void resourcePropertyWrapsAPreciseValue() {
		// The result is a table whose first cell is the named property. Its value is a table with
		// one row of precise-value fields.
		JSONArray property = ResourcesHelper.createResourcePropertyWithPreciseValue("capacity", "12", "WEIGHT", "kg");

		JSONObject cell = property.getJSONObject(0);
		assertEquals("capacity", cell.getString("name"));
		Map<String, String> value = GenericModelHelper.convertJSONArrayToPropertyList(cell.getJSONArray("value").getJSONArray(0)).stream()
				.collect(Collectors.toMap(p -> p.getName(), p -> p.getValue()));
		// For 12 kg: mode PRECISE, method RANGES, and a single range row whose min and max are
		// empty strings.
		assertEquals(Map.of("value", "12", "ranges", "[[{\"name\":\"min\",\"value\":\"\"},{\"name\":\"max\",\"value\":\"\"}]]",
				"uncertainlyMode", "PRECISE", "uncertainlyMethod", "RANGES", "measure", "WEIGHT", "unit", "kg"), value);
	}

	private static Set<String> names(List<AbstractProcessMiningImprover> improvers) {
		// Improvers are compared by their set of names, so order does not count.
		return improvers.stream().map(AbstractProcessMiningImprover::getName).collect(Collectors.toSet());
	}

}
