/*
 * A node carries its concept type as a QName, a list of name/value properties and two optional
 * views. Its id is the XML ID that GJaxbEdge source and target refer to. Geolocation holds item
 * views, each of which may set a point, an area, a polyline or a predefined shape. Modeling holds
 * named packages whose item views give an x,y position. Each list is created on its first getter
 * call, so those getters never return null.
 */
package fr.belmerix.gind.modeler.genericmodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlID;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A node of a model: its concept type, its properties, where it lies on the map (geolocation)
 * and how it is drawn in the modeler's packages (modeling).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GJaxbNode {

	@XmlElement
	@XmlID
	protected String id;
	/**
	 * Written "{namespace}local" by JSONJAXBContext.
	 */
	protected QName type;
	/**
	 * Values are strings. IndicatorManager stores an indicator's value here as a JSON table
	 * string, in the property named after the indicator.
	 */
	protected List<GJaxbProperty> property;
	/**
	 * Null when the node has no map view; isSetGeolocation tests for this.
	 */
	protected GJaxbNode.Geolocation geolocation;
	protected GJaxbNode.Modeling modeling;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public QName getType() {
		return type;
	}

	public void setType(QName value) {
		this.type = value;
	}

	/**
	 * Created on the first call. The returned list is the node's own, so additions through it
	 * change the node.
	 */
	public List<GJaxbProperty> getProperty() {
		if (property == null) {
			property = new ArrayList<GJaxbProperty>();
		}
		return this.property;
	}

	public GJaxbNode.Geolocation getGeolocation() {
		return geolocation;
	}

	public void setGeolocation(GJaxbNode.Geolocation value) {
		this.geolocation = value;
	}

	public boolean isSetGeolocation() {
		return (this.geolocation != null);
	}

	public GJaxbNode.Modeling getModeling() {
		return modeling;
	}

	public void setModeling(GJaxbNode.Modeling value) {
		this.modeling = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Geolocation {

		protected List<GJaxbNode.Geolocation.ItemView> itemView;

		public List<GJaxbNode.Geolocation.ItemView> getItemView() {
			if (itemView == null) {
				itemView = new ArrayList<GJaxbNode.Geolocation.ItemView>();
			}
			return this.itemView;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class ItemView {

			/**
			 * An item view may set any of point, area, polyline and predefined shape. Unset ones
			 * are null, and each has an isSet test. This point is the modeler package's
			 * GJaxbPoint, with float coordinates, not the distance-time matrix one.
			 */
			protected GJaxbPoint point;
			protected GJaxbNode.Geolocation.ItemView.Area area;
			protected GJaxbNode.Geolocation.ItemView.Polyline polyline;
			protected GJaxbNode.Geolocation.ItemView.PredefinedShape predefinedShape;

			public GJaxbPoint getPoint() {
				return point;
			}

			public void setPoint(GJaxbPoint value) {
				this.point = value;
			}

			public boolean isSetPoint() {
				return (this.point != null);
			}

			public GJaxbNode.Geolocation.ItemView.Area getArea() {
				return area;
			}

			public void setArea(GJaxbNode.Geolocation.ItemView.Area value) {
				this.area = value;
			}

			public boolean isSetArea() {
				return (this.area != null);
			}

			public GJaxbNode.Geolocation.ItemView.Polyline getPolyline() {
				return polyline;
			}

			public void setPolyline(GJaxbNode.Geolocation.ItemView.Polyline value) {
				this.polyline = value;
			}

			public boolean isSetPolyline() {
				return (this.polyline != null);
			}

			public GJaxbNode.Geolocation.ItemView.PredefinedShape getPredefinedShape() {
				return predefinedShape;
			}

			public void setPredefinedShape(GJaxbNode.Geolocation.ItemView.PredefinedShape value) {
				this.predefinedShape = value;
			}

			public boolean isSetPredefinedShape() {
				return (this.predefinedShape != null);
			}

			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "")
			public static class Area {

				/**
				 * The area's points in list order, empty until points are added.
				 */
				protected List<GJaxbPoint> point;

				public List<GJaxbPoint> getPoint() {
					if (point == null) {
						point = new ArrayList<GJaxbPoint>();
					}
					return this.point;
				}

			}

			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "")
			public static class Polyline {

				protected List<GJaxbPoint> point;
				/**
				 * Boxed Double so that an unset opacity stays null rather than 0.
				 */
				protected Double fillOpacity;

				public List<GJaxbPoint> getPoint() {
					if (point == null) {
						point = new ArrayList<GJaxbPoint>();
					}
					return this.point;
				}

				public Double getFillOpacity() {
					return fillOpacity;
				}

				public void setFillOpacity(Double value) {
					this.fillOpacity = value;
				}

			}

			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "")
			public static class PredefinedShape {

				/**
				 * Where the shape is placed; null until set.
				 */
				protected GJaxbPoint point;
				protected String fillColor;
				protected GJaxbNode.Geolocation.ItemView.PredefinedShape.Circle circle;

				public GJaxbPoint getPoint() {
					return point;
				}

				public void setPoint(GJaxbPoint value) {
					this.point = value;
				}

				public String getFillColor() {
					return fillColor;
				}

				public void setFillColor(String value) {
					this.fillColor = value;
				}

				public GJaxbNode.Geolocation.ItemView.PredefinedShape.Circle getCircle() {
					return circle;
				}

				public void setCircle(GJaxbNode.Geolocation.ItemView.PredefinedShape.Circle value) {
					this.circle = value;
				}

				@XmlAccessorType(XmlAccessType.FIELD)
				@XmlType(name = "")
				public static class Circle {

					/**
					 * Primitive, so it reads 0 when unset.
					 */
					protected float radius;

					public float getRadius() {
						return radius;
					}

					public void setRadius(float value) {
						this.radius = value;
					}

				}

			}

		}

	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Modeling {

		/**
		 * Written under the element name "package", because package is a Java keyword and the
		 * field is named _package.
		 */
		@XmlElement(name = "package")
		protected List<GJaxbNode.Modeling.Package> _package;

		/**
		 * Created on the first call; a node can list several packages, each with its own item
		 * views.
		 */
		public List<GJaxbNode.Modeling.Package> getPackage() {
			if (_package == null) {
				_package = new ArrayList<GJaxbNode.Modeling.Package>();
			}
			return this._package;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class Package {

			protected String name;
			protected List<GJaxbNode.Modeling.Package.ItemView> itemView;

			public String getName() {
				return name;
			}

			public void setName(String value) {
				this.name = value;
			}

			public List<GJaxbNode.Modeling.Package.ItemView> getItemView() {
				if (itemView == null) {
					itemView = new ArrayList<GJaxbNode.Modeling.Package.ItemView>();
				}
				return this.itemView;
			}

			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "")
			public static class ItemView {

				/**
				 * Null until set. GJaxbPosition holds primitive floats, so a position that is
				 * present but lacks x or y reads 0 for it.
				 */
				protected GJaxbPosition position;

				public GJaxbPosition getPosition() {
					return position;
				}

				public void setPosition(GJaxbPosition value) {
					this.position = value;
				}

			}

		}

	}

}
