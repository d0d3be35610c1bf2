package fr.belmerix.gind.gov.process.mining.example;

import fr.belmerix.gind.gov.process.mining.improver.ProcessImproversManager;
import fr.belmerix.gind.gov.process.mining.improver.gallery.AbstractProcessMiningImprover;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

/**
 * Example of the host's part: reads a process model and its project node, prints the improvers
 * that could improve the process for the given domains, improves it and prints the result.
 */
public class ProcessImproversExample {

	/**
	 * Arguments: governance URL, process file (JSON {"genericModel": ...}), project node file
	 * (JSON node), collaboration, knowledge space, then the domains.
	 */
	public static void main(String[] args) throws Exception {
		JSONJAXBContext context = JSONJAXBContext.getInstance();
		GJaxbGenericModel process = context.unmarshall(Files.readString(Path.of(args[1])), GJaxbGenericModel.class);
		GJaxbNode project = context.unmarshallAnyElement(Files.readString(Path.of(args[2])), GJaxbNode.class);
		String[] domains = Arrays.copyOfRange(args, 5, args.length);

		ProcessImproversManager manager = new ProcessImproversManager(Map.<String, Object>of("governance", args[0]), null, null,
				EffectiveMetaModelPluginManager.getInstance());
		for (AbstractProcessMiningImprover improver : manager.couldBeImprovedUsingDomains(process, project, args[3], args[4], domains)) {
			System.out.println("could improve: " + improver.getName());
		}
		GJaxbGenericModel improved = manager.improve(process, project, args[3], args[4], domains);
		System.out.println(new JSONObject().put("genericModel", new JSONObject(context.marshallAnyElement(improved))).toString(1));
	}

}
