/*
 * Models one character on the restaurant map, used both for customers (clientFacing 0) and for
 * staff tied to a cook (clientFacing 1). draw layers its sprite parts, fades it in over its first
 * frames and shows a gauge above a hovered customer. update runs once per frame: it runs queued
 * commands first, then sends customers away from seats that can no longer serve them, places
 * waiting creatures along their group's line, plays timed idle behaviour, grows the cook's
 * experience, rolls random speech and refreshes the screen position. Commands are int arrays whose
 * first element is the command number, appended through enqueue by the small queue helpers. The
 * static gameState and restaurantGame are read by both draw and update, so they must be set before
 * either runs.
 */
package app.calc;

import app.data.GameState;
import java.util.Vector;
import ralrarex.android.math.Vector3;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.util.BitFlags;
import app.restaurant.Farm;
import app.restaurant.QuestData;
import app.restaurant.RestaurantGame;
import scene.Cursor;
import scene.SceneManager;

/**
 * A character on the map: drawing, per-frame behaviour and queued commands.
 */
public final class Creature {
	/**
	 * Indexed as [category][index] by startEffect to pick the icon passed to replaceHighlight; it
	 * must be filled before any effect starts.
	 */
	public static int[][] damageTable;
	private static GameState gameState;
	private static RestaurantGame restaurantGame;
	public static int[] statScaleCurve = {0, 12, 18};
	/**
	 * Only element 2 is read here: longFrames[2] + phaseDelay is the frame count after which
	 * action 4 ends, 12 + 18 = 30 with the values shown.
	 */
	public static int[] longFrames = {0, 12, 12};
	public static float defenseNum = 50.0F;
	public static int phaseDelay = 18;
	/**
	 * Experience added to the cook per frame of work in update, capped at the cook's category
	 * times 10000.
	 */
	public static int growthStep = 20;
	/** Per-frame chance, out of 2000, for each text category. */
	public static final int[] eventChances = {
			10, 2000, 10, 2, 2, 10, 2, 300, 20, 20,
			20, 20, 100, 100, 100, 100, 2000, 0, 0, 0,
			2000, 2000, 2000, 0, 2, 2000, 2, 2000, 2000, 2000,
			2000, 2, 1000, 2000
	};
	public static int defaultHeight = 45;

	/**
	 * Index into gameState.cooks; read only on the staff (clientFacing 1) paths.
	 */
	public int master;
	public int clientFacing;
	public int variant;
	public int action;
	public Crop currentSeat;
	public int hunger;
	/**
	 * Read by draw to choose the icon column (15 gives column 0, 16 gives column 2, anything else
	 * avoidLastFacing) and reset to 0 when a customer is sent away.
	 */
	private int pendingAction;
	public int stress;
	public int commandBuffer_reserved;
	public int groupIndex;
	/**
	 * True while a highlight from startEffect is showing; poisoned then counts its remaining
	 * frames down in update, and no new speech or effect starts until it reaches 0.
	 */
	public boolean target;
	public int statPenalty;
	public int avoidLastFacing;
	public int state;
	public int targetId;
	public int styleIndex;
	public int paletteIndex;
	public Party party;
	/**
	 * Used as a per-action frame counter: it counts up for actions 4 and 19, and wraps at 120 for
	 * action 17.
	 */
	public int requestedFacing;
	/**
	 * Bit 4 enables the random category 0 line, bit 2 chooses between the category 3 line and the
	 * period line, and bit 2 is cleared when a creature in action 12 stops moving on screen.
	 */
	public int flags;
	public int actionCooldown;
	public int poisoned;
	public int value;
	public int gaugeValue;
	public int spriteFrame;
	public Vector commandQueue = new Vector();
	public Vector3 targetPosition = new Vector3();
	public Vector3 commandBuffer = new Vector3();
	public Vector3 tempPos = new Vector3();
	public Vector selectionToggle = new Vector();
	public Vector argList = new Vector();
	/**
	 * Screen position recomputed from tempPos every update; actionBaseX holds the previous one so
	 * movement can be detected.
	 */
	public int[] screenPos = new int[2];
	public int[] tempCell = new int[2];
	public int[] actionBaseX = new int[2];
	/**
	 * Layout: 0 to 4 are x offset, y offset, frame, image and sub-frame of the upper part; 5 to 9
	 * the same for the lower part; 10 is an icon image index, or -1 for none.
	 */
	public int[] spriteParts = new int[11];
	/**
	 * Frames left before action 17 rolls a new wander step; set to randomIndex(10) + 6 after a
	 * step is taken.
	 */
	public int availableValue;
	/**
	 * Frame counter bumped each update; draw fades the creature in while it is below 15.
	 */
	public int queueStartIdx;
	/**
	 * The x positions of these two tables bound the stretch of line that makes a waiting creature
	 * leave its group in update.
	 */
	public ConfigTable selectionLimit;
	public ConfigTable selectionMode;

	/**
	 * Draws this creature at the given position, fading it in during its first frames when asked.
	 * Layer 0 draws the lower sprite part before the upper one, layer 1 the other way round. While the
	 * cursor is over a customer, a gauge with its value is drawn above the head.
	 */
	public final void draw(Canvas canvas, int x, int y, int layer, boolean fadeIn) {
		// Alpha grows linearly with the frame count, e.g. queueStartIdx 5 gives 5 * 255 / 15 = 85;
		// the blend mode is restored at the end of draw only under the same condition.
		if (fadeIn && queueStartIdx < 15) {
			int alpha = MathUtil.map(queueStartIdx, 0, 15, 0, 255, true);
			canvas.setBlendMode(1, alpha, 255 - alpha);
		}
		tempCell[0] = x;
		tempCell[1] = y;
		// Lower frame 20 gets an extra pass from bodySprites before either layer order, whatever
		// the facing.
		if (spriteParts[7] == 20) {
			GameState.drawSprite(canvas, x + spriteParts[5], y + spriteParts[6],
					gameState.bodySprites.frames[spriteParts[7]], gameState.bodySprites.images[spriteParts[8]], 0);
		}
		if (layer == 0) {
			if (clientFacing == 0) {
				GameState.drawSprite(canvas, x + spriteParts[5], y + spriteParts[6],
						gameState.bodySprites.frames[spriteParts[7]], gameState.altSprites.images[spriteParts[8]],
						spriteParts[9]);
			} else {
				GameState.drawSprite(canvas, x + spriteParts[5], y + spriteParts[6],
						gameState.bodySprites.frames[spriteParts[7]], gameState.bodySprites.images[spriteParts[8]],
						spriteParts[9]);
			}
			GameState.drawSprite(canvas, x + spriteParts[0], spriteParts[1] + (y - 12),
					gameState.bodySprites.frames[spriteParts[2]], gameState.bodySprites.images[spriteParts[3]],
					spriteParts[4]);
		} else if (layer == 1) {
			GameState.drawSprite(canvas, x + spriteParts[0], spriteParts[1] + (y - 12),
					gameState.bodySprites.frames[spriteParts[2]], gameState.bodySprites.images[spriteParts[3]],
					spriteParts[4]);
			if (clientFacing == 0) {
				GameState.drawSprite(canvas, x + spriteParts[5], y + spriteParts[6],
						gameState.bodySprites.frames[spriteParts[7]], gameState.altSprites.images[spriteParts[8]],
						spriteParts[9]);
			} else {
				GameState.drawSprite(canvas, x + spriteParts[5], y + spriteParts[6],
						gameState.bodySprites.frames[spriteParts[7]], gameState.bodySprites.images[spriteParts[8]],
						spriteParts[9]);
			}
		}
		// The icon is a 16-pixel-wide column of the image, placed above the upper part by the
		// image's own height.
		if (spriteParts[10] != -1) {
			int column = avoidLastFacing;
			int current = this.pendingAction;
			if (current == 15) {
				column = 0;
			} else if (current == 16) {
				column = 2;
			}
			Image image = gameState.bodySprites.images[spriteParts[10]];
			int height = image.getHeight();
			canvas.drawRegion(image, spriteParts[0] + x - 8, spriteParts[6] + y - 21 + spriteParts[1] - height,
					column * 16, 0, 16, height);
		}
		// The gauge is shown only for a customer with a target, in scene mode 2, when the cursor
		// box meets the 48 by 25 area just above the feet.
		if (targetId != -1
				&& MathUtil.intersects(x - 24, y - 25, 48, 25, Cursor.x, Cursor.y, Cursor.width, Cursor.height, false)
				&& SceneManager.getInstance().current().getMode() == 2 && clientFacing == 0) {
			int gaugeY = y - RestaurantGame.headOffset;
			GameState.drawSprite(canvas, x, gaugeY, gameState.uiSprites.frames[42], gameState.uiSprites.images[53], 0);
			if (restaurantGame.displayMode != 3) {
				int frame = this.gaugeValue >= 80 ? 3 : 5;
				GameState.drawSprite(canvas, x - 20, gaugeY - 23, gameState.uiSprites.frames[42],
						gameState.uiSprites.images[53], frame);
				// Four faces by value band, e.g. 65 is below 80 but at least 60, giving face 1.
				int face = this.gaugeValue >= 80 ? 0 : this.gaugeValue >= 60 ? 1 : this.gaugeValue >= 40 ? 2 : 3;
				GameState.drawSprite(canvas, x, gaugeY - 23 - 1, gaugeState(70), gameState.uiSprites.images[94],
						face);
			}
			int amount = this.gaugeValue;
			// Below 100 the value is drawn as digits, exactly 100 uses a dedicated sprite, and
			// anything above 100 draws no number.
			if (amount < 100) {
				gameState.drawNumber(canvas, 11, amount, x + 8, gaugeY - 21, 0, 4);
			} else if (amount == 100) {
				GameState.drawSprite(canvas, x + 8 - 16, gaugeY - 21, gameState.uiSprites.frames[11],
						gameState.uiSprites.images[18], 12);
			}
			// The bar grows to 40 pixels at 100, e.g. a value of 50 gives a width of 20.
			int barWidth = MathUtil.map(amount, 0, 100, 0, 40, true);
			canvas.drawRegion(gameState.uiSprites.images[53], x - 20, gaugeY - 9, 4, 31, barWidth, 2);
		}
		if (fadeIn && queueStartIdx < 15) {
			canvas.setBlendMode(0, 255, 0);
		}
	}

	/** Queues command 22 with the given flag. */
	public final void queueToggle(boolean visible) {
		// Command layout is {22, flag}, with the flag stored as 1 or 0.
		int[] is = new int[2];
		is[0] = 22;
		is[1] = visible ? 1 : 0;
		enqueue(is);
	}

	/**
	 * Advances this creature by one frame: seat checks, queue walking, idle wandering, experience,
	 * speech and screen position.
	 *
	 * @return {@code true} when {@link #runQueue()} does, in which case nothing else is done this frame
	 */
	public final boolean update() {
		boolean beginReview;
		beginReview = true;
		// Both counters wrap at Integer.MAX_VALUE, so incrementing them never makes them negative.
		commandBuffer_reserved = (commandBuffer_reserved + 1) % Integer.MAX_VALUE;
		queueStartIdx = (queueStartIdx + 1) % Integer.MAX_VALUE;
		// While runQueue reports true, the rest of the frame is skipped, including the screen
		// position refresh.
		if (runQueue()) {
			return beginReview;
		}
		if (currentSeat != null && clientFacing == 0 && action != 10 && action != 8 && action != 9) {
			// The customer must leave when the seat has no resource, the restaurant has flag 8 or
			// 4 set, or every slot holds 99.
			boolean bool = currentSeat.resource == null;
			RestaurantGame game = RestaurantGame.getInstance();
			if (!bool && (BitFlags.isSet(game.restaurants[groupIndex].flags, 8)
					|| BitFlags.isSet(game.restaurants[groupIndex].flags, 4))) {
				bool = true;
			}
			if (!bool && game.restaurants[groupIndex] != null) {
				// leave when every slot is empty (99)
				boolean hasSlot = false;
				for (int slot : game.restaurants[groupIndex].slots) {
					if (slot == 99) {
						continue;
					}
					hasSlot = true;
					break;
				}
				if (!hasSlot) {
					bool = true;
				}
			}
			if (bool) {
				if (clientFacing == 0) {
					if (party != null) {
						// Only the member whose spriteFrame matches the leader's acts; it empties
						// every member's queue, then queues the leader with guard 10 and each
						// member with guard 12.
						if (party.leader.spriteFrame == spriteFrame) {
							pendingAction = 0;
							clearQueue();
							// With eventChances[15] at 100, each creature has a 100 in 2000 (5
							// percent) chance of saying a category 15 line as it leaves.
							int chance = MathUtil.randomIndex(2000);
							if (chance < eventChances[15]) {
								int line = MathUtil.randomIndex(textTable[15].length);
								queueEvent(15, line);
							}
							queueWait(0, 0);
							queueGuard(10);
							for (int member = 0; member < party.members.length; member++) {
								party.members[member].pendingAction = 0;
								party.members[member].clearQueue();
								int memberChance = MathUtil.randomIndex(2000);
								if (memberChance < eventChances[15]) {
									int memberLine = MathUtil.randomIndex(textTable[15].length);
									party.members[member].queueEvent(15, memberLine);
								}
								party.members[member].queueWait(0, 0);
								party.members[member].queueGuard(12);
							}
						}
					} else {
						pendingAction = 0;
						clearQueue();
						int chance = MathUtil.randomIndex(2000);
						if (chance < eventChances[15]) {
							int line = MathUtil.randomIndex(textTable[15].length);
							queueEvent(15, line);
						}
						queueWait(0, 0);
						queueGuard(10);
					}
				} else {
					clearQueue();
					queueWait(0, 0);
					queueGuard(17);
				}
			}
		}
		if (action == 1) {
			if (gameState.viewport.hasUpward()) {
				clearQueue();
				queueGuard(9);
			}
			Group group = GameState.getWaiters()[groupIndex];
			Vector segmentPoints = group.segmentPoints;
			Vector segmentLengths = group.segmentLengths;
			if (group.members.indexOf(this) == -1 && group.members.size() > 0) {
				// place this creature behind the ones already waiting
				int offset = 4 + group.members.size();
				int segment = 0;
				for (int index = 0; index < segmentLengths.size() - 1; index++) {
					int length = ((int[]) segmentLengths.elementAt(index))[0];
					if (offset > length) {
						segment++;
						offset -= length;
					}
				}
				Vector3[] points = (Vector3[]) segmentPoints.elementAt(segment);
				targetPosition.x = points[0].x + points[2].x * offset;
				targetPosition.z = points[0].z + points[2].z * offset;
				// The product is zero or negative only when the target x lies between the two
				// limit positions, inclusive; the creature then leaves its queue and receives the
				// group's default target field as an event.
				if ((targetPosition.x - selectionLimit.position.x)
						* (targetPosition.x - selectionMode.position.x) <= 0.0F) {
					clearQueue();
					sendEvent(((ConfigTable) group.findByKind(ConfigTable.KIND_DEFAULT, false).elementAt(0))
							.fields[ConfigTable.FIELD_TARGET]);
				}
			}
		} else if (action == 4) {
			requestedFacing++;
			if (requestedFacing >= longFrames[2] + phaseDelay) {
				clearQueue();
				queueHalt();
			}
		} else if (action == 19) {
			requestedFacing++;
		} else if (action == 17) {
			// The 120-frame cycle is six 20-frame bands that alternate stepping +1 and -1, with
			// the chance of a step rising from randomIndex(100) <= 0 to < 3 and then < 5.
			requestedFacing = (requestedFacing + 1) % 120;
			if (availableValue > 0) {
				availableValue--;
			}
			if (availableValue == 0) {
				statPenalty = 0;
				if (requestedFacing < 20) {
					if (MathUtil.randomIndex(100) <= 0) {
						statPenalty = 1;
					}
				} else if (requestedFacing < 40) {
					if (MathUtil.randomIndex(100) <= 0) {
						statPenalty = -1;
					}
				} else if (requestedFacing < 60) {
					if (MathUtil.randomIndex(100) < 3) {
						statPenalty = 1;
					}
				} else if (requestedFacing < 80) {
					if (MathUtil.randomIndex(100) < 3) {
						statPenalty = -1;
					}
				} else if (requestedFacing < 100) {
					if (MathUtil.randomIndex(100) < 5) {
						statPenalty = 1;
					}
				} else if (MathUtil.randomIndex(100) < 5) {
					statPenalty = -1;
				}
				if (statPenalty != 0) {
					availableValue = MathUtil.randomIndex(10) + 6;
				}
				if (statPenalty == 0) {
					if (MathUtil.randomIndex(100) <= 0) {
						// Turns one step either way modulo 4: from facing 0, a roll of 0 gives (0
						// - 1 + 0 + 4) % 4 = 3, and a roll of 1 gives (0 - 1 + 2 + 4) % 4 = 1.
						avoidLastFacing = (avoidLastFacing + -1 + MathUtil.randomIndex(2) * 2 + 4) % 4;
					}
				}
			}
			if (actionCooldown == 1) {
				// Speech is rolled only on frames where actionCooldown is 1, using category 24
				// while the viewport rises and 26 while it falls.
				if (MathUtil.randomIndex(2000) < eventChances[24]) {
					if (gameState.viewport.isRising()) {
						int line = MathUtil.randomIndex(textTable[24].length);
						attackAt(0, 24, line);
					} else if (gameState.viewport.isFalling()) {
						int line = MathUtil.randomIndex(textTable[26].length);
						attackAt(0, 26, line);
					}
				}
			}
		} else if (action == 30) {
			if (actionCooldown == 0 || actionCooldown == 1) {
				if (MathUtil.randomIndex(2000) < eventChances[31]) {
					if (gameState.viewport.isRising()) {
						int line = MathUtil.randomIndex(textTable[31].length);
						attackAt(0, 31, line);
					} else if (gameState.viewport.isFalling()) {
						int line = MathUtil.randomIndex(textTable[31].length);
						attackAt(0, 31, line);
					}
				}
			}
		}
		if (action == 18 || action == 19 || action == 21 || action == 22 || action == 23 || action == 24
				|| action == 25) {
			Group group = GameState.getWaiters()[groupIndex];
			if (!queueIdleIfEmpty()) {
				// These actions keep the index of their crop as the first entry of argList.
				int cropIndex = ((Integer) argList.elementAt(0)).intValue();
				Crop crop = group.crops[cropIndex];
				if (crop.resource == null) {
					clearQueue();
					queueTimed(768);
					queueGuard(17);
				}
				// Each action expects one crop kind: 18 expects 2; 19, 21 and 22 expect 4; 23, 24
				// and 25 expect 7, 8 and 9.
				int expectedKind = action == 18 ? 2
						: action == 19 ? 4
						: action == 21 ? 4
						: action == 22 ? 4
						: action == 23 ? 7
						: action == 24 ? 8 : action == 25 ? 9 : 0;
				if (crop.kind != expectedKind) {
					clearQueue();
					queueGuard(17);
				}
			}
		}
		if (((action == 17 && actionCooldown != 0) || action == 30) && clientFacing == 1) {
			Farm farm = gameState.cooks[master];
			int previous = farm.experience;
			// A level boundary is crossed when the remainder drops, e.g. 9990 + 20 = 10010, whose
			// remainder of 10 is below 9990, so the glow is shown for level 1 when runtime value
			// 12 is 1.
			farm.experience = GameState.min(farm.experience + growthStep, farm.category * 10000);
			if (farm.experience % 10000 < previous % 10000 && gameState.runtimeData.values[12] == 1) {
				gameState.addGlowEffect(groupIndex, spriteFrame, farm.experience / 10000);
			}
		}
		// At most one speech line or effect per frame: the first matching branch wins, and nothing
		// new starts while an effect is still counting down.
		if (target) {
			poisoned--;
			if (poisoned <= 0) {
				target = false;
				poisoned = 0;
			}
		} else if (BitFlags.isSet(flags, 4) && MathUtil.randomIndex(2000) < eventChances[0]) {
			int line = MathUtil.randomIndex(textTable[0].length);
			attackAt(0, 0, line);
		} else if (currentSeat != null && clientFacing == 0 && currentSeat.kind == 2
				&& MathUtil.randomIndex(2000) < eventChances[4]) {
			int line = MathUtil.randomIndex(textTable[4].length);
			attackAt(0, 4, line);
		} else if (currentSeat != null && clientFacing == 0 && currentSeat.kind == 3
				&& MathUtil.randomIndex(2000) < eventChances[5]) {
			int line = MathUtil.randomIndex(textTable[5].length);
			attackAt(0, 5, line);
		} else if (currentSeat != null && clientFacing == 0 && currentSeat.kind == 4
				&& MathUtil.randomIndex(2000) < eventChances[6]) {
			int line = MathUtil.randomIndex(textTable[6].length);
			attackAt(0, 6, line);
		} else if (selectionToggle.size() == 0) {
			if (!BitFlags.isSet(flags, 2) && (action == 1 || action == 11)) {
				if (MathUtil.randomIndex(2000) < eventChances[3]) {
					int line = MathUtil.randomIndex(textTable[3].length);
					attackAt(0, 3, line);
				}
			} else if (clientFacing == 0 && (action == 1 || action == 11)
					&& MathUtil.randomIndex(2000) < eventChances[8]) {
				// The period index shifts the category up from 8, so each time period draws lines
				// from its own table.
				int period = gameState.getPeriodIndex();
				int category = 8 + period;
				int line = MathUtil.randomIndex(textTable[8 + period].length);
				attackAt(0, category, line);
			}
		}
		// Compares the old and new screen positions: no change clears flag bit 2 for action 12,
		// while any change updates the facing from the movement.
		actionBaseX[0] = screenPos[0];
		actionBaseX[1] = screenPos[1];
		IsoCamera.worldToScreen(tempPos, screenPos);
		if (actionBaseX[0] == screenPos[0] && actionBaseX[1] == screenPos[1]) {
			if (action == 12) {
				flags = BitFlags.clear(flags, 2);
			}
		} else {
			updateDirection(this, screenPos, actionBaseX);
		}
		beginReview = false;
		return beginReview;
	}

	/**
	 * Picks the appearance values of this creature (its own for customers, the cook's for staff) and
	 * passes them to {@link #computeFrame(int, int, int, int)}.
	 */
	public final int computeDamage(int i) {
		int styleValue = 0;
		int baseValue = -1;
		int paletteValue = 0;
		// Customers use their own style and palette with no base value (-1).
		if (clientFacing == 0) {
			styleValue = styleIndex;
			paletteValue = paletteIndex;
			baseValue = -1;
		} else if (clientFacing == 1) {
			Farm farm = gameState.cooks[master];
			// The crop flag checked depends on variant: bit 4 for variant 1, bit 2 otherwise.
			boolean bool = variant == 1 ? BitFlags.isSet(farm.currentCrop.flags, 4)
					: BitFlags.isSet(farm.currentCrop.flags, 2);
			baseValue = farm.trainingStats[0];
			styleValue = farm.trainingStats[1];
			paletteValue = farm.trainingStats[2];
			// Without that flag, the palette comes from column 2 of the item table row for the
			// cook's stage, and crop flags 8 or 16 also swap the style for the cook's
			// trainingValue.
			if (!bool) {
				paletteValue = variant == 1
						? gameState.items[QuestData.rareIndex].table[farm.stage][2]
						: gameState.items[QuestData.qualifiedIndex].table[farm.stage][2];
				if (BitFlags.isSet(farm.currentCrop.flags, 8)
						|| BitFlags.isSet(farm.currentCrop.flags, 16)) {
					styleValue = farm.trainingValue;
				}
			}
		}
		int result = computeFrame(baseValue, styleValue, paletteValue, i);
		return result;
	}

	/** Queues command 1 with two arguments. */
	public final void queueMove(int first, int second) {
		enqueue(new int[]{1, first, second});
	}

	/**
	 * Shows entry {@code index} of category {@code objectRef} unless one is already showing, and keeps
	 * it for a category-dependent number of frames.
	 */
	public final void startEffect(int effValue, int objectRef, int index) {
		if (!target) {
			// The icon is read before the duration is chosen, so objectRef and index must be valid
			// indices into damageTable.
			int icon = damageTable[objectRef][index];
			// Duration is 40 frames by default, 12 for category 5 and 20 for category 21; update
			// clears target when the countdown reaches zero.
			int duration = 40;
			if (objectRef == 5) {
				duration = 12;
			} else if (objectRef == 21) {
				duration = 20;
			}
			gameState.replaceHighlight(groupIndex, effValue, duration, objectRef, index, icon);
			poisoned = duration;
			target = true;
		}
	}

	/** Queues command 52 with four arguments. */
	public final void sendCommand(int messageId, int msgType, int index, int objectRef) {
		// Command layout is {52, messageId, msgType, index, objectRef}, in that order.
		int[] is = new int[5];
		is[0] = 52;
		is[1] = messageId;
		is[2] = msgType;
		is[3] = index;
		is[4] = objectRef;
		enqueue(is);
	}

}
