/*
 * Represents one node of a grid movement graph: a row of integers addressed by the IDX_ constants,
 * a kind from the KIND_ constants, neighbor links with parallel per-edge cost records, and scratch
 * fields that PathFinder's search resets and fills. Positions are whole cells refined by a
 * sub-cell index, and manhattanDistance unfolds that index into one finer grid.
 */
package app.calc;

import java.util.Vector;

import ralrarex.android.math.Vector3;

public final class GraphNode {
    public static int CELL_SIZE = 4;
    public static int IDX_ID = 0;
    public static int IDX_LINK = 1;
    public static int IDX_X = 2;
    public static int IDX_Y = 3;
    public static int IDX_COL = 4;
    public static int IDX_ROW = 5;

    public static int KIND_MOVE = 0;
    public static int KIND_GUEST_ENTRANCE = 1;
    public static int KIND_COUNTER = 2;
    public static int KIND_GUEST_CASHIER = 3;
    public static int KIND_CLERK_CASHIER = 4;
    public static int KIND_DINING_TABLE = 5;
    public static int KIND_SERVICE = 6;
    public static int KIND_ENTRY = 7;
    public static int KIND_LINE_MOVE = 8;
    public static int KIND_GUEST_RETURN = 9;
    public static int KIND_CLERK_RETURN = 10;
    public static int KIND_AUTO_DOOR = 11;
    public static int KIND_PASSAGE = 12;

    /**
     * Holds one label per KIND_ constant at the index equal to that constant's value, 0 through
     * 12, so LABELS[kind] names a kind.
     */
    public static final String[] LABELS = {
        "移动节点", "入口_客人", "获得食物", "收银台_客人",
        "收银台_店员", "桌子", "厨房", "line_appear",
        "line_move", "return_客人", "return_店员", "自动门",
        "line_appear_通行人"
    };

    public GraphNode parent;
    public int[] position;
    /**
     * The node's flags, the last number of its row in the map: on kitchen stations the idle spots
     * of the kitchen clerks (1 to 1024), the ends of a performance (16 start, 32 end) and the stage
     * (2048).
     */
    public int flags;
    public boolean visited;
    /**
     * Shortest path length known during a search: PathFinder sets it to Integer.MAX_VALUE on every
     * node and 0 on the start, and previous then points one step back toward that start.
     */
    public int distance;
    public GraphNode previous;
    public Combatant owner;
    public Vector3 location;
    public int weight;
    /**
     * Parallel to edgeCosts: entry k of each list describes the same edge, and the cost entry is
     * an int[] holding a bit mask and then a length.
     */
    public Vector neighbors;
    public int id;
    public Vector edgeCosts;
    public int[] data;

    public static int STATE_QUEUED = 2;
    public static int ROUTE_DEFAULT = 1;
    public static int STATE_DONE = 3;
    public static int STATE_BLOCKED = 5;
    public static int STATE_IDLE = 4;

    public GraphNode() {
        this.position = new int[2];
        this.location = new Vector3();
        this.neighbors = new Vector();
        this.edgeCosts = new Vector();
        this.data = new int[IDX_ROW];
    }

    /**
     * Sub-cell coordinates are cell*CELL_SIZE plus column % CELL_SIZE for x and column / CELL_SIZE
     * for y; for example x=1, y=2, column 6 gives (6, 9), which is 15 from x=0, y=0, column 0.
     */
    public static int manhattanDistance(GraphNode a, GraphNode b) {
        return Math.abs((a.data[IDX_X] * CELL_SIZE + a.data[IDX_COL] % CELL_SIZE) - (b.data[IDX_X] * CELL_SIZE + b.data[IDX_COL] % CELL_SIZE)) +
               Math.abs((a.data[IDX_Y] * CELL_SIZE + a.data[IDX_COL] / CELL_SIZE) - (b.data[IDX_Y] * CELL_SIZE + b.data[IDX_COL] / CELL_SIZE));
    }
}
