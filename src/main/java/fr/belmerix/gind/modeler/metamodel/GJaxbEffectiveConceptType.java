/*
 * Adds an optional geolocation to a concept type, holding a single point that is null until set.
 * JAXB reads and writes the fields directly, so the getters and setters are plain accessors with
 * no checks.
 */
package fr.belmerix.gind.modeler.metamodel;

import fr.belmerix.gind.modeler.genericmodel.GJaxbPoint;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A concept as a modeler uses it: with the marker that its nodes get on the map.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GJaxbEffectiveConceptType extends GJaxbConceptType {

	protected GJaxbEffectiveConceptType.Geolocation geolocation;

	public GJaxbEffectiveConceptType.Geolocation getGeolocation() {
		return geolocation;
	}

	public void setGeolocation(GJaxbEffectiveConceptType.Geolocation value) {
		this.geolocation = value;
	}

	/**
	 * The empty type name makes this an anonymous XML type, bound only as the content of the
	 * geolocation element and not as a named schema type.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Geolocation {

		protected GJaxbPoint point;

		public GJaxbPoint getPoint() {
			return point;
		}

		public void setPoint(GJaxbPoint value) {
			this.point = value;
		}

	}

}
