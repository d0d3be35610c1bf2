/*
 * Root element "query" in the core_gov namespace, holding a query text and the collaboration and
 * knowledge space it runs against; JAXB maps it field by field.
 */
package fr.belmerix.gind.gov.core_gov;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A query on the graph of the selected knowledge space.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "query", namespace = GJaxbQuery.NAMESPACE)
public class GJaxbQuery {

	/**
	 * GJaxbQueryResponse also uses this constant for its root element, so the query and its answer
	 * share one namespace.
	 */
	public static final String NAMESPACE = "http://fr.belmerix.gind/gov/core_gov";

	protected String query;
	protected GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace;

	public String getQuery() {
		return query;
	}

	public void setQuery(String value) {
		this.query = value;
	}

	public GJaxbSelectedKnowledgeSpace getSelectedKnowledgeSpace() {
		return selectedKnowledgeSpace;
	}

	public void setSelectedKnowledgeSpace(GJaxbSelectedKnowledgeSpace value) {
		this.selectedKnowledgeSpace = value;
	}

}
