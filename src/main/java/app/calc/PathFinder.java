/*
 * Finds routes over a StageMap's graph of GraphNodes. loadNodes copies map.nodes into
 * map.sortedNodes, the only list the search scans. findRoute tries routes the map has stored from
 * each neighbor of start; failing that it resets every node, runs a Dijkstra search limited to
 * edges whose mask bits match, walks previous links back from goal into a list of node ids and
 * stores that route on the map. The single instance, made on the first getInstance, holds the
 * GameState and UiManager lookups; the route methods are static and do not use it.
 */
package app.calc;

import java.util.Vector;

import app.data.GameState;
import ralrarex.android.ui.UiManager;

public final class PathFinder {
    public static PathFinder instance = null;
    public Vector pending;
    public GameState resources;
    public UiManager ui;

    public PathFinder() {
        this.pending = new Vector();
        this.resources = GameState.getInstance();
        this.ui = UiManager.getInstance();
    }

    public static PathFinder getInstance() {
        if (instance == null) {
            instance = new PathFinder();
        }
        return instance;
    }

    /**
     * Must run before findRoute, since the search scans and resets only sortedNodes; clearing
     * first keeps each node listed once per load.
     */
    public static void loadNodes(StageMap map) {
        if (map.sortedNodes.size() > 0) {
            map.sortedNodes.removeAllElements();
        }
        for (int i = 0; i < map.nodes.length; i++) {
            map.sortedNodes.addElement(map.nodes[i]);
        }
    }

    /**
     * Picks the unvisited node with the smallest distance by a linear scan each round, so a full
     * search takes time quadratic in the node count. Nodes still at Integer.MAX_VALUE are never
     * picked, so the loop ends and returns false once every reachable node is visited without
     * meeting goal. An edge is relaxed only if the first entry of its cost record shares a bit
     * with mask; the second entry is the length added.
     */
    private static boolean dijkstra(StageMap map, GraphNode goal, int mask) {
        try {
            while (true) {
                GraphNode node = null;
                int minDist = Integer.MAX_VALUE;
                int size = map.sortedNodes.size();
                int idx = -1;
                for (int i = 0; i < size; i++) {
                    GraphNode queuedNode = (GraphNode) map.sortedNodes.elementAt(i);
                    if (!queuedNode.visited && queuedNode.distance < minDist) {
                        minDist = queuedNode.distance;
                        idx = i;
                    }
                }
                if (idx != -1) {
                    node = (GraphNode) map.sortedNodes.elementAt(idx);
                }
                if (node == null) {
                    break;
                }
                node.visited = true;
                if (node.equals(goal)) {
                    return true;
                }
                for (int k = 0; k < node.neighbors.size(); k++) {
                    int[] cost = (int[]) node.edgeCosts.elementAt(k);
                    if ((cost[0] & mask) != 0) {
                        GraphNode neighbor = (GraphNode) node.neighbors.elementAt(k);
                        int newDist = node.distance + cost[1];
                        if (newDist < neighbor.distance) {
                            neighbor.distance = newDist;
                            neighbor.previous = node;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean findRoute(StageMap map, GraphNode start, GraphNode goal, Vector path, int mask, Creature current) {
        // Returns on the first neighbor that has a stored route, appending its ids without running
        // a search; mask plays no part in this lookup.
        for (int i = 0; i < start.neighbors.size(); i++) {
            int[] q = map.findPathRecord((GraphNode) start.neighbors.elementAt(i), goal, current.side);
            if (q != null) {
                for (int j = 0; j < q.length; j++) {
                    path.addElement(new Integer(q[j]));
                }
                return true;
            }
        }
        System.currentTimeMillis();
        try {
            // Clears distance and visited on every listed node; it must come before start.distance
            // = 0, or the start would be reset too.
            resetSearch(map);
            start.distance = 0;
            System.currentTimeMillis();
            boolean found = dijkstra(map, goal, mask);
            System.currentTimeMillis();
            if (!found) {
                return false;
            }
            GraphNode cur = goal;
            // Each id is inserted at the front, so the path runs from the step after start up to
            // and including goal.
            while (!cur.equals(start)) {
                path.insertElementAt(new Integer(cur.data[GraphNode.IDX_ID]), 0);
                cur = cur.previous;
            }
            int firstId = ((Integer) path.firstElement()).intValue();
            // The route is stored keyed by its first node's IDX_LINK entry and the creature's
            // side.
            map.recordPathHistory(map.nodes[firstId].data[GraphNode.IDX_LINK], path, current.side);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private static void resetSearch(StageMap map) {
        int size = map.sortedNodes.size();
        for (int i = 0; i < size; i++) {
            GraphNode node = (GraphNode) map.sortedNodes.elementAt(i);
            node.distance = Integer.MAX_VALUE;
            node.visited = false;
        }
    }
}
