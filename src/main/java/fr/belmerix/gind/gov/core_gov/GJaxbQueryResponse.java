/*
 * Root element "queryResponse" in the same namespace as GJaxbQuery. The result is wrapped in the
 * anonymous nested Single type, which holds one GJaxbGenericModel.
 */
package fr.belmerix.gind.gov.core_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The answer to a query: its single result, a model of the nodes found.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "queryResponse", namespace = GJaxbQuery.NAMESPACE)
public class GJaxbQueryResponse {

	/**
	 * Null until it is set or unmarshalled, so callers must check it before reading the model.
	 */
	protected GJaxbQueryResponse.Single single;

	public GJaxbQueryResponse.Single getSingle() {
		return single;
	}

	public void setSingle(GJaxbQueryResponse.Single value) {
		this.single = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Single {

		protected GJaxbGenericModel genericModel;

		public GJaxbGenericModel getGenericModel() {
			return genericModel;
		}

		public void setGenericModel(GJaxbGenericModel value) {
			this.genericModel = value;
		}

	}

}
