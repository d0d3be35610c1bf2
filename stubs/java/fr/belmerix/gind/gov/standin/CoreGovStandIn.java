// STAND-IN for the governance server (CoreGov), which cannot be had here; see the README.
package fr.belmerix.gind.gov.standin;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.gind.emac.gov.core_gov.CoreGov;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;

/**
 * STAND-IN for the governance server, which can't be had here: a CoreGov over one knowledge
 * space read from a model file, published at http://localhost:PORT/GovCore.
 *
 * It answers the graph queries that the improvers send, from the nodes and edges of the file:
 * MATCH with one node pattern, or two joined by one relationship in either direction, each
 * (var:label:... {key : 'value'}); an optional WHERE of "var:label" and
 * "var.key STARTS WITH 'value'" tests joined by AND; RETURN of node variables. A stored node has
 * the label FREEZE, its type and each inherited type written {ns}Local, and the lower-case local
 * name of each; its key modelNodeId is id_c__collaboration_k__knowledge and property_name the
 * value of its property name.
 */
@WebService(endpointInterface = "fr.gind.emac.gov.core_gov.CoreGov")
public class CoreGovStandIn implements CoreGov {

	private static final Pattern TOKEN = Pattern.compile("\\s*(`[^`]*`|'(?:\\\\.|[^'\\\\])*'|[A-Za-z_][A-Za-z0-9_]*|\\S)");

	private final String collaborationName;
	private final String knowledgeSpaceName;
	private final GJaxbGenericModel knowledge;

	public CoreGovStandIn(String collaborationName, String knowledgeSpaceName, GJaxbGenericModel knowledge) {
		this.collaborationName = collaborationName;
		this.knowledgeSpaceName = knowledgeSpaceName;
		this.knowledge = knowledge;
	}

	/**
	 * Arguments: port, collaboration, knowledge space, model file (JSON {"genericModel": ...}).
	 */
	public static void main(String[] args) throws Exception {
		GJaxbGenericModel knowledge = JSONJAXBContext.getInstance().unmarshall(Files.readString(Path.of(args[3])), GJaxbGenericModel.class);
		String address = "http://localhost:" + args[0] + "/GovCore";
		Endpoint.publish(address, new CoreGovStandIn(args[1], args[2], knowledge));
		System.out.println("CoreGov stand-in for " + args[1] + "/" + args[2] + " published at " + address);
	}

	@Override
	public GJaxbQueryResponse query(GJaxbQuery parameters) {
		GJaxbGenericModel result = new GJaxbGenericModel();
		if (parameters.getSelectedKnowledgeSpace() != null
				&& collaborationName.equals(parameters.getSelectedKnowledgeSpace().getCollaborationName())
				&& knowledgeSpaceName.equals(parameters.getSelectedKnowledgeSpace().getKnowledgeName())) {
			result.getNode().addAll(new Query(parameters.getQuery()).run());
		}
		GJaxbQueryResponse response = new GJaxbQueryResponse();
		response.setSingle(new GJaxbQueryResponse.Single());
		response.getSingle().setGenericModel(result);
		return response;
	}

	private Set<String> labelsOf(GJaxbNode node) {
		Set<String> labels = new HashSet<String>();
		labels.add("FREEZE");
		List<QName> types = new ArrayList<QName>();
		types.add(node.getType());
		EffectiveMetaModelPluginManager.getInstance().getInherits(node.getType()).forEach(c -> types.add(c.getType()));
		for (QName type : types) {
			labels.add(type.toString());
			labels.add(type.getLocalPart().toLowerCase());
		}
		return labels;
	}

	private String keyOf(GJaxbNode node, String key) {
		if ("modelNodeId".equals(key)) {
			return node.getId() + "_c__" + RegExpHelper.toRegexFriendlyName(collaborationName) + "_k__"
					+ RegExpHelper.toRegexFriendlyName(knowledgeSpaceName);
		}
		GJaxbProperty property = key.startsWith("property_")
				? GenericModelHelper.findProperty(key.substring("property_".length()), node.getProperty())
				: null;
		return property == null ? null : property.getValue();
	}

	/**
	 * One query: its tokens, read once into the tests that each variable must pass.
	 */
	private class Query {

		private final List<String> tokens = new ArrayList<String>();
		private int next = 0;
		private final List<String> variables = new ArrayList<String>();
		private final Map<String, List<String>> labels = new HashMap<String, List<String>>();
		private final Map<String, Map<String, String>> equalKeys = new HashMap<String, Map<String, String>>();
		private final Map<String, Map<String, String>> prefixKeys = new HashMap<String, Map<String, String>>();
		private final List<String> returned = new ArrayList<String>();

		Query(String text) {
			Matcher matcher = TOKEN.matcher(text);
			while (matcher.find()) {
				tokens.add(matcher.group(1));
			}
			expectWord("match");
			readNodePattern();
			if (accept("-")) {
				expect("[");
				while (!accept("]")) {
					next++;
				}
				expect("-");
				readNodePattern();
			}
			if (acceptWord("where")) {
				do {
					String variable = take();
					if (accept(":")) {
						labels.get(variable).add(unquote(take()));
					} else {
						expect(".");
						String key = take();
						expectWord("starts");
						expectWord("with");
						prefixKeys.get(variable).put(key, unquote(take()));
					}
				} while (acceptWord("and"));
			}
			expectWord("return");
			do {
				returned.add(take());
			} while (accept(","));
		}

		List<GJaxbNode> run() {
			Set<GJaxbNode> found = new LinkedHashSet<GJaxbNode>();
			if (variables.size() == 1) {
				knowledge.getNode().stream().filter(n -> matches(variables.get(0), n)).forEach(found::add);
			} else {
				for (GJaxbEdge edge : knowledge.getEdge()) {
					bind(edge.getSource(), edge.getTarget(), found);
					bind(edge.getTarget(), edge.getSource(), found);
				}
			}
			return new ArrayList<GJaxbNode>(found);
		}

		private void bind(GJaxbNode first, GJaxbNode second, Set<GJaxbNode> found) {
			if (matches(variables.get(0), first) && matches(variables.get(1), second)) {
				for (String variable : returned) {
					found.add(variable.equals(variables.get(0)) ? first : second);
				}
			}
		}

		private boolean matches(String variable, GJaxbNode node) {
			return labelsOf(node).containsAll(labels.get(variable))
					&& equalKeys.get(variable).entrySet().stream().allMatch(e -> e.getValue().equals(keyOf(node, e.getKey())))
					&& prefixKeys.get(variable).entrySet().stream().allMatch(e -> Optional.ofNullable(keyOf(node, e.getKey())).filter(v -> v.startsWith(e.getValue())).isPresent());
		}

		private void readNodePattern() {
			expect("(");
			String variable = take();
			variables.add(variable);
			labels.put(variable, new ArrayList<String>());
			equalKeys.put(variable, new HashMap<String, String>());
			prefixKeys.put(variable, new HashMap<String, String>());
			while (accept(":")) {
				labels.get(variable).add(unquote(take()));
			}
			if (accept("{")) {
				do {
					String key = take();
					expect(":");
					equalKeys.get(variable).put(key, unquote(take()));
				} while (accept(","));
				expect("}");
			}
			expect(")");
		}

		private String take() {
			if (next >= tokens.size()) {
				throw new IllegalArgumentException("query ends too soon: " + tokens);
			}
			return tokens.get(next++);
		}

		private boolean accept(String token) {
			if (next < tokens.size() && tokens.get(next).equals(token)) {
				next++;
				return true;
			}
			return false;
		}

		private boolean acceptWord(String word) {
			if (next < tokens.size() && tokens.get(next).equalsIgnoreCase(word)) {
				next++;
				return true;
			}
			return false;
		}

		private void expect(String token) {
			if (!accept(token)) {
				throw new IllegalArgumentException("expected " + token + " at token " + next + " of " + tokens);
			}
		}

		private void expectWord(String word) {
			if (!acceptWord(word)) {
				throw new IllegalArgumentException("expected " + word + " at token " + next + " of " + tokens);
			}
		}

		/**
		 * A label as written, without its backquotes, or a string without its quotes and escapes.
		 */
		private String unquote(String token) {
			if (token.startsWith("`")) {
				return token.substring(1, token.length() - 1);
			}
			if (token.startsWith("'")) {
				return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
			}
			return token;
		}

	}

}
