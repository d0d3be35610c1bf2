/*
 * Builds and compares resource properties stored as JSON arrays of name/value objects. Comparison
 * turns each array into a property list and matches only the "id" values. Construction nests a
 * precise value description (value, empty min/max range, measure, unit) inside one named property.
 */
package fr.belmerix.gind.gov.process.mining;

import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourcesHelper {

	/**
	 * Only the "id" properties decide equality; every other property is ignored.
	 */
	public static boolean equals(JSONArray req1, JSONArray req2) {
		List<GJaxbProperty> props1 = GenericModelHelper.convertJSONArrayToPropertyList(req1);
		String reqId1 = GenericModelHelper.findProperty("id", props1).getValue();

		List<GJaxbProperty> props2 = GenericModelHelper.convertJSONArrayToPropertyList(req2);
		String reqId2 = GenericModelHelper.findProperty("id", props2).getValue();

		if (reqId1.equals(reqId2))
			return true;

		return false;
	}

	public static JSONArray createResourcePropertyWithPreciseValue(String name, String value, String measure,
			String unit) {

		// value
		JSONArray val = createPreciseValue(value, measure, unit);

		JSONArray rscProp = new JSONArray();
		// Map.of rejects nulls, so a null name throws NullPointerException.
		rscProp.put(new JSONObject(Map.of("name", name, "value", val)));

		return rscProp;
	}

	public static JSONArray createPreciseValue(String value, String measure, String unit) {
		JSONArray val = new JSONArray();
		val.put(new JSONObject(Map.of("name", "value", "value", value)));
		JSONArray tableRange = new JSONArray();
		JSONArray range = new JSONArray();
		// The inner array is added before it is filled, and the min and max entries put afterwards
		// still appear in it.
		tableRange.put(range);
		range.put(new JSONObject(Map.of("name", "min", "value", "")));
		range.put(new JSONObject(Map.of("name", "max", "value", "")));
		// The range table is serialised to text, so this entry holds a string rather than a nested
		// array.
		val.put(new JSONObject(Map.of("name", "ranges", "value", tableRange.toString())));
		val.put(new JSONObject(Map.of("name", "uncertainlyMode", "value", "PRECISE")));
		val.put(new JSONObject(Map.of("name", "uncertainlyMethod", "value", "RANGES")));
		val.put(new JSONObject(Map.of("name", "measure", "value", measure)));
		val.put(new JSONObject(Map.of("name", "unit", "value", unit)));

		JSONArray tableVal = new JSONArray();
		// The property list is wrapped in a one-element outer array.
		tableVal.put(val);
		return tableVal;
	}

}
