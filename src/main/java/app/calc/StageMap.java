/*
 * Holds one restaurant floor map. It parses a text map into a tile grid of placements, a graph of
 * path nodes and a list of seat cells, then derives walking chains, counter distances and per-kind
 * point lists from them. Each frame, update picks up to three waiting guests whose party fits a
 * free cell, steps a small idle/rising/peak/falling timer, and sends waiting creatures away or
 * back in as the clock changes. The render methods walk the visible tile window and queue draw
 * commands. load (or parseMapData) must run before the other members, and save writes fields in
 * the order load reads them.
 */
package app.calc;

import app.data.GameState;
import app.overlay.ButtonRenderer;
import app.restaurant.Equipment;
import app.restaurant.RestaurantGame;
import app.restaurant.StoreState;
import app.restaurant.UnitData;
import app.shop.GameForm;
import ralrarex.android.math.Vector3;
import ralrarex.android.storage.SaveStore;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class StageMap {
	/**
	 * Ten lists of int[] node-id routes, chosen by the start node's kind and the mode (see
	 * recordPathHistory). They are created at the end of parseMapData, so each parse starts them
	 * empty.
	 */
	public Vector[] laneQueues;
	
	/**
	 * Indexed grid[row][column]; stays empty until parseMapData runs.
	 */
	public Placement[][] grid = new Placement[0][];
	/**
	 * Kept in map-file order, because the neighbour and parent indexes in the file are positions
	 * in this array.
	 */
	public GraphNode[] nodes;
	/**
	 * Each cell owns one group node and a list of groups nodes; parseMapData sets those nodes'
	 * owner back to the cell.
	 */
	public Combatant[] cells;
	/**
	 * Each record is {kind, index into pointCaches[kind], grid index row*cols+col, counter}.
	 * update raises the counter every tick and forces it to 1000 from nightStartHour on.
	 * renderObjects hides kind-1 markers once the counter reaches 1000, and update removes kind-4
	 * records when waiting creatures are sent away.
	 */
	public Vector<int[]> pathEvents;
	/**
	 * Six lists of world points, one for each of the grid equipment flags 128, 256, 512, 1024,
	 * 2048 and 4096. pointIndexes holds the matching grid index at the same position.
	 */
	public Vector[] pointCaches;
	public Vector[] pointIndexes;
	/**
	 * Per tile, the flat screen position shifted by (-30, +15). cellDrawSizes holds the vertical
	 * offset and half-height used to cull that tile against the viewport.
	 */
	private int[][][] cellDrawOffsets;
	private int[][][] cellDrawSizes;
	/**
	 * Set by parseMapData from the world distance between grid (0,0) and (1,1). These are static,
	 * so the map parsed last sets them for every map.
	 */
	public static int cellWidth = 0;
	public static int cellHeight = 0;
	
	/**
	 * Rows 0 to 1 give the start and end of the overlay slide for flag-8 props, and rows 2 to 3
	 * give it for flag-16 props. renderObjects interpolates between them with timerA over
	 * 0..fadeDuration.
	 */
	public static int[][] pixelOffsets = { { 29, 29 }, { 43, 23 }, { 42, 22 }, { 30, 30 } };
	
	public int mapId;
	/**
	 * Number of ticks timerA needs to climb from 0 to its peak, and to fall back again.
	 */
	public static int fadeDuration = 6;
	public static int STATE_IDLE = 0;
	public static int STATE_RISING = 1;
	public static int STATE_PEAK = 2;
	public static int STATE_FALLING = 3;
	/**
	 * Each row holds ascending thresholds, and its last value is the period that timeSlot wraps
	 * by.
	 */
	private static final int[][] tableParam = { { 8, 12, 16, 20, 23, 26, 29, 32, 36, 40 }, { 8, 14, 20, 26 }, {4, 8}, {4, 8}, {10, 20, 30, 40, 50, 60, 70, 80} };
	public static int param_x = 0;
	public static int param_y = 20;
	public static int[] recipeOffsetA = new int[] { -1, -1, -1 };
	public static int[] recipeOffsetB = new int[] { -1, -1, -1 };
	public static int markerFrame = 1;
	/**
	 * One offset pair per pointCaches kind, used to place that kind's marker sprite.
	 */
	public static int[][] markerOffsets = new int[][] { { -2, -1 }, { -13, 6 }, { 3, 0 }, { -14, -5 }, { 14, 10 }, { 13, 9 } };
	/**
	 * After parseMapData, this holds the KIND_MOVE nodes that no cell owns and that can be reached
	 * from the counter, sorted by distance from nearest to farthest.
	 */
	public Vector openList = new Vector();
	/**
	 * One of the STATE_* values; timerA moves with it in update.
	 */
	public int state;
	public int timerA;
	public int idleTimer;
	/**
	 * Bit 1 is recomputed every tick from creature flag 32. Bit 2 is set after waiting creatures
	 * are sent away and cleared when daytime returns. Bit 4 turns off highlighting and pins the
	 * slide overlays at their end positions.
	 */
	public int flags;
	public boolean ready_ = false;
	public boolean active = true;
	/**
	 * Filled by setEntitiesForMap from mainIds in id order; update scans it for seat candidates.
	 */
	public Vector mainEntities = new Vector();
	public Vector subEntities = new Vector();
	/**
	 * Creature ids read by load; they stay unresolved until setEntitiesForMap runs.
	 */
	private int[] mainIds;
	private int[] subIds;
	private GameState game;
	private UiManager ui;
	public Vector sortedNodes;
	public int mapVariant;
	/**
	 * Recomputed by update each tick; isHighlighted returns false whenever it is false.
	 */
	private boolean hasTargets;
	/**
	 * Indexes into game.commonChips; groundType chooses which one renderObjects draws on empty or
	 * off-grid tiles.
	 */
	public static int[] groundTileIds = { 17, 11, 32, 1, 0 };
	public static int groundType = 0;
	public static String[] labels = { "\u6728", "\u8349\u576a", "\u5efa\u7269", "\u9053\uff11", "\u9053\uff12" };
	/**
	 * Static scratch list of {cellIndex, distance} pairs, so it is shared by every StageMap.
	 */
	private static Vector entityCandidates = new Vector();
	/**
	 * Passed to MathUtil.ratio and complementRatio as the scale of one step in buildPathData.
	 */
	public static int maxDistance = 800;
	/**
	 * Set in parseMapData to the flat screen position of the last flag-8 prop, plus (34, 8).
	 * update measures creature screen positions against it.
	 */
	public int[] cursorPos = new int[2];
	/**
	 * Up to three creature ids chosen by update; -1 means the slot has no choice.
	 */
	public int[] bestEntityIds = new int[3];
	private Vector freeCells = new Vector();
	public static final String[] suffixes = { "_a", "_b", "_c", "_d", "_e", "_f", "_g", "_h", "_i", "_j", "_k", "_l", "_m" };
	/**
	 * {minCol, minRow, maxCol, maxRow} of the tile window, written by updateViewBounds. The values
	 * can lie outside the grid, so callers clip them.
	 */
	public static int[] drawBounds = new int[4];
	private int[] pos = new int[2];
	private int[] devicePos = new int[2];
	private int[] candRect = new int[2];
	private int[] candRect0 = new int[2];
	private int[] candRect2 = new int[2];
	private int[] candRect3 = new int[2];
	/**
	 * Built by buildPathData(0) from the guest entrance chain; alternatePoints and alternateSteps
	 * come from buildPathData(1) and the guest cashier chain.
	 */
	public Vector pathPoints = new Vector();
	public Vector pathSteps = new Vector();
	public Vector alternatePoints = new Vector();
	public Vector alternateSteps = new Vector();
	/**
	 * The four screen corners of the view; tileSizes receives the grid cell under each corner.
	 */
	private static int[][] _offsetTable = new int[4][2];
	public static int[][] tileSizes = new int[4][2];
	public Vector pointsBuffer = new Vector();
	private Vector nodeBuffer = new Vector();
	/**
	 * The same array is returned by every pickCellNodes call, so a caller must copy it before
	 * calling again.
	 */
	private GraphNode[] pairBuffer = new GraphNode[2];
	private RestaurantGame resources;
	/**
	 * Rebuilt at the end of parseMapData with one row per entry of game.changeChips.
	 */
	public static int[][] tmpTable;
	/**
	 * Both are -1 until parseMapData reads them.
	 */
	public int colCount = -1;
	public int rowCount = -1;
	
	/** Per store slot, the shortest and longest stay at a table in minutes (-1: none yet). */
	public static int[] minTimes = { -1, -1, -1 };
	public static int[] maxTimes = { -1, -1, -1 };
	/** How many creatures a waiting line holds (Creature.tryAssignSeat turns away those past it). */
	public static int offsetY = 100;

	/**
	 * The four numbers that follow the node ids in the map file; extentB is stored negated.
	 */
	public int extentA;
	public int extentB;
	public int extentC;
	public int extentD;

	/**
	 * Scans the node's edges in order and returns the first neighbour whose edge bits include
	 * STATE_QUEUED and whose IDX_ID differs from prev. Comparing against prev keeps buildPathData
	 * from turning straight back. Returns null when no edge qualifies.
	 */
	private static GraphNode findNextNode(GraphNode node, GraphNode prev) {
		for (int i = 0; i < node.edgeCosts.size(); i++) {
			int[] conn = (int[]) node.edgeCosts.elementAt(i);
			if (BitFlags.has(conn[0], GraphNode.STATE_QUEUED)) {
				GraphNode next = (GraphNode) node.neighbors.elementAt(i);
				if (prev == null || next.data[GraphNode.IDX_ID] != prev.data[GraphNode.IDX_ID])
					return next;
			}
		}
		return null;
	}

	/**
	 * Wraps time by the row's last threshold, then returns the index of the first threshold above
	 * it. Example for row 1 {8,14,20,26}: time 30 gives 30%26=4, so slot 0; time 15 gives slot 2.
	 * A negative time stays negative after % and also gives 0.
	 */
	public static int timeSlot(int table, int time) {
		time %= tableParam[table][tableParam[table].length - 1];
		for (int i = 0; i < tableParam[table].length; i++) {
			if (time < tableParam[table][i]) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Takes the game, UI and restaurant singletons; the map data itself is only filled in later by
	 * load or parseMapData.
	 */
	public StageMap(int mapId) {
		this.mapId = mapId;
		game = GameState.getInstance();
		ui = UiManager.getInstance();
		sortedNodes = new Vector();
		resources = RestaurantGame.getInstance();
	}

	public StageMap() {}

	/**
	 * Puts the pointer and each cell in the same units: tile times CELL_SIZE plus sub-offset. A
	 * cell's sub-offset is position[4] split into x = mod CELL_SIZE and y = div CELL_SIZE. Its
	 * rectangle is widened by extra, half of it on each side. Each hit is stored with its distance
	 * to the rectangle centre, the hits are sorted, and the nearest index is returned, or -1 when
	 * nothing is hit.
	 */
	private int findNearestCell(int extra) {
		IsoCamera camera = game.projection;
		if (entityCandidates.size() > 0)
			entityCandidates.removeAllElements();

		int pointerX = camera.tileCell[0] * GraphNode.CELL_SIZE + camera.tileOffset[0];
		int pointerY = camera.tileCell[1] * GraphNode.CELL_SIZE + camera.tileOffset[1];

		for (int i = 0; i < cells.length; i++) {
			Combatant cell = cells[i];
			int cx = cell.position[2] * GraphNode.CELL_SIZE + cell.position[4] % GraphNode.CELL_SIZE - extra / 2;
			int cy = cell.position[3] * GraphNode.CELL_SIZE + cell.position[4] / GraphNode.CELL_SIZE - extra / 2;
			// The footprint size comes from sizeScale chosen by the cell's orientation in
			// position[5], in whole cells.
			int w = (Combatant.sizeScale[cell.position[5]][0] * GraphNode.CELL_SIZE) + extra;
			int h = (Combatant.sizeScale[cell.position[5]][1] * GraphNode.CELL_SIZE) + extra;

			boolean hit = pointerX >= cx && pointerX <= cx + w - 1
					&& pointerY >= cy && pointerY <= cy + h - 1;
			if (hit) {
				// 計算距離
				float dist = (float) Math.sqrt((pointerX + 0 - ((cx + (w / 2)))) * (pointerX + 0 - ((cx + (w / 2)))) + (pointerY + 0 - ((cy + (h / 2)))) * (pointerY + 0 - ((cy + (h / 2)))));
				entityCandidates.addElement(new float[] { i, dist });
			}
		}

		// 按距離排序（冒泡）
		for (int i = 0; i < entityCandidates.size() - 1; i++) {
			for (int j = entityCandidates.size() - 1; j > i; j--) {
				float[] a = (float[]) entityCandidates.elementAt(i);
				float[] b = (float[]) entityCandidates.elementAt(j);
				if (b[1] < a[1]) {
					entityCandidates.setElementAt(b, i);
					entityCandidates.setElementAt(a, j);
				}
			}
		}
		// After the sort, element 0 holds the smallest distance.
		return entityCandidates.size() > 0 ? (int) ((float[]) entityCandidates.elementAt(0))[0] : -1;
	}

	/**
	 * Starts at the first node of the chosen kind and follows the single chain of STATE_QUEUED
	 * edges. For each edge it stores {start, end, per-step vector} and {step count, start id, end
	 * id}. The lists for the chosen type are cleared first. There must be at least one source
	 * node, or elementAt throws.
	 */
	private void buildPathData(int type) {
		Vector srcNodes = null;
		Vector destPoints = null;
		Vector destSteps = null;
		if (type == 0) {
			if (pathPoints.size() > 0)
				pathPoints.removeAllElements();
			if (pathSteps.size() > 0)
				pathSteps.removeAllElements();
			srcNodes = nodesOfKind(GraphNode.KIND_GUEST_ENTRANCE, false);
			destPoints = pathPoints;
			destSteps = pathSteps;
		} else if (type == 1) {
			if (alternatePoints.size() > 0)
				alternatePoints.removeAllElements();
			if (alternateSteps.size() > 0)
				alternateSteps.removeAllElements();
			srcNodes = nodesOfKind(GraphNode.KIND_GUEST_CASHIER, false);
			destPoints = alternatePoints;
			destSteps = alternateSteps;
		}

		GraphNode prev = (GraphNode) srcNodes.elementAt(0);
		GraphNode curr = findNextNode(prev, null);
		if (prev == null) System.out.println("■Map.java setProcesstionData() ps_node == null");
		if (prev == null) System.out.println("■Map.java setProcesstionData() p1 == null");
		if (curr == null) System.out.println("■Map.java setProcesstionData() p2 == null");

		// delta only holds the absolute offsets of the current edge; a new p0, p1 and dir are made
		// for each edge, because the stored arrays keep references to them.
		Vector3 delta = new Vector3();
		do {
			Vector3 p0 = new Vector3(), p1 = new Vector3(), dir = new Vector3();
			IsoCamera.gridToWorld(mapId, prev.data[GraphNode.IDX_X], prev.data[GraphNode.IDX_Y], prev.data[GraphNode.IDX_COL], p0);
			IsoCamera.gridToWorld(mapId, curr.data[GraphNode.IDX_X], curr.data[GraphNode.IDX_Y], curr.data[GraphNode.IDX_COL], p1);
			delta.x = Math.abs(p1.x - p0.x);
			delta.z = Math.abs(p1.z - p0.z);
			dir.x = MathUtil.ratio(delta.x, delta.z, maxDistance);
			dir.z = MathUtil.complementRatio(delta.x, delta.z, maxDistance);
			// The ratios are taken from absolute deltas, so the signs are restored here to match
			// the direction of travel.
			if (p1.x < p0.x) dir.x *= -1.0F;
			if (p1.z < p0.z) dir.z *= -1.0F;
			destPoints.addElement(new Vector3[] { p0, p1, dir });
			// The step count is the larger of the x and z counts. Example: dx=-1600 with
			// dir.x=-400 gives 4, and dz=300 with dir.z=150 gives 2, so 4 is stored. An axis with
			// a zero step counts as 1.
			int steps = 1, stepsZ = 1;
			if (dir.x != 0.0F) steps = (int) ((p1.x - p0.x) / dir.x);
			if (dir.z != 0.0F) stepsZ = (int) ((p1.z - p0.z) / dir.z);
			if (steps < 0) steps *= -1;
			if (stepsZ < 0) stepsZ *= -1;
			if (steps < stepsZ) steps = stepsZ;
			destSteps.addElement(new int[] { steps, prev.data[GraphNode.IDX_ID], curr.data[GraphNode.IDX_ID] });
			GraphNode next = findNextNode(curr, prev);
			if (next == null) break;
			prev = curr;
			curr = next;
		} while (true);
	}

	/**
	 * Zoom is a percentage, so the half-size in world units is half the screen times 100/zoom.
	 * Example: width 480 at zoom 200 gives halfW = 240*100/200 = 120. The corners run top-left,
	 * top-right, bottom-right, bottom-left, with y growing upward.
	 */
	private void updateViewBounds() {
		ButtonRenderer renderer = ButtonRenderer.getInstance();
		int halfW = (((renderer.getScreenWidth() / 2) * 100) / game.viewport.zoomLevel);
		int halfH = (((renderer.getScreenHeight() / 2) * 100) / game.viewport.zoomLevel);
		_offsetTable[0][0] = (int) IsoCamera.focus.x - halfW;
		_offsetTable[0][1] = (int) IsoCamera.focus.y + halfH;
		_offsetTable[1][0] = (int) IsoCamera.focus.x + halfW;
		_offsetTable[1][1] = (int) IsoCamera.focus.y + halfH;
		_offsetTable[2][0] = (int) IsoCamera.focus.x + halfW;
		_offsetTable[2][1] = (int) IsoCamera.focus.y - halfH;
		_offsetTable[3][0] = (int) IsoCamera.focus.x - halfW;
		_offsetTable[3][1] = (int) IsoCamera.focus.y - halfH;
		int floorId = game.getActiveSlot();
		for (int i = 0; i < _offsetTable.length; i++) {
			IsoCamera.screenToGrid(floorId, _offsetTable[i], tileSizes[i]);
		}
		// Columns come from corners 0 and 2 and rows from corners 1 and 3. They are then widened
		// by 1 at the low ends, by 2 columns and by 3 rows at the high ends.
		drawBounds[0] = tileSizes[0][0];
		drawBounds[1] = tileSizes[1][1];
		drawBounds[2] = tileSizes[2][0];
		drawBounds[3] = tileSizes[3][1];
		drawBounds[0]--;
		drawBounds[1]--;
		drawBounds[2] += 2;
		drawBounds[3] += 3;
	}

	/**
	 * Collects nodes of either kind and always shuffles them, by swapping each slot with a random
	 * one. The returned vector is the shared nodeBuffer, which the next call to this or
	 * nodesOfKind refills.
	 */
	public final Vector nodesOfKinds(int nodeKind, int otherKind) {
		if (nodeBuffer.size() > 0)
			nodeBuffer.removeAllElements();
		for (int i = 0; i < nodes.length; i++) {
			GraphNode n = nodes[i];
			if (n.data[GraphNode.IDX_LINK] == nodeKind)
				nodeBuffer.addElement(n);
			else if (n.data[GraphNode.IDX_LINK] == otherKind)
				nodeBuffer.addElement(n);
		}
		for (int i = 0; i < nodeBuffer.size(); i++) {
			GraphNode a = (GraphNode) nodeBuffer.elementAt(i);
			int j = MathUtil.randomIndex(nodeBuffer.size());
			if (j != i) {
				nodeBuffer.setElementAt(nodeBuffer.elementAt(j), i);
				nodeBuffer.setElementAt(a, j);
			}
		}
		return nodeBuffer;
	}

	/**
	 * Same buffer rules as nodesOfKinds; the order stays as in nodes unless shuffle is set.
	 */
	public final Vector nodesOfKind(int type, boolean shuffle) {
		if (nodeBuffer.size() > 0)
			nodeBuffer.removeAllElements();
		for (int i = 0; i < nodes.length; i++) {
			GraphNode n = nodes[i];
			if (n.data[GraphNode.IDX_LINK] == type)
				nodeBuffer.addElement(n);
		}
		if (shuffle) {
			for (int i = 0; i < nodeBuffer.size(); i++) {
				GraphNode a = (GraphNode) nodeBuffer.elementAt(i);
				int j = MathUtil.randomIndex(nodeBuffer.size());
				if (j == i) continue;
				nodeBuffer.setElementAt(nodeBuffer.elementAt(j), i);
				nodeBuffer.setElementAt(a, j);
			}
		}
		return nodeBuffer;
	}

	public final void update() {
		// hasTargets starts true, and any of the checks below can clear it.
		hasTargets = true;
		for (int i = 0; i < bestEntityIds.length; i++)
			bestEntityIds[i] = -1;
		
		if (mainEntities.size() != 0) {
			if (freeCells.size() > 0)
				freeCells.removeAllElements();
			// A cell counts as free when it has equipment and state 0.
			for (int i = 0; i < cells.length; i++) {
				if (cells[i].equipment != null && cells[i].state == 0)
					freeCells.addElement(cells[i]);
			}
			// each slot takes the first main entity whose group fits into a free cell
			for (int i = 0; i < bestEntityIds.length; i++) {
				boolean failed = false;
				for (int j = 0; j < mainEntities.size(); j++) {
					Creature c = (Creature) mainEntities.elementAt(j);
					int needed;
					// Party members other than the leader are skipped. A leader needs a seat for
					// itself plus one per member, so a leader with 3 members needs a cell whose
					// equipment width is at least 4.
					if (c.parent != null) {
						if (c.id == c.parent.partyLeader.id) {
							needed = 1 + c.parent.partyMembers.length;
						} else continue;
					} else
						needed = 1;
					for (int k = 0; k < freeCells.size(); k++) {
						if (needed <= ((Combatant) freeCells.elementAt(k)).equipment.width) {
							bestEntityIds[i] = c.id;
							// Despite its name, failed is set when a fitting cell is found, and it
							// ends the scan for this slot.
							failed = true;
							break;
						}
					}
					if (failed == true) {
						break;
					}
				}
			}
		}
		if (bestEntityIds[0] == -1 && bestEntityIds[1] == -1 && bestEntityIds[2] == -1)
			hasTargets = false;
		
		if (!game.viewport.isActive())
			hasTargets = false;
		// Flag bit 4 suppresses highlighting even when targets were found.
		if (BitFlags.has(flags, 4)) {
			hasTargets = false;
		}
		for (int k = 0; k < cells.length; k++) {
			Combatant cell = cells[k];
			int ix = mapId;
			cell.tick();
		}
		// While rising or at its peak, timerA climbs and is held at fadeDuration. A creature with
		// flag 2 that is not busy, has action other than 999 and is within Manhattan distance 45
		// of cursorPos moves the state to falling. While the viewport is inactive, creatures more
		// than 15 px above cursorPos are ignored for this.
		if (state == STATE_RISING || state == STATE_PEAK) {
			timerA++;
			if (timerA >= fadeDuration) {
				timerA = fadeDuration;
				state = STATE_PEAK;
			}
			boolean skip = game.viewport.isActive();
			Vector creatures = game.seatManager.getCreatures(mapId);
			for (int k = 0; k < creatures.size(); k++) {
				Creature c = (Creature) creatures.elementAt(k);
				if (c.busy != 0 || c.action == 999 || !BitFlags.has(c.flags, 2) || Math.abs(cursorPos[0] - c.screenPos[0]) + Math.abs(cursorPos[1] - c.screenPos[1]) >= 45 || (!skip && c.screenPos[1] < (cursorPos[1] - 15))) {
					continue;
				}
				state = STATE_FALLING;
				break;
			}
		}
		// Falling counts timerA down to 0 and then idles; idle waits 14 ticks before rising again.
		// With fadeDuration 6, one full cycle after a trigger is 6 down, 14 idle and 6 up.
		if (state == STATE_FALLING) {
			timerA--;
			if (timerA <= 0) {
				timerA = 0;
				idleTimer = 0;
				state = STATE_IDLE;
			}
		} else if (state == STATE_IDLE) {
			idleTimer++;
			if (idleTimer >= 14) {
				state = STATE_RISING;
			}
		}
		// Bit 1 is rebuilt every tick, so it only reflects creatures present now.
		flags = BitFlags.clear(flags, 1);
		Vector creatures = game.seatManager.getCreatures(mapId);
		for (int k = 0; k < creatures.size(); k++) {
			Creature c = (Creature) creatures.elementAt(k);
			if (BitFlags.has(c.flags, 32)) {
				flags = BitFlags.set(flags, 1);
				break;
			}
		}
		int size;
		// This runs once per night: it needs bit 2 clear, and setting bit 2 below stops it from
		// repeating. size counts the variant-1 creatures seen so far and is passed to leave, so
		// each departure gets a running count. Creatures with action 33 are counted but not sent.
		if (!BitFlags.has(flags, 2) && !BitFlags.has(flags, 1) && !game.viewport.isActive() && !game.viewport.isDaytime()) {
			creatures = game.seatManager.getWaiting(mapId);
			size = 0;
			for (int k = 0; k < creatures.size(); k++) {
				Creature c = (Creature) creatures.elementAt(k);
				if (c.variant == 1)
					size++;
				if (c.action == 33) continue;
				c.leave(size);
			}
			flags = BitFlags.set(flags, 2);
			if (mapId == game.getActiveSlot())
				SoundPlayer.getInstance().playSoundEffect(11);
			// Kind-4 events are removed while iterating backward, so a removal does not skip the
			// next record.
			for (int k = pathEvents.size() - 1; k >= 0; k--) {
				int kind = ((int[]) pathEvents.elementAt(k))[0];
				if (kind == 4)
					pathEvents.removeElementAt(k);
			}
		}
		// When daytime returns after the night sweep, waiting creatures other than those with
		// action 34 are sent in, and bit 2 is cleared so the next night sweeps again.
		if (!BitFlags.has(flags, 2) || !game.viewport.isDaytime()) {
			;
		} else {
			creatures = game.seatManager.getWaiting(mapId);
			for (int k = 0; k < creatures.size(); k++) {
				Creature c = (Creature) creatures.elementAt(k);
				int ee = c.variant;
				if (c.action == 34)
					continue;
				c.enter();
			}
			flags = BitFlags.clear(flags, 2);
		}
		// In the evening each solo creature or party leader clears its queue. It then targets the
		// nearest entry node, with the second nearest as its current target, and switches to state
		// 9.
		if (game.viewport.isEvening() && mainEntities.size() > 0) {
			for (int k = 0; k < mainEntities.size(); k++) {
				Creature c = (Creature) mainEntities.elementAt(k);
				if (c.parent != null && c.parent.partyLeader.id != c.id)
					continue;
				c.clearQueue();
				// nodesOfKind refills the shared buffer for each creature, so the removals below
				// do not carry over from one creature to the next.
				Vector entryNodes = nodesOfKind(GraphNode.KIND_ENTRY, false);
				for (int m = 0; entryNodes.size() != 0 && m < entryNodes.size();) {
					GraphNode entryNode = (GraphNode) entryNodes.elementAt(m);
					// Entry nodes whose id is 1 are skipped; removal keeps m unchanged so the
					// element that shifted into place is still checked.
					if (entryNode.id == 1) {
						entryNodes.removeElement(entryNode);
						continue;
					}
					// Only the z term is scaled by 100, so the stored distance weights depth far
					// more than sideways offset; it is used only to order the entry nodes below.
					entryNode.distance = (int) ((entryNode.location.x - c.worldPosition.x) * (entryNode.location.x - c.worldPosition.x) + (entryNode.location.z - c.worldPosition.z) * (entryNode.location.z - c.worldPosition.z) * 100.0F);
					m++;
				}
				for (int m = 0; m < entryNodes.size() - 1; m++) {
					for (int j = entryNodes.size() - 1; j > m; j--) {
						GraphNode a = (GraphNode) entryNodes.elementAt(m);
						GraphNode b = (GraphNode) entryNodes.elementAt(j);
						if (b.distance < a.distance) {
							entryNodes.setElementAt(b, m);
							entryNodes.setElementAt(a, j);
						}
					}
				}
				c.lastTarget = (GraphNode) entryNodes.elementAt(0);
				// Needs at least two entry nodes left after those with id 1 are removed; with fewer,
				// elementAt throws.
				c.currentTarget = (GraphNode) entryNodes.elementAt(1);
				c.setState(9);
				// Each creature, and each party member, has an eventChances[7]-in-2000 chance of
				// event 7 after a delay of 10 to 29 ticks. The delay is re-rolled after each use.
				int l = MathUtil.randomIndex(20) + 10;
				if (MathUtil.randomIndex(2000) < Creature.eventChances[7]) {
					c.attackAt(l, 7, MathUtil.randomIndex(Creature.textTable[7].length));
					l = MathUtil.randomIndex(20) + 10;
				}
				if (c.parent == null)
					continue;
				for (int m = 0; m < c.parent.partyMembers.length; m++) {
					if (MathUtil.randomIndex(2000) < Creature.eventChances[7]) {
						c.parent.partyMembers[m].attackAt(l, 7, MathUtil.randomIndex(Creature.textTable[7].length));
						l = MathUtil.randomIndex(20) + 10;
					}
				}
			}
		}
		// Every pathEvents counter grows by one per tick and is pinned at 1000 once the hour
		// reaches nightStartHour, which hides kind-1 markers.
		int hour = game.viewport.getTime() / 6;
		for (int k = 0; k < pathEvents.size(); k++) {
			int[] a = (int[]) pathEvents.elementAt(k);
			a[3] = a[3] + 1;
			if (hour >= GameForm.nightStartHour)
				a[3] = 1000;
		}
	}

	/**
	 * Resolves the saved ids into creatures of the given map, keeping id order. Ids with no
	 * matching creature are dropped. mainIds and subIds must already have been read by load. Each
	 * cell then selects its unit for the map.
	 */
	public final void setEntitiesForMap(int mapId) {
		Vector entities = game.seatManager.getCreatures(mapId);
		int j, k;
		if (mainEntities.size() > 0)
			mainEntities.removeAllElements();
		if (subEntities.size() > 0)
			subEntities.removeAllElements();
		for (j = 0; j < mainIds.length; j++) {
			for (k = 0; k < entities.size(); k++) {
				Creature c = (Creature) entities.elementAt(k);
				if (mainIds[j] == c.id) {
					mainEntities.addElement(c);
					break;
				}
			}
		}
		for (j = 0; j < subIds.length; j++) {
			for (k = 0; k < entities.size(); k++) {
				Creature c = (Creature) entities.elementAt(k);
				if (subIds[j] == c.id) {
					subEntities.addElement(c);
					break;
				}
			}
		}
		for (k = 0; k < cells.length; k++) {
			cells[k].selectUnit(mapId);
		}
	}

	/**
	 * Stores a route of Integer node ids in the lane chosen by its first node's kind: lanes 0 to 4
	 * in mode 0, lanes 6 to 9 in other modes. KIND_MOVE in a non-zero mode records nothing. A
	 * route needs at least two ids, and it is dropped if a stored route already has the same first
	 * and last ids. Example: after {3,7,9} is stored, a later [3,5,9] is rejected.
	 */
	public final void recordPathHistory(int nodeKind, Vector nodes, int mode) {
		Vector pathList = null;
		if (mode == 0) {
			if (nodeKind == GraphNode.KIND_ENTRY)
				pathList = laneQueues[0];
			else if (nodeKind == GraphNode.KIND_PASSAGE)
				pathList = laneQueues[0];
			else if (nodeKind == GraphNode.KIND_GUEST_ENTRANCE)
				pathList = laneQueues[1];
			else if (nodeKind == GraphNode.KIND_GUEST_CASHIER)
				pathList = laneQueues[2];
			else if (nodeKind == GraphNode.KIND_COUNTER)
				pathList = laneQueues[3];
			else if (nodeKind == GraphNode.KIND_MOVE)
				pathList = laneQueues[4];
		} else if (nodeKind == GraphNode.KIND_MOVE) {
			;
		} else if (nodeKind == GraphNode.KIND_CLERK_CASHIER) {
			pathList = laneQueues[6];
		} else if (nodeKind == GraphNode.KIND_DINING_TABLE) {
			pathList = laneQueues[7];
		} else if (nodeKind == GraphNode.KIND_CLERK_RETURN) {
			pathList = laneQueues[8];
		} else if (nodeKind == GraphNode.KIND_AUTO_DOOR)
			pathList = laneQueues[9];

		if (pathList != null) {
			// The oldest entry is dropped before the duplicate check, even when the new route is
			// then rejected, so a lane holds at most 201 routes.
			if (pathList.size() > 200)
				pathList.removeElementAt(0);
			if (nodes.size() - 1 > 0) {
				int firstId = (Integer) nodes.elementAt(0);
				int lastId = (Integer) nodes.elementAt(nodes.size() - 1);
				for (int k = 0; k < pathList.size(); k++) {
					int[] rec = (int[]) pathList.elementAt(k);
					if (rec[0] == firstId && rec[rec.length - 1] == lastId)
						return;
				}
				int[] record = new int[nodes.size()];
				for (int k = 0; k < nodes.size(); k++)
					record[k] = (Integer) nodes.elementAt(k);
				pathList.addElement(record);
			}
		}
	}

	/**
	 * Reads the map id and loads the map text named by the store's title for its current extendNum
	 * plus ".gmap" from the archive. It parses that text, then reads the saved state in the same
	 * order save writes it.
	 */
	public final void load(InputStream in) throws IOException {
		int i;
		this.mapId = DataIo.readInt(in);
		StoreState store = resources.restaurants[mapId];
		byte[] data = SaveStore.load(1, 4);
		ResourceArchive d = new ResourceArchive(data);
		String f = store.titles[store.extendNum] + ".gmap";
		byte[] arr = DataIo.readAll(d.open(f));

		// Parsing comes first because parseMapData resets timerA and state, and it creates cells,
		// which the saved values below must then overwrite.
		parseMapData(new String(arr), store);
		this.mapVariant = DataIo.readInt(in);
		i = DataIo.readInt(in);
		mainIds = new int[i];
		for (int j = 0; j < i; j++)
			mainIds[j] = DataIo.readShort(in);
		i = DataIo.readInt(in);
		subIds = new int[i];
		for (int j = 0; j < i; j++)
			subIds[j] = DataIo.readShort(in);
		timerA = DataIo.readInt(in);
		idleTimer = DataIo.readInt(in);
		state = DataIo.readInt(in);
		flags = DataIo.readInt(in);
		for (int j = 0; j < cells.length; j++)
			cells[j].read(in);
	}

	/**
	 * Ids are written as shorts, so an id above 32767 wraps when cast. The cells must have the
	 * same count and order when they are read back.
	 */
	public final void save(OutputStream out) throws IOException {
		DataIo.writeInt(out, mapId);
		DataIo.writeInt(out, mapVariant);
		DataIo.writeInt(out, mainEntities.size());
		for (int i = 0; i < mainEntities.size(); i++) {
			DataIo.writeShort(out, (short) ((Creature) mainEntities.elementAt(i)).id);
		}
		DataIo.writeInt(out, subEntities.size());
		for (int i = 0; i < subEntities.size(); i++) {
			DataIo.writeShort(out, (short) ((Creature) subEntities.elementAt(i)).id);
		}
		DataIo.writeInt(out, timerA);
		DataIo.writeInt(out, idleTimer);
		DataIo.writeInt(out, state);
		DataIo.writeInt(out, flags);
		int i;
		for (i = 0; i < cells.length; i++)
			cells[i].write(out, mapId);
	}

	/**
	 * The text has column count, row count and a row-major list of slot values. A final comma line
	 * then holds the node count, and per node its IDX_ROW data values, its edge count, (neighbour
	 * index, edge bits) pairs and its flags. Next come the cells, then per node an id and a parent
	 * index, then four extents. A parse error is printed and swallowed, and the derivation steps
	 * below still run on what was built.
	 */
	public final void parseMapData(String data, StoreState store) {
		String[] lines = TextUtils.split(data, "\n", true, false);
		int index;
		try {
			String[] tokens;
			index = 0;
			colCount = Integer.parseInt(lines[index++]);
			rowCount = Integer.parseInt(lines[index++]);
			tokens = TextUtils.split(lines[index++], ",", true, false);
			grid = new Placement[rowCount][colCount];
			for (int i = 0; i < rowCount; i++) {
				for (int j = 0; j < colCount; j++) {
					grid[i][j] = new Placement();
					int v = Integer.parseInt(tokens[i * colCount + j]);
					if (v == -1)
						grid[i][j].selectSlot(-1);
					else
						grid[i][j].selectSlot(v);
				}
			}
			tokens = TextUtils.split(lines[index++], ",", true, false);
			// Token 0 is the node count, so the node data starts at token 1.
			int c = 1;
			nodes = new GraphNode[Integer.parseInt(tokens[0])];
			// All nodes are created before any are read, so an edge can point to a later node.
			for (int i = 0; i < nodes.length; i++)
				nodes[i] = new GraphNode();
			for (int i = 0; i < nodes.length; i++) {
				for (int j = 0; j < GraphNode.IDX_ROW; j++, c++)
					nodes[i].data[j] = Integer.parseInt(tokens[c]);
				int conn = Integer.parseInt(tokens[c++]);
				for (int j = 0; j < conn; j++) {
					int nid = Integer.parseInt(tokens[c++]);
					int cost = Integer.parseInt(tokens[c++]);
					nodes[i].neighbors.addElement(nodes[nid]);
					nodes[i].edgeCosts.addElement(new int[] { cost, 0 });
				}
				nodes[i].flags = Integer.parseInt(tokens[c++]);
			}
			cells = new Combatant[Integer.parseInt(tokens[c++])];
			for (int i = 0; i < cells.length; i++) {
				Combatant cell = new Combatant();
				cells[i] = cell;

				// 解析cell数据
				for (int j = 0; j < 6; j++, c++) {
					cell.position[j] = Integer.parseInt(tokens[c]);
				}
				cell.spriteId = i;
				int groupId = Integer.parseInt(tokens[c++]);
				// The group node and every groups node get this cell as owner; later openList uses
				// those groups to drop owned nodes.
				cell.group = nodes[groupId];
				nodes[groupId].owner = cell;

				// 解析groups数组
				int groupCount = Integer.parseInt(tokens[c++]);
				cell.groups = new GraphNode[groupCount];
				for (int j = 0; j < groupCount; j++, c++) {
					int nodeId = Integer.parseInt(tokens[c]);
					cell.groups[j] = nodes[nodeId];
					nodes[nodeId].owner = cell;
				}
			}
			for (int i = 0; i < nodes.length; i++) {
				nodes[i].id = Integer.parseInt(tokens[c++]);
				int pid = Integer.parseInt(tokens[c++]);
				if (pid != -1)
					nodes[i].parent = nodes[pid];
			}
			this.extentA = Integer.parseInt(tokens[c++]);
			this.extentB = -Integer.parseInt(tokens[c++]);
			this.extentC = Integer.parseInt(tokens[c++]);
			this.extentD = Integer.parseInt(tokens[c++]);
			for (int i = 0; i < nodes.length; i++) {
				for (int j = 0; j < nodes[i].neighbors.size(); j++) {
					GraphNode next = (GraphNode) nodes[i].neighbors.elementAt(j);
					// Edge length is the Manhattan distance plus 1, cut to 90% (integer) when the
					// edge bits include STATE_IDLE. Example: a distance of 9 gives 10, cut to 9.
					// conn[0] keeps the bits and conn[1] the length.
					int d = GraphNode.manhattanDistance(nodes[i], next) + 1;
					int[] conn = (int[]) nodes[i].edgeCosts.elementAt(j);
					if (BitFlags.has(conn[0], GraphNode.STATE_IDLE))
						d = d * 9 / 10;
					conn[1] = d;
				}
			}
			// Screen and world positions are cached per node so later code need not re-project
			// them.
			for (int i = 0; i < nodes.length; i++) {
				IsoCamera.gridToScreen(mapId, nodes[i].data[GraphNode.IDX_X], nodes[i].data[GraphNode.IDX_Y], nodes[i].data[GraphNode.IDX_COL], nodes[i].position);
				IsoCamera.gridToWorld(mapId, nodes[i].data[GraphNode.IDX_X], nodes[i].data[GraphNode.IDX_Y], nodes[i].data[GraphNode.IDX_COL], nodes[i].location);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The path finder is handed the map only after the graph, owners and lengths are in place.
		PathFinder pathFinder = PathFinder.getInstance();
		pathFinder.loadNodes(this);
		Vector3 vec3a = new Vector3();
		Vector3 vec3c = new Vector3();
		IsoCamera.gridToWorld(mapId, 0, 0, 0, vec3a);
		IsoCamera.gridToWorld(mapId, 1, 1, 0, vec3c);
		cellWidth = (int) (vec3c.x - vec3a.x);
		cellHeight = (int) (vec3c.z - vec3a.z);
		int k;
		UnitData[] facilities;
		UnitData flagA = null, flagB = null;
		// In this case at least eight cells are needed. flagB is the last facility with flag 2 and
		// flagA the last with flag 4; cells 4 to 7 receive them only at the given orientations.
		if (BitFlags.has(store.flags, 1) && store.extendNum == 0) {
			for (k = 0; k < (facilities = game.facilities).length; k++) {
				if (BitFlags.has(facilities[k].flags, 2))
					flagB = facilities[k];
				if (BitFlags.has(facilities[k].flags, 4))
					flagA = facilities[k];
			}
			if (cells[4].position[5] == 1) {
				cells[4].setEquipment(flagA);
				
			}
			if (cells[5].position[5] == 0) {
				cells[5].setEquipment(flagB);
			}
			if (cells[6].position[5] == 0) {
				cells[6].setEquipment(flagB);
			}
			if (cells[7].position[5] == 0) {
				cells[7].setEquipment(flagB);
			}
		}
		buildPathData(0);
		buildPathData(1);
		// Scans row-major, so the last flag-8 prop on the grid decides cursorPos.
		for (int a = 0; a < grid.length; a++) {
			for (int b = 0; b < grid[a].length; b++) {
				Equipment prop = grid[a][b].getPosition();
				if (prop != null && BitFlags.has(prop.flags, 8)) {
					IsoCamera.gridToScreenFlat(mapId, b, a, cursorPos);
					cursorPos[0] += 34;
					cursorPos[1] += 8;
				}
			}
		}
		if (openList.size() > 0)
			openList.removeAllElements();
		// Shortest routes from the counter: first the KIND_MOVE nodes are gathered, nodes owned by
		// cells are removed, and distances are reset to unreached.
		for (int i = 0; i < nodes.length; i++) {
			GraphNode nd = nodes[i];
			if (nd.data[GraphNode.IDX_LINK] == GraphNode.KIND_MOVE)
				openList.addElement(nd);
		}
		for (int i = 0; i < cells.length; i++) {
			GraphNode grpList[] = cells[i].groups;
			for (int g = 0; g < grpList.length; g++) {
				openList.removeElement(grpList[g]);
			}
		}
		for (int i = 0; i < openList.size(); i++) {
			GraphNode n = (GraphNode) openList.elementAt(i);
			n.distance = Integer.MAX_VALUE;
			n.visited = false;
		}
		Vector startVec = nodesOfKind(GraphNode.KIND_COUNTER, false);
		// Needs at least one KIND_COUNTER node. All neighbours of the first one start at distance
		// 0, including any that lie outside openList.
		GraphNode start = (GraphNode) startVec.elementAt(0);
		for (int p = 0; p < start.neighbors.size(); p++) {
			GraphNode tnode = (GraphNode) start.neighbors.elementAt(p);
			tnode.distance = 0;
			tnode.weight = 0;
		}
		// shortest distances over the free table nodes, starting at the kitchen's neighbours
		while (true) {
			// Picks the unvisited node with the smallest distance by a linear scan, which is O(n²)
			// overall. Only nodes in openList are ever picked, though neighbours outside it can
			// still have their distance lowered.
			int d = Integer.MAX_VALUE, nodeIdx = -1;
			for (int j = 0; j < openList.size(); j++) {
				GraphNode n = (GraphNode) openList.elementAt(j);
				if (!n.visited && n.distance < d) {
					d = n.distance;
					nodeIdx = j;
				}
			}
			if (nodeIdx == -1) break;
			GraphNode cur = (GraphNode) openList.elementAt(nodeIdx);
			if (cur == null) break;
			cur.visited = true;
			for (int j = 0; j < cur.neighbors.size(); j++) {
				int[] conn = (int[]) cur.edgeCosts.elementAt(j);
				// Only edges carrying the ROUTE_DEFAULT bit are relaxed; previous links back
				// toward the counter.
				if ((GraphNode.ROUTE_DEFAULT & conn[0]) != 0) {
					GraphNode nb = (GraphNode) cur.neighbors.elementAt(j);
					int cd = cur.distance + conn[1];
					if (cd < nb.distance) {
						nb.distance = cd;
						nb.weight = cd;
						nb.previous = cur;
					}
				}
			}
		}
		// Sorted by weight so that openList runs from nearest to farthest.
		for (int i = 0; i < openList.size() - 1; i++) {
			for (int j = openList.size() - 1; j > i; j--) {
				GraphNode a = (GraphNode) openList.elementAt(i);
				GraphNode b = (GraphNode) openList.elementAt(j);
				if (b.weight < a.weight) {
					openList.setElementAt(b, i);
					openList.setElementAt(a, j);
				}
			}
		}
		// Unreached nodes are removed while iterating backward, so removals do not skip entries.
		for (int i = openList.size() - 1; i >= 0; i--) {
			GraphNode n = (GraphNode) openList.elementAt(i);
			if (n.distance == Integer.MAX_VALUE)
				openList.removeElement(n);
		}
		
		int rows = grid.length;
		int cols = grid[0].length;
		this.pointCaches = new Vector[6];
		this.pointIndexes = new Vector[6];
		this.pathEvents = new Vector<int[]>();
		for (int i = 0; i < pointCaches.length; i++) {
			pointCaches[i] = new Vector();
			pointIndexes[i] = new Vector();
		}
		// Each prop without flag 2 maps its flags 128 through 4096 to kinds 0 through 5. Every
		// kind it has gets a world point projected from the tile's flat screen position.
		for (int r = 0; r < rows; r++) {
			for (int b = 0; b < cols; b++) {
				Equipment prop = grid[r][b].getPosition();
				if (prop == null || prop.hasFlag(2))
					continue;
				int kinds = 0;
				if (prop.hasFlag(128))
					kinds = BitFlags.set(0, 1);
				if (prop.hasFlag(256))
					kinds = BitFlags.set(kinds, 2);
				if (prop.hasFlag(512))
					kinds = BitFlags.set(kinds, 4);
				if (prop.hasFlag(1024))
					kinds = BitFlags.set(kinds, 8);
				if (prop.hasFlag(2048))
					kinds = BitFlags.set(kinds, 16);
				if (prop.hasFlag(4096))
					kinds = BitFlags.set(kinds, 32);
				if (kinds == 0)
					continue;
				Vector3 vec = null;
				for (int j = 0; j < 6; j++) {
					if (BitFlags.has(kinds, 1 << j)) {
						vec = new Vector3();
						IsoCamera.gridToScreenFlat(mapId, b, r, pos);
						IsoCamera.screenToWorld(pos, vec);
						this.pointCaches[j].addElement(vec);
						pointIndexes[j].addElement(new Integer(r * cols + b));
						// ix is the new point's position in its list. Kind-0 events start their
						// counter at 0 and kind-1 events at 1000, which starts them hidden.
						if (j == 0) {
							int ix = this.pointCaches[j].indexOf(vec);
							pathEvents.addElement(new int[] { 0, ix, r * cols + b, 0 });
						} else if (j == 1) {
							int ix = this.pointCaches[j].indexOf(vec);
							pathEvents.addElement(new int[] { 1, ix, r * cols + b, 1000 });
						}
					}
				}
			}
		}
		// The kind-5 points are sorted by x from largest to smallest, and renderObjects uses
		// element 0, the point with the largest x.
		for (int i = 0; i < pointCaches[5].size() - 1; i++) {
			for (int j = pointCaches[5].size() - 1; j > i; j--) {
				Vector3 a = (Vector3) pointCaches[5].elementAt(i);
				Vector3 b = (Vector3) pointCaches[5].elementAt(j);
				if (b.x > a.x) {
					pointCaches[5].setElementAt(b, i);
					pointCaches[5].setElementAt(a, j);
					// The grid indexes in pointIndexes[5] move with their points.
					Object gridIndex = pointIndexes[5].elementAt(i);
					pointIndexes[5].setElementAt(pointIndexes[5].elementAt(j), i);
					pointIndexes[5].setElementAt(gridIndex, j);
				}
			}
		}
		cellDrawOffsets = new int[rowCount][colCount][2];
		cellDrawSizes = new int[rowCount][colCount][2];
		for (int r = 0; r < rowCount; r++) {
			for (int b = 0; b < colCount; b++) {
				IsoCamera.gridToScreenFlat(mapId, b, r, cellDrawOffsets[r][b]);
				cellDrawOffsets[r][b][0] -= 30;
				cellDrawOffsets[r][b][1] += 15;
				Equipment prop = grid[r][b].getPosition();
				if (prop == null || prop.hasFlag(2)) continue;
				// The tile height is the icon height plus 20, with a minimum of 60. Example: an
				// icon of 100 gives h=120, so the sizes are -(60-29)=-31 and 60; an icon of 30 is
				// raised to 60, giving -1 and 30.
				int h = prop.getIcon().getHeight() + 20;
				if (h < 60)
					h = 60;
				cellDrawSizes[r][b][0] = -((h / 2) - 29);
				cellDrawSizes[r][b][1] = h / 2;
			}
		}
		// Marks the map as parsed and starts the timer at its peak in the idle state. The route
		// lanes are recreated, so stored routes do not survive a reparse.
		ready_ = true;
		timerA = fadeDuration;
		state = STATE_IDLE;
		this.laneQueues = new Vector[10];
		for (int i = 0; i < laneQueues.length; i++)
			laneQueues[i] = new Vector();
		tmpTable = new int[game.changeChips.length][2];
	}

	/**
	 * Fills the view with a day or night colour, then draws each tile in the window whose prop has
	 * flag 2 (drawn as the prop itself) or a next item (drawn as that item). The screen y is used
	 * as the sort key. Cell selections are drawn last.
	 */
	public final void render(Canvas g) {
		StoreState store = resources.restaurants[mapId];
		if (store == null)
			return;
		g.setColor(game.viewport.isDaytime() ? Canvas.rgb(128, 210, 255) : Canvas.rgb(60, 60, 60));
		g.fillRect(GameForm.originX, GameForm.topBarHeight, GameForm.viewWidth, GameForm.viewHeight);
		boolean alwaysUsable = !game.viewport.isActive();
		// hasCreature is true only when no solo creature or party leader has flag 32.
		boolean hasCreature = !hasBlockingEntity();
		boolean open = BitFlags.has(flags, 4);
		int hour = game.getPeriodIndex();
		updateViewBounds();
		for (int r = drawBounds[1]; r <= drawBounds[3]; r++) {
			for (int b = drawBounds[0]; b <= drawBounds[2]; b++) {
				if (r >= 0 && r < grid.length && b >= 0
						&& b < grid[0].length) {
					Equipment prop = grid[r][b].position;
					if (prop != null) {
						Equipment slotProp = prop.getNext();
						if (prop.hasFlag(2) || slotProp != null) {
							IsoCamera.pixelToViewport(cellDrawOffsets[r][b], devicePos);
							if (IsoCamera.isInViewport(devicePos[0] + 30, devicePos[1] + 15, 30, 15)) {
								boolean hovered = false;
								if (prop.hasFlag(2)) {
									hovered = game.viewport.checkHighlight(prop,
											alwaysUsable, hasCreature,
											open);
									game.queueDrawCommand(3, prop.itemId + prop.kind * 100, devicePos[1], prop.getPower(store, hour), prop.iconIndex, 0, devicePos[0], devicePos[1], hovered, 0);
								} else {
									hovered = game.viewport.checkHighlight(
											slotProp, alwaysUsable,
											hasCreature, open);
									game.queueDrawCommand(3, slotProp.itemId + slotProp.kind * 100, devicePos[1], slotProp.getPower(store, hour), slotProp.iconIndex, 0, devicePos[0], devicePos[1], hovered, 0);
								}
							}
						}
					}
				}
			}
		}
		for (int k = 0; k < cells.length; k++) {
			cells[k].drawSelection();
		}
	}

	/**
	 * v holds the strip sizes at the top, right, bottom and left edges. Only tiles whose 60x29 box
	 * overlaps a non-zero strip are queued. When all four are zero, only the cells draw.
	 */
	public final void renderHighlight(int[] v) {
		StoreState store = resources.restaurants[mapId];
		if (store == null)
			return;
		boolean alwaysUsable = !game.viewport.isActive();
		boolean hasCreature = !hasBlockingEntity();
		boolean open = BitFlags.has(flags, 4);
		int hour = game.getPeriodIndex();
		if (v[0] != 0 || v[1] != 0 || v[2] != 0 || v[3] != 0) {
			updateViewBounds();
			for (int r = drawBounds[1]; r <= drawBounds[3]; r++) {
				for (int b = drawBounds[0]; b <= drawBounds[2]; b++) {
					if (r >= 0 && r < grid.length && b >= 0 && b < grid[0].length) {
						Equipment prop = grid[r][b].position;
						if (prop != null) {
							Equipment slotProp = prop.getNext();
							if (prop.hasFlag(2) || slotProp != null) {
								boolean hovered = false;
								IsoCamera.gridToScreenFlat(mapId, b, r, pos);
								IsoCamera.pixelToViewport(pos, devicePos);
								devicePos[0] -= 30;
								devicePos[1] -= 15;
								if (v[0] != 0 && MathUtil.overlaps(devicePos[0], devicePos[1], 60, 29, GameForm.originX, GameForm.topBarHeight, GameForm.viewWidth, v[0], false))
									hovered = true;
								if (v[1] != 0 && !hovered) {
									if (MathUtil.overlaps(devicePos[0], devicePos[1], 60, 29, GameForm.viewWidth - v[1], GameForm.topBarHeight, v[1], GameForm.viewHeight, false))
										hovered = true;
									if (MathUtil.overlaps(devicePos[0], devicePos[1], 60, 29, GameForm.originX, GameForm.topBarHeight, v[3], GameForm.viewHeight, false))
										hovered = true;
								}
								if (v[2] != 0 && !hovered) {
									if (MathUtil.overlaps(devicePos[0], devicePos[1], 60, 29, GameForm.originX, GameForm.topBarHeight + GameForm.viewHeight - v[2], GameForm.viewWidth, v[2], false))
										hovered = true;
								}
								if (v[3] != 0 && !hovered) {
									if (MathUtil.overlaps(devicePos[0], devicePos[1], 60, 29, GameForm.originX, GameForm.topBarHeight, v[3], GameForm.viewHeight, false))
										hovered = true;
								}
								if (hovered == true) {
									if (prop.hasFlag(2)) {
										hovered = game.viewport.checkHighlight(prop,
												alwaysUsable, hasCreature,
												open);
										game.queueDrawCommand(3, prop.itemId + prop.kind * 100, devicePos[1], prop.getPower(store, hour), prop.iconIndex, 0, devicePos[0], devicePos[1], hovered, 0);
									} else {
										hovered = game.viewport.checkHighlight(
												slotProp, alwaysUsable,
												hasCreature, open);
										game.queueDrawCommand(3, slotProp.itemId + slotProp.kind * 100, devicePos[1], slotProp.getPower(store, hour), slotProp.iconIndex, 0, devicePos[0], devicePos[1], hovered, 0);
									}
								}
							}
						}
					}
				}
			}
		}
		for (int k = 0; k < cells.length; k++) {
			cells[k].drawAtPosition(v);
		}
	}

	/**
	 * nodeId 1 picks groups 0 and 1, and nodeId 0 picks groups 2 and 3; nodeType (0 or 1) says
	 * which slot gets the first of the pair. Both orientation branches do the same thing. Example:
	 * nodeType 1 with nodeId 0 gives {groups[3], groups[2]}. Any other nodeId returns the buffer
	 * unchanged from the previous call.
	 */
	public final GraphNode[] pickCellNodes(Combatant cell, int nodeType, int nodeId) {
		if (cell.position[5] == 0) {
			if (nodeId == 1) {
				pairBuffer[nodeType] = cell.groups[0];
				pairBuffer[1 - nodeType] = cell.groups[1];
			} else if (nodeId == 0) {
				pairBuffer[nodeType] = cell.groups[2];
				pairBuffer[1 - nodeType] = cell.groups[3];
			}
		} else if (nodeId == 1) {
			pairBuffer[nodeType] = cell.groups[0];
			pairBuffer[1 - nodeType] = cell.groups[1];
		} else if (nodeId == 0) {
			pairBuffer[nodeType] = cell.groups[2];
			pairBuffer[1 - nodeType] = cell.groups[3];
		}
		return pairBuffer;
	}

	/**
	 * Chooses a lane by the source node's kind and the mode, and returns the first stored route
	 * whose first and last ids match src and dst. Returns null when there is no such route or no
	 * lane.
	 */
	public final int[] findPathRecord(GraphNode src, GraphNode dst, int mode) {
		int i, srcKind = src.data[GraphNode.IDX_LINK];
		Vector q = null;
		if (mode == 0) {
			if (srcKind == GraphNode.KIND_ENTRY)
				q = laneQueues[0];
			else if (srcKind == GraphNode.KIND_PASSAGE)
				q = laneQueues[0];
			else if (srcKind == GraphNode.KIND_GUEST_ENTRANCE)
				q = laneQueues[1];
			else if (srcKind == GraphNode.KIND_GUEST_CASHIER)
				q = laneQueues[2];
			else if (srcKind == GraphNode.KIND_COUNTER)
				q = laneQueues[3];
			else if (srcKind == GraphNode.KIND_MOVE)
				q = laneQueues[4];
		} else if (srcKind == GraphNode.KIND_MOVE) {
			;
		} else if (srcKind == GraphNode.KIND_CLERK_CASHIER) {
			q = laneQueues[6];
		} else if (srcKind == GraphNode.KIND_DINING_TABLE) {
			q = laneQueues[7];
		} else if (srcKind == GraphNode.KIND_CLERK_RETURN) {
			q = laneQueues[8];
		} else if (mapId == GraphNode.KIND_AUTO_DOOR) {
			q = laneQueues[9];
		}
		if (q != null) {
			for (i = 0; i < q.size(); i++) {
				int[] rec = (int[]) q.elementAt(i);
				if (rec[0] != src.data[GraphNode.IDX_ID] || rec[rec.length - 1] != dst.data[GraphNode.IDX_ID]) {
					continue;
				}
				return rec;
			}
			return null;
		}
		return null;
	}

	/**
	 * Matches data[IDX_ID], not the id field read near the end of the map file, and returns null
	 * when nothing matches.
	 */
	public final GraphNode nodeById(int id) {
		for (int i = 0; i < nodes.length; i++) {
			GraphNode n = nodes[i];
			if (n.data[GraphNode.IDX_ID] == id) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Draws every tile in the window except flag-2 props, which render handles. Empty and off-grid
	 * tiles get the ground chip. Props also get overlays chosen by their flag bits: seated dishes,
	 * sliding doors, chairs and event markers.
	 */
	public final void renderObjects() {
		int i;
		int mv = grid.length;
		int nv = grid[0].length;
		updateViewBounds();
		StoreState store = resources.restaurants[mapId];
		if (store == null)
			return;
		boolean alwaysUsable = !game.viewport.isActive();
		boolean hasCreature = !hasBlockingEntity();
		boolean open = BitFlags.has(flags, 4);
		int hour = game.getPeriodIndex();
		int canvasSize = IsoCamera.viewportTop + IsoCamera.viewportBottom;
		for (int r = drawBounds[1]; r <= drawBounds[3]; r++) {
			for (int b = drawBounds[0]; b <= drawBounds[2]; b++) {
				Placement slot = null;
				boolean empty = false, hovered = false;
				Equipment prop;
				if (r >= 0 && r < mv && b >= 0 && b < nv) {
					slot = grid[r][b];
					prop = slot.position;
					if (prop == null) {
						empty = true;
					} else if (prop.hasFlag(2))
						continue;
				} else {
					prop = null;
					empty = true;
				}
				if (empty) {
					int cellX = b;
					int cellY = r;
					// Ground tiles off the grid have no cached offset, so their position is
					// computed directly: x = (col-row)*30-30 and depth = 15*(rowCount-col-row)+15.
					// Example: col 2, row 1, rowCount 10 gives depth 120. canvasSize then flips y.
					int depth = -cellX * 15 - cellY * 15 + rowCount * 15 * 2 / 2 + 15;
					devicePos[0] = cellX * 30 - cellY * 30 - 30 + IsoCamera.viewCenterX - (int) IsoCamera.focus.x;
					devicePos[1] = canvasSize - (depth + IsoCamera.viewCenterY - (int) IsoCamera.focus.y);
					if (IsoCamera.isInViewport(devicePos[0] + 30, devicePos[1] + 15, 30, 55)) {
						Equipment a = game.commonChips[groundTileIds[groundType]];
						int offset = a.speed;
						hovered = game.viewport.checkHighlight(a, alwaysUsable, hasCreature, open);
						game.queueDrawCommand(3, a.itemId + a.kind * 100, offset + devicePos[1], a.getPower(store, hour), a.iconIndex, 0, devicePos[0], devicePos[1], hovered, 0);
					}
				} else {
					devicePos[0] = cellDrawOffsets[r][b][0] + IsoCamera.viewCenterX - (int) IsoCamera.focus.x;
					devicePos[1] = canvasSize - (cellDrawOffsets[r][b][1] + IsoCamera.viewCenterY - (int) IsoCamera.focus.y);
					if (IsoCamera.isInViewport(devicePos[0] + 30, devicePos[1] + cellDrawSizes[r][b][0], 30, cellDrawSizes[r][b][1])) {
						// The prop's speed value is added to the screen y to form its sort key.
						int offset = prop.speed;
						hovered = game.viewport.checkHighlight(prop, alwaysUsable, hasCreature, open);
						game.queueDrawCommand(3, prop.itemId + prop.kind * 100, offset + devicePos[1], prop.getPower(store, hour), prop.iconIndex, 0, devicePos[0], devicePos[1], hovered, 0);
						if (prop.flags != 0) {
							if (BitFlags.has(prop.flags, 4)) {
								int sdd = 0;
								Vector seats = game.seatManager.getBuffs(mapId);
								int taken = 0;
								for (int idx = 0; idx < seats.size(); idx++) {
									int[] seat = (int[]) seats.elementAt(idx);
									if (seat[1] == 5) {
										boolean hovering = false;
										// Each buff of type 5 tries slot seat[0]%3 and then up to
										// two following slots; if all three are taken, the dish
										// loop stops. Example: seat[0]=4 picks slot 1, or slot 2
										// when 1 is taken. A dish in slot z is drawn 8z px to the
										// right and moved up by one plus four pixels per slot.
										int z = seat[0] % 3;
										if (BitFlags.has(taken, 1 << z)) {
											z++;
											z %= 3;
										} else {
											hovering = true;
										}
										if (hovering == false && BitFlags.has(taken, 1 << z)) {
											z++;
											z %= 3;
										} else {
											hovering = true;
										}
										if (hovering == false && BitFlags.has(taken, 1 << z)) {
											break;
										}
										taken = BitFlags.set(taken, 1 << z);
										int yy = offset + devicePos[1];
										sdd = z * 1;
										yy += 4 - sdd;
										int xx = 4 + z * 8;
										game.queueDrawCommand(14, game.menuDishes[seat[3]].itemId, yy, 1, 1, 0, devicePos[0] + 5 + xx, devicePos[1] - 4 + 8
												- z * 4, hovered, 0);
									}
								}
							} else if (BitFlags.has(prop.flags, 8)) {
								int[] bb;
								// With flag bit 4 the overlay stays at its end offset; otherwise
								// it slides between the two pixelOffsets rows as timerA moves.
								if (BitFlags.has(flags, 4)) {
									bb = pixelOffsets[1];
									game.queueDrawCommand(5, 0, offset + devicePos[1] - 1, 0, 20, 0, devicePos[0] + bb[0], devicePos[1] - bb[1], true, 0);
								} else {
									int slideX = MathUtil.interpolateClampedInt(timerA, 0, fadeDuration, pixelOffsets[0][0], pixelOffsets[1][0], true);
									int slideY = MathUtil.interpolateClampedInt(timerA, 0, fadeDuration, pixelOffsets[0][1], pixelOffsets[1][1], true);
									game.queueDrawCommand(5, 0, offset + devicePos[1] - 1, 0, 19, 0, devicePos[0] + slideX, devicePos[1] - slideY, true, 0);
								}
								game.queueDrawCommand(3, prop.itemId + prop.kind * 100, offset + devicePos[1] + 14, prop.getPower(store, hour), prop.iconIndex, 1, devicePos[0], devicePos[1], hovered, 0);
							} else if (BitFlags.has(prop.flags, 16)) {
								if (BitFlags.has(flags, 4)) {
									int[] bb = pixelOffsets[3];
									game.queueDrawCommand(5, 0, offset + devicePos[1] - 1, 0, 20, 1, devicePos[0] + bb[0], devicePos[1] - bb[1], true, 0);
								} else {
									int slideX = MathUtil.interpolateClampedInt(timerA, 0, fadeDuration, pixelOffsets[2][0], pixelOffsets[3][0], true);
									int slideY = MathUtil.interpolateClampedInt(timerA, 0, fadeDuration, pixelOffsets[2][1], pixelOffsets[3][1], true);
									game.queueDrawCommand(5, 0, offset + devicePos[1] - 1, 0, 19, 0, devicePos[0] + slideX, devicePos[1] - slideY, true, 0);
								}
								game.queueDrawCommand(3, prop.itemId + prop.kind * 100, offset + devicePos[1] + 6, prop.getPower(store, hour), prop.iconIndex, 1, devicePos[0], devicePos[1], hovered, 0);
							} else if (BitFlags.has(prop.flags, 131072)) {
								game.queueDrawCommand(16, 0, offset + devicePos[1], 0, 0, 0, devicePos[0] + Placement.CHAIR_A[0][0], devicePos[1] + Placement.CHAIR_A[0][1], hovered, 0);
								game.queueDrawCommand(16, 0, offset + devicePos[1], 0, 0, 0, devicePos[0] + Placement.CHAIR_A[1][0], devicePos[1] + Placement.CHAIR_A[1][1], hovered, 0);
							} else if (BitFlags.has(prop.flags, 262144)) {
								game.queueDrawCommand(16, 0, offset + devicePos[1], 0, 0, 0, devicePos[0] + Placement.CHAIR_B[0][0], devicePos[1] + Placement.CHAIR_B[0][1], hovered, 0);
								game.queueDrawCommand(16, 0, offset + devicePos[1], 0, 0, 0, devicePos[0] + Placement.CHAIR_B[1][0], devicePos[1] + Placement.CHAIR_B[1][1], hovered, 0);
							} else if (BitFlags.has(prop.flags, 524288)) {
								game.queueDrawCommand(16, 0, offset + devicePos[1], 0, 0, 0, devicePos[0] + Placement.CHAIR_C[0][0], devicePos[1] + Placement.CHAIR_C[0][1], hovered, 0);
							}
							if (BitFlags.has(prop.flags, 128)) {
								for (i = 0; i < pathEvents.size(); i++) {
									int[] lastRec = (int[]) pathEvents.elementAt(i);
									// Only events of this kind whose grid index is this tile are
									// drawn, using the stored index into pointCaches.
									if (lastRec[0] == 0 && lastRec[2] == r * nv + b) {
										IsoCamera.projectWithOffset((Vector3) pointCaches[0].elementAt(lastRec[1]), devicePos);
										int sortY = devicePos[1] - 2;
										devicePos[0] = devicePos[0] + markerOffsets[0][0];
										devicePos[1] = devicePos[1] - markerOffsets[0][1];
										game.queueDrawCommand(15, 0, sortY, 57, 44, 0, devicePos[0] + Creature.staffOffsets[0], devicePos[1] + Creature.staffOffsets[1], hovered, 0);
									}
								}
							}
							if (BitFlags.has(prop.flags, 256)) {
								for (i = 0; i < pathEvents.size(); i++) {
									int[] lastRec = (int[]) pathEvents.elementAt(i);
									if (lastRec[0] == 1 && lastRec[2] == r * nv + b) {
										IsoCamera.projectWithOffset((Vector3) pointCaches[1].elementAt(lastRec[1]), devicePos);
										int sortY = devicePos[1] - 9;
										int visible = 1;
										if (lastRec[3] >= 1000)
											visible = 0;
										devicePos[0] = devicePos[0] + markerOffsets[1][0];
										devicePos[1] = devicePos[1] - markerOffsets[1][1];
										game.queueDrawCommand(15, 0, sortY, 58, 45, visible, devicePos[0] + Creature.orbOffsets[0], devicePos[1] + Creature.orbOffsets[1], hovered, 0);
									}
								}
							}
							if (BitFlags.has(prop.flags, 2048)) {
								for (i = 0; i < pathEvents.size(); i++) {
									int[] lastRec = (int[]) pathEvents.elementAt(i);
									if (lastRec[0] == 4 && lastRec[2] == r * nv + b) {
										IsoCamera.projectWithOffset((Vector3) pointCaches[4].elementAt(lastRec[1]), devicePos);
										int sortY = devicePos[1] + 1;
										int frame = lastRec[4];
										devicePos[0] = devicePos[0] + markerOffsets[4][0];
										devicePos[1] = devicePos[1] - markerOffsets[4][1];
										game.queueDrawCommand(6, 0, sortY, 62, 49, frame, devicePos[0] + Creature.eventMarkerOffset[0], devicePos[1] + Creature.eventMarkerOffset[1], hovered, 0);
									}
								}
							}
						}
					}
				}
			}
		}
		// Buffs of type 2 or 3 draw their dish at the largest-x kind-5 point, so at least one such
		// point must exist.
		Vector seats = game.seatManager.getBuffs(mapId);
		for (int idx = 0; idx < seats.size(); idx++) {
			int[] seat = (int[]) seats.elementAt(idx);
			if (seat[1] == 2 || seat[1] == 3) {
				IsoCamera.projectWithOffset((Vector3) pointCaches[5].elementAt(0), devicePos);
				int yy = devicePos[1] + 2;
				int xx = markerOffsets[5][0];
				game.queueDrawCommand(14, game.menuDishes[seat[3]].itemId, yy, 1, 1, 0, devicePos[0] + xx - 8, devicePos[1] + markerOffsets[5][1] - 18, false, 0);
			}
		}
	}

	/**
	 * cell[0] is the column and cell[1] the row; both bounds are inclusive.
	 */
	public final boolean isValidCell(int[] cell) {
		boolean v = true;
		if (cell[0] < 0 || cell[0] > grid[0].length - 1)
			v = false;
		else if (cell[1] < 0 || cell[1] > grid.length - 1)
			v = false;
		return v;
	}

	public final Combatant getCell(int index) {
		return cells[index];
	}

	/**
	 * The try wraps the whole loop, so one failing cell skips the remaining cells for that frame.
	 */
	public final void updateCells() {
		try {
			for (int x = 0; x < cells.length; x++) {
				cells[x].drawFrame();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final Vector getOpenList() {
		return openList;
	}

	public final boolean isHighlighted(int id) {
		// Gives false whenever update found no targets or cleared them, even for an id stored in
		// bestEntityIds.
		return this.hasTargets && (id == this.bestEntityIds[0] || id == this.bestEntityIds[1] || id == this.bestEntityIds[2]);
	}

	public final int findTargetCell() {
		int cellIndex = 0;
		// The picked cell is always reset to 0 here, before the search, whatever cell is found.
		game.viewport.selectedSlot = cellIndex;
		// An exact hit is tried first; the retry widens each cell by one unit on every side.
		cellIndex = findNearestCell(0);
		if (cellIndex == -1) {
			cellIndex = findNearestCell(2);
		}
		return cellIndex;
	}

	public final boolean hasBlockingEntity() {
		boolean v = false;
		Vector entities = game.seatManager.getCreatures(mapId);
		for (int k = 0; k < entities.size(); k++) {
			Creature c = (Creature) entities.elementAt(k);
			// Only solo creatures and party leaders are checked here, while update's flag bit 1
			// also counts party members.
			if (c.parent == null || c.parent.partyLeader.id == c.id) {
				if (BitFlags.has(c.flags, 32)) {
					v = true;
					break;
				}
			}
		}
		return v;
	}
}
