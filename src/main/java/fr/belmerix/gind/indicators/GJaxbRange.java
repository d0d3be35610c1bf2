/*
 * One interval of an uncertain indicator value.
 */
package fr.belmerix.gind.indicators;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class GJaxbRange {

	/**
	 * Boxed Float so that a missing bound stays null: interpretFromNode leaves min or max null
	 * when that entry is blank or absent.
	 */
	protected Float min;
	protected Float max;

	public Float getMin() {
		return min;
	}

	public void setMin(Float value) {
		this.min = value;
	}

	public Float getMax() {
		return max;
	}

	public void setMax(Float value) {
		this.max = value;
	}

}
