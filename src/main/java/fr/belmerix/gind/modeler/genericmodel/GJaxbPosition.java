/*
 * An x,y position for a node's item view in a modeling package; both values are primitive floats,
 * 0 when unset.
 */
package fr.belmerix.gind.modeler.genericmodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class GJaxbPosition {

	protected float x;
	protected float y;

	public float getX() {
		return x;
	}

	public void setX(float value) {
		this.x = value;
	}

	public float getY() {
		return y;
	}

	public void setY(float value) {
		this.y = value;
	}

}
