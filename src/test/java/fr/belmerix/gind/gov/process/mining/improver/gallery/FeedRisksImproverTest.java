/*
 * Checks the "Feed Risks" improver. A danger from the knowledge space gives a Risk child node to
 * each process node that its rule matches, and that Risk carries impacts, similar concepts and a
 * map marker. A second pass must find nothing left to add. The rule tests swap the knowledge model
 * that the improver queries through improveWith, which puts the sample knowledge back afterwards
 * so the shared static improver is unchanged for later tests. The last three tests call
 * makePathsUntilInvalidGatewayFound directly through pathsBackFrom and compare each walked path as
 * node names joined by spaces.
 */
package fr.belmerix.gind.gov.process.mining.improver.gallery;

import static fr.belmerix.gind.gov.process.mining.TestModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.standin.CoreGovStandIn;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPoint;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class FeedRisksImproverTest {

	/**
	 * Shared by every test: loaded once, then repointed by improveWith and restored when it
	 * finishes.
	 */
	private static FeedRisksImprover feed;

	@BeforeAll
	static void loadImprover() throws Exception {
		// The cast is needed because the tests reach FeedRisksImprover members: setCore, the inner
		// PathInProcess and makePathsUntilInvalidGatewayFound.
		feed = (FeedRisksImprover) manager().getImprovers().get("Feed Risks");
	}

	/** A move from WEST to EAST, across the flood zone of the sample knowledge space. */
	static GJaxbNode crossingMove() {
		GJaxbNode move = node("MoveFunction", "move", "name", "Move");
		// The move's only geolocation is a two-point polyline, WEST then EAST.
		move.setGeolocation(geolocation(GJaxbNode.Geolocation.ItemView::setPolyline, polyline(WEST, EAST)));
		return move;
	}

	@Test
	void dangerGivesItsRiskToTheNodesItCrossesOnce() throws Exception {
		GJaxbNode move = crossingMove();
		GJaxbGenericModel process = sequence(node("Start_Event", "se"), move, node("End_Event", "end"));

		GJaxbGenericModel improved = feed.improve(process, project("Seconds"), COLLAB, KNOWLEDGE);

		// Only one Risk is read. The rest of the test checks that it sits under the move, and that
		// the move is also named in its impacts.
		GJaxbNode risk = nodesOfType(improved, "Risk").get(0);
		assertEquals("Flooded path caused by Flood zone 1", GenericModelHelper.getName(risk));
		assertEquals("move", GenericModelHelper.findFirstParent(risk, improved).getId());
		// Similar concepts is a table of rows; the third cell of the first row holds the id of the
		// risk concept.
		assertEquals("risk_flooded_path", new JSONArray(value(risk, "similar concepts")).getJSONArray(0).getJSONObject(2).getString("value"));
		JSONArray impacts = new JSONArray(value(risk, "impacts"));
		assertEquals("move", impacts.getJSONObject(0).getJSONObject("instance").getString("id"));
		assertEquals("Move", impacts.getJSONObject(0).getJSONObject("instance").getString("name"));
		// The marker is a single point with risk.png as its image, compared to 1e-5 degree.
		GJaxbPoint marker = risk.getGeolocation().getItemView().get(0).getPoint();
		assertEquals(43.929f, marker.getLatitude(), 1e-5);
		assertEquals(2.150f, marker.getLongitude(), 1e-5);
		assertEquals("risk.png", marker.getImage());
		// After one pass nothing can be improved, so running the improver again would not add a
		// second risk for the same crossing.
		assertFalse(feed.couldBeImproved(improved, project("Seconds"), COLLAB, KNOWLEDGE));
	}

	@Test
	void actionIsTrimmedAndOnlyIntersectsOrContainsActs() throws Exception {
		GJaxbGenericModel knowledge = sampleKnowledge();
		// Each rule row joins a concept, an action and the risk it produces. The padded "
		// intersects " checks that the action is trimmed, "touches" checks that other actions do
		// nothing, and "contains" is the other action that acts.
		JSONArray rules = new JSONArray()
				.put(rule("MoveFunction", " intersects ", "risk_flooded_path"))
				.put(rule("HumanFunction", "touches", "risk_delivery_delay"))
				.put(rule("Wait_Function", "contains", "risk_delivery_delay"));
		// The rules replace those held in the "Risks generation" property of the first knowledge
		// node.
		GenericModelHelper.findProperty("Risks generation", knowledge.getNode().get(0).getProperty()).setValue(rules.toString());
		// Both points lie inside the zone, so the wait's polyline is wholly contained. The human
		// activity stands at an inside point but its rule uses "touches", so it gets no risk.
		float[] inside = { 43.929f, 2.151f }, alsoInside = { 43.9295f, 2.1515f };
		GJaxbNode human = activity("inZone", inside, "2024-05-01T10:00:00", null, null, "r1");
		GJaxbNode waiting = node("Wait_Function", "wait", "name", "Wait");
		waiting.setGeolocation(geolocation(GJaxbNode.Geolocation.ItemView::setPolyline, polyline(inside, alsoInside)));
		GJaxbGenericModel process = sequence(node("Start_Event", "se"), human, crossingMove(), waiting);

		GJaxbGenericModel improved = improveWith(knowledge, process);

		GenericModelManager mm = new GenericModelManager(improved);
		assertEquals(List.of("Flooded path"), riskNamesOf(mm, "move"));
		assertEquals(List.of(), riskNamesOf(mm, "inZone"));
		assertEquals(List.of("Delivery delay"), riskNamesOf(mm, "wait"));
		// Index 3 is the wait node, by the order the nodes were passed to sequence.
		GJaxbNode waitRisk = mm.getChildNodes(improved.getNode().get(3)).get(0);
		// The wait risk's marker takes the longitude of the first point of the wait's polyline.
		assertEquals(inside[1], waitRisk.getGeolocation().getItemView().get(0).getPoint().getLongitude());
	}

	@Test
	void aTemplateRiskWithoutImpactsOrSimilarConceptsGetsThem() throws Exception {
		GJaxbGenericModel knowledge = sampleKnowledge();
		// Removes every property of the second knowledge node except its name. The produced risk
		// must then still get an impacts value, here an empty array, and its similar concepts.
		knowledge.getNode().get(1).getProperty().removeIf(p -> !p.getName().equals("name"));

		GJaxbNode risk = nodesOfType(improveWith(knowledge, sequence(node("Start_Event", "se"), crossingMove())), "Risk").get(0);

		assertEquals("[]", value(risk, "impacts"));
		assertEquals("risk_flooded_path", new JSONArray(value(risk, "similar concepts")).getJSONArray(0).getJSONObject(2).getString("value"));
	}

	/**
	 * Runs the improver against a given knowledge model. The finally block resets the core to a
	 * fresh sample knowledge even when improve throws, so rules altered by one test never reach
	 * another.
	 */
	private static GJaxbGenericModel improveWith(GJaxbGenericModel knowledge, GJaxbGenericModel process) throws Exception {
		feed.setCore(new CoreGovStandIn(COLLAB, KNOWLEDGE, knowledge));
		try {
			return feed.improve(process, project("Seconds"), COLLAB, KNOWLEDGE);
		} finally {
			feed.setCore(new CoreGovStandIn(COLLAB, KNOWLEDGE, sampleKnowledge()));
		}
	}

	/**
	 * Runs the body on its own thread and fails it after 20 seconds, so a walk that never ends
	 * cannot block the suite.
	 */
	@Test
	@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void adjustmentTaskGetsTheRisksOfItsFactsOnce() throws Exception {
		GJaxbGenericModel process = new GJaxbGenericModel();
		GJaxbNode start = node("Start_Event", "se"), task = node("Adjustment_Task", "adj", "name", "Reroute"), end = node("End_Event", "end");
		process.getNode().addAll(List.of(start, task, end));
		// The improver writes a fact property on this adjustment edge; the plain sequence edge
		// must stay without properties.
		GJaxbEdge adjustment = link(process, "Adjustment_Sequence_Flow", start, task);
		GJaxbEdge sequence = link(process, "Sequence_Flow", task, end);

		// Runs every improver of the manager, not just feed, yet exactly one Risk must result.
		GJaxbGenericModel improved = manager().improve(process, project("Seconds"), COLLAB, KNOWLEDGE);

		List<GJaxbNode> risks = nodesOfType(improved, "Risk");
		assertEquals(1, risks.size());
		assertEquals("Delivery delay generates fact Road closed 1", GenericModelHelper.getName(risks.get(0)));
		assertEquals("adj", GenericModelHelper.findFirstParent(risks.get(0), improved).getId());
		GJaxbEdge adjustmentAfter = improved.getEdge().stream().filter(e -> e.getId().equals(adjustment.getId())).findAny().get();
		// The fact property is a table; in its first row, cell 0 holds the fact's name and cell 1
		// its concept id.
		JSONArray fact = new JSONArray(GenericModelHelper.findProperty("fact", adjustmentAfter.getProperty()).getValue()).getJSONArray(0);
		assertEquals("Road closed", fact.getJSONObject(0).getString("value"));
		assertEquals("fact_road_closed", fact.getJSONObject(1).getString("value"));
		assertTrue(improved.getEdge().stream().filter(e -> e.getId().equals(sequence.getId())).allMatch(e -> e.getProperty().isEmpty()));
	}

	@Test
	void taskNameReachesTheQueryEscaped() throws Exception {
		List<String> queries = new ArrayList<String>();
		// This manager's query handler records each query text and answers with an empty model, so
		// only the queries sent are checked.
		FeedRisksImprover improver = (FeedRisksImprover) manager(q -> {
			queries.add(q.getQuery());
			GJaxbQueryResponse response = new GJaxbQueryResponse();
			response.setSingle(new GJaxbQueryResponse.Single());
			response.getSingle().setGenericModel(new GJaxbGenericModel());
			return response;
		}).getImprovers().get("Feed Risks");

		// The task name holds a quote and a backslash, the two characters a quoted query string
		// must escape.
		improver.couldBeImproved(sequence(node("Adjustment_Task", "adj", "name", "O'Brien\\ detour")), project("Seconds"), COLLAB, KNOWLEDGE);

		// In the second query sent, O'Brien\ detour must appear as 'O\'Brien\\ detour': the quote
		// becomes \' and the backslash becomes \\. The query itself is the failure message.
		assertTrue(queries.get(1).contains("STARTS WITH 'O\\'Brien\\\\ detour'"), queries.get(1));
	}

	@Test
	void pathsBackFromAJoinFollowEachBranch() throws Exception {
		// G splits into A and B, which join at J before X.
		GJaxbNode s = node("Start_Event", "S", "name", "S"), g = node("Gateway", "G", "name", "G"), a = node("HumanFunction", "A", "name", "A"),
				b = node("HumanFunction", "B", "name", "B"), j = node("Gateway", "J", "name", "J"), x = node("HumanFunction", "X", "name", "X");
		GJaxbGenericModel process = sequence(s, g, a, j, x);
		link(process, "Sequence_Flow", g, b);
		link(process, "Sequence_Flow", b, j);
		withConditions(process, "");

		// Walking back from X gives one path per branch, each starting at the join J and ending at
		// S; X itself is not on the paths.
		assertEquals(List.of("J A G S", "J B G S"), pathsBackFrom(x, process));
	}

	@Test
	void walkStopsAtAGatewayWhoseConditionsRepeat() throws Exception {
		// G has two outgoing edges, to X and to Y, and both get "amount > 10".
		GJaxbNode s = node("Start_Event", "S", "name", "S"), g = node("Gateway", "G", "name", "G"), x = node("HumanFunction", "X", "name", "X");
		GJaxbGenericModel process = sequence(s, g, x);
		link(process, "Sequence_Flow", g, node("HumanFunction", "Y", "name", "Y"));
		withConditions(process, "amount > 10");
		// Clears the condition of the first edge, S to G, so only the two outgoing edges of G
		// carry conditions.
		GenericModelHelper.findProperty("conditionExpression", process.getEdge().get(0).getProperty()).setValue("");

		// With identical conditions on both outgoing edges, G counts as invalid, and the path
		// stops at G.
		assertEquals(List.of("G"), pathsBackFrom(x, process));

		// Once the branch to Y has a different condition, G is valid and the walk carries on back
		// to S.
		GenericModelHelper.findProperty("conditionExpression", process.getEdge().get(2).getProperty()).setValue("amount <= 10");
		assertEquals(List.of("G S"), pathsBackFrom(x, process));
	}

	@Test
	void walkBackStopsWhereALoopCloses() throws Exception {
		GJaxbNode s = node("Start_Event", "S", "name", "S"), a = node("HumanFunction", "A", "name", "A"), b = node("HumanFunction", "B", "name", "B"),
				x = node("HumanFunction", "X", "name", "X");
		GJaxbGenericModel process = sequence(s, a, b, x);
		// The extra edge from B back to A closes a loop.
		link(process, "Sequence_Flow", b, a);
		withConditions(process, "");

		// The second path follows the loop edge and ends when it meets B again, so B is listed
		// twice and the walk never cycles.
		assertEquals(List.of("B A S", "B A B"), pathsBackFrom(x, process));
	}

	/**
	 * Seeds the list with one empty path, built through feed because PathInProcess is an inner
	 * class. The walk extends and branches that list in place.
	 */
	private static List<String> pathsBackFrom(GJaxbNode node, GJaxbGenericModel process) {
		List<FeedRisksImprover.PathInProcess> paths = new ArrayList<FeedRisksImprover.PathInProcess>();
		paths.add(feed.new PathInProcess());
		feed.makePathsUntilInvalidGatewayFound(node, new GenericModelManager(process), paths);
		return paths.stream().map(p -> p.nodes.stream().map(GenericModelHelper::getName).collect(Collectors.joining(" ")))
				.collect(Collectors.toList());
	}

	/**
	 * Adds the same conditionExpression to every edge present at the time of the call; edges
	 * linked later get none.
	 */
	private static void withConditions(GJaxbGenericModel process, String condition) {
		process.getEdge().forEach(e -> e.getProperty().add(GenericModelHelper.createProperty("conditionExpression", condition)));
	}

	/**
	 * The Concept cell is itself a JSON array holding one QName row prefixed by C, and Produces is
	 * an array holding one risk id row.
	 */
	private static JSONArray rule(String concept, String action, String riskId) {
		return row("Concept", new JSONArray().put(row("QName", C + concept)).toString(), "Action", action, "Produces",
				new JSONArray().put(row("id", riskId)).toString());
	}

	/**
	 * Removes the " caused by ..." suffix, so only the risk's own name is compared, not the danger
	 * that caused it.
	 */
	private static List<String> riskNamesOf(GenericModelManager mm, String nodeId) {
		GJaxbNode node = mm.getModels().get(0).getNode().stream().filter(n -> nodeId.equals(n.getId())).findAny().get();
		return mm.getChildNodes(node).stream().map(r -> GenericModelHelper.getName(r).replaceAll(" caused by .*", ""))
				.collect(Collectors.toList());
	}

}
