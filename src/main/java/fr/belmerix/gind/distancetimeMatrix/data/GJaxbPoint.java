/*
 * A latitude and longitude in degrees, as doubles, which findJourney converts to radians for the
 * haversine distance.
 */
package fr.belmerix.gind.distancetimeMatrix.data;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class GJaxbPoint {

	/**
	 * Primitive, so it reads 0 when unset.
	 */
	protected double latitude;
	protected double longitude;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double value) {
		this.latitude = value;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double value) {
		this.longitude = value;
	}

}
