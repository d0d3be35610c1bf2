/*
 * Groups unlinked process nodes by their "eui" property for the healthcare domain, on top of the
 * inherited unlinked-node improver. The inherited couldBeImproved and doImprove do the work; this
 * subclass logs node and edge counts around them and replaces only the grouping step, where each
 * unlinked node joins every map entry whose key node carries the same eui.
 */
package fr.belmerix.gind.gov.process.mining.improver.gallery;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnlinkedMapleNodeProcess extends UnlinkedNodeProcess {

	/**
	 * Log lines appear under MoveNodeProcessImprover's logger name, not this class's.
	 */
	private static Logger LOG = LoggerFactory.getLogger(MoveNodeProcessImprover.class);

	public UnlinkedMapleNodeProcess() throws Exception {
		super();
	}

	@Override
	public String getName() {
		return "maple unlinked nodes";
	}

	@Override
	public String getDescription() {
		return "Try to link unlinked nodes, per process identified by its eui";
	}

	@Override
	public boolean couldBeImproved(GJaxbGenericModel originalProcess, GJaxbNode project, String collaborationName, String knowledgeSpaceName) throws Exception {
		LOG.debug("maple unlinked could be " + originalProcess.getNode().size() + "  " + originalProcess.getEdge().size());
		return super.couldBeImproved(originalProcess, project, collaborationName, knowledgeSpaceName);
	}

	@Override
	public void doImprove(GJaxbGenericModel clonedProcess, GJaxbNode project, String collaborationName, String knowledgeSpaceName) throws Exception {

		LOG.debug("Perform Maple UnlinkedNodeProcess improver");

		LOG.debug("maple unlinked to be done " + clonedProcess.getNode().size() + "  " + clonedProcess.getEdge().size());

		// The debug lines before and after this call show how many nodes and edges the inherited
		// improvement added or removed.
		super.doImprove(clonedProcess, project, collaborationName, knowledgeSpaceName);

		LOG.debug("maple unlinked done " + clonedProcess.getNode().size() + "  " + clonedProcess.getEdge().size());
	}

	@Override
	public List<String> domains() {
		// This improver applies only to the "healthcare" domain.
		return Arrays.asList("healthcare");
	}

	@Override
	public void initialize(Map<String, Object> context) throws Exception {
		super.initialize(context);
	}

	@Override
	protected void tryToSeparateUnlinkNode(Map<GJaxbNode, List<GJaxbNode>> unlinkedNodesMap, List<GJaxbNode> unlinkedNodes) {

		// attach each unlinked node to the start events sharing its eui
		for (GJaxbNode node : unlinkedNodes) {

			String eui1 = GenericModelHelper.findProperty("eui", node.getProperty()).getValue();

			for (Map.Entry<GJaxbNode, List<GJaxbNode>> entry : unlinkedNodesMap.entrySet()) {

				String eui2 = GenericModelHelper.findProperty("eui", entry.getKey().getProperty()).getValue();

				// A node with eui "A" is appended to every key with eui "A". It is added twice if
				// two keys match and to no list if none match.
				if (eui1.equals(eui2)) {
					entry.getValue().add(node);
				}
			}
		}
	}

}
