package fr.belmerix.gind.gov.process.mining.improver.gallery;

import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.utils.geoloc.trajectory.Trajectory;
import fr.belmerix.gind.models.generic.modeler.utils.geoloc.trajectory.TrajectoryService;
import fr.belmerix.gind.models.generic.modeler.utils.geoloc.trajectory.TrajectorySurroundings;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.List;

/**
 * Calcule le déplacement attendu (expected movement) d'un acteur entre deux
 * points (ou vers une zone cible), à partir du contexte d'environnement résolu
 * sur le graphe par la {@link TrajectorySurroundings}.
 *
 * <p>Elle détient le client de service (request/reply) capable d'interroger le
 * graphe : {@link CoreGov#query(GJaxbQuery)}, isolé derrière une seule méthode
 * privée.</p>
 *
 * <pre>{@code
 * ExpectedMovePlanner planner = new ExpectedMovePlanner(getCore(), collab, knowledge);
 * Trajectory move = planner.plan(actorId, from, fromAltitude,
 *         to, toAltitude, expectedStartDateMillis, null, null);
 * }</pre>
 */
public class ExpectedMovePlanner {

    private final CoreGov core;
    private final String collaborationName;
    private final String knowledgeSpaceName;
    private final TrajectorySurroundings surroundings;

    public ExpectedMovePlanner(CoreGov core, String collaborationName, String knowledgeSpaceName) {
        this.core = core;
        this.collaborationName = collaborationName;
        this.knowledgeSpaceName = knowledgeSpaceName;
        // All graph lookups made by the surroundings go through query, scoped to this
        // collaboration and knowledge space.
        this.surroundings = new TrajectorySurroundings(this::query, collaborationName, knowledgeSpaceName);
    }


    /**
     * Calcule le déplacement attendu de l'acteur. Si {@code area} est fourni
     * avec {@code placeKind} "AREA", le déplacement s'arrête dès qu'il atteint
     * la zone ; avec "CLOSED_AREA", il s'arrête avant la zone. Sans zone, le
     * déplacement rejoint directement le point cible. Hors de ces cas et de
     * "OPEN_AREA", la cible est traitée comme un objet (item).
     */
    public Trajectory plan(String actorId, double[] from, Double fromAltitude, double[] to, Double toAltitude, long startDate, List<double[]> area,
                           String placeKind ) {
        // An area kind only counts when an area is given. For example, "AREA" with a null area, or
        // a null placeKind, makes targetingItem true.
        boolean reachAreaClosed = "CLOSED_AREA".equals(placeKind) && area != null;
        boolean mustReachArea = "AREA".equals(placeKind) && area != null;
        boolean targetingItem = !reachAreaClosed && !mustReachArea && !"OPEN_AREA".equals(placeKind);

        // from and to are read as two coordinates at indexes 0 and 1, so each needs at least two
        // entries.
        List<GJaxbNode> obstacles = surroundings.obstacles(null, from, to);
        // The last argument is 0.8 only when targeting an item, otherwise 0.0.
        Trajectory move = TrajectoryService.computeExpectedTrajectory(actorId, from[0], from[1], fromAltitude, to[0],
                to[1], toAltitude, startDate, obstacles, surroundings.getPedestrianNetwork(),
                1.4,
                targetingItem ? 0.8 : 0.0);

        // The computed trajectory is then clipped: before the area for "CLOSED_AREA", at the area
        // for "AREA".
        if (reachAreaClosed) {
            move = TrajectoryService.stopBeforeArea(move, area, 0.8);
        } else if (mustReachArea) {
            move = TrajectoryService.stopAtArea(move, area);
        }
        return move;
    }

    /**
     * Client de service : récupère les nœuds du graphe répondant à une requête
     * Cypher, ou {@code null} si aucun service ou aucune réponse.
     */
    private List<GJaxbNode> query(String cypher) throws Exception {
        // With no core client, every lookup yields null, so the surroundings must handle a null
        // node list.
        if (core == null) {
            return null;
        }
        GJaxbQuery query = new GJaxbQuery();
        query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
        query.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
        query.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
        query.setQuery(cypher);
        GJaxbQueryResponse response = core.query(query);
        // Null when the response has no single result or that result carries no generic model.
        return (response.getSingle() != null && response.getSingle().getGenericModel() != null)
                ? response.getSingle().getGenericModel().getNode()
                : null;
    }
}
