package fr.belmerix.gind.indicators;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * The value that an indicator should take on a node: a precise value, or ranges when it is
 * uncertain.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GJaxbTheoricValue {

	protected Float precise;
	protected List<GJaxbRange> ranges;

	public Float getPrecise() {
		return precise;
	}

	public void setPrecise(Float value) {
		this.precise = value;
	}

	public boolean isSetPrecise() {
		return (this.precise != null);
	}

	public List<GJaxbRange> getRanges() {
		if (ranges == null) {
			ranges = new ArrayList<GJaxbRange>();
		}
		return this.ranges;
	}

}
