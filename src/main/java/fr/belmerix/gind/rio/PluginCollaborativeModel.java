package fr.belmerix.gind.rio;

/**
 * The collaborative model: the meta-model in which processes, functions, risks and facts are
 * written.
 */
public class PluginCollaborativeModel {

	public static final String COLLABORATIVE_NAMESPACE = "http://fr.belmerix.gind/collaborative-model";

}
