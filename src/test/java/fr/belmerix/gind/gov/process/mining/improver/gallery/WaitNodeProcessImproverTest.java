/*
 * Checks the "wait nodes improver". When a resource's next activity starts more than 30 seconds
 * after the previous one ends, a Wait_Function is inserted to cover the gap, drawn as a red circle
 * at the previous activity's place. isWaiting and computeWaitDurationForFunction are also called
 * directly, with an IndicatorManager parsed from a project in a given unit.
 */
package fr.belmerix.gind.gov.process.mining.improver.gallery;

import static fr.belmerix.gind.gov.process.mining.TestModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import fr.belmerix.gind.indicators.IndicatorManager;
import fr.belmerix.gind.indicators.parser.IndicatorsAnalyzer;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class WaitNodeProcessImproverTest {

	/**
	 * The cast is needed to reach isWaiting and computeWaitDurationForFunction.
	 */
	private static WaitNodeProcessImprover wait;

	@BeforeAll
	static void loadImprover() throws Exception {
		wait = (WaitNodeProcessImprover) manager().getImprovers().get("wait nodes improver");
	}

	@Test
	void insertsAWaitWhereTheNextActivityStartsLate() throws Exception {
		// A ends at 10:05 and B starts at 10:20, so there is a gap. B ends at 10:21, exactly when
		// C starts, so no wait goes between B and C.
		GJaxbGenericModel process = sequence(node("Start_Event", "se", "name", "start"),
				activity("A", WEST, "2024-05-01T10:00:00", "300", "Seconds", "r1"),
				activity("B", WEST, "2024-05-01T10:20:00", "60", "Seconds", "r1"),
				activity("C", WEST, "2024-05-01T10:21:00", null, null, "r1"));

		GJaxbGenericModel improved = wait.improve(process, project("Seconds"), COLLAB, KNOWLEDGE);

		assertEquals(List.of("start", "A", "Wait", "B", "C"), flowFrom(improved, improved.getNode().get(0)));
		GJaxbNode waitTask = nodesOfType(improved, "Wait_Function").get(0);
		// from the end of A, 10:05, to the start of B, in the project's unit
		assertEquals(900f, new IndicatorsAnalyzer().parse(project("Seconds"))
				.interpretFromNode("duration", waitTask, null, null, null).getTheoricValue().getPrecise());
		assertEquals("2024-05-01T10:05:00", value(waitTask, "start"));
		// Circle of radius 5 in #991111, centred on WEST, where A stands.
		GJaxbNode.Geolocation.ItemView.PredefinedShape circle = waitTask.getGeolocation().getItemView().get(0).getPredefinedShape();
		assertEquals(5f, circle.getCircle().getRadius());
		assertEquals("#991111", circle.getFillColor());
		assertEquals(WEST[0], circle.getPoint().getLatitude());
		assertEquals(WEST[1], circle.getPoint().getLongitude());
		assertEquals("r1", new JSONArray(value(waitTask, "requires")).getJSONArray(0).getJSONObject(0).getString("value"));
		// After one pass there is no gap left to fill.
		assertFalse(wait.couldBeImproved(improved, project("Seconds"), COLLAB, KNOWLEDGE));
	}

	/**
	 * The threshold is start plus duration plus 30 seconds, and only a later start waits. For 2.5
	 * Minutes, 150 + 30 = 180 s gives 10:03:00, so 10:03:00 does not wait and 10:03:01 does. For
	 * 1.25 Hours, 4500 + 30 s gives 11:15:30.
	 */
	@ParameterizedTest
	@CsvSource({ "Minutes, 2.5, 2024-05-01T10:03:00, false", "Minutes, 2.5, 2024-05-01T10:03:01, true",
			"Seconds, 90, 2024-05-01T10:02:00, false", "Seconds, 90, 2024-05-01T10:02:01, true",
			"Hours, 1.25, 2024-05-01T11:15:30, false", "Hours, 1.25, 2024-05-01T11:15:31, true" })
	void waitsWhenTheNextStartIsPastDurationAndThirtySeconds(String unit, String duration, String nextStart, boolean waiting) throws Exception {
		GJaxbNode activity = activity("A", WEST, "2024-05-01T10:00:00", duration, unit, "r1");

		assertEquals(waiting, wait.isWaiting("2024-05-01T10:00:00", nextStart, activity, indicators(unit)));
	}

	@ParameterizedTest
	@CsvSource({ "Minutes, 90", "Hours, 1.5" })
	void waitDurationIsInTheProjectUnit(String unit, float duration) throws Exception {
		GJaxbNode function = node("Wait_Function", "w");
		IndicatorManager indicators = indicators(unit);

		// Writes the duration indicator onto the function, which is then read back through the
		// same manager.
		wait.computeWaitDurationForFunction("2024-05-01T10:00:00", "2024-05-01T11:30:40", function, indicators);

		assertEquals(duration, indicators.interpretFromNode("duration", function, null, null, null).getTheoricValue().getPrecise());
	}

	@Test
	void aDurationWithoutPreciseValueNeverWaits() throws Exception {
		GJaxbNode activity = activity("A", WEST, "2024-05-01T10:00:00", null, null, "r1");
		// The duration has an empty value and only a range of 1 to 2 minutes, so there is no
		// precise value to compare, and even a two-hour gap is not a wait.
		JSONArray table = new JSONArray().put(row("value", "", "ranges", new JSONArray().put(row("min", "1", "max", "2")).toString(),
				"uncertainlyMode", "RANGES", "uncertainlyMethod", "RANGES", "measure", "TIME", "unit", "Minutes"));
		activity.getProperty().add(GenericModelHelper.createProperty("duration", table.toString()));

		assertFalse(wait.isWaiting("2024-05-01T10:00:00", "2024-05-01T12:00:00", activity, indicators("Minutes")));
	}

	@Test
	void readsTimestampsWithAmOrPm() throws Exception {
		// The activity has no start of its own, so only the timestamps passed in count.
		GJaxbNode activity = activity("A", WEST, null, "5", "Minutes", "r1");

		// 1:00 PM plus 5 minutes plus 30 seconds is 1:05:30 PM, and 1:06 PM is later, so there is
		// a wait. 11:58 AM plus 5:30 is 12:03:30 PM, and 12:03 PM is earlier, so there is none.
		// This needs 12 PM to be read as noon.
		assertEquals(true, wait.isWaiting("2024-05-01T1:00:00 PM", "2024-05-01T1:06:00 PM", activity, indicators("Minutes")));
		assertEquals(false, wait.isWaiting("2024-05-01T11:58:00 AM", "2024-05-01T12:03:00 PM", activity, indicators("Minutes")));
	}

	/**
	 * A fresh manager per call, so indicators written by one test never reach another.
	 */
	private static IndicatorManager indicators(String unit) {
		return new IndicatorsAnalyzer().parse(project(unit));
	}

}
