/*
 * A named place with an id and a point, which is what DistanceTimeMatrix.findJourney takes as
 * start and end.
 */
package fr.belmerix.gind.distancetimeMatrix.data;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class GJaxbLocalization {

	protected String id;
	protected String name;
	/**
	 * Must be set before findJourney is called, since that method reads its latitude and longitude
	 * without a check.
	 */
	protected GJaxbPoint point;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public GJaxbPoint getPoint() {
		return point;
	}

	public void setPoint(GJaxbPoint value) {
		this.point = value;
	}

}
