/*
 * Runs the unit simulation for each restaurant map slot. Each update() call turns buff records and
 * floor cell states into prioritized effect entries and drops the ones a clerk is already
 * handling. It hands the rest to the nearest fitting clerk, then spawns arriving customers and
 * parties and advances every unit. Route helpers join a unit's own route node to the map graph for
 * a single PathFinder search, then thin the path into straight runs before queuing moves. New
 * units take the smallest slot number unused in their list, readState and writeState stream the
 * four per-map lists in one fixed order, and refreshAll relinks units to their parties and maps.
 */
package app.calc;

import app.data.GameState;
import app.restaurant.BuildingData;
import app.restaurant.Farm;
import app.restaurant.QuestData;
import app.restaurant.RestaurantGame;
import app.restaurant.Skill;
import app.restaurant.StoreState;
import app.restaurant.UnitData;
import ralrarex.android.math.Vector3;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DataIo;
import app.shop.GameForm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Drives the per-map AI for up to three maps. Each array below is indexed by map slot, and every
 * slot always holds a Vector, even after reset() or clearGroup(). update() runs every map each
 * tick: it turns buffs and cell states into effect entries, hands those entries to idle
 * clerks, spawns incoming customers, and advances everything that is alive.
 */
public final class BattleAi {
	/**
	 * Timing totals in milliseconds. update() zeroes the four totals on each call, then adds one
	 * span per stage for every map, measured from startTime: elapsedTime covers building and
	 * assigning effects, queueTime the customer updates, scanTime the clerk updates and moveTime
	 * the party updates.
	 */
	public long startTime, elapsedTime, queueTime, scanTime, moveTime;
	/**
	 * Tick counter advanced once per update(); spawn timing tests remainders of it.
	 */
	private int tick;
	private final int mapWidth = 80, mapHeight = 80;
	/**
	 * Tuning shared by every instance. maxUnits caps the slot number of a single arrival or
	 * walk-through spawn, aiInterval sets the period of walk-through spawns, and no customer
	 * spawns unless aiMode is 1. When forceFallback is 1, fallbackSize replaces the arrival size
	 * from pickStrategy. healRate, burnRate and shieldRate scale effect priorities in tenths, and
	 * threshold is the base target percentage handed to bonusScaled.
	 */
	public static int maxUnits = 50, healthBase = 250, aiInterval = 25, aiMode = 1, fallbackSize = 4, forceFallback = 0, healRate = 10, burnRate = 150,
		shieldRate = 200, threshold = 80;
	/**
	 * All indexed by map slot. effects and idleClerks are scratch lists refilled on every
	 * update(). buffs holds int[4] records of {id, state, counter, extra value} as addBuff builds
	 * them. floorCustomers and floorClerks hold Creature objects, and floorParties holds Walker
	 * objects.
	 */
	public Vector[] effects = new Vector[3], idleClerks = new Vector[3], reserved = new Vector[3], queued = new Vector[3], buffs = new Vector[3],
		floorCustomers = new Vector[3], floorClerks = new Vector[3], floorParties = new Vector[3];
	/**
	 * Created lazily by getInstance().
	 */
	private static BattleAi instance;
	public GameState game;
	public UiManager uiManager;
	public RestaurantGame cityState;
	private final int cellSize = 68, maxPerRound = 5;
	/**
	 * Shared world-position buffer: each effect assignment writes its target position here just
	 * before sortByDistance reads it.
	 */
	private Vector3 scratchPoint = new Vector3();
	/**
	 * Returned by collectTargets. The same Vector is cleared and refilled on each call, so a
	 * caller's earlier result changes with the next call, until reset() swaps in a new Vector.
	 */
	private Vector reachableTargets = new Vector();
	/**
	 * Screen coordinates written by IsoCamera.worldToScreen in the scripted branch of
	 * resolveCombat.
	 */
	private int[] targetPos = new int[2];
	/**
	 * Per-bucket scratch for pickStrategy: bucket 0 for width 1, bucket 1 for width 2 and bucket 2
	 * for wider equipment.
	 */
	private int[] typeCounts = new int[3], hitCounts = new int[3], ratios = new int[3], deltas = new int[3];
	/**
	 * Last percentage per map slot and bucket from pickStrategy, -1 for a bucket with no equipment
	 * cells.
	 */
	private int[][] ratioTable = new int[3][3];

	/**
	 * Decides how many customers arrive together: 0 for none, 1 for one customer, 2 or more for a
	 * party. For each width bucket it compares the percentage of equipment cells matched by
	 * counted customer units with a target from bonusScaled(threshold, overlay alpha). Each
	 * shortfall becomes a weight, and one bucket is drawn at random. Example: cells {10, 4, 0},
	 * units {5, 1, 0}, ratios {50, 25, -1} and target 80 give weights {30, 55, 0}. A roll below 30
	 * returns 1, and any other roll returns 2.
	 */
	private int pickStrategy(int mapSlot, BuildingData var2) {
		int var3 = 0;
		StageMap var4 = GameState.getStageMaps()[mapSlot];
		Vector var5 = floorCustomers[mapSlot];
		// The cut-off falls from 90 toward 50 as startX goes from 0 to 100. When startY reaches
		// it, three kinds of cell are counted, width 1, width 2 and width 3 or more. Below it,
		// everything of width 2 or more counts as one kind, so the third count stays 0.
		int var6 = MathUtil.interpolateClampedInt(var2.startX, 0, 100, 90, 50, true);
		boolean var7;
		if (var2.startY >= var6) var7 = true; else var7 = false;
		int var11;
		// The counters are fields kept between calls, so they must be zeroed before counting.
		for (var11 = 0; var11 < typeCounts.length; var11++) {
			typeCounts[var11] = 0;
			hitCounts[var11] = 0;
			ratios[var11] = 0;
		}
		int var8;
		UnitData var9;
		if (var7 == true) {
			for (var8 = 0; var8 < var4.cells.length; var8++) if (var4.cells[var8].equipment != null) {
				var9 = var4.cells[var8].equipment;
				if (var9.width == 1) typeCounts[0]++; else if (var9.width == 2) typeCounts[1]++; else if (var9.width > 2) typeCounts[2]++;
			}
		} else if (var7 == false) for (var8 = 0; var8 < var4.cells.length; var8++) if (var4.cells[var8].equipment != null) {
			var9 = var4.cells[var8].equipment;
			if (var9.width == 1) typeCounts[0]++; else if (var9.width >= 2) typeCounts[1]++;
		}
		for (var8 = 0; var8 < var5.size(); var8++) {
			Creature var10 = (Creature) var5.elementAt(var8);
			// Units in action 999, which startRetreat sets, and units in action 9 are left out of
			// the counts.
			if (var10.action != 999 && var10.action != 9) {
				int var13;
				// Only the group leader counts for its group, so a group of several units adds 1,
				// not one per member. One party member means a two-unit group, which goes in
				// bucket 1. Larger parties go in bucket 2, and ungrouped units go in bucket 0.
				if (var10.parent != null) if (var10.frame != var10.parent.partyLeader.frame) continue; else if (var10.parent.partyMembers.length == 1) var13 = 1; else var13 = 2;
				else var13 = 0;
				hitCounts[var13]++;
			}
		}
		// Integer percentage per bucket: 3 units over 4 cells gives 75 and 5 over 3 gives 166, so
		// a ratio can pass 100.
		for (var11 = 0; var11 < 3; var11++) {
			if (typeCounts[var11] == 0) ratios[var11] = -1; else {
				int var12 = hitCounts[var11];
				ratios[var11] = var12 * 100 / typeCounts[var11];
			}
			ratioTable[mapSlot][var11] = ratios[var11];
		}

		// A bucket with no cells gets weight 0. The max with 0 also gives 0 to a bucket at or
		// above target, so only buckets below target can be drawn.
		for (var11 = 0; var11 < 3; var11++) if (typeCounts[var11] == 0) deltas[var11] = 0; else {
			int var14 = cityState.restaurants[mapSlot].bonusScaled(threshold, game.viewport.getOverlayAlpha());
			deltas[var11] = GameState.max(var14 - ratios[var11], 0);
		}
		// With every weight 0, the method returns 0 and no one arrives this time.
		var11 = deltas[0] + deltas[1] + deltas[2];
		if (var11 != 0) {
			int var15 = MathUtil.randomIndex(var11);
			// A roll in the third bucket takes the party size from randomIndex(3) + 2 rather than
			// a fixed size.
			if (var15 < deltas[0]) var3 = 1; else if (var15 < deltas[0] + deltas[1]) var3 = 2; else var3 = MathUtil.randomIndex(3) + 2;
		}
		return var3;
	}

	/**
	 * Lazily creates the shared instance. The constructor is public, so code that calls it
	 * directly gets a separate instance with its own lists.
	 */
	public static BattleAi getInstance() {
		if (instance == null) instance = new BattleAi();
		return instance;
	}

	/**
	 * Looks up the shared GameState, UiManager and RestaurantGame, then gives every map slot its
	 * own empty Vectors, the same set reset() builds.
	 */
	public BattleAi() {
		game = GameState.getInstance();
		uiManager = UiManager.getInstance();
		cityState = RestaurantGame.getInstance();
		int mapSlot;
		for (mapSlot = 0; mapSlot < 3; mapSlot++) {
			effects[mapSlot] = new Vector();
			idleClerks[mapSlot] = new Vector();
			reserved[mapSlot] = new Vector();
			queued[mapSlot] = new Vector();
			buffs[mapSlot] = new Vector();
		}
		for (mapSlot = 0; mapSlot < 3; mapSlot++) {
			floorCustomers[mapSlot] = new Vector();
			floorClerks[mapSlot] = new Vector();
			floorParties[mapSlot] = new Vector();
		}
	}

	/**
	 * Stores each idle clerk's squared distance to var2 on the x-z plane in distanceSq, then sorts
	 * idleClerks[mapSlot] so the farthest comes first and the nearest last. Callers scan the list
	 * from its end, so the nearest fitting clerk is tried first. Example: a clerk 3 units off in x
	 * and 4 in z gets 25.
	 */
	private void sortByDistance(int mapSlot, Vector3 var2) {
		Vector var3 = idleClerks[mapSlot];
		int var4;
		for (var4 = 0; var4 < var3.size(); var4++) {
			Creature var5 = (Creature) var3.elementAt(var4);
			// The float sum is truncated to int, and y plays no part.
			var5.distanceSq = (int) ((var2.x - var5.worldPosition.x) * (var2.x - var5.worldPosition.x)
				+ (var2.z - var5.worldPosition.z) * (var2.z - var5.worldPosition.z));
		}
		// Exchange sort: after pass var4, position var4 holds the largest distance left in var4 to
		// the end, so the list ends in descending order.
		for (var4 = 0; var4 < var3.size() - 1; var4++) for (int var7 = var3.size() - 1; var7 > var4; var7--) {
			Creature var6 = (Creature) var3.elementAt(var4);
			Creature var8 = (Creature) var3.elementAt(var7);
			if (var8.distanceSq > var6.distanceSq) {
				var3.setElementAt(var8, var4);
				var3.setElementAt(var6, var7);
			}
		}
	}

	/**
	 * Draws only when flag bit 1 is clear, with the frame that computeDamage derives from the
	 * unit's current frame.
	 */
	public static void drawUnit(Canvas var0, Creature var1, int var2, int var3) {
		if (!BitFlags.has(var1.flags, 1)) var1.draw(var0, var2, var3, var1.computeDamage(var1.getFrame()));
	}

	/**
	 * Same as drawUnitFrameAnimated with requirement row 0 and fallback 0.
	 */
	public static void drawUnitFrame(Canvas var0, Creature var1, int var2, int var3, int var4, int var5, int var6, int var7, boolean var8, QuestData var9) {
		drawUnitFrameAnimated(var0, var1, var2, var3, var4, var5, var6, var7, var8, var9, 0, 0);
	}

	/**
	 * Same as drawUnitFrameAnimated with requirement row var10 and fallback 0.
	 */
	public static void drawUnitFrameScaled(Canvas var0, Creature var1, int var2, int var3, int var4, int var5, int var6, int var7, boolean var8,
		QuestData var9, int var10) {
		drawUnitFrameAnimated(var0, var1, var2, var3, var4, var5, var6, var7, var8, var9, var10, 0);
	}

	/**
	 * Sets var1 to side 1, heading var6 and variant var7, takes flag bit 2 from var8, and draws it
	 * with a frame computed from three stats and pose var5. With a cook index var4, the stats come
	 * from that cook's training stats and stage. With var4 of -1, they come from row var10 of
	 * quest var9. The third stat comes from that same source only when its own flag is set (bit 4
	 * for variant 1, bit 2 otherwise). Otherwise it comes from the clerkJobs table, the rare row
	 * for variant 1 and the qualified row for the rest.
	 */
	public static void drawUnitFrameAnimated(Canvas var0, Creature var1, int var2, int var3, int var4, int var5, int var6, int var7, boolean var8,
		QuestData var9, int var10, int var11) {
		GameState var12 = GameState.getInstance();
		int var13 = 0;
		int var14 = 0;
		// Pose 13 is kept only for variant 1. Any other variant is drawn in pose 0 with flag bit 2
		// cleared, overriding var8.
		if (var5 == 13 && var7 != 1) {
			var5 = 0;
			var8 = false;
		}
		var1.heading = var6;
		var1.side = 1;
		var1.variant = var7;
		if (var8) var1.flags = BitFlags.set(var1.flags, 2); else var1.flags = BitFlags.clear(var1.flags, 2);
		int var15;
		if (var4 != -1) {
			// Cook var4 must exist and have a current job, since its job flags pick the third
			// stat.
			Farm var16 = GameState.getInstance().cooks[var4];
			int var17 = 0;
			if (var7 == 1) {
				if (BitFlags.has(var16.currentJob.flags, 4)) var17 = 1;
			} else if (BitFlags.has(var16.currentJob.flags, 2)) var17 = 1;
			var13 = var16.trainingStats[0];
			var14 = var16.trainingStats[1];
			var15 = var17 == 1 ? var16.trainingStats[2]
				: (var7 == 1 ? var12.clerkJobs[QuestData.rareIndex].requirements[var16.stage][2]
					: var12.clerkJobs[QuestData.qualifiedIndex].requirements[var16.stage][2]);
			// When the cook's own flag is not set and the job has flag 8 or 16, the cook's
			// fallbackValue replaces the second stat.
			if (var17 == 0 && (BitFlags.has(var16.currentJob.flags, 8) || BitFlags.has(var16.currentJob.flags, 16))) var14 = var16.fallbackValue;
		} else {
			int var17 = 0;
			if (var7 == 1) {
				if (BitFlags.has(var9.flags, 4)) var17 = 1;
			} else if (BitFlags.has(var9.flags, 2)) var17 = 1;
			var13 = var9.requirements[var10][0];
			var14 = var9.requirements[var10][1];
			// A second requirement of -1 means the caller's var11 is used, and that is 0 for both
			// shorter overloads.
			if (var14 == -1) var14 = var11;
			var15 = var17 == 1 ? var9.requirements[var10][2]
				: (var7 == 1 ? var12.clerkJobs[QuestData.rareIndex].requirements[var10][2]
					: var12.clerkJobs[QuestData.qualifiedIndex].requirements[var10][2]);
		}
		int var18 = var1.computeFrame(var13, var14, var15, var5);
		var1.draw(var0, var2, var3, var18);
	}

	/**
	 * Sets var1 to side 0 and variant 0, takes flag bit 2 from var7, and draws it with a frame
	 * built from the guest type's first cost and first gain, with -1 in place of the first stat.
	 */
	public static void drawUnitBasic(Canvas var0, Creature var1, int var2, int var3, int var4, int var5, int var6, boolean var7) {
		int var8 = 0;
		int var9 = 0;
		var1.heading = var6;
		var1.side = 0;
		var1.variant = 0;
		if (var7) var1.flags = BitFlags.set(var1.flags, 2); else var1.flags = BitFlags.clear(var1.flags, 2);
		// If there is no job index, this falls back to job 0. That makes guestTypes[0] required for
		// drawing.
		if (var4 != -1) {
			BuildingData var10 = GameState.getInstance().guestTypes[var4];
			var8 = var10.costs[0];
			var9 = var10.gains[0];
		} else {
			BuildingData var12 = GameState.getInstance().guestTypes[0];
			var8 = var12.costs[0];
			var9 = var12.gains[0];
		}
		int var11 = var1.computeFrame(-1, var8, var9, var5);
		var1.draw(var0, var2, var3, var11);
	}

	/**
	 * Searches a route for var1 from its own route node to goal var2, fills var1.pathNodes, and
	 * returns whether a route was found. The route node is joined to the map only for this call:
	 * edges to lastTarget and currentTarget are added, the node is appended to sortedNodes, and
	 * all of it is taken off after the search. A null goal skips the search and gives false. Any
	 * exception prints its trace and gives false, and the removal steps after the throwing call do
	 * not run then.
	 */
	public static boolean tryMove(StageMap var0, Creature var1, GraphNode var2, int var3) {
		boolean var4 = false;
		try {
			// Old entries are dropped so pathNodes holds only this search's result.
			if (var1.pathNodes.size() > 0) var1.pathNodes.removeAllElements();
			// When both targets are one node, a single edge is added so the route node gets no
			// duplicate neighbor.
			if (var1.lastTarget.equals(var1.currentTarget)) {
				var1.route.neighbors.addElement(var1.lastTarget);
				// Each edge record is {route kind, Manhattan distance from the route node}, added
				// right after its neighbor so both lists share indexes.
				var1.route.edgeCosts
					.addElement(new int[] {GraphNode.ROUTE_DEFAULT, GraphNode.manhattanDistance(var1.route, var1.lastTarget)});
			} else {
				var1.route.neighbors.addElement(var1.lastTarget);
				var1.route.edgeCosts
					.addElement(new int[] {GraphNode.ROUTE_DEFAULT, GraphNode.manhattanDistance(var1.route, var1.lastTarget)});
				var1.route.neighbors.addElement(var1.currentTarget);
				var1.route.edgeCosts
					.addElement(new int[] {GraphNode.ROUTE_DEFAULT, GraphNode.manhattanDistance(var1.route, var1.currentTarget)});
			}
			PathFinder.getInstance();
			// The route node is appended last so that after the search it can be taken off by
			// position from the end.
			var0.sortedNodes.addElement(var1.route);
			var4 = var2 == null ? false : PathFinder.findRoute(var0, var1.route, var2, var1.pathNodes, var3, var1);
			// Emptying both edge lists leaves the route node with no links before the next call
			// adds new ones.
			var1.route.neighbors.removeAllElements();
			var1.route.edgeCosts.removeAllElements();
			var0.sortedNodes.removeElementAt(var0.sortedNodes.size() - 1);
		} catch (Exception var6) {
			var6.printStackTrace();
			var4 = false;
		}
		return var4;
	}

	/**
	 * Starts a walk-through customer. It appears at a random point on the edge from an entry or
	 * passage node to that node's parent, and it routes to a different entry or passage node.
	 * Action 999 keeps it out of pickStrategy's counts. The map needs at least one such node,
	 * since the start node's parent is read.
	 */
	private void startRetreat(StageMap var1, Creature steeredUnit) {
		GraphNode var3 = null;
		steeredUnit.action = 999;
		steeredUnit.flags = BitFlags.set(steeredUnit.flags, 2);
		steeredUnit.moveCount = 0;
		Vector var6 = var1.nodesOfKinds(GraphNode.KIND_ENTRY, GraphNode.KIND_PASSAGE);
		GraphNode entryNode = null;
		int var4;
		GraphNode var7;
		for (var4 = 0; var4 < var6.size(); var4++) {
			entryNode = (GraphNode) var6.elementAt(var4);
			// If every node has id 1, the last one examined is used anyway. An empty list would
			// leave entryNode null.
			if (entryNode.id != 1) break;
		}
		var7 = entryNode.parent;
		steeredUnit.lastTarget = entryNode;
		steeredUnit.currentTarget = entryNode;
		// A percentage from randomIndex(101) for the place along the edge: 0 is the entry node,
		// 100 its parent, and 25 a quarter of the way toward the parent.
		steeredUnit.cachedIndex = MathUtil.randomIndex(101);
		steeredUnit.worldPosition.x = MathUtil.interpolateClamped(steeredUnit.cachedIndex, 0.0F, 100.0F, entryNode.location.x, var7.location.x, true);
		steeredUnit.worldPosition.z = MathUtil.interpolateClamped(steeredUnit.cachedIndex, 0.0F, 100.0F, entryNode.location.z, var7.location.z, true);
		// The exit is the first node whose id is not 1 and that is not the start. If none
		// qualifies, var3 ends as the last node examined, which may be the start itself.
		Vector var8 = var1.nodesOfKinds(GraphNode.KIND_ENTRY, GraphNode.KIND_PASSAGE);
		for (var4 = 0; var4 < var8.size(); var4++) {
			var3 = (GraphNode) var8.elementAt(var4);
			if (var3.id != 1 && !var3.equals(entryNode)) break;
		}

		// Queued actions are cleared before the route is queued, so only this walk is pending.
		steeredUnit.clearQueue();
		tryMove(var1, steeredUnit, var3, GraphNode.ROUTE_DEFAULT);
		game.seatManager.resolveCombat(var1, steeredUnit, 0);
		steeredUnit.queueFire();
	}

	// Steps through slot numbers not taken by a unit until var2 of them are found; true if the last one is below var3.
	private boolean hasRoomFor(int mapSlot, int var2, int var3) {
		// Counts up from slot 0 and tests each number against every customer's frame. Example:
		// frames {0, 2} and var2 = 2 find free slots 1 and 3, so the result is 3 < var3. The loop
		// ends because only a finite number of slots can be taken. A var2 of 0 or less returns at
		// the first free slot.
		Vector var5 = floorCustomers[mapSlot];
		int var6 = 0;
		while (true) {
			boolean var8 = true;
			for (int var7 = 0; var7 < var5.size(); var7++) if (((Creature) var5.elementAt(var7)).frame == var6) {
				var8 = false;
				break;
			}
			if (var8 == true) {
				var2--;
				if (var2 <= 0) return var6 < var3;
			}
			var6++;
		}
	}

	/**
	 * Returns the customer holding slot number var2, or null if none has it.
	 */
	public final Creature findUnit(int mapSlot, int var2) {
		Vector var3 = floorCustomers[mapSlot];

		for (int var4 = 0; var4 < var3.size(); var4++) {
			Creature var5 = (Creature) var3.elementAt(var4);
			if (var5.frame == var2) return var5;
		}

		return null;
	}

	/**
	 * Returns the slot's own customer list, not a copy.
	 */
	public final Vector getCreatures(int mapSlot) {
		return floorCustomers[mapSlot];
	}

	/**
	 * Gathers route groups beside dining-table nodes into reachableTargets. This happens only for
	 * tables whose owner has equipment and a groups array. A var3 of 1 picks groups 0 and 1, and a
	 * var3 of 0 picks groups 2 and 3. var2 must be 0 or 1 and decides which group of the pair
	 * comes first. Only groups with at least one neighbor are added. Example: var2 = 1 and var3 =
	 * 0 add groups[3] and then groups[2]. Any other var3 adds nothing.
	 */
	public final Vector collectTargets(StageMap var1, int var2, int var3) {
		if (reachableTargets.size() > 0) reachableTargets.removeAllElements();
		Vector var4 = var1.nodesOfKind(GraphNode.KIND_DINING_TABLE, true);
		if (var4.size() > 0) for (int var5 = 0; var5 < var4.size(); var5++) {
			GraphNode var6 = (GraphNode) var4.elementAt(var5);
			if (var6.owner != null && var6.owner.equipment != null) {
				Combatant var7 = var6.owner;
				GraphNode[] var8 = var7.groups;
				if (var8 != null) {
					if (var7.position[5] == 0) {
						if (var3 == 1) {
							if (var8[var2 + 0].neighbors.size() > 0) reachableTargets.addElement(var8[var2 + 0]);
							if (var8[1 - var2 + 0].neighbors.size() > 0) reachableTargets.addElement(var8[1 - var2 + 0]);
						} else if (var3 == 0) {
							if (var8[var2 + 2].neighbors.size() > 0) reachableTargets.addElement(var8[var2 + 2]);
							if (var8[1 - var2 + 2].neighbors.size() > 0) reachableTargets.addElement(var8[1 - var2 + 2]);
						}
					} else if (var3 == 1) {
						if (var8[var2 + 0].neighbors.size() > 0) reachableTargets.addElement(var8[var2 + 0]);
						if (var8[1 - var2 + 0].neighbors.size() > 0) reachableTargets.addElement(var8[1 - var2 + 0]);
					} else if (var3 == 0) {
						if (var8[var2 + 2].neighbors.size() > 0) reachableTargets.addElement(var8[var2 + 2]);

						if (var8[1 - var2 + 2].neighbors.size() > 0) reachableTargets.addElement(var8[1 - var2 + 2]);
					}
				}
			}
		}

		return reachableTargets;
	}

	/**
	 * Adds a buff record {var2, state 0, counter, var3} for the slot. The counter is baseWeight *
	 * 100 divided by a value that interpolateClampedInt maps from the number of staffed kitchen
	 * places (range 1 to 5) onto 100 to 300. With 0 or 1 staffed places the divisor is 100 and the
	 * counter equals baseWeight. With 5 or more the divisor is 300 and the counter is a third of
	 * baseWeight. update() counts the counter down and moves the buff to state 1 when it reaches
	 * 0.
	 */
	public final void addBuff(int mapSlot, int var2, int var3) {
		Vector var4 = buffs[mapSlot];
		int var5 = Creature.baseWeight;
		StoreState var6 = cityState.restaurants[mapSlot];
		int var7 = 0;

		int var8;
		// A kitchen entry of -1 marks an empty place, and every other value counts as staffed.
		for (var8 = 0; var8 < var6.clerkKitchen.length; var8++) var7 = var6.clerkKitchen[var8] != -1 ? var7 + 1 : var7;

		var8 = MathUtil.interpolateClampedInt(var7, 1, 5, 100, 300, true);
		var4.addElement(new int[] {var2, 0, var5 * 100 / var8, var3});
	}

	/**
	 * Starts an arriving customer or party leader. It gets action 0 and a motion reset, is placed
	 * on the edge from the first entry node whose id is not 1 toward that node's parent, and
	 * routes to the first guest-entrance node. The map needs at least one entry node and one
	 * guest-entrance node.
	 */
	public final void startTurn(StageMap var1, Creature steeredUnit) {
		steeredUnit.action = 0;
		steeredUnit.flags = BitFlags.set(steeredUnit.flags, 2);
		steeredUnit.moveCount = 0;
		steeredUnit.resetMotion();
		Vector var4 = var1.nodesOfKind(GraphNode.KIND_ENTRY, true);
		GraphNode entryNode = null;
		int var3;
		for (var3 = 0; var3 < var4.size(); var3++) {
			entryNode = (GraphNode) var4.elementAt(var3);
			if (entryNode.id != 1) break;
		}
		GraphNode var6 = entryNode.parent;
		steeredUnit.lastTarget = entryNode;
		steeredUnit.currentTarget = entryNode;

		// randomIndex(60) + 20 keeps the start away from both ends of the edge, unlike the full 0
		// to 100 range in startRetreat.
		steeredUnit.cachedIndex = MathUtil.randomIndex(60) + 20;
		steeredUnit.worldPosition.x = MathUtil.interpolateClamped(steeredUnit.cachedIndex, 0.0F, 100.0F, entryNode.location.x, var6.location.x, true);
		steeredUnit.worldPosition.z = MathUtil.interpolateClamped(steeredUnit.cachedIndex, 0.0F, 100.0F, entryNode.location.z, var6.location.z, true);
		entryNode = (GraphNode) var1.nodesOfKind(GraphNode.KIND_GUEST_ENTRANCE, false).elementAt(0);
		steeredUnit.clearQueue();
		tryMove(var1, steeredUnit, entryNode, GraphNode.ROUTE_DEFAULT);
		game.seatManager.resolveCombat(var1, steeredUnit, 0);
		steeredUnit.finishTurn();
	}

	/**
	 * Turns var1.pathNodes into queued moves with move mode var3. A side-1 unit with a path,
	 * outside actions 17 and 30, takes a scripted shortcut instead on a 25 percent roll when its
	 * cook has a nonzero bonus from skill 20. In that script it plays one command at its own cell
	 * and another at the goal node's screen position, with flag 1 set in between, and no moves are
	 * queued. Otherwise the path is first thinned into straight runs.
	 */
	public final void resolveCombat(StageMap var1, Creature steeredUnit, int var3) {
		int var4;
		int var6;
		GraphNode var8;
		if (steeredUnit.pathNodes.size() > 0 && steeredUnit.side == 1 && steeredUnit.action != 17 && steeredUnit.action != 30 && MathUtil.randomIndex(100) < 25
			&& Skill.calcSkillBonus(20, game.cooks[steeredUnit.formation]) != 0) {
			steeredUnit.queueCharge(2);
			steeredUnit.delay(10);
			steeredUnit.sendCommand(16, steeredUnit.groupIndex, 0, 12, steeredUnit.cell[0], steeredUnit.cell[1]);
			steeredUnit.delay(8);
			steeredUnit.setFlag(1);
			steeredUnit.delay(5);
			// pathNodes holds Integer indexes into var1.nodes, and the last one is the goal.
			var4 = ((Integer) steeredUnit.pathNodes.lastElement()).intValue();
			steeredUnit.emote(var4);
			IsoCamera.worldToScreen(var1.nodes[var4].location, targetPos);
			steeredUnit.sendCommand(17, steeredUnit.groupIndex, 10, 8, targetPos[0], targetPos[1]);
			steeredUnit.queueCharge(2);
			steeredUnit.delay(10);
			steeredUnit.clearFlag(1);
			steeredUnit.delay(5);
			return;
		}

		// collapse runs of path nodes lying on one straight line
		for (var6 = 0; var6 < steeredUnit.pathNodes.size() - 1; var6++) {
			// First pass: nodes that share IDX_X and the same IDX_COL remainder mod 4 form one
			// straight run, and only each run's first and last nodes are kept. Example: in A B C D
			// E, with A to D on one run and E off it, the scan breaks at E and removes C, then B,
			// leaving A D E.
			var4 = ((Integer) steeredUnit.pathNodes.elementAt(var6)).intValue();
			GraphNode var5 = var1.nodes[var4];
			int var7 = ((Integer) steeredUnit.pathNodes.elementAt(var6 + 1)).intValue();
			var8 = var1.nodes[var7];
			if (var5.data[GraphNode.IDX_X] == var8.data[GraphNode.IDX_X] && var5.data[GraphNode.IDX_COL] % 4 == var8.data[GraphNode.IDX_COL] % 4) {
				for (int var9 = var6 + 2; var9 < steeredUnit.pathNodes.size(); var9++) {
					var7 = ((Integer) steeredUnit.pathNodes.elementAt(var9)).intValue();
					GraphNode var10 = var1.nodes[var7];
					if (var5.data[GraphNode.IDX_X] != var10.data[GraphNode.IDX_X]
						|| var5.data[GraphNode.IDX_COL] % 4 != var10.data[GraphNode.IDX_COL] % 4) {
						// Indexes are removed from high to low, so the lower ones still to be
						// removed keep their positions.
						for (int var11 = var9 - 2; var11 > var6; var11--) steeredUnit.pathNodes.removeElementAt(var11);

						break;
					}

					// A run that reaches the end of the path keeps its start and the final node.
					if (var9 == steeredUnit.pathNodes.size() - 1) {
						for (int var12 = var9 - 1; var12 > var6; var12--) steeredUnit.pathNodes.removeElementAt(var12);

						break;
					}
				}
			}
		}

		// Second pass, the same thinning for nodes that share IDX_Y and the same IDX_COL quotient
		// by 4.
		for (var6 = 0; var6 < steeredUnit.pathNodes.size() - 1; var6++) {
			var4 = ((Integer) steeredUnit.pathNodes.elementAt(var6)).intValue();
			GraphNode var18 = var1.nodes[var4];
			int var20 = ((Integer) steeredUnit.pathNodes.elementAt(var6 + 1)).intValue();
			var8 = var1.nodes[var20];
			if (var18.data[GraphNode.IDX_Y] == var8.data[GraphNode.IDX_Y] && var18.data[GraphNode.IDX_COL] / 4 == var8.data[GraphNode.IDX_COL] / 4) {
				for (int var22 = var6 + 2; var22 < steeredUnit.pathNodes.size(); var22++) {
					var20 = ((Integer) steeredUnit.pathNodes.elementAt(var22)).intValue();
					GraphNode var28 = var1.nodes[var20];
					if (var18.data[GraphNode.IDX_Y] != var28.data[GraphNode.IDX_Y]
						|| var18.data[GraphNode.IDX_COL] / 4 != var28.data[GraphNode.IDX_COL] / 4) {
						for (int var30 = var22 - 2; var30 > var6; var30--) steeredUnit.pathNodes.removeElementAt(var30);

						break;
					}

					if (var22 == steeredUnit.pathNodes.size() - 1) {
						for (int var31 = var22 - 1; var31 > var6; var31--) steeredUnit.pathNodes.removeElementAt(var31);

						break;
					}
				}
			}
		}

		// Every remaining node is queued in path order.
		for (var6 = 0; var6 < steeredUnit.pathNodes.size(); var6++) {
			var4 = ((Integer) steeredUnit.pathNodes.elementAt(var6)).intValue();
			steeredUnit.queueMove(var4, var3);
		}

		// If the path does not start at currentTarget, lastTarget and currentTarget swap. When the
		// path starts at one of the two nodes joined by tryMove, currentTarget then names that
		// starting node.
		if (steeredUnit.pathNodes.size() > 0) {
			var4 = ((Integer) steeredUnit.pathNodes.elementAt(0)).intValue();
			var8 = var1.nodes[var4];
			if (!steeredUnit.currentTarget.equals(var8)) {
				var8 = steeredUnit.lastTarget;
				steeredUnit.lastTarget = steeredUnit.currentTarget;
				steeredUnit.currentTarget = var8;
			}
		}
	}

	/**
	 * The read order must match writeState exactly: buffs, then customers, then clerks, then parties,
	 * each as a count followed by records. The state is reset first, so a read that fails partway
	 * leaves only part of the state loaded.
	 */
	public final void readState(InputStream var1) throws IOException {
		// reset() replaces every list first, so loaded records never mix with earlier contents.
		reset();
		int var2;
		int var5;
		// Each buff is read as exactly four ints, so every buff array that writeState writes must
		// have length four, as addBuff builds them.
		for (var2 = 0; var2 < buffs.length; var2++) {
			int var3 = DataIo.readInt(var1);

			for (int var4 = 0; var4 < var3; var4++) {
				int[] var6 = new int[4];
				for (var5 = 0; var5 < var6.length; var5++) var6[var5] = DataIo.readInt(var1);

				buffs[var2].addElement(var6);
			}
		}

		Creature var7;
		int var8;
		// Customers are added as read, with no check for repeated slot numbers.
		for (var2 = 0; var2 < floorCustomers.length; var2++) {
			var8 = DataIo.readInt(var1);

			for (var5 = 0; var5 < var8; var5++) {
				var7 = new Creature();
				var7.readState(var1);
				floorCustomers[var2].addElement(var7);
			}
		}

		// Indexed by cook, so each clerk's formation must be -1 or a valid cook index.
		boolean[] var9 = new boolean[game.cooks.length];

		for (var2 = 0; var2 < floorClerks.length; var2++) {
			var8 = DataIo.readInt(var1);

			for (var5 = 0; var5 < var8; var5++) {
				var7 = new Creature();
				var7.readState(var1);
				// Clerks with no cook (-1) are dropped, and so is a second unit for the
				// same cook. Each cook is therefore held by at most one clerk. The dropped
				// record is still read, so the stream stays aligned.
				if (var7.formation != -1 && !var9[var7.formation]) {
					var9[var7.formation] = true;
					floorClerks[var2].addElement(var7);
				}
			}
		}

		for (var2 = 0; var2 < floorParties.length; var2++) {
			var8 = DataIo.readInt(var1);

			for (var5 = 0; var5 < var8; var5++) {
				Walker var10 = new Walker();
				var10.readFrom(var1);
				floorParties[var2].addElement(var10);
			}
		}
	}

	/**
	 * For each list in turn, writes one count per map slot followed by that slot's records: all
	 * buff lists first, then customers, clerks and parties, the order readState expects. Buffs are
	 * written as raw ints, customers and clerks through writeState, and parties through writeTo
	 * with the map slot.
	 */
	public final void writeState(OutputStream var1) throws IOException {
		int var2;
		int var3;
		int var4;
		int[] var5;
		for (var2 = 0; var2 < buffs.length; var2++) {
			DataIo.writeInt(var1, buffs[var2].size());

			for (var3 = 0; var3 < buffs[var2].size(); var3++) {
				var5 = (int[]) buffs[var2].elementAt(var3);

				for (var4 = 0; var4 < var5.length; var4++) DataIo.writeInt(var1, var5[var4]);
			}
		}

		for (var2 = 0; var2 < floorCustomers.length; var2++) {
			DataIo.writeInt(var1, floorCustomers[var2].size());

			for (var3 = 0; var3 < floorCustomers[var2].size(); var3++) ((Creature) floorCustomers[var2].elementAt(var3)).writeState(var1);
		}

		for (var2 = 0; var2 < floorClerks.length; var2++) {
			DataIo.writeInt(var1, floorClerks[var2].size());

			for (var3 = 0; var3 < floorClerks[var2].size(); var3++) ((Creature) floorClerks[var2].elementAt(var3)).writeState(var1);
		}

		for (var2 = 0; var2 < floorParties.length; var2++) {
			DataIo.writeInt(var1, floorParties[var2].size());

			for (var3 = 0; var3 < floorParties[var2].size(); var3++) ((Walker) floorParties[var2].elementAt(var3)).writeTo(var1, var2);
		}

	}

	/**
	 * Returns the clerk with slot number var2, or null if none has it.
	 */
	public final Creature getClerk(int mapSlot, int var2) {
		Vector var3 = floorClerks[mapSlot];

		for (int var4 = 0; var4 < var3.size(); var4++) {
			Creature var5 = (Creature) var3.elementAt(var4);
			if (var5.frame == var2) return var5;
		}

		return null;
	}

	/**
	 * Returns the slot's own clerk list.
	 */
	public final Vector getWaiting(int mapSlot) {
		return floorClerks[mapSlot];
	}

	/**
	 * Builds new arrays and Vectors instead of emptying the old ones. Any list handed out before,
	 * such as by getCreatures or collectTargets, keeps its contents and is no longer the one this
	 * class uses. clearGroup, by contrast, empties one slot's lists in place.
	 */
	public final void reset() {
		effects = new Vector[3];
		idleClerks = new Vector[3];
		reserved = new Vector[3];
		queued = new Vector[3];
		buffs = new Vector[3];
		floorCustomers = new Vector[3];
		floorClerks = new Vector[3];
		floorParties = new Vector[3];
		int mapSlot;
		for (mapSlot = 0; mapSlot < 3; mapSlot++) {
			effects[mapSlot] = new Vector();
			idleClerks[mapSlot] = new Vector();
			reserved[mapSlot] = new Vector();
			queued[mapSlot] = new Vector();
			buffs[mapSlot] = new Vector();
		}

		for (mapSlot = 0; mapSlot < 3; mapSlot++) {
			floorCustomers[mapSlot] = new Vector();
			floorClerks[mapSlot] = new Vector();
			floorParties[mapSlot] = new Vector();
		}

		reachableTargets = new Vector();
	}

	/**
	 * Sets the state of buff var2 to var3 and restarts its counter at 0. With an empty list
	 * nothing is written. update() calls it with state 1 when the counter of a state-0 buff runs
	 * out.
	 */
	public final void setBuffState(int mapSlot, int var2, int var3) {
		Vector var4 = buffs[mapSlot];
		int[] var5 = null;

		int var6;
		// The scan stops at the first record with id var2.
		for (var6 = 0; var6 < var4.size(); var6++) {
			var5 = (int[]) var4.elementAt(var6);
			if (var5[0] == var2) break;
		}

		if (var5 != null) {
			var5[1] = var3;
			var5[2] = 0;
		}

	}

	/**
	 * Queues var1's current path with move mode 0.
	 */
	public final void engage(StageMap var1, Creature steeredUnit) {
		resolveCombat(var1, steeredUnit, 0);
	}

	/**
	 * Returns the first clerk whose formation, the cook index, equals var2, or null.
	 */
	public final Creature findClerkByType(int mapSlot, int var2) {
		Vector var3 = floorClerks[mapSlot];

		for (int var4 = 0; var4 < var3.size(); var4++) {
			Creature var5 = (Creature) var3.elementAt(var4);
			if (var5.formation == var2) return var5;
		}

		return null;
	}

	/**
	 * Returns the slot's own party list.
	 */
	public final Vector getGroups(int mapSlot) {
		return floorParties[mapSlot];
	}

	/**
	 * Clears all three lists on maps that do not exist. On maps that do exist, parties are reloaded
	 * before customers and clerks are refreshed, because those refreshes take the party list.
	 */
	public final void refreshAll() {
		// A null map entry means the slot has no map, and its lists are emptied rather than
		// linked.
		StageMap[] var1 = GameState.getStageMaps();

		int var2;
		for (var2 = 0; var2 < floorParties.length; var2++) if (var1[var2] == null) {
			if (floorParties[var2].size() > 0) floorParties[var2].removeAllElements();
		} else for (int var3 = 0; var3 < floorParties[var2].size(); var3++) ((Walker) floorParties[var2].elementAt(var3)).loadParty(var2);

		for (var2 = 0; var2 < floorCustomers.length; var2++) if (var1[var2] == null) {
			if (floorCustomers[var2].size() > 0) floorCustomers[var2].removeAllElements();
		} else for (int var4 = 0; var4 < floorCustomers[var2].size(); var4++) ((Creature) floorCustomers[var2].elementAt(var4)).linkReferences(floorParties[var2], var1[var2]);

		for (var2 = 0; var2 < floorClerks.length; var2++) if (var1[var2] == null) {
			if (floorClerks[var2].size() > 0) floorClerks[var2].removeAllElements();
		} else for (int var5 = 0; var5 < floorClerks[var2].size(); var5++) ((Creature) floorClerks[var2].elementAt(var5)).linkReferences(floorParties[var2], var1[var2]);

	}

	/**
	 * Adds a staff member to the clerks. Role 2 asks for a balance: it becomes role 3 unless
	 * role 2 is the less common of the two. The unit is kept only if it found a route to a service
	 * node, or to the counter for role 1.
	 */
	public final void spawnUnit(int mapSlot, int var2, int var3) {
		// var2 is the requested role and var3 goes to init unchanged.
		StageMap var4 = GameState.getStageMaps()[mapSlot];
		Vector var5 = floorClerks[mapSlot];
		int var6 = 0;
		int var7 = 0;
		int var8 = var2;
		// Example for role 2: with two role-2 clerks and one role-3 clerk the new unit becomes
		// role 3. With one of each it also becomes role 3, and with none of either it stays role
		// 2.
		if (var2 == 2) {
			int var13;
			for (var13 = 0; var13 < var5.size(); var13++) {
				Creature var14 = (Creature) var5.elementAt(var13);
				if (var14.variant == 2) var7++; else if (var14.variant == 3) var6++;
			}

			if (var7 == 0 && var6 == 0) var8 = 2;
			else if (var7 < var6) var8 = 2;
			else var8 = 3;
		}

		Creature newStaff = new Creature();
		int var10 = 0;

		int var11;
		// Setting var11 to -1 restarts the scan whenever a slot is found to be taken. The result
		// is the smallest slot free among the clerks, found in O(n²) time.
		for (var11 = 0; var11 < floorClerks[mapSlot].size(); var11++) if (((Creature) floorClerks[mapSlot].elementAt(var11)).frame == var10) {
			var10++;
			var11 = -1;
		}

		// init must leave formation as a valid cook index, since game.cooks[newStaff.formation] is
		// read right below.
		newStaff.init(var10, mapSlot, 1, var8, var3);
		newStaff.action = 16;
		newStaff.flags = BitFlags.set(newStaff.flags, 34);
		newStaff.moveCount = 0;
		Farm var15 = game.cooks[newStaff.formation];
		// The first time a cook is spawned under the current progress.values[2], its bit is set
		// and its level is added to its energy once. Later spawns under the same value add
		// nothing.
		if (!BitFlags.has(var15.progress, 1 << game.progress.values[2])) {
			var15.progress = BitFlags.set(var15.progress, 1 << game.progress.values[2]);
			var15.energy += var15.level;
		}

		// New staff start at the first clerk-return node, with their screen cell copied into
		// gridPos, so the map needs at least one such node.
		GraphNode clerkReturnNode = (GraphNode) var4.nodesOfKind(GraphNode.KIND_CLERK_RETURN, false).elementAt(0);
		newStaff.worldPosition.x = clerkReturnNode.location.x;
		newStaff.worldPosition.z = clerkReturnNode.location.z;
		IsoCamera.worldToScreen(newStaff.worldPosition, newStaff.cell);
		newStaff.gridPos[0] = newStaff.cell[0];
		newStaff.gridPos[1] = newStaff.cell[1];
		newStaff.lastTarget = clerkReturnNode;
		newStaff.currentTarget = clerkReturnNode;
		newStaff.clearQueue();
		newStaff.setPose(0);
		newStaff.clearFlag(1);
		boolean var19;
		// Roles other than 1 try the service nodes in order and take the first one with a route,
		// then enter state 30. With no service node, or no route to any, var19 stays false.
		if (var8 != 1) {
			Vector var18 = var4.nodesOfKind(GraphNode.KIND_SERVICE, true);
			var19 = false;

			for (int var16 = 0; var16 < var18.size(); var16++) {
				GraphNode var12 = (GraphNode) var18.elementAt(var16);
				var19 = tryMove(var4, newStaff, var12, GraphNode.ROUTE_DEFAULT);
				if (var19) {
					game.seatManager.resolveCombat(var4, newStaff, 0);
					newStaff.setState(30);
					break;
				}
			}
		} else {
			// Role 1 heads for the first counter node and enters state 17 whether or not a route
			// was found. Only a found route keeps the unit.
			GraphNode var20 = (GraphNode) var4.nodesOfKind(GraphNode.KIND_COUNTER, false).elementAt(0);
			var19 = tryMove(var4, newStaff, var20, GraphNode.ROUTE_DEFAULT);
			game.seatManager.resolveCombat(var4, newStaff, 0);
			newStaff.setState(17);
		}

		// A unit without a route is dropped here, so its slot number stays free.
		if (var19) var5.addElement(newStaff);

	}

	/**
	 * Returns the smallest slot number no customer holds, never a negative one. Example: frames
	 * {0, 1, 3} give 2. Each match restarts the scan, so the cost grows with the square of the
	 * list size.
	 */
	public final int nextFreeSlot(int mapSlot) {
		Vector var2 = floorCustomers[mapSlot];
		int var3 = 0;

		int var4;
		for (var4 = 0; var4 < var2.size(); var4++) if (((Creature) var2.elementAt(var4)).frame == var3) {
			var3++;
			var4 = -1;
		}

		return var3;
	}

	public final void update() {
		// Wrapping back to 0 at Integer.MAX_VALUE keeps tick nonnegative, so the remainders tested
		// below stay nonnegative.
		tick = (tick + 1) % Integer.MAX_VALUE;
		// The totals cover one call across all maps.
		elapsedTime = 0L;
		queueTime = 0L;
		scanTime = 0L;
		moveTime = 0L;

		int mapSlot;
		// Slots without a restaurant are skipped. A slot with one must also have a stage map,
		// since its cells are read below.
		for (mapSlot = 0; mapSlot < cityState.restaurants.length; mapSlot++) if (cityState.restaurants[mapSlot] != null) {
			Vector slotBuffs = buffs[mapSlot];
			Vector slotParties = floorParties[mapSlot];
			Vector slotCustomers = floorCustomers[mapSlot];
			Vector slotClerks = floorClerks[mapSlot];
			StageMap slotMap = GameState.getStageMaps()[mapSlot];
			startTime = System.currentTimeMillis();
			Vector slotEffects = effects[mapSlot];
			Vector idleStaff = idleClerks[mapSlot];
			// The scratch lists are reused across maps and ticks, so they are emptied before each
			// map.
			if (slotEffects.size() > 0) slotEffects.removeAllElements();
			if (idleStaff.size() > 0) idleStaff.removeAllElements();
			// effect entries: {kind, priority, target}
			Vector offeredEffects = effects[mapSlot];
			// Per-tick caps on effects built from buffs. States 1 and 2 give up to three kind-1
			// effects, states 3 and 4 up to three kind-2 effects, and states 5 and 6 up to seven
			// kind-3 effects. Other states give none. Kinds 1 and 2 get priority 0.
			int kindOneRoom = 3;
			int kindTwoRoom = 3;
			int burnRoom = 7;

			int entryIndex;
			int[] listEntry;
			Combatant floorCell;
			for (entryIndex = 0; entryIndex < slotBuffs.size(); entryIndex++) {
				listEntry = (int[]) slotBuffs.elementAt(entryIndex);
				if (listEntry[1] == 1 || listEntry[1] == 2) {
					if (kindOneRoom > 0) {
						--kindOneRoom;
						offeredEffects.addElement(new int[] {1, 0, listEntry[0]});
					}
				} else if (listEntry[1] == 3 || listEntry[1] == 4) {
					if (kindTwoRoom > 0) {
						--kindTwoRoom;
						offeredEffects.addElement(new int[] {2, 0, listEntry[0]});
					}
				} else if ((listEntry[1] == 5 || listEntry[1] == 6) && burnRoom > 0) {
					--burnRoom;
					// After setBuffState zeroes a counter, it drops by one each tick, so -counter
					// counts the ticks since then. Example: a counter of -20 with burnRate 150
					// gives priority 300.
					int overdueTicks = -listEntry[2];
					offeredEffects.addElement(new int[] {3, overdueTicks * burnRate / 10, listEntry[0]});
				}
			}

			// At most five cells in state 2 become kind-0 effects, each with priority frame *
			// healRate / 10 and the cell's spriteId as target. The kind-0 assignment later uses
			// that spriteId as an index into cells.
			int healRoom = 5;

			for (entryIndex = 0; entryIndex < slotMap.cells.length; entryIndex++) {
				floorCell = slotMap.cells[entryIndex];
				if (floorCell.state == 2) {
					offeredEffects.addElement(new int[] {0, floorCell.frame * healRate / 10, floorCell.spriteId});
					--healRoom;
					if (healRoom <= 0) {
						break;
					}
				}
			}

			// At most one kind-4 effect is offered, ranked by the highest frame among cells in
			// state 10. Example: a top frame of 3 with shieldRate 200 gives priority 60. With no
			// such cell, none is offered.
			int shieldTopFrame = 0;

			int freeSlot;
			for (int shieldCellIndex = 0; shieldCellIndex < slotMap.cells.length; shieldCellIndex++) {
				floorCell = slotMap.cells[shieldCellIndex];
				if (floorCell.state == 10 && shieldTopFrame < floorCell.frame) shieldTopFrame = floorCell.frame;
			}

			if (shieldTopFrame > 0) offeredEffects.addElement(new int[] {4, shieldTopFrame * shieldRate / 10, 0});

			if (BitFlags.has(slotMap.flags, 4)) {
				// Kind 6 is offered only while the day index divided by 6 lies in the daytime
				// window, and only when no clerk is already doing action 29.
				int dayPart = game.viewport.getTime() / 6;
				// The window opens one step before dayStartHour. For example, with dayStartHour 8
				// and nightStartHour 20, dayParts 7 to 19 qualify.
				if (dayPart >= GameForm.dayStartHour - 1 && dayPart < GameForm.nightStartHour) {
					Vector mapClerks = floorClerks[slotMap.mapId];
					boolean roomVisitUnderway = false;

					for (entryIndex = 0; entryIndex < mapClerks.size(); entryIndex++) if (((Creature) mapClerks.elementAt(entryIndex)).action == 29) {
						roomVisitUnderway = true;
						break;
					}

					if (roomVisitUnderway == false) offeredEffects.addElement(new int[] {6, 0, 0});
				}
			}

			// Nothing below runs when no effect was offered.
			if (slotEffects.size() != 0) {
				// Every clerk starts as a candidate. The passes below remove the ones that
				// are busy and the effects that are already covered.
				for (entryIndex = 0; entryIndex < slotClerks.size(); entryIndex++) idleStaff.addElement(slotClerks.elementAt(entryIndex));

				Vector claimedEffects = effects[mapSlot];
				Vector claimingStaff = idleClerks[mapSlot];

				// drop effects that are already being handled by a staff member
				for (int var19 = claimingStaff.size() - 1; var19 >= 0; var19--) {
					// Claim pass, walked from the end so removals by index skip no one. A clerk
					// already working on an offered effect removes that effect and drops out of
					// the candidates, so the effect is not handed out twice and the clerk gets no
					// second job.
					Creature staffMember = (Creature) claimingStaff.elementAt(var19);
					if (staffMember.variant == 1) {
						if (staffMember.action == 18) {
							if (!staffMember.isBusy()) {
								// The first queued entry identifies the served cell, and its
								// spriteId is matched against kind-0 targets.
								Combatant servedCell = slotMap.getCell(((Integer) staffMember.facilityQueue.elementAt(0)).intValue());

								for (int var29 = claimedEffects.size() - 1; var29 >= 0; var29--) {
									listEntry = (int[]) claimedEffects.elementAt(var29);
									if (listEntry[0] == 0 && listEntry[2] == servedCell.spriteId) {
										claimedEffects.removeElementAt(var29);
										claimingStaff.removeElementAt(var19);
										break;
									}
								}
							}
						} else if (staffMember.action != 20 && staffMember.action != 21 && staffMember.action != 22) {
							// Actions 26 to 28 match any kind-4 effect, since kind 4 has no
							// target.
							if (staffMember.action == 26 || staffMember.action == 27 || staffMember.action == 28) {
								for (int var39 = claimedEffects.size() - 1; var39 >= 0; var39--) {
									listEntry = (int[]) claimedEffects.elementAt(var39);
									if (listEntry[0] == 4) {
										claimedEffects.removeElementAt(var39);
										claimingStaff.removeElementAt(var19);
										break;
									}
								}
							} else if (staffMember.action == 29) {
								for (int var38 = claimedEffects.size() - 1; var38 >= 0; var38--) {
									listEntry = (int[]) claimedEffects.elementAt(var38);
									if (listEntry[0] == 6) {
										claimedEffects.removeElementAt(var38);
										claimingStaff.removeElementAt(var19);
										break;
									}
								}
							}
						} else if (staffMember.action == 22 ? staffMember.facilityQueue.size() != 0 : !staffMember.isBusy()) {
							// For actions 20 to 22, action 22 needs a non-empty queue and 20 and
							// 21 need a clerk that is not busy. Each queued buff id still in the
							// buff list cancels its kind-3 effect.
							Creature filledStaff = null;

							for (int queuedIndex = 0; queuedIndex < staffMember.facilityQueue.size(); queuedIndex++) {
								int queuedBuffId = ((Integer) staffMember.facilityQueue.elementAt(queuedIndex)).intValue();

								for (int queuedBuffIndex = 0; queuedBuffIndex < slotBuffs.size(); queuedBuffIndex++) {
									int[] queuedBuff = (int[]) slotBuffs.elementAt(queuedBuffIndex);
									if (queuedBuffId == queuedBuff[0]) for (int burnEffectIndex = claimedEffects.size() - 1; burnEffectIndex >= 0; burnEffectIndex--) {
										listEntry = (int[]) claimedEffects.elementAt(burnEffectIndex);
										if (listEntry[0] == 3 && listEntry[2] == queuedBuff[0]) {
											claimedEffects.removeElementAt(burnEffectIndex);
											Farm staffCook = game.cooks[staffMember.formation];
											// The clerk stays a candidate for more kind-3 work
											// until its queue reaches the cook's work rate.
											if (staffMember.facilityQueue.size() >= staffCook.getWorkRate()) filledStaff = staffMember;
											break;
										}
									}
								}
							}

							if (filledStaff != null) claimingStaff.removeElement(filledStaff);
						}
					} else {
						if (staffMember.action == 32) {
							// A busy clerk in action 32 skips the rest of its checks in this pass.
							if (staffMember.isBusy()) continue;
							// A clerk in action 32 or 31 must have at least one queued target,
							// since entry 0 is read.
							int queuedTarget = ((Integer) staffMember.facilityQueue.elementAt(0)).intValue();

							for (int var34 = claimedEffects.size() - 1; var34 >= 0; var34--) {
								listEntry = (int[]) claimedEffects.elementAt(var34);
								if (listEntry[0] == 1 && listEntry[2] == queuedTarget) {
									claimedEffects.removeElementAt(var34);
									claimingStaff.removeElementAt(var19);
									break;
								}
							}
						}
						if (staffMember.action == 31 && !staffMember.isBusy()) {
							int queuedTarget = ((Integer) staffMember.facilityQueue.elementAt(0)).intValue();

							for (int var34 = claimedEffects.size() - 1; var34 >= 0; var34--) {
								listEntry = (int[]) claimedEffects.elementAt(var34);
								if (listEntry[0] == 2 && listEntry[2] == queuedTarget) {
									claimedEffects.removeElementAt(var34);
									claimingStaff.removeElementAt(var19);
									break;
								}
							}
						}
					}
				}

				// Filter pass: a role-1 clerk stays a candidate only in action 17 or 20, and a
				// role-2 or role-3 clerk only in action 30. Clerks of any other role stay in the
				// list.
				for (int var19 = idleStaff.size() - 1; var19 >= 0; var19--) {
					Creature freeStaff = (Creature) idleStaff.elementAt(var19);
					if (freeStaff.variant == 1) {
						if (freeStaff.action != 17 && freeStaff.action != 20) idleStaff.removeElement(freeStaff);
					} else if (freeStaff.variant == 2) {
						if (freeStaff.action != 30) idleStaff.removeElement(freeStaff);
					} else if (freeStaff.variant == 3 && freeStaff.action != 30) idleStaff.removeElement(freeStaff);
				}

				if (slotEffects.size() != 0 && idleStaff.size() != 0) {
					int laterIndex;
					int[] offeredEffect;
					// Exchange sort by priority, highest first.
					for (entryIndex = 0; entryIndex < slotEffects.size() - 1; entryIndex++) for (laterIndex = slotEffects.size() - 1; laterIndex > entryIndex; laterIndex--) {
						offeredEffect = (int[]) slotEffects.elementAt(entryIndex);
						listEntry = (int[]) slotEffects.elementAt(laterIndex);
						if (listEntry[1] > offeredEffect[1]) {
							slotEffects.setElementAt(listEntry, entryIndex);
							slotEffects.setElementAt(offeredEffect, laterIndex);
						}
					}

					// The walk starts from the end of the sorted list, so effects are handled from
					// the lowest priority up. It stops once no candidate is left.
					for (entryIndex = slotEffects.size() - 1; entryIndex >= 0 && idleStaff.size() != 0 && slotEffects.size() != 0; entryIndex--) {
						offeredEffect = (int[]) slotEffects.elementAt(entryIndex);
						// Kind 0: the cell is checked again, and only a cell still in state 2 gets
						// a clerk. The nearest role-1 clerk with an empty queue gets the cell
						// queued and action 18, which the claim pass recognizes on later ticks.
						if (offeredEffect[0] == 0) {
							Combatant needyCell = slotMap.cells[offeredEffect[2]];
							if (needyCell.state == 2) {
								IsoCamera.gridToWorld(mapSlot, needyCell.position[2], needyCell.position[3], needyCell.position[4], scratchPoint);
								sortByDistance(mapSlot, scratchPoint);

								for (int var46 = idleStaff.size() - 1; var46 >= 0; var46--) {
									Creature cellStaff = (Creature) idleStaff.elementAt(var46);
									if (cellStaff.variant == 1 && cellStaff.facilityQueue.size() <= 0) {
										cellStaff.clearQueue();
										cellStaff.setPose(0);
										cellStaff.facilityQueue.addElement(new Integer(needyCell.spriteId));
										cellStaff.setAction(18);
										idleStaff.removeElementAt(var46);
										break;
									}
								}
							}
						} else if (offeredEffect[0] == 3) {
							// Kind 3 needs a counter node. The nearest role-1 clerk takes the buff
							// whether its queue is empty or not.
							GraphNode foodCounter = (GraphNode) slotMap.nodesOfKind(GraphNode.KIND_COUNTER, false).elementAt(0);
							IsoCamera.gridToWorld(mapSlot, foodCounter.data[2], foodCounter.data[3], foodCounter.data[4], scratchPoint);
							sortByDistance(mapSlot, scratchPoint);

							for (int var47 = idleStaff.size() - 1; var47 >= 0; var47--) {
								Creature kitchenStaff = (Creature) idleStaff.elementAt(var47);
								if (kitchenStaff.variant == 1) {
									// An empty queue starts a new trip in action 20; otherwise the
									// buff is appended to the trip already under way.
									if (kitchenStaff.facilityQueue.size() == 0) {
										kitchenStaff.clearQueue();
										kitchenStaff.setPose(0);
										kitchenStaff.facilityQueue.addElement(new Integer(offeredEffect[2]));
										kitchenStaff.setAction(20);
									} else kitchenStaff.facilityQueue.addElement(new Integer(offeredEffect[2]));

									Farm kitchenCook = game.cooks[kitchenStaff.formation];
									// The loop stops at the first role-1 clerk either way. The
									// nearest one keeps collecting kind-3 buffs until its queue
									// reaches the work rate and it leaves the candidates.
									if (kitchenStaff.facilityQueue.size() >= kitchenCook.getWorkRate()) idleStaff.removeElementAt(var47);

									break;
								}
							}
						} else if (offeredEffect[0] == 1) {
							// Kind 1 is assigned only when a service node has flag 2048; without
							// one, the effect stays unassigned this tick.
							Vector serviceNodes = slotMap.nodesOfKind(GraphNode.KIND_SERVICE, false);
							GraphNode kindOneNode = null;

							for (int pickIndex = 0; pickIndex < serviceNodes.size(); pickIndex++) {
								if (BitFlags.has(((GraphNode) serviceNodes.elementAt(pickIndex)).flags, 2048)) {
									kindOneNode = (GraphNode) serviceNodes.elementAt(pickIndex);
									break;
								}
							}

							if (kindOneNode != null) {
								IsoCamera.gridToWorld(mapSlot, kindOneNode.data[2], kindOneNode.data[3], kindOneNode.data[4], scratchPoint);
								sortByDistance(mapSlot, scratchPoint);

								// Candidates are tried from nearest outward, each only on an 80
								// percent roll, so a farther clerk can win. A role-2 clerk with an
								// empty queue takes the effect and enters state 32.
								for (int pickIndex = idleStaff.size() - 1; pickIndex >= 0; pickIndex--) if (MathUtil.randomIndex(100) < 80) {
									Creature kindOneStaff = (Creature) idleStaff.elementAt(pickIndex);
									if (kindOneStaff.variant == 2 && kindOneStaff.facilityQueue.size() <= 0) {
										kindOneStaff.clearQueue();
										kindOneStaff.setState(32);
										kindOneStaff.facilityQueue.addElement(new Integer(offeredEffect[2]));
										idleStaff.removeElementAt(pickIndex);
										break;
									}
								}
							}
						} else if (offeredEffect[0] == 2) {
							Vector serviceNodes = slotMap.nodesOfKind(GraphNode.KIND_SERVICE, false);
							GraphNode kindTwoNode = null;

							for (int pickIndex = 0; pickIndex < serviceNodes.size(); pickIndex++) {
								if (BitFlags.has(((GraphNode) serviceNodes.elementAt(pickIndex)).flags, 16)) {
									kindTwoNode = (GraphNode) serviceNodes.elementAt(pickIndex);
									break;
								}
							}

							// Kind 2 needs a service node with flag 16.
							if (kindTwoNode != null) {
								IsoCamera.gridToWorld(mapSlot, kindTwoNode.data[2], kindTwoNode.data[3], kindTwoNode.data[4], scratchPoint);
								sortByDistance(mapSlot, scratchPoint);
								// When the restaurant has a waiting clerk, kind 2 goes to role-3
								// clerks, otherwise to role-2 clerks. Either way each candidate is
								// tried on an 80 percent roll and enters state 31.
								boolean clerkWaiting = cityState.restaurants[mapSlot].hasWaitingClerk();

								for (int staffPickIndex = idleStaff.size() - 1; staffPickIndex >= 0; --staffPickIndex) if (MathUtil.randomIndex(100) < 80) {
									Creature kindTwoStaff = (Creature) idleStaff.elementAt(staffPickIndex);
									if ((clerkWaiting ? kindTwoStaff.variant == 3 : kindTwoStaff.variant == 2) && kindTwoStaff.facilityQueue.size() <= 0) {
										kindTwoStaff.clearQueue();
										kindTwoStaff.setState(31);
										kindTwoStaff.facilityQueue.addElement(new Integer(offeredEffect[2]));
										idleStaff.removeElementAt(staffPickIndex);
										break;
									}
								}
							}
						} else if (offeredEffect[0] == 4) {
							// Kind 4 needs a clerk-cashier node. The nearest role-1 clerk with an
							// empty queue starts action 26 with no queued target.
							GraphNode clerkCashierNode = (GraphNode) slotMap.nodesOfKind(GraphNode.KIND_CLERK_CASHIER, false).elementAt(0);
							IsoCamera.gridToWorld(mapSlot, clerkCashierNode.data[2], clerkCashierNode.data[3], clerkCashierNode.data[4], scratchPoint);
							sortByDistance(mapSlot, scratchPoint);

							for (laterIndex = idleStaff.size() - 1; laterIndex >= 0; laterIndex--) {
								Creature shieldStaff = (Creature) idleStaff.elementAt(laterIndex);
								if (shieldStaff.variant == 1 && shieldStaff.facilityQueue.size() <= 0) {
									shieldStaff.clearQueue();
									shieldStaff.setPose(0);
									shieldStaff.setAction(26);
									idleStaff.removeElementAt(laterIndex);
									break;
								}
							}
						} else if (offeredEffect[0] == 5) {
							floorCell = slotMap.cells[offeredEffect[2]];
							// Kind 5 applies only to a cell still in state 6. The cell moves to
							// state 7 and is tagged with the item id of the clerk's cook before
							// the clerk starts action 23.
							if (floorCell.state == 6) {
								IsoCamera.gridToWorld(mapSlot, floorCell.position[2], floorCell.position[3], floorCell.position[4], scratchPoint);
								sortByDistance(mapSlot, scratchPoint);

								for (int staffPickIndex = idleStaff.size() - 1; staffPickIndex >= 0; staffPickIndex--) {
									Creature repairStaff = (Creature) idleStaff.elementAt(staffPickIndex);
									if (repairStaff.variant == 1 && repairStaff.facilityQueue.size() <= 0) {
										repairStaff.clearQueue();
										repairStaff.setPose(0);
										floorCell.setState(7);
										floorCell.lastIndex = game.cooks[repairStaff.formation].itemId;
										repairStaff.facilityQueue.addElement(new Integer(floorCell.spriteId));
										repairStaff.setAction(23);
										idleStaff.removeElementAt(staffPickIndex);
										break;
									}
								}
							}
						} else if (offeredEffect[0] == 6) {
							// Kind 6 needs an auto-door node. A clerk is taken only if tryMove
							// finds it a route with STATE_BLOCKED, and a clerk without a route is
							// passed over for the next nearest.
							GraphNode autoDoorNode = (GraphNode) slotMap.nodesOfKind(GraphNode.KIND_AUTO_DOOR, false).elementAt(0);
							IsoCamera.gridToWorld(mapSlot, autoDoorNode.data[GraphNode.IDX_X], autoDoorNode.data[GraphNode.IDX_Y], autoDoorNode.data[GraphNode.IDX_COL],
								scratchPoint);
							sortByDistance(mapSlot, scratchPoint);

							for (int staffPickIndex = idleStaff.size() - 1; staffPickIndex >= 0; staffPickIndex--) {
								Creature roomStaff = (Creature) idleStaff.elementAt(staffPickIndex);
								if (roomStaff.variant == 1 && roomStaff.facilityQueue.size() <= 0) if (tryMove(slotMap, roomStaff, autoDoorNode, GraphNode.STATE_BLOCKED)) {
									roomStaff.clearQueue();
									roomStaff.setState(29);
									roomStaff.setPose(0);
									game.seatManager.engage(slotMap, roomStaff);
									roomStaff.setTimer(GameForm.dayStartHour * 6 - 1);
									roomStaff.shake();
									roomStaff.showEffect(MathUtil.randomIndex(Creature.textTable[27].length), roomStaff.groupIndex, Creature.eventChances[27]);
									roomStaff.queueCharge(2);
									roomStaff.delay(4);
									roomStaff.setPose(9);
									roomStaff.refreshPose(false);
									roomStaff.setPose(0);
									// After the door script, the clerk walks to the first counter
									// node and goes back to state 17 when the map has one.
									Vector counterNodes = slotMap.nodesOfKind(GraphNode.KIND_COUNTER, false);
									if (counterNodes.size() > 0) {
										GraphNode counterNode = (GraphNode) counterNodes.elementAt(0);
										roomStaff.walkTo(counterNode.data[GraphNode.IDX_ID], GraphNode.STATE_BLOCKED);
										roomStaff.setState(17);
									}

									idleStaff.removeElementAt(staffPickIndex);
									break;
								}
							}
						}
					}
				}
			}

			// The time of the effect stage is added per map.
			elapsedTime += System.currentTimeMillis() - startTime;
			boolean daytimeNow = game.viewport.isDaytime();
			boolean middayNow = game.viewport.isMidday();
			int arrivalPeriod = cityState.arrivalTicks[mapSlot];
			// The stored period is raised to at least 1 before attractScaled scales it.
			if (arrivalPeriod <= 0) arrivalPeriod = 1;

			arrivalPeriod = cityState.restaurants[mapSlot].attractScaled(arrivalPeriod, game.viewport.getOverlayAlpha());
			// This fires once every arrivalPeriod ticks, on the tick whose remainder equals arrivalPeriod / 3.
			// Arrivals are therefore paced by the scaled attraction value.
			if (daytimeNow && tick % arrivalPeriod == arrivalPeriod / 3 && aiMode == 1) {
				// Picks a guest type for the restaurant, and pickStrategy sizes the arrival from
				// it. A size of 0 spawns no one.
				int arrivalJobIndex = Creature.pickTarget(cityState.restaurants[mapSlot]);
				BuildingData pickedJob = game.guestTypes[arrivalJobIndex];
				int arrivalSize = pickStrategy(mapSlot, pickedJob);
				if (forceFallback == 1) arrivalSize = fallbackSize;

				Creature arrivingUnit;
				int memberIndex;
				if (arrivalSize > 1) {
					// A group needs arrivalSize free slots, and the last of them must lie below
					// seatCounts. If not, the whole group is skipped for this tick.
					if (hasRoomFor(mapSlot, arrivalSize, cityState.seatCounts[mapSlot])) {
						Walker newParty = new Walker();
						slotParties.addElement(newParty);
						newParty.chooseLevel(arrivalSize);
						// The leader is the first unit. partyMembers holds the other arrivalSize - 1 units,
						// and they start at the leader's position.
						newParty.partyMembers = new Creature[arrivalSize - 1];

						// Each member takes the smallest slot left free after the members just
						// added, and facingOffset records its place in the party.
						for (memberIndex = 0; memberIndex < arrivalSize; memberIndex++) {
							freeSlot = nextFreeSlot(mapSlot);
							arrivingUnit = new Creature();
							arrivingUnit.setup(freeSlot, mapSlot);
							slotCustomers.addElement(arrivingUnit);
							arrivingUnit.parent = newParty;
							arrivingUnit.facingOffset = memberIndex;
							// Only the leader is routed, by startTurn. initPoints needs the
							// leader's position, so it runs after startTurn.
							if (memberIndex == 0) {
								newParty.partyLeader = arrivingUnit;
								startTurn(slotMap, arrivingUnit);
								newParty.initPoints(arrivalSize, newParty.partyLeader.worldPosition);
							} else {
								newParty.partyMembers[memberIndex - 1] = arrivingUnit;
								// Members enter state 11 at the leader's position and are not
								// routed here.
								arrivingUnit.setState(11);
								arrivingUnit.flags = BitFlags.set(arrivingUnit.flags, 2);
								arrivingUnit.moveCount = 0;
								Creature partyLeader = arrivingUnit.parent.partyLeader;
								arrivingUnit.worldPosition.x = partyLeader.worldPosition.x;
								arrivingUnit.worldPosition.z = partyLeader.worldPosition.z;
							}
						}
					}
				} else if (arrivalSize == 1) {
					freeSlot = nextFreeSlot(mapSlot);
					// A single customer needs a slot number below maxUnits, while parties are
					// checked against seatCounts instead.
					if (freeSlot != -1 && freeSlot < maxUnits) {
						arrivingUnit = new Creature();
						arrivingUnit.setup(freeSlot, mapSlot);
						slotCustomers.addElement(arrivingUnit);
						startTurn(slotMap, arrivingUnit);
					}
				}
			}

			// With aiInterval at 25, this runs on ticks where the remainder is 8. It needs a wave,
			// or a 10 percent chance. When the map holds more than half of seatCounts, the spawn is
			// also skipped 75 percent of the time.
			if (tick % aiInterval == aiInterval / 3 && aiMode == 1 && (middayNow || MathUtil.randomIndex(100) < 10)) {
				boolean spawnRetreat = true;
				if (slotCustomers.size() > cityState.seatCounts[mapSlot] / 2 && MathUtil.randomIndex(100) < 75) spawnRetreat = false;

				if (spawnRetreat) {
					// The walk-through customer needs a slot below maxUnits, as a single arrival
					// does.
					freeSlot = nextFreeSlot(mapSlot);
					if (freeSlot != -1 && freeSlot < maxUnits) {
						Creature retreatUnit = new Creature();
						retreatUnit.setup(freeSlot, mapSlot);
						slotCustomers.addElement(retreatUnit);
						startRetreat(slotMap, retreatUnit);
					}
				}
			}

			// Every buff counter drops by one per tick, whatever its state. A state-0 buff whose
			// counter reaches 0 moves to state 1 with its counter reset to 0. Example: a counter
			// of 40 from addBuff turns into state 1 on the 40th tick, and the buff is offered as
			// kind 1 from the next tick.
			for (entryIndex = 0; entryIndex < slotBuffs.size(); entryIndex++) {
				listEntry = (int[]) slotBuffs.elementAt(entryIndex);
				listEntry[2]--;
				if (listEntry[1] == 0 && listEntry[2] <= 0) {
					listEntry[2] = 0;
					setBuffState(mapSlot, listEntry[0], 1);
				}
			}

			startTime = System.currentTimeMillis();

			// Walked from the end so removing a finished customer by index leaves the rest in
			// place. Creature.update() returning true means the customer is done.
			for (entryIndex = slotCustomers.size() - 1; entryIndex >= 0; entryIndex--) {
				Creature movingUnit = (Creature) slotCustomers.elementAt(entryIndex);
				if (movingUnit.update()) slotCustomers.removeElementAt(entryIndex);
			}

			queueTime += System.currentTimeMillis() - startTime;
			startTime = System.currentTimeMillis();

			// Clerks and parties are advanced but never removed here.
			for (entryIndex = 0; entryIndex < slotClerks.size(); entryIndex++) {
				Creature floorClerk = (Creature) slotClerks.elementAt(entryIndex);
				floorClerk.update();
			}

			scanTime += System.currentTimeMillis() - startTime;
			startTime = System.currentTimeMillis();

			// Parties advance after their members have moved this tick.
			for (entryIndex = 0; entryIndex < slotParties.size(); entryIndex++) {
				Walker walkingParty = (Walker) slotParties.elementAt(entryIndex);
				walkingParty.updateScale();
			}

			moveTime += System.currentTimeMillis() - startTime;
		}
	}

	/**
	 * Removes every record with id var2, not just the first. Walking from the end keeps the
	 * remaining indexes valid during removal.
	 */
	public final void removeBuff(int mapSlot, int var2) {
		Vector var3 = buffs[mapSlot];

		for (int var4 = var3.size() - 1; var4 >= 0; var4--) {
			int[] var5 = (int[]) var3.elementAt(var4);
			if (var5[0] == var2) var3.removeElementAt(var4);
		}

	}

	/**
	 * Returns the slot's own buff list.
	 */
	public final Vector getBuffs(int mapSlot) {
		return buffs[mapSlot];
	}

	/**
	 * Queues the draw of the units and garrison on the active map only, each under its index in
	 * its own list: the two lists are numbered separately, each from 0.
	 */
	public final void reindex() {
		int mapSlot = game.getActiveSlot();
		Vector var2 = floorCustomers[mapSlot];
		Vector var3 = floorClerks[mapSlot];

		int var4;
		for (var4 = 0; var4 < var2.size(); var4++) ((Creature) var2.elementAt(var4)).paint(var4);

		for (var4 = 0; var4 < var3.size(); var4++) ((Creature) var3.elementAt(var4)).paint(var4);

	}

	/**
	 * var2 is matched against the cook's itemId, not the cook index held in formation, so every
	 * scanned clerk's formation must index game.cooks.
	 */
	public final void removeClerk(int mapSlot, int var2) {
		Vector var3 = floorClerks[mapSlot];
		int var4 = -1;

		for (int var5 = 0; var5 < var3.size(); var5++) {
			Creature var6 = (Creature) var3.elementAt(var5);
			Farm var7 = game.cooks[var6.formation];
			// Removes only the first garrison unit of this cook.
			if (var7.itemId == var2) {
				var4 = var5;
				break;
			}
		}

		// If no clerk matches, the list is left as it is.
		if (var4 != -1) var3.removeElementAt(var4);

	}

	/**
	 * Empties every list of one slot in place. Vectors handed out before stay the ones in use and
	 * become empty, while ratioTable and the other slots are untouched.
	 */
	public final void clearGroup(int mapSlot) {
		if (effects[mapSlot].size() > 0) effects[mapSlot].removeAllElements();

		if (idleClerks[mapSlot].size() > 0) idleClerks[mapSlot].removeAllElements();

		if (reserved[mapSlot].size() > 0) reserved[mapSlot].removeAllElements();

		if (queued[mapSlot].size() > 0) queued[mapSlot].removeAllElements();

		if (buffs[mapSlot].size() > 0) buffs[mapSlot].removeAllElements();

		if (floorCustomers[mapSlot].size() > 0) floorCustomers[mapSlot].removeAllElements();

		if (floorClerks[mapSlot].size() > 0) floorClerks[mapSlot].removeAllElements();

		if (floorParties[mapSlot].size() > 0) floorParties[mapSlot].removeAllElements();

	}
}
