/*
 * Names the collaboration, and a knowledge space within it, that a GJaxbQuery targets. Both are
 * plain strings with no checks.
 */
package fr.belmerix.gind.gov.core_gov;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class GJaxbSelectedKnowledgeSpace {

	protected String collaborationName;
	protected String knowledgeName;

	public String getCollaborationName() {
		return collaborationName;
	}

	public void setCollaborationName(String value) {
		this.collaborationName = value;
	}

	public String getKnowledgeName() {
		return knowledgeName;
	}

	public void setKnowledgeName(String value) {
		this.knowledgeName = value;
	}

}
