/*
 * Keeps one DistanceTimeMatrix per collaboration and knowledge space, created on the first request
 * and then reused, since entries are never removed.
 */
package fr.belmerix.gind.commons.gis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One distance-time matrix per knowledge space of a collaboration.
 */
public class GlobalDistanceTimeMatrices {

	private static final Map<String, DistanceTimeMatrix> MATRICES = new ConcurrentHashMap<String, DistanceTimeMatrix>();

	public static DistanceTimeMatrix get(String collaborationName, String knowledgeSpaceName) {
		// The key joins both names with "/", so ("crisis", "ks1") gives "crisis/ks1";
		// computeIfAbsent creates at most one matrix per key, even under concurrent calls.
		return MATRICES.computeIfAbsent(collaborationName + "/" + knowledgeSpaceName, key -> new DistanceTimeMatrix());
	}

}
