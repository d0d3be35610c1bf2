package fr.belmerix.gind.gov.process.mining.improver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ProcessImproversManagerTest {

	@Test
	void loadsTheFourImprovers() throws Exception {
		ProcessImproversManager manager = new ProcessImproversManager(null, null, null, EffectiveMetaModelPluginManager.getInstance());

		assertEquals(Set.of("move nodes improver", "wait nodes improver", "Feed Risks", "maple unlinked nodes"),
				manager.getImprovers().keySet());
	}

}
