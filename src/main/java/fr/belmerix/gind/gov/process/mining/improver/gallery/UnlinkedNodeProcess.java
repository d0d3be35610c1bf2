/*
 * Finds task nodes of a generic process model that have no incoming or outgoing edge and wires
 * them into the flow reached from a start event. couldBeImproved only reports whether such a node
 * exists. doImprove works on a cloned model: it groups the loose tasks per start event, directly
 * when there is one and otherwise through the subclass hook tryToSeparateUnlinkNode. It then sorts
 * each group by its "start" property and hands the nodes one by one to the recursive
 * tryToPlaceNodeInProcess. Afterwards a Process node with Compose edges is created for each start
 * event that has no parent, with edits made through the GenericModelManager built over the clone.
 */
package fr.belmerix.gind.gov.process.mining.improver.gallery;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.modeler.metamodel.GJaxbConceptType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.workflow.generator.ProcessDeductionHelper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply only the rule that splits loose tasks among several start events; selection,
 * ordering and placement are shared here.
 */
public abstract class UnlinkedNodeProcess extends AbstractProcessMiningImprover {

    private static Logger LOG = LoggerFactory.getLogger(MoveNodeProcessImprover.class);

    public UnlinkedNodeProcess() throws Exception {
        super();
    }

    @Override
    public String getName() {
        return "unlinked nodes";
    }

    @Override
    public String getDescription() {
        return "Try to link unlinked nodes";
    }

    /**
     * Returns true as soon as the count of edge-less tasks is non-zero; the model itself is not
     * changed.
     */
    @Override
    public boolean couldBeImproved(GJaxbGenericModel originalProcess, GJaxbNode project, String collaborationName, String knowledgeSpaceName) throws Exception {
        GenericModelManager mm = new GenericModelManager(originalProcess);
        long count = originalProcess.getNode().stream().filter(n -> {
            try {
                // The node's ancestor types from the metamodel plugin plus its own type form the
                // set tested, so a node typed directly as Abstract_Task matches as well as one
                // inheriting it, and anything that is or inherits Process is excluded.
                List<QName> validTypes = EffectiveMetaModelPluginManager.getInstance().getInherits(n.getType()).stream().map(GJaxbConceptType::getType).collect(Collectors.toList());
                validTypes.add(n.getType());
                return !validTypes.contains(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Process"))
                        && validTypes.contains(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Abstract_Task"))
                        && mm.findInputEdgesOfNode(n).isEmpty() && mm.findOutputEdgesOfNode(n).isEmpty();
            } catch (Exception e) {
                e.printStackTrace();
                // The lambda cannot throw checked exceptions, so the failure is rethrown unchecked
                // and aborts the whole count.
                throw new RuntimeException(e);
            }
        }).count();
        return count != 0;
    }

    /**
     * Must receive a copy of the model, because nodes are inserted and Process nodes and Compose
     * edges are added in place.
     */
    @Override
    public void doImprove(GJaxbGenericModel clonedProcess, GJaxbNode project, String collab, String knowledge) throws Exception {

        LOG.debug("Perform UnlinkedNodeProcess improver");

        GenericModelManager clonedMM = new GenericModelManager(clonedProcess);

        List<GJaxbNode> startEvents = clonedMM.getNodesByType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Start_Event"));

        // Every start event gets its own, initially empty, bucket; with zero start events the map
        // stays empty and the subclass hook still runs.
        Map<GJaxbNode, List<GJaxbNode>> unlinkedNodesMap = new HashMap<>();

        startEvents.forEach(se -> {
                    unlinkedNodesMap.put(se, new ArrayList<>());
                }
        );

        // As in couldBeImproved, only edge-less tasks are kept: risks, which only a Compose edge
        // ties to their task, and isolated events stay where they are.
        List<GJaxbNode> unlinkedNodes = clonedProcess.getNode().stream().filter(n -> {
            try {
                List<QName> validTypes = EffectiveMetaModelPluginManager.getInstance().getInherits(n.getType()).stream().map(GJaxbConceptType::getType).collect(Collectors.toList());
                validTypes.add(n.getType());
                return clonedMM.findInputEdgesOfNode(n).isEmpty() && clonedMM.findOutputEdgesOfNode(n).isEmpty() && !validTypes.contains(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Process"))
                        && validTypes.contains(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Abstract_Task"));
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }).collect(Collectors.toList());

        // if a process has only one start event, all unlinked nodes are related to the process
        if (unlinkedNodesMap.size() == 1) {
            // With exactly one start event no splitting is needed, so every loose task goes into
            // its bucket.
            unlinkedNodesMap.values().stream().findFirst().get().addAll(unlinkedNodes);
        } else {
            // Reached for zero or several start events; the hook has to fill the existing buckets
            // from unlinkedNodes.
            tryToSeparateUnlinkNode(unlinkedNodesMap, unlinkedNodes);
        }

        // Sort each of unlinkedNodes List based on their start properties
        for (List<GJaxbNode> uln : unlinkedNodesMap.values()) {
            Collections.sort(uln, new Comparator<GJaxbNode>() {
                @Override
                public int compare(GJaxbNode n1, GJaxbNode n2) {
                    // Nodes lacking a "start" property sort after dated ones: if n2 has none, n1
                    // comes first unless it lacks one too (a tie); if only n1 lacks one it goes
                    // after. For example tasks starting at 11:00, with no start, and at 09:00 end
                    // up ordered 09:00, 11:00, then the undated one.
                    if (GenericModelHelper.findProperty("start", n2.getProperty()) == null) {
                        return GenericModelHelper.findProperty("start", n1.getProperty()) == null ? 0 : -1;
                    }
                    if (GenericModelHelper.findProperty("start", n1.getProperty()) == null) {
                        return 1;
                    }
                    String startN1St = GenericModelHelper.findProperty("start", n1.getProperty()).getValue();
                    String startN2St = GenericModelHelper.findProperty("start", n2.getProperty()).getValue();

                    // Values are parsed as ISO-8601 local date-times; text in another format makes
                    // parse throw and aborts the sort.
                    LocalDateTime startN1 = LocalDateTime.parse(startN1St);
                    LocalDateTime startN2 = LocalDateTime.parse(startN2St);

                    return startN1.compareTo(startN2);
                }
            });
        }

        // Modify the process by inserting the unlinked nodes in the right place
        for (Map.Entry<GJaxbNode, List<GJaxbNode>> uln : unlinkedNodesMap.entrySet()) {
            // Works on a copy so the bucket itself stays intact for the Process creation loop
            // below.
            List<GJaxbNode> unlinks = new ArrayList<>(uln.getValue());
            while (!unlinks.isEmpty()) {
                // Taking nodes from the front keeps the ascending start order, so each node is
                // compared against the tasks already inserted before it.
                GJaxbNode currentNodeToPlace = unlinks.remove(0);
                System.out.println("Node to place: " + GenericModelHelper.getName(currentNodeToPlace) + " - Cuurent Node: " + uln.getKey().getType());
                if (!currentNodeToPlace.getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Start_Event"))) {
                    // Each placement starts a fresh walked set at the start event; its boolean
                    // result is not checked, so a node that finds no place stays unlinked.
                    tryToPlaceNodeInProcess(uln.getKey(), currentNodeToPlace, clonedMM, new HashSet<>());
                }
            }
        }

        for (Map.Entry<GJaxbNode, List<GJaxbNode>> uln : unlinkedNodesMap.entrySet()) {
            GJaxbNode startEvent = uln.getKey();
            // A start event with no parent container gets a new Process built from its "requires"
            // property.
            GJaxbNode startEventParent = GenericModelHelper.findFirstParent(startEvent, clonedProcess);
            if (startEventParent == null) {
                GJaxbProperty requires = GenericModelHelper.findProperty("requires", startEvent.getProperty());
                // The property value is read as a JSON array whose first element is itself an
                // array of properties; the Process name is taken from the "name" entry in it.
                JSONArray array = new JSONArray(requires.getValue()).getJSONArray(0);
                List<GJaxbProperty> props = GenericModelHelper.convertJSONArrayToPropertyList(array);
                GJaxbNode process = new GJaxbNode();
                process.setType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Process"));
                process.getProperty().add(GenericModelHelper.createProperty("name", GenericModelHelper.findProperty("name", props).getValue()));
                // A random UUID, prefixed with "node_", gives the new Process a distinct id.
                process.setId("node_" + UUID.randomUUID().toString());
                // The new Process is added to the first model held by the manager.
                clonedMM.getModels().get(0).getNode().add(process);
                uln.getValue().forEach(t -> {
                    // Each task in this start event's bucket gets a composition edge of the
                    // uml-model Compose type from the task to the new Process.
                    GJaxbEdge containsEdge = GenericModelHelper.createEdgeBetweenNodes(t, process, new QName("http://fr.belmerix.gind/uml-model", "Compose"), GJaxbRelationModeType.COMPOSITION);
                    clonedMM.getModels().get(0).getEdge().add(containsEdge);

                });
            }
        }
    }

    /**
     * Called when there are zero or several start events; it must distribute unlinkedNodes among
     * the lists already keyed by start event in unlinkedNodesMap.
     */
    protected abstract void tryToSeparateUnlinkNode(Map<GJaxbNode, List<GJaxbNode>> unlinkedNodesMap, List<GJaxbNode> unlinkedNodes);

    // This recursive method try to insert the node 'nodeToPlace' in the right place between the 'currentNode' and subsequent nodes.
    // 'walked' holds the nodes already passed: coming back to one of them through a loop places nothing.
    protected boolean tryToPlaceNodeInProcess(GJaxbNode currentNode, GJaxbNode nodeToPlace, GenericModelManager clonedMM, Set<GJaxbNode> walked) throws Exception {
        // Set.add returns false for a node already visited, which ends this branch without placing
        // anything.
        if (!walked.add(currentNode)) {
            return false;
        }
        // If last node
        if (currentNode.getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "End_Event"))) {
            // Reaching an end event means no later task was found on this path, so the node goes
            // just before it.
            ProcessDeductionHelper.getInstance().insertNodeBefore(nodeToPlace, currentNode, clonedMM);
            System.out.println("node placed: " + GenericModelHelper.getName(nodeToPlace));
            return true;
        }

        if (currentNode.getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "End_Event"))) {
            if (clonedMM.findOutputEdgesOfNode(currentNode).isEmpty()) {
                ProcessDeductionHelper.getInstance().insertNodeAfter(nodeToPlace, currentNode, clonedMM);
                System.out.println("node placed: " + GenericModelHelper.getName(nodeToPlace));
                return true;
            } else {
                for (GJaxbEdge followingEdge : clonedMM.findOutputEdgesOfNode(currentNode)) {
                    if (tryToPlaceNodeInProcess(followingEdge.getTarget(), nodeToPlace, clonedMM, walked)) {
                        System.out.println("node placed: " + GenericModelHelper.getName(nodeToPlace));
                        return true;
                    }
                }
            }
        }

        // A node with no successor is the end of its branch; the new node is appended after it.
        if (clonedMM.findOutputEdgesOfNode(currentNode).isEmpty()) {
            ProcessDeductionHelper.getInstance().insertNodeAfter(nodeToPlace, currentNode, clonedMM);
            System.out.println("node placed: " + GenericModelHelper.getName(nodeToPlace));
            return true;
        } else {
            // For a start event the successors are tried first; only if none of them places the
            // node does the time comparison below run on the start event itself.
            if (currentNode.getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Start_Event"))) {
                for (GJaxbEdge followingEdge : clonedMM.findOutputEdgesOfNode(currentNode)) {
                    if (tryToPlaceNodeInProcess(followingEdge.getTarget(), nodeToPlace, clonedMM, walked)) {
                        System.out.println("node placed: " + GenericModelHelper.getName(nodeToPlace));
                        return true;
                    }
                }
            }
            // Both nodes need a "start" property here; the placed node goes before the first node
            // on the path whose start is strictly later than its own.
            String startN1St = GenericModelHelper.findProperty("start", currentNode.getProperty()).getValue();
            String startN2St = GenericModelHelper.findProperty("start", nodeToPlace.getProperty()).getValue();

            LocalDateTime startN1 = LocalDateTime.parse(startN1St);
            LocalDateTime startN2 = LocalDateTime.parse(startN2St);

            // Example: Start, then A at 10:00, then B at 12:00, then End, with a task at 11:00. A
            // is not after 11:00, so the walk goes on to B, which is, and the task is inserted
            // before B. Equal times do not trigger insertion.
            if (startN1.isAfter(startN2)) {
                ProcessDeductionHelper.getInstance().insertNodeBefore(nodeToPlace, currentNode, clonedMM);
                System.out.println("node placed: " + GenericModelHelper.getName(nodeToPlace));
                return true;
            }

            // Otherwise each successor is tried in edge order, and the first branch that places
            // the node ends the search.
            for (GJaxbEdge followingEdge : clonedMM.findOutputEdgesOfNode(currentNode)) {
                if (tryToPlaceNodeInProcess(followingEdge.getTarget(), nodeToPlace, clonedMM, walked)) {
                    return true;
                }
            }
        }
        // False means every branch from here was already walked or failed to place the node.
        return false;
    }

    @Override
    public List<String> domains() {
        return null;
    }
}
