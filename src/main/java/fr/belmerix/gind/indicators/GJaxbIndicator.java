/*
 * Wraps an anonymous Definition holding an indicator's name, measure and unit. IndicatorsAnalyzer
 * fills one indicator for each row of a project's "indicators" table, and IndicatorManager keys
 * them by name.
 */
package fr.belmerix.gind.indicators;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * An indicator of a project, such as "duration" measured in Minutes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GJaxbIndicator {

	/**
	 * Null until set; IndicatorManager.setTheoricValue reads it without a check.
	 */
	protected GJaxbIndicator.Definition definition;

	public GJaxbIndicator.Definition getDefinition() {
		return definition;
	}

	public void setDefinition(GJaxbIndicator.Definition value) {
		this.definition = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Definition {

		/**
		 * Both the indicator's key in IndicatorManager and the name of the node property that
		 * holds its value.
		 */
		protected String name;
		protected String measure;
		protected String unit;

		public String getName() {
			return name;
		}

		public void setName(String value) {
			this.name = value;
		}

		public String getMeasure() {
			return measure;
		}

		public void setMeasure(String value) {
			this.measure = value;
		}

		public String getUnit() {
			return unit;
		}

		public void setUnit(String value) {
			this.unit = value;
		}

	}

}
