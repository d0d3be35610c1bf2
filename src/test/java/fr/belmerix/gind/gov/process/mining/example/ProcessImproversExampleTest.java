/*
 * End-to-end test. It publishes the governance core over SOAP on a free local port, runs the
 * example program's main with the governance URL, the example process and project files and the
 * "healthcare" domain, and captures standard output. It then checks which improvers were reported,
 * parses the printed improved model, and checks the flow order and the node each risk is attached
 * to.
 */
package fr.belmerix.gind.gov.process.mining.example;

import static fr.belmerix.gind.gov.process.mining.TestModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.belmerix.gind.gov.standin.CoreGovStandIn;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import jakarta.xml.ws.Endpoint;

class ProcessImproversExampleTest {

	@Test
	void improvesTheSampleProcessAgainstTheStandIn() throws Exception {
		int port = freePort();
		Endpoint endpoint = Endpoint.publish("http://localhost:" + port + "/GovCore", new CoreGovStandIn(COLLAB, KNOWLEDGE, sampleKnowledge()));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The buffer collects everything main prints. Autoflush keeps the output complete once
		// main returns.
		System.setOut(new PrintStream(printed, true));
		try {
			ProcessImproversExample.main(new String[] { "http://localhost:" + port + "/gov", "example/process.json", "example/project.json", COLLAB,
					KNOWLEDGE, "healthcare" });
		} finally {
			// Restored in finally, so a failing main does not leave System.out redirected or the
			// endpoint running.
			System.setOut(out);
			endpoint.stop();
		}

		String text = printed.toString();
		// Lines starting with "could improve: " (15 characters) carry improver names. They are
		// compared as a set, so order does not count.
		assertEquals(Set.of("Feed Risks", "maple unlinked nodes", "move nodes improver"), Arrays.stream(text.split("\n"))
				.filter(l -> l.startsWith("could improve: ")).map(l -> l.substring(15)).collect(Collectors.toSet()));
		// Everything from the first {"genericModel" to the end of the output is parsed as the
		// improved model, so it must be printed last.
		GJaxbGenericModel improved = JSONJAXBContext.getInstance().unmarshall(text.substring(text.indexOf("{\"genericModel\"")), GJaxbGenericModel.class);
		GJaxbNode start = improved.getNode().stream().filter(n -> n.getId().equals("start")).findAny().get();
		// The expected names along the first sequence flows from the start node.
		assertEquals(List.of("Start of the round", "Prepare the kit", "Move", "Wait", "Give the care", "Reroute", "Call the doctor", "End of the round"),
				flowFrom(improved, start));
		// Each risk is paired with the name of its container, found through its first composition
		// edge.
		assertEquals(Set.of("Flooded path caused by Flood zone 1 on Move", "Delivery delay generates fact Road closed 1 on Reroute"),
				nodesOfType(improved, "Risk").stream().map(r -> GenericModelHelper.getName(r) + " on " + GenericModelHelper.getName(GenericModelHelper.findFirstParent(r, improved)))
						.collect(Collectors.toSet()));
	}

}
