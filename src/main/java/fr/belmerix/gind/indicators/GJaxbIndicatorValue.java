/*
 * Carries the theoric value that IndicatorManager.interpretFromNode reads from a node. That method
 * always sets it, leaving it empty when the node has none.
 */
package fr.belmerix.gind.indicators;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class GJaxbIndicatorValue {

	protected GJaxbTheoricValue theoricValue;

	public GJaxbTheoricValue getTheoricValue() {
		return theoricValue;
	}

	public void setTheoricValue(GJaxbTheoricValue value) {
		this.theoricValue = value;
	}

}
