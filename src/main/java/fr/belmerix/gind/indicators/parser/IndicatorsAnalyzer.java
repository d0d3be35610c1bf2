/*
 * Builds a fresh IndicatorManager from a project node by turning each row of its "indicators"
 * table into a GJaxbIndicator keyed by name.
 */
package fr.belmerix.gind.indicators.parser;

import fr.belmerix.gind.indicators.GJaxbIndicator;
import fr.belmerix.gind.indicators.IndicatorManager;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.List;

import org.json.JSONArray;

/**
 * Reads the indicators that a project defines. The project node holds them in its "indicators"
 * property, a table with one row an indicator:
 * [[{"name":"name","value":"duration"},{"name":"measure","value":"TIME"},{"name":"unit","value":"Minutes"}]].
 */
public class IndicatorsAnalyzer {

	public IndicatorManager parse(GJaxbNode project) {
		IndicatorManager manager = new IndicatorManager();
		// When this is null, the loop condition stops at once and an empty manager is returned.
		JSONArray table = GenericModelHelper.parsePropertyValueAsJSONArray(project, "indicators");
		for (int i = 0; table != null && i < table.length(); i++) {
			List<GJaxbProperty> row = GenericModelHelper.convertJSONArrayToPropertyList(table.getJSONArray(i));
			GJaxbIndicator indicator = new GJaxbIndicator();
			indicator.setDefinition(new GJaxbIndicator.Definition());
			// Each row must contain name, measure and unit entries, because the value of each
			// found property is read at once.
			indicator.getDefinition().setName(GenericModelHelper.findProperty("name", row).getValue());
			indicator.getDefinition().setMeasure(GenericModelHelper.findProperty("measure", row).getValue());
			indicator.getDefinition().setUnit(GenericModelHelper.findProperty("unit", row).getValue());
			// A later row with the same name replaces the earlier one in the map.
			manager.getIndicators().put(indicator.getDefinition().getName(), indicator);
		}
		return manager;
	}

}
