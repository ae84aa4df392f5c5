/*
 * Models one seat or furniture spot in the restaurant view: its equipment and lane items, the
 * seated unit, up to six placed items in slots, and a state number that tick() advances each
 * frame. tick() drives the grab animation in state 11, the sway of the two side lanes, the slot
 * delays, the action timer in state 5 and the stay timeout. State changes go through setState,
 * which resets the frame counters and does the entry work of the new state. drawFrame,
 * drawAtPosition and drawSelection project the grid position in position[2..4] to the viewport and
 * queue draw commands on the shared GameState, using static scratch buffers shared by all
 * instances. read and write persist the state in a fixed field order, and selectUnit must run
 * after read to turn the stored index back into a unit.
 */
package app.calc;

import app.data.GameState;
import app.restaurant.BuildingData;
import app.restaurant.ItemData;
import app.restaurant.RestaurantGame;
import app.restaurant.StoreState;
import app.restaurant.UnitData;
import app.shop.GameForm;
import ralrarex.android.math.Vector3;
import ralrarex.android.ui.Canvas;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DataIo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class Combatant {
	/**
	 * Cell multipliers {x, y} indexed by the size in position[5]; size 1 covers one cell across
	 * and two deep, size 2 two by two.
	 */
	public static int[][] sizeScale = new int[][]{{1, 1}, {1, 2}, {2, 2}, {1, 1}};

	/**
	 * W,H
	 */
	public static int[][] sizes = new int[][]{{60, 30}, {90, 44}, {120, 60}};

	/**
	 * Per-size offset from the projected point to the rectangle that drawFrame tests for
	 * visibility.
	 */
	public static int[][] anchorOffsets = new int[][]{{0, 15}, {-15, 22}, {0, 30}};
	/**
	 * Added to the footprint height in drawFrame's visibility test, with half of it moved above
	 * the anchor.
	 */
	public static int extraHeight = 30;
	/**
	 * State machine value: 0 clears the slots, 2 starts the stay clock, 5 runs the action timer,
	 * 10 ends the visit and 11 is the grab animation; tick() also handles 3, 4 and 6 to 9.
	 */
	public int state;

	/**
	 * Full sway displacement {x, y}; in phase 3 the side lanes are drawn at this value minus a
	 * returnOffsets row.
	 */
	public static int[] swayBase = new int[]{4, -2};
	/**
	 * Sampled from swayBase by initSway and read in drawFrame at row swayFrame, so initSway has to
	 * run before any equipment with flag 8 is drawn.
	 */
	public static int[][] swayOffsets;
	public static int[][] returnOffsets;

	/**
	 * Sway frames per direction; tick() keeps swayFrame between 0 and swayLength - 1.
	 */
	public static int swayLength = 5;
	/**
	 * Ticks the sway holds at its last frame before it swings back.
	 */
	public static int swayHold = 4;
	/**
	 * Slot layout tables, indexed [row][column] with entries {x, y, ...} in percent of the
	 * footprint; drawFrame reads only the first two values and adds points[6..9] to them.
	 * getCounterFrames chooses the table.
	 */
	public static int[][][] counterFrontMedium = new int[][][]{
			{{-11, 3, 6}},
			{{-44, 4, 10}, {5, 5, 3}}
	};
	public static int[][][] counterBackMedium = new int[][][]{{{-24, -21, 1}}, {{-52, -18, 4}, {-3, -18, -3}}};

	public static int[][][] counterFrontLarge = new int[][][]{{{-7, 4, 15}}, {{-31, 4, 8}, {18, 5, 8}}, {{-36, 4, 9}, {-7, 4, 15}, {23, 5, 6}}};

	public static int[][][] counterBackLarge = new int[][][]{{{-10, -22, 10}}, {{-33, -18, 2}, {16, -18, 2}}, {{-34, -20, 3}, {-9, -24, 10}, {21, -20, 1}}};
	public static int[][][] counterSingle = new int[][][]{{{-19, -40, 1}}};
	public static int[][][] tableFrontMedium = new int[][][]{{{-9, 5, 5}}, {{-44, 4, 10}, {5, 5, 3}}};

	public static int[][][] tableBackMedium = new int[][][]{{{-37, -24, 4}}, {{-59, -27, 8}, {-10, -27, 1}}};
	public static int[][][] tableFrontLarge = new int[][][]{{{-7, 4, 15}}, {{-31, 6, 7}, {18, 7, 7}}, {{-36, 8, 8}, {-7, 8, 14}, {23, 9, 4}}};
	public static int[][][] tableBackLarge = new int[][][]{{{-12, -23, 11}}, {{-36, -23, 4}, {13, -23, 4}}, {{-34, -20, 3}, {-9, -24, 10}, {21, -20, 1}}};
	public static int[][][] tableSingle = new int[][][]{{{-42, -43, 5}}};

	public static int[][][] middleFrontMedium = new int[][][]{{{4}}, {{7}, {1}}};
	public static int[][][] middleBackMedium = new int[][][]{{{-10}}, {{-7}, {-13}}};
	public static int[][][] middleFrontLarge = new int[][][]{{{13}}, {{5}, {8}}, {{8}, {13}, {5}}};
	public static int[][][] middleBackLarge = new int[][][]{{{-1}}, {{-8}, {-6}}, {{-5}, {-14}, {-9}}};
	public static int[][][] middleSingle = new int[][][]{{{-10}}, {{-10}}};
	/**
	 * When 0, drawFrame skips lane 0 outside the grab state, and with it every slot item, because
	 * slots are drawn inside lane 0.
	 */
	public static int showFirstLane = 1;
	/**
	 * Ticks spent in state 6 before tick() moves to state 10.
	 */
	public static int leaveFrames = 60;
	public static int particleTime = 0;

	public static int effectSpacing = 10;
	/**
	 * Clock period after which tick() no longer rolls for state 2.
	 */
	public static int SHOW_EVENT_ID = 105;
	public int actionTicks;
	/**
	 * Ticks since the last setState; compared with grabTimings in state 11 and with
	 * Creature.actionLength in state 5.
	 */
	public int frame;

	/**
	 * Counted while in states 2 to 5, and turned into minutes when state 10 is entered.
	 */
	public int elapsedTicks;

	public Creature unit;
	/**
	 * Furniture in place; when null the spot is empty, so drawAtPosition and drawSelection draw it
	 * and drawFrame queues no lanes.
	 */
	public UnitData equipment;

	public GraphNode group;

	public GraphNode[] groups;
	/**
	 * Per slot: 0 kind, 1 target id, 2 side, 3 row, 4 column, 5 frame counter (starts negative as a delay).
	 */
	public int[][] slots;
	/**
	 * Only active slots are drawn; setState(0) clears all six.
	 */
	public boolean[] slotActive;
	/**
	 * Grid coordinates in entries 2 to 4, passed with the active slot to IsoCamera.gridToScreen;
	 * entry 5 is the size index 0 to 2 that every per-size table uses.
	 */
	public int[] position;
	final int[] palette;
	/**
	 * When projection mode is nonzero, drawFrame queues one marker for this flag and then clears
	 * it.
	 */
	public boolean playedFlag;
	/**
	 * Compared with the store's clerkHall entries in states 7 to 9; the visit ends when none of
	 * them match.
	 */
	public int lastIndex;
	public int spriteId;
	/**
	 * Clock reading taken on entering state 2; tick() measures the stay from it.
	 */
	public int startClock;
	/**
	 * Sway state for the two side lanes, index 0 for lane 1 and 1 for lane 2: frame in the sampled
	 * curve, phase from 0 idle to 3 returning, and the hold countdown.
	 */
	public int[] swayFrame;
	public int[] swayPhase;
	public int[] swayWait;
	/**
	 * Position of the unit in the seat manager's creature list, set by read and resolved by
	 * selectUnit; -1 means no unit.
	 */
	private int unitIndex;
	/**
	 * Grab frame thresholds: before 30 the box stands still, up to 58 it shakes, from 69 the items
	 * rise, and at 89 tick() ends the grab.
	 */
	private final int[] grabTimings = new int[]{30, 59, 69, 89};
	/**
	 * Facility index being grabbed, or -1; while it is set, setState keeps the combatant in state
	 * 11.
	 */
	private int grabIndex;

	/**
	 * Scratch buffers shared by all instances; each draw method fills the ones it reads before
	 * reading them, so values do not carry over from one call to the next.
	 */
	private static Vector3 worldPos = new Vector3();
	private Vector3 slotWorld = new Vector3();
	private static int[] screenPos = new int[2];
	private static int[] viewPos = new int[2];
	private int[] slotScreen = new int[2];
	/**
	 * Per lane 0 copy, {screen y, draw depth}; filled while lane 0 is drawn and then used to layer
	 * the slot items.
	 */
	private static int[][] baseDepths = new int[2][2];
	public GameState game = GameState.getInstance();

	/**
	 * Allocates six slots of six ints each; grabIndex starts at -1, so no grab is pending.
	 */
	public Combatant() {
		slots = new int[6][6];
		slotActive = new boolean[6];
		position = new int[6];
		palette = new int[]{Canvas.rgb(0, 255, 0), Canvas.rgb(255, 0, 255), Canvas.rgb(0, 0, 255), Canvas.rgb(255, 0, 0), Canvas.rgb(255, 255, 0), Canvas
				.rgb(200, 200, 100), Canvas.rgb(0, 255, 255), Canvas.rgb(33, 200, 240), Canvas.rgb(66, 150, 225), Canvas.rgb(100, 100, 200), Canvas.rgb(0, 0, 0), Canvas.rgb(0, 255, 0)};
		swayFrame = new int[2];
		swayWait = new int[2];
		swayPhase = new int[2];
		this.state = 0;
		grabIndex = -1;
	}

	/**
	 * Group 0 selects counter tables, 1 middle and 2 table. Size 0 takes the single table for
	 * either side; otherwise side 0 gives front and any other side back, with size 2 or more
	 * large. For example group 0, side 1, size 1 gives counterBackMedium, and an unknown group
	 * gives null, which drawFrame skips.
	 */
	public static int[][][] getCounterFrames(int group, int side, int size) {
		if (group == 2) {
			if (size == 0) {
				return tableSingle;
			}
			if (side == 0) {
				if (size >= 2) {
					return tableFrontLarge;
				}
				return tableFrontMedium;
			}
			if (size >= 2) {
				return tableBackLarge;
			}
			return tableBackMedium;
		}
		if (group == 0) {
			if (size == 0) {
				return counterSingle;
			}
			if (side == 0) {
				if (size >= 2) {
					return counterFrontLarge;
				}
				return counterFrontMedium;
			}
			if (size >= 2) {
				return counterBackLarge;
			}
			return counterBackMedium;
		}
		if (group == 1) {
			if (size == 0) {
				return middleSingle;
			}
			if (side == 0) {
				if (size >= 2) {
					return middleFrontLarge;
				}
				return middleFrontMedium;
			}
			if (size >= 2) {
				return middleBackLarge;
			}
			return middleBackMedium;
		}
		return null;
	}

	/**
	 * Fills the outward and return sway curves from swayBase; both are static, so one call serves
	 * every combatant.
	 */
	public static void initSway() {
		Trajectory trajectory = GameState.getInstance().trajectory;
		swayOffsets = trajectory.sampleCurve(swayBase, swayLength);
		returnOffsets = trajectory.sampleCurve(swayBase, swayLength, false);
	}

	public final Creature getUnit() {
		return unit;
	}

	/**
	 * Looks up unitIndex among the creatures of storeSlot; -1 clears unit and an index past the
	 * end leaves unit as it was. Call after read, with the same store slot that write used.
	 */
	public final void selectUnit(int storeSlot) {
		if (this.unitIndex == -1) {
			this.unit = null;
		} else {
			Vector mapUnits = this.game.seatManager.getCreatures(storeSlot);

			if (this.unitIndex < mapUnits.size()) {
				this.unit = (Creature) mapUnits.elementAt(this.unitIndex);
			}
		}
	}

	/**
	 * Activates one slot. The delay is stored negated so that tick() in states 4 and 5 counts it
	 * up, and drawFrame shows the item once the counter reaches 0; dir 3 appears after three
	 * ticks.
	 */
	public final void setSlot(int group, int targetId, int index, int side, int width, int height, int dir) {
		this.slotActive[index] = true;
		this.slots[index][0] = group;
		this.slots[index][1] = targetId;
		this.slots[index][2] = side;
		this.slots[index][3] = width;
		this.slots[index][4] = height;
		this.slots[index][5] = -dir;
	}

	public final void setEquipment(UnitData equipment) {
		this.equipment = equipment;
	}

	public final void setUnit(Creature unit) {
		this.unit = unit;
	}

	/**
	 * Reads the fields in exactly the order write emits them: state, frame, equipment index, unit
	 * index, 36 slot ints, six flags, startClock, grabIndex, lastIndex. The equipment value is
	 * used as an index into game.facilities, and unit is left for selectUnit to resolve.
	 */
	public final void read(InputStream stream) throws IOException {
		this.state = DataIo.readInt(stream);
		this.frame = DataIo.readInt(stream);
		int i = DataIo.readInt(stream);
		if (i != -1) {
			this.equipment = this.game.facilities[i];
		} else {
			this.equipment = null;
		}
		this.unitIndex = DataIo.readInt(stream);
		for (int slot = 0; slot < 6; slot++) {
			for (int field = 0; field < 6; field++) {
				this.slots[slot][field] = DataIo.readInt(stream);
			}
		}
		for (int slot = 0; slot < 6; slot++) {
			this.slotActive[slot] = DataIo.readBoolean(stream);
		}
		this.startClock = DataIo.readInt(stream);
		this.grabIndex = DataIo.readInt(stream);
		this.lastIndex = DataIo.readInt(stream);
	}

	/**
	 * Writes the equipment as its itemId, which read takes as a facilities index, and the unit as
	 * its position in the store slot's creature list; indexOf writes -1 for a unit not in that
	 * list, so it reloads as no unit.
	 */
	public final void write(OutputStream stream, int storeSlot) throws IOException {
		DataIo.writeInt(stream, this.state);
		DataIo.writeInt(stream, this.frame);
		if (this.equipment == null) {
			DataIo.writeInt(stream, -1);
		} else {
			DataIo.writeInt(stream, this.equipment.itemId);
		}
		Vector mapUnits = this.game.seatManager.getCreatures(storeSlot);
		if (this.unit == null) {
			DataIo.writeInt(stream, -1);
		} else {
			DataIo.writeInt(stream, mapUnits.indexOf(this.unit));
		}
		for (int slot = 0; slot < 6; slot++) {
			for (int field = 0; field < 6; field++) {
				DataIo.writeInt(stream, this.slots[slot][field]);
			}
		}
		for (int slot = 0; slot < 6; slot++) {
			DataIo.writeBoolean(stream, this.slotActive[slot]);
		}
		DataIo.writeInt(stream, this.startClock);
		DataIo.writeInt(stream, this.grabIndex);
		DataIo.writeInt(stream, this.lastIndex);
	}

	/**
	 * Runs for an empty spot only. Tests the footprint rectangle against four margin strips,
	 * margins[0] top, [1] right, [2] bottom and [3] left, skipping any strip that is 0 and
	 * stopping at the first hit.
	 */
	public final void drawAtPosition(int[] margins) {
		if (this.equipment == null) {
			IsoCamera.gridToScreen(this.game.getActiveSlot(), this.position[2], this.position[3], this.position[4], screenPos);
			IsoCamera.pixelToViewport(screenPos, viewPos);
			boolean hidden = false;
			if (margins[0] != 0) {
				hidden = MathUtil.overlaps(viewPos[0] - sizes[this.position[5]][0] / 2, viewPos[1], sizes[this.position[5]][0], sizes[this.position[5]][1], GameForm.originX, GameForm.topBarHeight,
						GameForm.viewWidth, margins[0], false);

			}
			if (margins[1] != 0 && !hidden) {
				hidden = MathUtil.overlaps(viewPos[0] - sizes[this.position[5]][0] / 2, viewPos[1], sizes[this.position[5]][0], sizes[this.position[5]][1], GameForm.viewWidth - margins[1], GameForm.topBarHeight,
						margins[1], GameForm.viewHeight, false);

			}
			if (margins[2] != 0 && !hidden) {
				hidden = MathUtil.overlaps(viewPos[0] - sizes[this.position[5]][0] / 2, viewPos[1], sizes[this.position[5]][0], sizes[this.position[5]][1], GameForm.originX, GameForm.topBarHeight + GameForm.viewHeight - margins[2],
						GameForm.viewWidth, margins[2], false);

			}
			if (margins[3] != 0 && !hidden) {
				hidden = MathUtil.overlaps(viewPos[0] - sizes[this.position[5]][0] / 2, viewPos[1], sizes[this.position[5]][0], sizes[this.position[5]][1], GameForm.originX, GameForm.topBarHeight, margins[3],
						GameForm.viewHeight, false);

			}
			// This pass redraws the strips that a scroll uncovers, so only a combatant under one is drawn.
			if (hidden) {
				// Sizes 0, 1 and 2 map to patterns 3, 4 and 5 with the same size, and any other
				// value draws pattern 0 at size 0; the depth is the footprint's bottom edge.
				int pattern;
				int size;
				if (this.position[5] == 0) {
					pattern = 3;
					size = 0;
				} else if (this.position[5] == 1) {
					pattern = 4;
					size = 1;
				} else {
					if (this.position[5] != 2) {
						pattern = 0;
						size = 0;
					} else {
						pattern = 5;
						size = 2;
					}
				}

				this.game.queueDrawCommand(6, this.spriteId, viewPos[1] + sizes[this.position[5]][1], pattern, size, 0, viewPos[0], viewPos[1], false, 0);
			}
		}

	}

	/**
	 * Queues the equipment's lane items and slot items, or during a grab the box animation, after
	 * a visibility test on the anchored footprint. Each lane takes a pair a, b from costs: x is
	 * 30% of a·scaleX minus 30% of b·scaleY, and y is 15% of each added together. With size 1
	 * (scale 1, 2), a = 20 and b = 10, x = 6 - 6 = 0 and y = 3 + 3 = 6.
	 */
	public final void drawFrame() {
		IsoCamera.gridToScreen(this.game.getActiveSlot(), this.position[2], this.position[3], this.position[4], screenPos);
		IsoCamera.pixelToViewport(screenPos, viewPos);
		IsoCamera.screenToWorld(screenPos, worldPos);
		int left = viewPos[0] + anchorOffsets[this.position[5]][0];
		int top = (viewPos[1] + anchorOffsets[this.position[5]][1]) - extraHeight / 2;
		int width = sizes[this.position[5]][0];
		int height = sizes[this.position[5]][1] + extraHeight;
		if (IsoCamera.isInViewport(left, top, width / 2, height / 2)) {
			// Drawn mirrored only when the viewport is inactive and the active stage map lacks
			// flag 1.
			boolean dir = false;
			if (!this.game.viewport.isActive()) {
				if (!BitFlags.has(GameState.getStageMaps()[this.game.getActiveSlot()].flags, 1)) {
					dir = true;
				}
			}

			if (this.state == 11) {
				UnitData grabbedFacility = this.game.facilities[this.grabIndex];
				int[] points = grabbedFacility.costs;
				int scaleX = sizeScale[this.position[5]][0];
				int scaleY = sizeScale[this.position[5]][1];

				for (int group = 0; group < 3; group++) {
					if (grabbedFacility.lanes[group] != -1) {
						ItemData laneItem = this.game.furnitureParts[grabbedFacility.lanes[group]];
						int itemVariant = 0;
						if (group == 0) {
							itemVariant = laneItem.duration;
						} else if (group == 1) {
							itemVariant = 0;
						} else if (group == 2) {
							itemVariant = 1;
						}

						for (int copyIndex = 0; copyIndex < 2; copyIndex++) {
							// Copy 0 is always drawn; the second copy needs flag 32 for lane 0 or
							// flag 64 for the other lanes, and is shifted by bonuses.
							if ((copyIndex == 1 && group == 0) ? BitFlags.has(grabbedFacility.flags, 32) : (copyIndex != 1 || BitFlags.has(grabbedFacility.flags, 64))) {
								int point = (scaleX * (points[(group * 2)]) * 30) / 100;
								int pointY = (scaleX * (points[(group * 2)]) * 15) / 100;
								point += ((scaleY * (points[((group * 2) + 1)]) * -30) / 100);
								pointY += ((scaleY * (points[((group * 2) + 1)]) * 15) / 100);
								if (copyIndex == 1) {
									point += grabbedFacility.bonuses[0];
									pointY += grabbedFacility.bonuses[1];
								}
								int drawDepth = viewPos[1] + pointY + laneItem.slot;
								if (this.frame < this.grabTimings[0]) {
									this.game.queueDrawCommand(5, this.spriteId, drawDepth, 83, 64, 0, point + viewPos[0], (pointY + viewPos[1]) + 3, dir, 0);
								} else if (this.frame < this.grabTimings[1]) {
									// Folds the frame count since the shake began into the
									// repeating triangle 0, 1, 2, 3, 2, 1 before it is mapped to a
									// sideways offset.
									int delay = (this.frame - this.grabTimings[0] + 1) % 6;
									if (delay >= 3) {
										delay = 6 - delay;
									}
									delay = MathUtil.interpolateClampedInt(delay, 0, 2, 1, -1, true);
									this.game.queueDrawCommand(5, this.spriteId, drawDepth, 83, 64, 0, delay + point + viewPos[0], (pointY + viewPos[1]) + 3, dir, 0);
								} else {
									int k;
									if (this.frame >= this.grabTimings[2]) {
										// Lane 0 rises 4 frames late and lane 1 8 frames late, so
										// lane 2 goes first; lane 0 has no delay when lane 2 is
										// empty.
										int riseDelay = 0;
										if (group == 0) {
											riseDelay = 4;
										} else if (group == 1) {
											riseDelay = 8;
										}
										if (group == 0 && grabbedFacility.lanes[2] == -1) {
											riseDelay = 0;
										}
										k = (this.frame - this.grabTimings[2]) - riseDelay;
										// Reflects the count so the item climbs for six frames and
										// comes back down; past frame 12 the value turns negative
										// and is clamped to 0.
										if (k >= 6) {
											k = 12 - k;
										}
										if (k >= 0 || (this.frame - this.grabTimings[2]) >= riseDelay) {
											if (k < 0) {
												k = 0;
											}
											// Item arc: initial speed plus accumulated acceleration, in 1/1000 pixels.
											int x = (int) MathUtil.spacing(-8000.0F, 6);
											int acceleration = (int) MathUtil.secondDifference(-8000.0F, 6);
											// At k = 0 both terms are 0, so each item starts its
											// arc on the box.
											int distance = x * k;
											int speedAddition = (acceleration * k * (k + 1)) / 2;
											int arcOffset = distance + speedAddition;
											this.game.queueDrawCommand(7, this.spriteId, drawDepth + 1, laneItem.power, laneItem.cost, itemVariant, viewPos[0] + point, (viewPos[1] + pointY) + arcOffset / 1000, dir, 0);

											// The opened box stays under the item for the first
											// six frames of its rise.
											if (this.frame - this.grabTimings[2] - riseDelay < 6) {
												this.game.queueDrawCommand(5, this.spriteId, drawDepth, 83, 64, 1, point + viewPos[0], (pointY + viewPos[1]) + 3, dir, 0);
											}
											// Skips the box draw below for this copy.
											continue;

										}
									}
									// Reached during the hold from frame 59 to 68, and while a
									// lane still waits out its rise delay.
									this.game.queueDrawCommand(5, this.spriteId, drawDepth, 83, 64, 1, point + viewPos[0], (pointY + viewPos[1]) + 3, dir, 0);
								}
							}

						}

					}
				}
			} else {
				if (this.equipment != null) {
					for (int copyIndex = 0; copyIndex < 2; copyIndex++) {
						// Cleared each call because the array is shared by all instances.
						baseDepths[copyIndex][0] = 0;
						baseDepths[copyIndex][1] = 0;
					}
					int[] points = this.equipment.costs;
					int scaleX = sizeScale[this.position[5]][0];
					int scaleY = sizeScale[this.position[5]][1];
					for (int group = 0; group < 3; group++) {


						if (group != 0 || showFirstLane != 0) {
							if (this.equipment.lanes[group] != -1) {
								ItemData laneItem = this.game.furnitureParts[this.equipment.lanes[group]];
								int itemVariant = 0;
								if (group == 0) {
									itemVariant = laneItem.duration;
								} else if (group == 1) {
									itemVariant = 0;
								} else if (group == 2) {
									itemVariant = 1;
								}

								for (int copyIndex = 0; copyIndex < 2; copyIndex++) {
									if ((copyIndex == 1 && group == 0) ? BitFlags.has(this.equipment.flags, 32) : (copyIndex != 1 || BitFlags.has(this.equipment.flags, 64))) {
										int point = (scaleX * (points[(group * 2)]) * 30) / 100;
										int pointY = (scaleX * (points[(group * 2)]) * 15) / 100;
										point += ((scaleY * (points[((group * 2) + 1)]) * -30) / 100);
										pointY += ((scaleY * (points[((group * 2) + 1)]) * 15) / 100);
										if (copyIndex == 1) {
											point += this.equipment.bonuses[0];
											pointY += this.equipment.bonuses[1];
										}
										if (group != 0 && BitFlags.has(this.equipment.flags, 8)) {
											// The two side lanes sway in opposite directions.
											int index = group - 1;
											if (this.swayPhase[index] == 1 || this.swayPhase[index] == 2) {
												// Lane 1 adds the sampled offset, while lane 2 adds
												// it times 1 - 2 = -1.
												point += swayOffsets[this.swayFrame[index]][0] - (index * 2) * swayOffsets[this.swayFrame[index]][0];
												pointY += swayOffsets[this.swayFrame[index]][1] - swayOffsets[this.swayFrame[index]][1] * (index * 2);

											} else if (this.swayPhase[index] == 3) {
												// On the way back the offset is swayBase minus the
												// return curve, mirrored for lane 2 in the same way.
												point += swayBase[0] - returnOffsets[this.swayFrame[index]][0] - (index * 2) * (swayBase[0] - returnOffsets[this.swayFrame[index]][0]);
												pointY += swayBase[1] - returnOffsets[this.swayFrame[index]][1] - (swayBase[1] - returnOffsets[this.swayFrame[index]][1]) * (index * 2);

											}
										}
										int k = viewPos[1] + pointY + laneItem.slot;
										this.game.queueDrawCommand(7, this.spriteId, k, laneItem.power, laneItem.cost, itemVariant, viewPos[0] + point, viewPos[1] + pointY, dir, 0);
										// Flag 512 adds a variant 2 overlay on lane 2, placed
										// deeper by laneItem.price.
										if (group == 2 && BitFlags.has(this.equipment.flags, 512)) {
											this.game.queueDrawCommand(7, this.spriteId, k + laneItem.price, laneItem.power, laneItem.cost, 2, point + viewPos[0], (pointY + viewPos[1]), dir, 0);
										}
										if (group == 0) {
											baseDepths[copyIndex][0] = viewPos[1] + pointY;
											baseDepths[copyIndex][1] = k;
											// Copy 0 also fills row 1, so when the second copy is
											// not drawn both rows hold copy 0's values.
											if (copyIndex == 0) {
												baseDepths[1][0] = baseDepths[0][0];
												baseDepths[1][1] = baseDepths[0][1];
											}
										}

									}
								}
								if (group == 0) {
									// Every slot uses the kind stored in slot 0, and kind 1 draws
									// nothing here.
									int slotKind = this.slots[0][0];

									for (int index = 0; index < this.slots.length; index++) {

										if (this.slotActive[index]) {
											// A negative counter is a delay that is still running.
											if (this.slots[index][5] >= 0) {
												// Resets to the equipment's world point, because
												// slotWorld still holds the previous slot's offsets.
												this.slotWorld.x = worldPos.x;
												this.slotWorld.z = worldPos.z;
												int unitType = this.slots[index][2];
												int row = this.slots[index][3];
												int column = this.slots[index][4];
												int unitId = this.slots[index][1];
												if (slotKind != 1) {


													int[][][] counterFrames = getCounterFrames(slotKind, unitType, this.position[5]);
													if (counterFrames != null) {
														int x;
														int unitY;

														// Side 0 adds the costs offsets at 6 and 7 and other
														// sides those at 8 and 9, so costs needs at least
														// ten entries for slots to be drawn.
														if (unitType == 0) {
															x = counterFrames[row][column][0] + points[6];
															unitY = counterFrames[row][column][1] + points[7];
														} else {
															x = counterFrames[row][column][0] + points[8];
															unitY = counterFrames[row][column][1] + points[9];
														}
														Vector3 vector3 = this.slotWorld;
														// Maps the percent offsets onto the footprint's
														// world size, from cell size and sizeScale, before
														// projecting to the screen.
														vector3.x += MathUtil.interpolateClampedInt(x, 0, 100, 0, StageMap.cellWidth * sizeScale[this.position[5]][0], true);

														Vector3 slotVector = this.slotWorld;
														slotVector.z += MathUtil.interpolateClampedInt(unitY, 0, 100, 0, sizeScale[this.position[5]][1] * StageMap.cellHeight, true);
														IsoCamera.projectWithOffset(this.slotWorld, slotScreen);
														int angle = MathUtil.directionBetween(this.slots[index][5], Creature.actionLength);
														int drawDepth;
														// Row 0 layers with the second lane 0 copy; rows 1
														// and 2 use copy 0 for column 0 and copy 1
														// otherwise, and later rows split at column 2.
														if (row != 0) {
															if (row == 1) {
																if (column <= 0) {
																	drawDepth = baseDepths[0][1];
																} else {
																	drawDepth = baseDepths[1][1];
																}
															} else if (row == 2) {
																if (column <= 0) {
																	drawDepth = baseDepths[0][1];
																} else {
																	drawDepth = baseDepths[1][1];
																}
															} else {
																if (column < 2) {
																	drawDepth = baseDepths[0][1];
																} else {
																	drawDepth = baseDepths[1][1];
																}

															}
														} else {
															drawDepth = baseDepths[1][1];
														}
														// Kind 0 draws the dish of menu entry unitId on both
														// sides; kind 2 draws only when progress value 12 is
														// 1, with variant 1 for side 0 and 0 for side 1.
														if (slotKind == 0) {
															if (unitType == 0) {
																this.game.queueDrawCommand(14, this.game.menuDishes[unitId].itemId, drawDepth, 1, 1, angle, slotScreen[0], slotScreen[1], dir, 0);
															} else if (unitType == 1) {
																this.game.queueDrawCommand(14, this.game.menuDishes[unitId].itemId, drawDepth, 1, 1, angle, slotScreen[0], slotScreen[1], dir, 0);
															}
														} else if (slotKind == 2 && this.game.progress.values[12] == 1) {
															if (unitType == 0) {
																this.game.queueDrawCommand(13, this.spriteId, drawDepth, 2, 3, 1, slotScreen[0], slotScreen[1], dir, 0);
															} else if (unitType == 1) {
																this.game.queueDrawCommand(13, this.spriteId, drawDepth, 2, 3, 0, slotScreen[0], slotScreen[1], dir, 0);
															}
														}
													}

												}
											}
										}
									}
								}
							}
						}
					}
				}
				// In a nonzero projection mode playedFlag gives at most one marker draw, and the
				// flag is cleared even when the trajectory is busy or autoFollow is off.
				if (this.game.projection.mode != 0) {
					if (playedFlag) {
						int pattern = 0;
						int size = 0;
						if (this.position[5] == 0) {
							pattern = 0;
							size = 0;
						} else if (this.position[5] == 1) {
							pattern = 1;
							size = 1;
						} else if (this.position[5] == 2) {
							pattern = 2;
							size = 2;
						}
						if (!this.game.trajectory.isBusy() && this.game.projection.autoFollow) {
							this.game.queueDrawCommand(6, this.spriteId, 0, size, pattern, 0, viewPos[0], viewPos[1], false, 0);
						}
						this.playedFlag = false;
					}
				}
				// While the trajectory is busy the marker is queued every frame, as long as
				// autoFollow is set.
				if (this.game.trajectory.isBusy()) {
					int pattern = 0;
					int size = 0;
					if (this.position[5] == 0) {
						pattern = 0;
						size = 0;
					} else if (this.position[5] == 1) {
						pattern = 1;
						size = 1;
					} else if (this.position[5] == 2) {
						pattern = 2;
						size = 2;
					}
					if (this.game.projection.autoFollow) {
						this.game.queueDrawCommand(6, this.spriteId, 0, size, pattern, 0, viewPos[0], viewPos[1], false, 0);
					}
				}
			}
		}
	}

	/**
	 * Returns to state 0, which clears every slot, then removes this spot's buff for the given
	 * seat index.
	 */
	public final void removeUnit(int seatIndex) {
		setState(0);
		this.game.seatManager.removeBuff(seatIndex, this.spriteId);
	}

	/**
	 * Runs for an empty spot only. Draws the footprint after a viewport test centred half a height
	 * below the anchor, mapping size to pattern as drawAtPosition does: 0 to 3, 1 to 4, 2 to 5,
	 * anything else to 0.
	 */
	public final void drawSelection() {
		IsoCamera.gridToScreen(this.game.getActiveSlot(), this.position[2], this.position[3], this.position[4], screenPos);
		IsoCamera.pixelToViewport(screenPos, viewPos);
		if (IsoCamera.isInViewport(viewPos[0], viewPos[1] + (sizes[this.position[5]][1]) / 2, (sizes[this.position[5]][0]) / 2, (sizes[this.position[5]][1]) / 2)) {
			if (this.equipment == null) {
				int pattern = 3;
				int size = 2;
				if (this.position[5] == 0) {
					size = 0;
				} else if (this.position[5] == 1) {
					pattern = 4;
					size = 1;
				} else if (this.position[5] == 2) {
					pattern = 5;
				} else {
					pattern = 0;
					size = 0;
				}
				this.game.queueDrawCommand(6, this.spriteId, viewPos[1] + sizes[this.position[5]][1], pattern, size, 0, viewPos[0], viewPos[1], false, 0);
			}
		}
	}

	/**
	 * Starts a sway on side lane group 0 or 1 only when it is idle, so calls during a running sway
	 * do not restart it.
	 */
	public final void markPhase(int group) {
		if (this.swayPhase[group] == 0) {
			this.swayPhase[group] = 1;
			this.swayFrame[group] = 0;
		}
	}

	/**
	 * Every call, even to the current state, resets frame and actionTicks and then does the entry
	 * work of the new state.
	 */
	public final void setState(int state) {
		int oldState = this.state;
		this.state = state;
		this.frame = 0;
		this.actionTicks = 0;
		if (this.state == 0) {
			for (int i = 0; i < this.slotActive.length; i++) {
				this.slotActive[i] = false;
			}
		}
		if (this.state == 2) {
			this.elapsedTicks = 0;
			this.startClock = this.game.viewport.getTime();
		}
		if (this.state == 10) {
			if (this.unit != null) {
				// Turns ticks into minutes through daySpeed, maps 0 to 10800 onto 0 to 1440, then
				// widens the unit group's recorded range; -1 marks an empty range, so the first
				// visit sets both ends.
				int minutes = (this.elapsedTicks) * GameState.daySpeed;
				minutes = MathUtil.interpolateClampedInt(minutes, 0, 10800, 0, 1440, true);
				int unitKey = this.unit.groupIndex;
				if (StageMap.minTimes[unitKey] == -1 || StageMap.minTimes[unitKey] > minutes) {
					StageMap.minTimes[unitKey] = minutes;
				}
				if (StageMap.maxTimes[unitKey] == -1 || StageMap.maxTimes[unitKey] < minutes) {
					StageMap.maxTimes[unitKey] = minutes;
				}
				this.unit.clearQueue();
				this.unit.setState(7);
			}
		}
		// A pending grab keeps this combatant in the grab state.
		if (oldState == 11) {
			// Re-entering state 11 resets frame to 0, so any state change during a grab restarts
			// the grab animation; tick() clears grabIndex before leaving so the grab can end.
			if (this.grabIndex != -1 && this.state != 11) {
				setState(11);
			}
		}
	}

	/**
	 * Advances one frame in order: the grab, the two sways, slot counters and state timers, then
	 * the stay timeout and the clerk hall check.
	 */
	public final void tick() {
		if (this.state == 11) {
			this.frame++;
			// At frame 89 the grabbed facility becomes the equipment; grabIndex is cleared first,
			// so setState(0) is not pulled back into state 11.
			if (this.frame >= this.grabTimings[this.grabTimings.length - 1]) {
				this.equipment = this.game.facilities[this.grabIndex];
				this.grabIndex = -1;
				setState(0);
				this.game.viewport.refresh();
			}
		}


		// Each side lane sways out, holds, then swings back.
		for (int i = 0; i < 2; i++) {
			// Phase 1 moves out to frame swayLength - 1, phase 2 waits swayHold ticks, and phase 3
			// moves back to 0 and goes idle; with the defaults each phase lasts 4 ticks.
			if (this.swayPhase[i] == 1) {
				this.swayFrame[i]++;
				if (this.swayFrame[i] >= swayLength - 1) {
					this.swayFrame[i] = swayLength - 1;
					this.swayPhase[i] = 2;
					this.swayWait[i] = swayHold;
				}
			} else if (this.swayPhase[i] == 2) {
				this.swayWait[i]--;
				if (this.swayWait[i] <= 0) {
					this.swayWait[i] = 0;
					this.swayPhase[i] = 3;
				}
			} else if (this.swayPhase[i] == 3) {
				this.swayFrame[i]--;
				if (this.swayFrame[i] <= 0) {
					this.swayFrame[i] = 0;
					this.swayPhase[i] = 0;
				}
			}
		}

		if (this.state == 4) {
			// All six counters advance, whether the slot is active or not.
			for (int i = 0; i < this.slots.length; i++) {
				this.slots[i][5]++;
			}
		} else if (this.state == 5) {
			for (int i = 0; i < this.slots.length; i++) {
				this.slots[i][5]++;
			}
			this.frame++;
			// One frame before the action ends, the unit and its party are released: each counts a
			// revisit, clears its queue, takes pose 4, refreshes its facing and clears flag 2.
			if (this.frame == Creature.actionLength - 1) {
				this.unit.revisits++;
				this.unit.clearQueue();
				this.unit.setPose(4);
				this.unit.turn(this.unit.getFacing());
				this.unit.clearFlag(2);
				if (this.unit.parent != null) {
					for (int i = 0; i < this.unit.parent.partyMembers.length; i++) {
						Creature member = this.unit.parent.partyMembers[i];
						member.revisits++;
						member.clearQueue();
						member.setPose(4);
						member.turn(member.getFacing());
						member.clearFlag(2);
					}
				}
				RestaurantGame.applyClerkEffect(2, this.unit);
			} else if (this.frame == Creature.actionLength) {
				// Without equipment the visit ends at once; otherwise a roll may move the
				// combatant to state 2.
				if (this.equipment == null) {
					setState(10);
				} else {
					boolean skip = this.game.viewport.hasReached(SHOW_EVENT_ID);
					if (this.unit.targetId != -1) {
						skip = true;
					}
					// The chance of state 2 is at most 5 + 10 = 15 percent, taken from the job's
					// startX and startY. It stays 0 once the clock has reached period SHOW_EVENT_ID, for a
					// visitor who comes for a leader instruction (targetId), or when the unit has no job.
					int chance = 0;
					if (!skip && this.unit.formation != -1) {
						BuildingData job = this.game.guestTypes[this.unit.formation];
						chance += MathUtil.interpolateClampedInt(job.startX, 0, 100, 0, 5, true);
						chance += MathUtil.interpolateClampedInt(job.startY, 0, 100, 0, 10, true);
					}
					if (!skip && MathUtil.randomIndex(100) < chance) {
						// Entering state 2 starts scenario 204 the first time, shows an emotion
						// and a line from text table 16, and sets flag 2048 on the unit and its
						// party.
						setState(2);
						if (this.unit != null) {
							if (!this.game.hasSeen(204)) {
								this.game.startScenario(204, null, null);
							}
							this.unit.setEmotion(3);
							this.unit.attackAt(0, 16, MathUtil.randomIndex(Creature.textTable[16].length));
							this.unit.flags = BitFlags.set(this.unit.flags, 2048);
							if (this.unit.parent != null) {
								for (int i = 0; i < this.unit.parent.partyMembers.length; i++) {
									Creature member = this.unit.parent.partyMembers[i];
									member.flags = BitFlags.set(member.flags, 2048);
								}
							}
						} else {
							setState(10);
						}
					} else {
						setState(10);
					}
				}
			}
		} else if (this.state == 6) {
			this.frame++;
			if (this.frame >= leaveFrames) {
				setState(10);
			}
		} else if (this.state == 10) {
			this.frame++;
		} else if (this.state == 2) {
			this.frame++;
		}
		// Only states 2 to 5 count toward the stay time that state 10 records.
		if (this.state == 2 || this.state == 3 || this.state == 4 || this.state == 5) {
			this.elapsedTicks++;
		}

		// States 2 to 9 end once the closing period is reached or the stay reaches maxStayPeriods.
		if (this.state == 2 || this.state == 3 || this.state == 4 || this.state == 5 || this.state == 6 || this.state == 7 || this.state == 8 || this.state == 9) {
			boolean timeUp = this.game.viewport.hasReached(GameForm.closingPeriod);
			if (!timeUp) {
				int now = this.game.viewport.getTime();
				// The clock wraps after 144 steps.
				if (now < this.startClock) {
					// For example startClock 140 and now 2 give 146 - 140 = 6 periods.
					now += 144;
				}
				if (now - this.startClock >= GameForm.maxStayPeriods) {
					timeUp = true;
				}
			}
			if (timeUp) {
				if (!this.game.hasSeen(140)) {
					this.game.startScenario(140, null, null);
				}
				Creature leaving = this.unit;
				if (leaving != null) {
					boolean served = false;
					// Decided before removeUnit, which resets the state to 0 and would hide state
					// 5.
					if (this.state == 5 || leaving.revisits > 0) {
						served = true;
					}
					removeUnit(leaving.groupIndex);
					leaving.clearQueue();
					leaving.setPose(28);
					Creature.clearRoute(leaving);
					leaving.delay(0);
					// A served unit ends through setState(10), which records its stay and sets the
					// unit to 7; otherwise the unit itself goes to state 10 and the combatant
					// stays at 0.
					if (served) {
						setState(10);
					} else {
						leaving.setState(10);
					}

					if (leaving.parent != null) {
						// Party members are sent to state 12.
						for (int i = 0; i < leaving.parent.partyMembers.length; i++) {
							Creature member = leaving.parent.partyMembers[i];
							member.clearQueue();
							member.setPose(28);
							Creature.clearRoute(member);
							member.delay(0);
							member.setState(12);
						}
					}
				}
			}
		}
		// States 7 to 9 last only while lastIndex is still one of the store's clerkHall entries.
		if (this.state == 7 || this.state == 8 || this.state == 9) {
			if (this.unit != null) {
				int storeId = this.unit.groupIndex;
				if (storeId != -1) {
					StoreState store = RestaurantGame.getInstance().restaurants[storeId];
					if (store != null) {
						boolean inClerkHall = false;
						for (int i = 0; i < store.clerkHall.length; i++) {
							if (store.clerkHall[i] == this.lastIndex) {
								inClerkHall = true;
								break;
							}
						}
						if (!inClerkHall) {
							setState(10);
						}
						return;
					}

				}
			}

		}
	}

	/**
	 * Its savedStep drops by one and equipment is cleared until tick() installs the facility at
	 * the end of the animation.
	 */
	public final void startGrab(int index) {
		this.grabIndex = index;
		this.game.facilities[this.grabIndex].savedStep--;
		this.equipment = null;
		setState(11);
	}

	/**
	 * Ends the visit through the entry work of state 10.
	 */
	public final void finish() {
		setState(10);
	}
}
