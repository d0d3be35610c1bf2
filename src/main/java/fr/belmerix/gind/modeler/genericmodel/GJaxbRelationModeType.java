/*
 * The relation modes an edge may declare; COMPOSITION is the only one.
 */
package fr.belmerix.gind.modeler.genericmodel;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum GJaxbRelationModeType {

	COMPOSITION;

}
