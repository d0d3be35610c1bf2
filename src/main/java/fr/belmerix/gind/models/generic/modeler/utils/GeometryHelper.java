package fr.belmerix.gind.models.generic.modeler.utils;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPoint;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

/**
 * Spatial tests between geolocated nodes. A node's geometry comes from its first item view: a
 * point, a polyline (a line), an area (a polygon) or a predefined shape (its point); longitude
 * is x and latitude y.
 */
public class GeometryHelper {

	private static GeometryHelper INSTANCE = null;

	private final GeometryFactory factory = new GeometryFactory();

	private GeometryHelper() {
	}

	public static synchronized GeometryHelper getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new GeometryHelper();
		}
		return INSTANCE;
	}

	public boolean intersects(GJaxbNode node, GJaxbNode other) {
		return toGeometry(node).intersects(toGeometry(other));
	}

	public boolean contains(GJaxbNode container, GJaxbNode node) {
		return toGeometry(container).contains(toGeometry(node));
	}

	/**
	 * The first point of the part of the node that lies in the other node, or null when they do
	 * not meet.
	 */
	public GJaxbPoint getFirstIntersection(GJaxbNode node, GJaxbNode other) {
		Geometry intersection = toGeometry(node).intersection(toGeometry(other));
		if (intersection.isEmpty()) {
			return null;
		}
		Coordinate first = intersection.getCoordinates()[0];
		GJaxbPoint point = new GJaxbPoint();
		point.setLatitude((float) first.getY());
		point.setLongitude((float) first.getX());
		return point;
	}

	private Geometry toGeometry(GJaxbNode node) {
		GJaxbNode.Geolocation.ItemView view = node.getGeolocation().getItemView().get(0);
		if (view.isSetPoint()) {
			return factory.createPoint(toCoordinate(view.getPoint()));
		} else if (view.isSetPolyline()) {
			return factory.createLineString(toCoordinates(view.getPolyline().getPoint(), false));
		} else if (view.isSetArea()) {
			return factory.createPolygon(toCoordinates(view.getArea().getPoint(), true));
		} else if (view.isSetPredefinedShape()) {
			return factory.createPoint(toCoordinate(view.getPredefinedShape().getPoint()));
		}
		throw new IllegalArgumentException("no geometry for node " + node.getId());
	}

	private static Coordinate toCoordinate(GJaxbPoint point) {
		return new Coordinate(point.getLongitude(), point.getLatitude());
	}

	/**
	 * A polygon's ring is closed on its first point when the area does not repeat it.
	 */
	private static Coordinate[] toCoordinates(List<GJaxbPoint> points, boolean closed) {
		boolean closing = closed && !toCoordinate(points.get(0)).equals2D(toCoordinate(points.get(points.size() - 1)));
		Coordinate[] coordinates = new Coordinate[points.size() + (closing ? 1 : 0)];
		for (int i = 0; i < points.size(); i++) {
			coordinates[i] = toCoordinate(points.get(i));
		}
		if (closing) {
			coordinates[points.size()] = coordinates[0];
		}
		return coordinates;
	}

}
