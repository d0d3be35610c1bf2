package fr.belmerix.gind.distancetimeMatrix.data;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * A journey between two localizations: its way as a JSON array of {"lat","lng"} points, its
 * distance in metres and its time in seconds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GJaxbPair {

	protected String journey;
	protected double distance;
	protected double time;

	public String getJourney() {
		return journey;
	}

	public void setJourney(String value) {
		this.journey = value;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double value) {
		this.distance = value;
	}

	public double getTime() {
		return time;
	}

	public void setTime(double value) {
		this.time = value;
	}

}
