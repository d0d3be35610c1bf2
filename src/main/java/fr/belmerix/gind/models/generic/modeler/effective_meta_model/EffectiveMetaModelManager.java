package fr.belmerix.gind.models.generic.modeler.effective_meta_model;

import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The concepts of an effective meta-model, by type.
 */
public class EffectiveMetaModelManager {

	private Map<QName, GJaxbEffectiveConceptType> concepts = new LinkedHashMap<QName, GJaxbEffectiveConceptType>();

	public EffectiveMetaModelManager(List<GJaxbEffectiveConceptType> concepts) {
		concepts.forEach(c -> this.concepts.put(c.getType(), c));
	}

	/**
	 * The concept of that type, or null.
	 */
	public GJaxbEffectiveConceptType getConceptByType(QName type) {
		return concepts.get(type);
	}

}
