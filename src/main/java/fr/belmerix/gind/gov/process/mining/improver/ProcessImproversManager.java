/*
 * Discovers process-mining improvers through Java's ServiceLoader when constructed, hands each one
 * the same context, governance clients and meta-model manager, and keeps them by name. Callers ask
 * which improvers apply, either filtered by domain or by an explicit list of names. improve and
 * improveOnlyWithSelectImprovers then repeat passes over the applicable improvers, feeding each
 * one the model returned by the previous, until none reports it can still improve. All loading
 * happens in the constructor, so the queries see the improvers found at that time.
 */
package fr.belmerix.gind.gov.process.mining.improver;

import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.models.client.ModelsGovClient;
import fr.belmerix.gind.gov.process.mining.improver.gallery.AbstractProcessMiningImprover;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.effective_meta_model.EffectiveMetaModelManager;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.gind.emac.gov.core_gov.CoreGov;
import fr.gind.emac.gov.models_gov.ModelsGov;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessImproversManager {

	private static Logger LOG = LoggerFactory.getLogger(ProcessImproversManager.class);

	/**
	 * Keyed by getName(); when two providers report the same name, only the one loaded later is
	 * kept. HashMap iteration order is unspecified, so the order in which improvers run within a
	 * pass is too.
	 */
	private Map<String, AbstractProcessMiningImprover> improvers = new HashMap<String, AbstractProcessMiningImprover>();

	/**
	 * Either built from the context's governance URL or taken from the constructor, then set on
	 * every improver in initImprovers.
	 */
	private CoreGov core = null;
	private ModelsGov models = null;

	private EffectiveMetaModelManager processEffectiveMetaModelManager = null;

	public ProcessImproversManager(Map<String, Object> context, CoreGov core, ModelsGov models,
			EffectiveMetaModelManager processEffectiveMetaModelManager) throws Exception {
		// Clients are created only when a context is given and no core client is passed; the
		// models argument is then ignored, and the context must hold a String under "governance".
		// Otherwise both arguments are used as given, even when null.
		if (context != null && core == null) {
			// Only the last "/gov" in the URL is replaced, so ".../gov" becomes ".../GovCore" here
			// and ".../GovModels" below.
			this.core = CoreGovClient.createClient(((String) context.get("governance")).replaceFirst("/gov(?!.*/gov)", "/GovCore"));
			this.models = ModelsGovClient
					.createClient(((String) context.get("governance")).replaceFirst("/gov(?!.*/gov)", "/GovModels"));
		} else {
			this.core = core;
			this.models = models;
		}
		this.processEffectiveMetaModelManager = processEffectiveMetaModelManager;
		// Improvers are loaded last so that they receive the clients and manager chosen above.
		initImprovers(context);
	}

	private void initImprovers(Map<String, Object> context) throws Exception {
		ServiceLoader<AbstractProcessMiningImprover> improversLoader = ServiceLoader
				.load(AbstractProcessMiningImprover.class);
		// Clearing first makes a repeated call rebuild the map instead of adding to earlier
		// entries.
		improvers.clear();
		improversLoader.reload();
		Iterator<AbstractProcessMiningImprover> improversIterator = improversLoader.iterator();
		while (improversIterator.hasNext()) {
			AbstractProcessMiningImprover improver = improversIterator.next();
			// initialize runs before the setters, so an improver's initialize cannot rely on its
			// own core or models being set yet.
			improver.initialize(context);

			improver.setCore(core);
			improver.setModels(models);
			
			// This writes a static field of AbstractProcessMiningImprover, so every improver ends
			// up sharing the last value given.
			improver.setProcessEffectiveMetaModelManager(processEffectiveMetaModelManager);
			improvers.put(improver.getName(), improver);
		}
	}

	/**
	 * Returns the live map, not a copy; a caller's changes affect every later query and run.
	 */
	public Map<String, AbstractProcessMiningImprover> getImprovers() {
		return improvers;
	}

	/**
	 * Keeps each improver whose declared domains include every requested one and whose
	 * couldBeImproved returns true; a null or empty domain list tests couldBeImproved alone.
	 */
	public List<AbstractProcessMiningImprover> couldBeImprovedUsingDomains(GJaxbGenericModel originalProcess,
			GJaxbNode project, String collab, String knowledge, String... domains) throws Exception {
		List<AbstractProcessMiningImprover> validImprovers = new ArrayList<AbstractProcessMiningImprover>();
		for (AbstractProcessMiningImprover improver : improvers.values()) {
			if (improver.couldBeImprovedUsingDomains(originalProcess, project, collab, knowledge, domains)) {
				validImprovers.add(improver);
			}
		}
		return validImprovers;
	}

	public List<AbstractProcessMiningImprover> couldBeImprovedUsingSelectedImprovers(GJaxbGenericModel originalProcess,
			GJaxbNode project, String collab, String knowledge, String... improvers) throws Exception {
		List<AbstractProcessMiningImprover> validImprovers = new ArrayList<AbstractProcessMiningImprover>();
		// List.of throws NullPointerException for a null array or a null name. Names that match no
		// loaded improver are simply never matched.
		List<String> listImprovers = List.of(improvers);
		for (AbstractProcessMiningImprover improver : this.improvers.values()) {
			if (listImprovers != null && listImprovers.contains(improver.getName())) {
				if (improver.couldBeImproved(originalProcess, project, collab, knowledge)) {
					validImprovers.add(improver);
				}
			}
		}
		return validImprovers;
	}

	public GJaxbGenericModel improve(GJaxbGenericModel process, GJaxbNode project, String collab, String knowledge,
			String... domains) throws Exception {
		// The passes work on this copy, so the caller's model object is never the one handed to
		// the improvers.
		GJaxbGenericModel clonedProcess = GenericModelHelper.cloneGenericModel(process);
		List<AbstractProcessMiningImprover> validImprovers = couldBeImprovedUsingDomains(clonedProcess, project, collab,
				knowledge, domains);

		// Each pass runs the improvers chosen before it, one after another on the latest model,
		// then re-evaluates which apply. The loop ends only when none reports it can improve, so
		// an improver whose couldBeImproved stays true after improving keeps it running.
		do {
			for (AbstractProcessMiningImprover improver : validImprovers) {
				LOG.debug("Improving " + improver.getName() + " on " + clonedProcess.getName() + " "
						+ clonedProcess.getInstanceId());
				int nbNodes = clonedProcess.getNode().size();
				clonedProcess = improver.improve(clonedProcess, project, collab, knowledge);
				// Checked only when the JVM runs with assertions enabled; it expects every
				// improvement to change the node count.
				assert nbNodes != clonedProcess.getNode().size();
			}

			validImprovers = couldBeImprovedUsingDomains(clonedProcess, project, collab, knowledge, domains);
		} while (validImprovers.size() > 0);
		return clonedProcess;

	}

	public GJaxbGenericModel improveOnlyWithSelectImprovers(GJaxbGenericModel processModel, List<String> improverNames,
			GJaxbNode project, String collaboration, String knowledgeSpace) throws Exception {
		// Unlike improve, the input is not cloned here and no node-count assertion is made; the
		// name array is rebuilt for each selection.
		List<AbstractProcessMiningImprover> validImprovers = couldBeImprovedUsingSelectedImprovers(processModel, project,
				collaboration, knowledgeSpace, improverNames.toArray(new String[improverNames.size()]));

		do {
			for (AbstractProcessMiningImprover improver : validImprovers) {
				LOG.debug("Improving " + improver.getName() + " on " + processModel.getName() + " "
						+ processModel.getInstanceId());
				processModel = improver.improve(processModel, project, collaboration, knowledgeSpace);
			}

			validImprovers = couldBeImprovedUsingSelectedImprovers(processModel, project, collaboration, knowledgeSpace,
					improverNames.toArray(new String[improverNames.size()]));
		} while (validImprovers.size() > 0);
		return processModel;

	}

	public EffectiveMetaModelManager getProcessEffectiveMetaModelManager() {
		return processEffectiveMetaModelManager;
	}

}
