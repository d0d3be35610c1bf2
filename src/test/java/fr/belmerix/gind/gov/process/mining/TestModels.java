/*
 * Test fixtures for the process improvers. They build collaborative-model nodes whose properties
 * use the row table format, single-view geolocations, processes chained by sequence flows, and
 * composition edges. They also read a sample knowledge space from a file and create improver
 * managers backed by a governance core built on it. For assertions, flowFrom lists node names
 * along the flows and value reads a property.
 */
package fr.belmerix.gind.gov.process.mining;

import fr.belmerix.gind.gov.process.mining.improver.ProcessImproversManager;
import fr.belmerix.gind.gov.standin.CoreGovStandIn;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPoint;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.gind.emac.gov.core_gov.CoreGov;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the processes, projects and knowledge that the tests run the improvers on.
 */
public class TestModels {

	/**
	 * Namespace prefix in the "{namespace}local" form that QName.valueOf parses. It is the same
	 * namespace as the collaborative-model constant.
	 */
	public static final String C = "{http://fr.belmerix.gind/collaborative-model}";
	/**
	 * Collaboration and knowledge space names, given both to the governance core built here and to
	 * every improver call in the tests.
	 */
	public static final String COLLAB = "collab";
	public static final String KNOWLEDGE = "ks";
	/** On both sides of the sample knowledge space's flood zone (lat 43.928-43.930, lng 2.150-2.152). */
	public static final float[] WEST = { 43.929f, 2.146f }, EAST = { 43.929f, 2.156f }, NORTH = { 43.940f, 2.146f };

	/**
	 * The path is relative to the working directory, so the tests must run from the module root.
	 */
	public static GJaxbGenericModel sampleKnowledge() throws Exception {
		return JSONJAXBContext.getInstance().unmarshall(Files.readString(Path.of("stubs/knowledge-space.json")), GJaxbGenericModel.class);
	}

	/**
	 * Port 0 lets the system pick a free port. The socket is closed before returning, so the port
	 * is free for Endpoint.publish.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static ProcessImproversManager manager(CoreGov core) throws Exception {
		// The other constructor arguments are left null. The meta-model singleton is shared by
		// every manager the tests create.
		return new ProcessImproversManager(null, core, null, EffectiveMetaModelPluginManager.getInstance());
	}

	public static ProcessImproversManager manager() throws Exception {
		// Each call builds a new core over a freshly read knowledge space and calls it directly,
		// without SOAP.
		return manager(new CoreGovStandIn(COLLAB, KNOWLEDGE, sampleKnowledge()));
	}

	public static GJaxbNode project(String durationUnit) {
		JSONArray table = new JSONArray();
		// The duration indicator carries the chosen time unit. For example, project("Minutes")
		// holds two rows: duration TIME Minutes and distance LENGTH m.
		table.put(row("name", "duration", "measure", "TIME", "unit", durationUnit));
		table.put(row("name", "distance", "measure", "LENGTH", "unit", "m"));
		return node("Project", "project", "name", "project", "indicators", table.toString());
	}

	/** A node of that local type and id, with name/value pairs as its properties. */
	public static GJaxbNode node(String type, String id, String... properties) {
		GJaxbNode node = new GJaxbNode();
		node.setType(QName.valueOf(C + type));
		node.setId(id);
		// Properties are read in name/value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException on the last name. For example, node("Start_Event", "se",
		// "name", "start") gets the single property name=start.
		for (int i = 0; i < properties.length; i += 2) {
			node.getProperty().add(GenericModelHelper.createProperty(properties[i], properties[i + 1]));
		}
		return node;
	}

	/** An activity at a point, starting at start, lasting duration in unit, using the resources. */
	public static GJaxbNode activity(String id, float[] at, String start, String duration, String unit, String... resources) {
		// The name repeats the id, so flowFrom and getName report activities by their id.
		GJaxbNode node = node("HumanFunction", id, "name", id, "start", start, "requires", requires(resources));
		if (duration != null) {
			// With a null duration no duration property is added. Otherwise it is stored as the
			// text of a precise TIME value in the given unit.
			node.getProperty().add(GenericModelHelper.createProperty("duration",
					ResourcesHelper.createPreciseValue(duration, "TIME", unit).toString()));
		}
		// The method reference picks which shape slot of the item view gets filled, here the
		// point.
		node.setGeolocation(geolocation(GJaxbNode.Geolocation.ItemView::setPoint, point(at)));
		return node;
	}

	public static <T> GJaxbNode.Geolocation geolocation(BiConsumer<GJaxbNode.Geolocation.ItemView, T> setter, T shape) {
		GJaxbNode.Geolocation geolocation = new GJaxbNode.Geolocation();
		// Exactly one item view is made, and GeometryHelper reads its geometry from the first.
		geolocation.getItemView().add(new GJaxbNode.Geolocation.ItemView());
		setter.accept(geolocation.getItemView().get(0), shape);
		return geolocation;
	}

	public static GJaxbNode.Geolocation.ItemView.Polyline polyline(float[]... points) {
		GJaxbNode.Geolocation.ItemView.Polyline polyline = new GJaxbNode.Geolocation.ItemView.Polyline();
		for (float[] p : points) {
			polyline.getPoint().add(point(p));
		}
		return polyline;
	}

	/**
	 * Arrays are read as {latitude, longitude}. For example, WEST {43.929f, 2.146f} gives latitude
	 * 43.929 and longitude 2.146.
	 */
	public static GJaxbPoint point(float[] at) {
		GJaxbPoint point = new GJaxbPoint();
		point.setLatitude(at[0]);
		point.setLongitude(at[1]);
		return point;
	}

	/** The "requires" value for those resource ids: [[{"name":"id","value":"r1"},{"name":"name","value":"R1"}], ...]. */
	public static String requires(String... ids) {
		JSONArray requires = new JSONArray();
		for (String id : ids) {
			// The name is the id in upper case, so "r1" gives a row with id r1 and name R1.
			requires.put(row("id", id, "name", id.toUpperCase()));
		}
		return requires.toString();
	}

	public static JSONArray row(String... namesAndValues) {
		JSONArray row = new JSONArray();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			row.put(new JSONObject().put("name", namesAndValues[i]).put("value", namesAndValues[i + 1]));
		}
		return row;
	}

	/** A process of those nodes, each linked to the next by a sequence flow. */
	public static GJaxbGenericModel sequence(GJaxbNode... nodes) {
		GJaxbGenericModel process = new GJaxbGenericModel();
		process.setName("process");
		process.getNode().addAll(List.of(nodes));
		// n nodes give n-1 sequence flows, so a single node gets none.
		for (int i = 0; i < nodes.length - 1; i++) {
			link(process, "Sequence_Flow", nodes[i], nodes[i + 1]);
		}
		return process;
	}

	public static GJaxbEdge link(GJaxbGenericModel process, String type, GJaxbNode source, GJaxbNode target) {
		// The relation mode is left null, as for the sequence flows that ProcessDeductionHelper
		// creates.
		GJaxbEdge edge = GenericModelHelper.createEdgeBetweenNodes(source, target, QName.valueOf(C + type), null);
		process.getEdge().add(edge);
		return edge;
	}

	public static void compose(GJaxbGenericModel process, GJaxbNode child, GJaxbNode container) {
		// Runs from child to container, the direction that findFirstParent and getChildNodes
		// expect.
		process.getEdge().add(GenericModelHelper.createEdgeBetweenNodes(child, container,
				new QName("http://fr.belmerix.gind/uml-model", "Compose"), GJaxbRelationModeType.COMPOSITION));
	}

	public static List<GJaxbNode> nodesOfType(GJaxbGenericModel process, String type) {
		// Searches only the given process, not the knowledge space.
		return new GenericModelManager(process).getNodesByType(QName.valueOf(C + type));
	}

	/** The names of the nodes along the sequence flows from the node. */
	public static List<String> flowFrom(GJaxbGenericModel process, GJaxbNode node) {
		GenericModelManager mm = new GenericModelManager(process);
		List<GJaxbNode> flow = new ArrayList<GJaxbNode>(List.of(node));
		// Follows only the first non-composition output edge at each step and stops at a node that
		// has none. Composition edges are never followed.
		while (!mm.findOutputEdgesOfNode(flow.get(flow.size() - 1)).isEmpty()) {
			flow.add(mm.findOutputEdgesOfNode(flow.get(flow.size() - 1)).get(0).getTarget());
		}
		return flow.stream().map(GenericModelHelper::getName).collect(Collectors.toList());
	}

	public static String value(GJaxbNode node, String name) {
		// Expects the property to exist, because findProperty returns null otherwise and the
		// getValue call then fails.
		return GenericModelHelper.findProperty(name, node.getProperty()).getValue();
	}

}
