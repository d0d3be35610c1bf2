package fr.belmerix.gind.commons.gis;

import fr.belmerix.gind.distancetimeMatrix.data.GJaxbLocalization;
import fr.belmerix.gind.distancetimeMatrix.data.GJaxbPair;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Distances and times between two places of a knowledge space. With no routing server, a
 * journey follows the great circle between the two points, at walking pace.
 */
public class DistanceTimeMatrix {

	private static final double EARTH_RADIUS_METERS = 6371000d;

	private static final double WALKING_SPEED_METERS_PER_SECOND = 1.4d;

	public String getType() {
		return "great circle, walking";
	}

	/**
	 * The journey from start to end: its way, its distance in metres, its time in seconds.
	 */
	public GJaxbPair findJourney(GJaxbLocalization start, GJaxbLocalization end) {
		double lat1 = Math.toRadians(start.getPoint().getLatitude());
		double lat2 = Math.toRadians(end.getPoint().getLatitude());
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(end.getPoint().getLongitude() - start.getPoint().getLongitude());
		// haversine
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
		double distance = 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1d, Math.sqrt(a)));

		JSONArray way = new JSONArray();
		way.put(new JSONObject().put("lat", start.getPoint().getLatitude()).put("lng", start.getPoint().getLongitude()));
		way.put(new JSONObject().put("lat", end.getPoint().getLatitude()).put("lng", end.getPoint().getLongitude()));

		GJaxbPair pair = new GJaxbPair();
		pair.setJourney(way.toString());
		pair.setDistance(distance);
		pair.setTime(distance / WALKING_SPEED_METERS_PER_SECOND);
		return pair;
	}

}
