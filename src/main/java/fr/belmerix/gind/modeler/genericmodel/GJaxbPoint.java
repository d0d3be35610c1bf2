/*
 * A map point with float latitude, longitude and altitude plus an image string, used by node
 * geolocations. The distance-time matrix uses its own GJaxbPoint with double coordinates.
 */
package fr.belmerix.gind.modeler.genericmodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class GJaxbPoint {

	/**
	 * Primitive floats default to 0 when absent from the input, so a missing coordinate reads as 0
	 * rather than null.
	 */
	protected float latitude;
	protected float longitude;
	protected float altitude;
	protected String image;

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float value) {
		this.latitude = value;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float value) {
		this.longitude = value;
	}

	public float getAltitude() {
		return altitude;
	}

	public void setAltitude(float value) {
		this.altitude = value;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String value) {
		this.image = value;
	}

}
