/*
 * Root element "impactedValue", which wraps an anonymous nested Instance carrying the id and name
 * of the impacted instance.
 */
package fr.belmerix.gind.indicators;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * One entry of a risk's "impacts": the instance that the risk impacts.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "impactedValue")
public class GJaxbImpactedInstance {

	/**
	 * Null until it is set or unmarshalled, so callers must check it before reading the id or
	 * name.
	 */
	protected GJaxbImpactedInstance.Instance instance;

	public GJaxbImpactedInstance.Instance getInstance() {
		return instance;
	}

	public void setInstance(GJaxbImpactedInstance.Instance value) {
		this.instance = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Instance {

		protected String id;
		protected String name;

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

	}

}
