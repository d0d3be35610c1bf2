package fr.belmerix.gind.indicators;

import fr.belmerix.gind.gov.process.mining.ResourcesHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The indicators of a project, and their values on the nodes of its models. A node holds the
 * value of an indicator in the property of that name, as the table that
 * ResourcesHelper.createPreciseValue builds.
 */
public class IndicatorManager {

	private Map<String, GJaxbIndicator> indicators = new HashMap<String, GJaxbIndicator>();

	public Map<String, GJaxbIndicator> getIndicators() {
		return indicators;
	}

	/**
	 * The theoric value of the indicator on the node, empty when the node has none. The process,
	 * project and context would serve an indicator computed from other nodes; a theoric value
	 * reads the node alone.
	 */
	public GJaxbIndicatorValue interpretFromNode(String indicatorName, GJaxbNode node, GJaxbGenericModel process,
			GJaxbNode project, Map<String, Object> context) {
		GJaxbTheoricValue theoricValue = new GJaxbTheoricValue();
		JSONArray table = GenericModelHelper.parsePropertyValueAsJSONArray(node, indicatorName);
		if (table != null && table.length() > 0) {
			List<GJaxbProperty> props = GenericModelHelper.convertJSONArrayToPropertyList(table.getJSONArray(0));
			String value = valueOf("value", props);
			if (!"RANGES".equals(valueOf("uncertainlyMode", props)) && value != null && !value.isBlank()) {
				theoricValue.setPrecise(Float.valueOf(value));
			}
			String ranges = valueOf("ranges", props);
			if (ranges != null && !ranges.isBlank()) {
				JSONArray rangesTable = new JSONArray(ranges);
				for (int i = 0; i < rangesTable.length(); i++) {
					List<GJaxbProperty> rangeProps = GenericModelHelper.convertJSONArrayToPropertyList(rangesTable.getJSONArray(i));
					GJaxbRange range = new GJaxbRange();
					range.setMin(toFloat(valueOf("min", rangeProps)));
					range.setMax(toFloat(valueOf("max", rangeProps)));
					theoricValue.getRanges().add(range);
				}
			}
		}
		GJaxbIndicatorValue indicatorValue = new GJaxbIndicatorValue();
		indicatorValue.setTheoricValue(theoricValue);
		return indicatorValue;
	}

	/**
	 * Writes the precise value on the node, with the measure and unit of the indicator.
	 */
	public void setTheoricValue(String indicatorName, GJaxbNode node, GJaxbGenericModel process, GJaxbTheoricValue theoricValue) {
		GJaxbIndicator.Definition definition = indicators.get(indicatorName).getDefinition();
		String value = theoricValue.isSetPrecise() ? String.valueOf(theoricValue.getPrecise()) : "";
		GenericModelHelper.findProperty(indicatorName, node.getProperty(), true)
				.setValue(ResourcesHelper.createPreciseValue(value, definition.getMeasure(), definition.getUnit()).toString());
	}

	private static String valueOf(String name, List<GJaxbProperty> props) {
		GJaxbProperty prop = GenericModelHelper.findProperty(name, props);
		return prop == null ? null : prop.getValue();
	}

	private static Float toFloat(String value) {
		return value == null || value.isBlank() ? null : Float.valueOf(value);
	}

}
