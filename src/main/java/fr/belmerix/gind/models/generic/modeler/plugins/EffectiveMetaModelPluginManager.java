/*
 * Reads the collaborative effective meta-model from a classpath resource on the first getInstance
 * call. Each JSON array element is unmarshalled as a concept and indexed by type through the
 * parent manager, and later calls return the same instance. getInherits walks the inherit lists
 * recursively through that index.
 */
package fr.belmerix.gind.models.generic.modeler.plugins;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.models.generic.modeler.effective_meta_model.EffectiveMetaModelManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.json.JSONArray;

/**
 * The effective meta-model of the collaborative model, read once from
 * collaborative-effective-meta-model.json: a JSON array of concepts.
 */
public class EffectiveMetaModelPluginManager extends EffectiveMetaModelManager {

	/**
	 * The leading slash makes getResourceAsStream resolve from the classpath root rather than this
	 * class's package.
	 */
	private static final String META_MODEL_FILE = "/collaborative-effective-meta-model.json";

	private static EffectiveMetaModelPluginManager INSTANCE = null;

	private EffectiveMetaModelPluginManager(List<GJaxbEffectiveConceptType> concepts) {
		super(concepts);
	}

	/**
	 * Synchronized so that concurrent first calls load the file once. A failed load leaves
	 * INSTANCE null, so the next call tries again.
	 */
	public static synchronized EffectiveMetaModelPluginManager getInstance() {
		if (INSTANCE == null) {
			// A missing resource makes getResourceAsStream return null. The exception that follows
			// is caught below and rethrown as UncheckedException.
			try (InputStream in = EffectiveMetaModelPluginManager.class.getResourceAsStream(META_MODEL_FILE)) {
				JSONArray table = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				List<GJaxbEffectiveConceptType> concepts = new ArrayList<GJaxbEffectiveConceptType>();
				for (int i = 0; i < table.length(); i++) {
					// Each element is turned back into text because the unmarshaller takes a JSON
					// string.
					concepts.add(JSONJAXBContext.getInstance().unmarshallAnyElement(table.getJSONObject(i).toString(),
							GJaxbEffectiveConceptType.class));
				}
				INSTANCE = new EffectiveMetaModelPluginManager(concepts);
			} catch (Exception e) {
				throw new UncheckedException("cannot read the meta-model " + META_MODEL_FILE + ": " + e.getMessage());
			}
		}
		return INSTANCE;
	}

	/**
	 * Every ancestor concept of the type, parents first; empty for a type that the meta-model
	 * does not hold.
	 */
	public List<GJaxbEffectiveConceptType> getInherits(QName type) {
		List<GJaxbEffectiveConceptType> ancestors = new ArrayList<GJaxbEffectiveConceptType>();
		GJaxbEffectiveConceptType concept = getConceptByType(type);
		if (concept != null) {
			for (QName parentType : concept.getInherit()) {
				GJaxbEffectiveConceptType parent = getConceptByType(parentType);
				if (parent != null) {
					ancestors.add(parent);
					// Depth-first: each parent is followed at once by its own ancestors, before
					// the next parent. For example, if C inherits [A, B] and A inherits [R], then
					// getInherits(C) is [A, R, B]. A parent type missing from the meta-model is
					// skipped along with its ancestors, and an ancestor reached by two paths
					// appears twice.
					ancestors.addAll(getInherits(parentType));
				}
			}
		}
		return ancestors;
	}

}
