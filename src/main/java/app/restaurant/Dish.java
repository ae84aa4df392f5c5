/*
 * Models a dish whose eight ingredient levels feed weighted formulas for ten derived values, price
 * and rent bands, a per-sale priceStep and a 1..10 difficulty. Static helpers copy one dish's
 * state into another while combining it with foods scaled by affinityTable. Other helpers move
 * portions between a dish and restaurant menu slots, record sales against quests, and score a
 * creature's last order against its guest type's weights. A dish built from a data row holds zero
 * values and levels until reset() loads its base data. Several results are left in shared static
 * fields (scores, bestResult, lastScore) rather than returned.
 */
package app.restaurant;

import app.calc.Creature;
import app.calc.MathUtil;
import app.data.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.TextUtils;

public final class Dish extends ItemBase {
	/**
	 * Length of values as used by copyFields; the ten index constants below name positions 0 to 9
	 * within values.
	 */
	public static int slotCount = 10;
	public static int indexFirst = 0;
	public static int indexSecond = 1;
	public static int indexThird = 2;
	public static int indexFourth = 3;
	public static int indexFifth = 4;
	public static int indexSixth = 5;
	public static int indexSeventh = 6;
	public static int indexEighth = 7;
	public static int indexNinth = 8;
	public static int indexTenth = 9;
	public static final String[] menuNames = { "全菜单一览", "快餐", "中餐", "日料", "西餐", "甜品" };
	public static final String[] ingredientNames = { "全食材一览", "大料调料", "蔬菜", "谷类成品", "肉乳制品", "水果", "海鲜", "高级品" };
	public static int maxIngredientCap = 120;
	/**
	 * levelFromScore returns 0 up to rankCount, so its nine possible results line up with the nine
	 * entries of rankLabels.
	 */
	public static int rankCount = 8;
	public static String[] rankLabels = { "F", "E", "D", "C", "B", "A", "S", "SS", "SSS" };

	public static final String[] replyTexts = { "吧唧吧唧", "再尝一次!", "好吃!", "真棒!" };

	/**
	 * Upper limits checked in order by findPriceTier; a price below the first gives tier 0.
	 */
	private static final int[] priceThresholds = { 1200, 1900, 2800, 4500,
			6000, 8000, 9000, 10500, 13000 };

	private static float[][] weightMatrix = new float[3][3];
	private static float[] weightVector = new float[3];

	public String label = "";
	public int lowerBoundA;
	public int upperBoundA;
	public int lowerBoundC;
	public int upperBoundC;
	/**
	 * Base values from the data row; reset() copies them into values, where recalculateStats and
	 * updateTasteLevels then overwrite indices 0, 2, 4, 6 and 8.
	 */
	public int[] baseValues = new int[slotCount];
	public int[] values = new int[slotCount];
	public GameState gameState = GameState.getInstance();
	public RestaurantGame restaurantGame = RestaurantGame.getInstance();

	/**
	 * Capped at 99 when raised and floored at 0 when lowered; placing the dish in a slot lowers it
	 * and removing it from a slot raises it.
	 */
	public int useCount;
	/** Portions of this dish that customers have paid for (Creature, at the cashier). */
	public int sold;

	public int stage;

	/**
	 * Eight ingredient levels, kept in 0 to 100 by the clamps in applyIngredients and serveDish;
	 * index 7 is read by every taste formula, so the array needs at least eight entries.
	 */
	public int[] levels = new int[8];

	/**
	 * Rows 0 to 2 weight levels 7, 4 and 5 into the price, rent and priceStep taste scores; row 3
	 * weights levels 0, 1, 2, 3 and 5, row 4 levels 3, 4 and 6. Each score divides by its own row
	 * sum, for example row 2 by 50, so a negative weight lowers the score while all levels at 100
	 * still give 100.
	 */
	private static final int[][] recipeWeights = { { 50, 35, 15 },
			{ 10, 50, 30 }, { 10, -10, 50 }, { 20, 20, 20, 20, -10 },
			{ 40, 40, 10 } };

	public int cookTime;

	public int difficulty;
	/**
	 * Grows by priceStep in recordSale; placeInSlot moves up to priceStep of it into a slot's
	 * count and removeFromSlot adds that count back, so these methods never push it below zero.
	 */
	public int totalProfit;
	public String description;
	public int serveTime;
	public int priceLevel;
	public int lowerBound;
	public int upperBound;
	public static int maxLevel = 999;

	public int[] ingredientRatios;
	/**
	 * Set by recalculateStats from the row-2 taste score mapped into lowerBoundC..upperBoundC,
	 * never below minHeat.
	 */
	public int priceStep;

	/**
	 * Set true by recordSale on the first sale, when stage moves from 0 to 1; cleared by reset().
	 */
	public boolean fresh;

	public int extraPoints;

	public int scoreFirst;
	public int scoreSecond;
	public static int[] orderSlots;

	public static int bonusTotal;

	public static int pointTotal;

	public static int coinTotal;

	/**
	 * Indexed by dish id then food id; codes 0, 1, 3 and 4 scale a food's contribution to 80, 90,
	 * 110 and 120 percent in applyIngredients, any other code leaves it at 100, and serveDish uses
	 * the code minus 2 as a bonus.
	 */
	public static int[][] affinityTable;

	/**
	 * Set by calcCreatureScore to the 0..100 average; an order for dish 99 returns early and
	 * leaves the previous value.
	 */
	private static int lastScore = 0;

	/**
	 * Written by computeBestCategory: [0] holds the winning category 0..3 and [1] a value derived
	 * from difficulty; [2] is not touched there.
	 */
	public static int[] bestResult = new int[3];

	public static Vector[] pendingQueues;
	public static Vector[] pendingOrders;
	public static final String[] reviewLabels = { "不好", "微妙", "普通", "不错", "真棒" };

	/**
	 * Floor for calcPrice after it rounds down to a multiple of 100.
	 */
	public static int minPrice = 200;

	public static int getLastScore() {
		return lastScore;
	}

	/**
	 * Scores the creature's latest order against its guest type's ten weights and returns 0 to
	 * 7000; the same average scaled to 0 to 100 is left in lastScore.
	 */
	public static int calcCreatureScore(Creature creature) {
		GameState gameData = GameState.getInstance();
		// The last order must exist; a creature with no order throws here.
		int dishId = ((int[]) creature.orders.elementAt(creature.orders.size() - 1))[0];
		// 99 marks an empty entry
		if (dishId == 99) {
			return 0;
		}
		// The order's dish id indexes menuDishes, the creature's formation picks the guest type
		// and its groupIndex the restaurant whose levelBonus is used below.
		Dish dish = gameData.menuDishes[dishId];
		BuildingData guestType = gameData.guestTypes[creature.formation];
		StoreState restaurant = RestaurantGame.getInstance().restaurants[creature.groupIndex];
		int weightedSum = 0;
		int weightSum = 0;

		for (int slot = 0; slot < 10; slot++) {
			if (slot == 0) {
				int baseScore = dish.scoreFirst;
				// The restaurant's level bonus for the dish's serveTime, 0 to 10, becomes a 0 to
				// 50 percent boost; bonus 10 turns scoreFirst 200000 into 300000, about 30 on the
				// 0..100 scale.
				int levelModifier = MathUtil.interpolateClampedInt(
						restaurant.levelBonus[dish.serveTime], 0, 10, 0, 50,
						true);
				int adjustedScore = (levelModifier + 100) * baseScore / 100;
				// maxLevel * 1000 is 999000, so a score in thousandths reaches 100 only near that
				// ceiling.
				scores[slot] = MathUtil.interpolateClampedInt(adjustedScore, 0,
						maxLevel * 1000, 0, 100, true);
			} else {
				int score;
				if (slot == 1) {
					score = dish.scoreSecond;
					scores[slot] = MathUtil.interpolateClampedInt(score, 0,
							maxLevel * 1000, 0, 100, true);
				} else if (slot < 10) {
					// Slots 2 to 9 take ingredient levels 0 to 7, already on a 0..100 scale.
					scores[slot] = MathUtil.interpolateClampedInt(
							dish.levels[slot - 2], 0, 100, 0, 100, true);
				}
			}
		}
		// weighted average of the scores using the job's weights
		for (int i = 0; i < 10; i++) {
			// Weights follow the same slot order: maxLevel for slot 0, cooldown for slot 1 and
			// bonuses[0..7] for the levels; they must not sum to zero, since the average divides
			// by weightSum.
			int weight = 0;

			if (i == 0) {
				weight = guestType.maxLevel;
			} else if (i == 1) {
				weight = guestType.cooldown;
			} else if (i < 10) {
				weight = guestType.bonuses[i - 2];
			}

			weightedSum += scores[i] * weight;
			weightSum += weight;
		}

		// The same integer average, for example 50, becomes 3500 on the 0..7000 return scale and
		// stays 50 in lastScore.
		int expScore = MathUtil.interpolateClampedInt(weightedSum / weightSum, 0,
				100, 0, 7000, true);
		lastScore = MathUtil.interpolateClampedInt(weightedSum / weightSum, 0,
				100, 0, 100, true);

		return expScore;
	}

	/**
	 * The first sale flips stage from 0 to 1 and sets fresh; every sale adds one to useCount
	 * (capped at 99) and priceStep to totalProfit. Each quest whose minLevel equals this dish's id
	 * and whose progress is still 0 is then marked done.
	 */
	public static void recordSale(Dish dish) {
		if (dish.stage == 0) {
			if (dish.stage == 0) {
				dish.fresh = true;
			}
			dish.stage = 1;
		}

		dish.useCount = GameState.min(dish.useCount + 1, 99);
		dish.totalProfit = (dish.totalProfit + dish.priceStep);

		GameState gameData = GameState.getInstance();
		for (int i = 0; i < gameData.recipes.length; i++) {
			Quest order = gameData.recipes[i];

			if (order.minLevel == dish.itemId) {
				if (order.progress == 0) {
					order.markDone();
				}
			}
		}
	}

	/**
	 * Copies source into target and recomputes its stats, then walks every non-null restaurant; a
	 * menu slot holding target's id whose stored count exceeds the new priceStep is cut down to
	 * it. Empty slots hold 99 and are skipped.
	 */
	public static void propagateDish(Dish source, Dish target) {
		copyFields(source, target);
		target.recalculateStats();

		RestaurantGame city = RestaurantGame.getInstance();
		int restaurantIndex = 0;

		while (restaurantIndex < city.restaurants.length) {
			if (city.restaurants[restaurantIndex] != null) {
				for (int slot = 0; slot < city.restaurants[restaurantIndex].menuSet.length; slot++) {
					if (city.restaurants[restaurantIndex].menuSet[slot] != 99) {
						if (target.itemId == city.restaurants[restaurantIndex].menuSet[slot]) {
							if (city.restaurants[restaurantIndex].menuSetCount[slot] > target.priceStep) {
								city.restaurants[restaurantIndex].menuSetCount[slot] = target.priceStep;
							}
						}
					}
				}
			}
			restaurantIndex++;
		}
	}

	public static void serveDish(Dish source, Dish target, Food food) {
		copyFields(source, target);
		target.recalculateStats();
		// Affinity codes 0..4 give a bonus of -2..2, added to both gains below.
		int bonus = affinityTable[source.itemId][food.itemId] - 2;
		// Gain in whole points: the food's quality above scoreFirst in points, divided by 10 and
		// clamped to 0..10, plus the bonus, clamped to -1..10. Quality 80 against scoreFirst 30000
		// gives 5, and affinity 4 lifts it to 7.
		int freshness = GameState.clamp(
				GameState.clamp((food.quality - (target.scoreFirst / 1000)) / 10, 0, 10)
						+ bonus, -1, 10);
		int aging = GameState.clamp(
				GameState.clamp((food.spoilDays - (target.scoreSecond / 1000)) / 10, 0, 10)
						+ bonus, -1, 10);

		// Only affinity 3 or 4 runs this loop, giving one or two random level raises: rolls under
		// 50 raise level 5, under 100 level 4, otherwise level 7, each clamped to 100.
		if (affinityTable[source.itemId][food.itemId] == 3 || affinityTable[source.itemId][food.itemId] == 4) {
			for (int i = 0; i < bonus; i++) {
				int chosen = MathUtil.randomIndex(105);

				if (chosen < 50) {
					target.levels[5] = GameState.clamp(target.levels[5] + 1, 0, 100);
				} else if (chosen < 100) {
					target.levels[4] = GameState.clamp(target.levels[4] + 1, 0, 100);
				} else {
					target.levels[7] = GameState.clamp(target.levels[7] + 1, 0, 100);
				}
			}
			// Levels changed, so the derived values and priceStep are recomputed before the scores
			// are updated.
			target.recalculateStats();
		}

		// Each gain is added in thousandths and capped at values[1] or values[3] times 1000;
		// recalculateStats leaves those two as copied from source.
		target.scoreFirst = GameState.min(
				target.scoreFirst + freshness * 1000,
				target.values[indexSecond] * 1000);
		target.scoreSecond = GameState.min(
				target.scoreSecond + aging * 1000,
				target.values[indexFourth] * 1000);
	}

	/**
	 * A null restaurant or an out-of-range slot does nothing; otherwise the slot is cleared first,
	 * so its previous dish gets its count back.
	 */
	public static void placeInSlot(StoreState restaurant, int slot, Dish dish) {
		if (restaurant != null && restaurant.menuSet.length > slot) {
			removeFromSlot(restaurant, slot);
			// Takes one priceStep out of totalProfit, or all of it when less remains: totalProfit
			// 3 with priceStep 5 stores 3 and leaves 0.
			int stepValue = dish.priceStep;

			// The stored count goes back to totalProfit when the slot is cleared.
			if (dish.totalProfit - stepValue < 0) {
				stepValue = dish.totalProfit;
			}
			dish.totalProfit -= stepValue;

			restaurant.menuSet[slot] = dish.itemId;
			restaurant.menuSetCount[slot] = stepValue;
			// Mirrors removeFromSlot, which raises useCount again.
			dish.useCount = GameState.max(dish.useCount - 1, 0);
		}
	}

	/**
	 * Returns a filled slot's stored count to its dish's totalProfit, raises that dish's useCount
	 * (capped at 99) and marks the slot empty with 99; an empty slot, null restaurant or
	 * out-of-range index does nothing.
	 */
	public static void removeFromSlot(StoreState restaurant, int slot) {
		if (restaurant != null && restaurant.menuSet.length > slot) {
			if (restaurant.menuSet[slot] != 99) {
				Dish dish = GameState.getInstance().menuDishes[restaurant.menuSet[slot]];
				dish.totalProfit = (dish.totalProfit + restaurant.menuSetCount[slot]);
				dish.useCount = GameState.min(dish.useCount + 1, 99);
				restaurant.menuSet[slot] = 99;
			}
		}
	}

	/**
	 * Copies source into target, then adds each of up to two foods' per-level amounts to target's
	 * eight levels, scaled by the food's affinity with target's own id, and recomputes stats.
	 * Either food may be null.
	 */
	public static void applyIngredients(Dish source, Dish target, Food food, Food food2) {
		copyFields(source, target);

		for (int i = 0; i < 8; i++) {
			if (food != null) {
				int adjustedCap = food.ingredientIds[i];
				int affinity = affinityTable[target.itemId][food.itemId];

				if (affinity == 0) {
					// Integer scaling truncates: 15 at 90 percent becomes 13.
					adjustedCap = adjustedCap * 80 / 100;
				} else if (affinity == 1) {
					adjustedCap = adjustedCap * 90 / 100;
				} else if (affinity == 3) {
					adjustedCap = adjustedCap * 110 / 100;
				} else if (affinity == 4) {
					adjustedCap = adjustedCap * 120 / 100;
				}

				// Clamped after each food, so level 70 plus 50 at affinity 4 (60) gives 100, not
				// 130.
				target.levels[i] = GameState.clamp(adjustedCap + target.levels[i], 0, 100);
			}

			if (food2 != null) {
				int adjustedCap = food2.ingredientIds[i];
				int affinity = affinityTable[target.itemId][food2.itemId];

				if (affinity == 0) {
					adjustedCap = adjustedCap * 80 / 100;
				} else if (affinity == 1) {
					adjustedCap = adjustedCap * 90 / 100;
				} else if (affinity == 3) {
					adjustedCap = adjustedCap * 110 / 100;
				} else if (affinity == 4) {
					adjustedCap = adjustedCap * 120 / 100;
				}

				target.levels[i] = GameState.clamp(adjustedCap + target.levels[i], 0, 100);
			}
		}
		target.recalculateStats();
	}

	/**
	 * Divides by 1000 and counts how many of the thresholds 40, 90, 160, 280, 360, 540, 760 and
	 * 880 are reached, giving 0..8; 300000 gives 300, which reaches four of them and returns 4.
	 */
	public static int levelFromScore(int score) {
		int level = score / 1000;

		if (level < 40) {
			return 0;
		}

		if (level < 90) {
			return 1;
		}

		if (level < 160) {
			return 2;
		}

		if (level < 280) {
			return 3;
		}

		if (level < 360) {
			return 4;
		}

		if (level < 540) {
			return 5;
		}

		if (level < 760) {
			return 6;
		}

		if (level < 880) {
			return 7;
		}

		return rankCount;
	}

	/**
	 * Picks the highest of four averages of ingredient levels, keeping the earlier one on ties
	 * because each check is a strict less-than, and stores its index in bestResult[0].
	 */
	public static void computeBestCategory(Dish dish) {
		int firstAverage = (dish.levels[2] * 33 + dish.levels[6] * 33 + dish.levels[7] * 33) / 99;
		int secondAverage = (dish.levels[3] * 50 + dish.levels[4] * 50) / 100;
		int thirdAverage = (dish.levels[0] * 100) / 100;
		int fourthAverage = (dish.levels[1] * 50 + dish.levels[5] * 50) / 100;
		bestResult[0] = 0;
		bestResult[1] = firstAverage;

		if (bestResult[1] < secondAverage) {
			bestResult[0] = 1;
			bestResult[1] = secondAverage;
		}
		if (bestResult[1] < thirdAverage) {
			bestResult[0] = 2;
			bestResult[1] = thirdAverage;
		}
		if (bestResult[1] < fourthAverage) {
			bestResult[0] = 3;
			bestResult[1] = fourthAverage;
		}

		// The average itself is then replaced: category 0 maps difficulty 1..10 onto 35..45, any
		// other category onto 1..7.
		if (bestResult[0] == 0) {
			bestResult[1] = MathUtil.interpolateClampedInt(dish.difficulty, 1, 10, 35, 45, true);
		} else {
			bestResult[1] = MathUtil.interpolateClampedInt(dish.difficulty, 1, 10, 1, 7, true);
		}
	}

	public Dish() {
	}

	/**
	 * Copies source's levels, values, scores and bounds into target and rebuilds priceStep and
	 * difficulty from the copied levels.
	 */
	public static void copyDish(Dish source, Dish target) {
		copyFields(source, target);
		target.recalculateStats();
		target.scoreFirst = source.scoreFirst;
		target.scoreSecond = source.scoreSecond;
	}

	public static void cookWithIngredients(Dish source, Dish target, Food main, Food side) {
		applyIngredients(source, target, main, side);
		target.recalculateStats();
		RestaurantGame.getInstance();
		// captureStats gets both dishes after target has its new levels and stats; the steps above
		// do not modify source.
		RestaurantGame.captureStats(source, target);
	}

	/**
	 * Returns the index of the first threshold above price, so 2000 gives 2; prices of 13000 or
	 * more fall into the last tier, 8.
	 */
	public static int findPriceTier(int price) {
		for (int i = 0; i < priceThresholds.length; i++) {
			if (price < priceThresholds[i]) {
				return i;
			}
		}

		return priceThresholds.length - 1;
	}

	/**
	 * Copies levels, values, both scores and the three bound pairs, but not priceStep, difficulty
	 * or the counters; callers follow with recalculateStats to rebuild the first two. Both dishes
	 * need at least eight levels and slotCount values.
	 */
	private static void copyFields(Dish source, Dish target) {
		for (int i = 0; i < 8; i++) {
			target.levels[i] = source.levels[i];
		}

		for (int i = 0; i < slotCount; i++) {
			target.values[i] = source.values[i];
		}

		target.scoreFirst = source.scoreFirst;
		target.scoreSecond = source.scoreSecond;
		target.lowerBound = source.lowerBound;
		target.upperBound = source.upperBound;
		target.lowerBoundA = source.lowerBoundA;
		target.upperBoundA = source.upperBoundA;
		target.lowerBoundC = source.lowerBoundC;
		target.upperBoundC = source.upperBoundC;
	}

	/**
	 * Parses a tab-separated row: id, label, priceLevel, serveTime, comma-separated base values,
	 * comma-separated ingredient ratios, description and flags.
	 */
	public Dish(String line) {
		String[] fields = TextUtils.split(line, "\t", true, false);
		this.itemId = Integer.parseInt(fields[0]);
		this.label = fields[1];
		this.priceLevel = Integer.parseInt(fields[2]);
		this.serveTime = Integer.parseInt(fields[3]);
		this.baseValues = TextUtils.splitInts(fields[4], ",");
		this.ingredientRatios = TextUtils.splitInts(fields[5], ",");
		this.description = fields[6];
		this.flags = Integer.parseInt(fields[7]);
		// values and levels still hold their initial zeros here; only reset() copies baseValues
		// and ingredientRatios into them.
		this.scoreFirst = this.values[indexFirst] * 1000;
		this.scoreSecond = this.values[indexThird] * 1000;
		updateTasteLevels();
		recalculateStats();
	}

	/**
	 * For each pair (values 4 and 5, 6 and 7, 8 and 9) it computes the taste score s from levels
	 * 7, 4 and 5, then lowers the band's low end so mapping s over 0..100 lands on the old low
	 * value and 100 on the high one. Low 1000, high 3000 and s 50 give a shift of 2000 and a band
	 * of -1000..3000, where 50 maps to 1000. It reads values[4], [6] and [8] before replacing them
	 * with s, so it must run before recalculateStats overwrites them.
	 */
	private final void updateTasteLevels() {
		int slotScore = (this.levels[7] * recipeWeights[0][0]
				+ this.levels[4] * recipeWeights[0][1]
				+ this.levels[5] * recipeWeights[0][2])
				/ (recipeWeights[0][0] + recipeWeights[0][1] + recipeWeights[0][2]);
		int adjustedCap;
		// At s 100 the shift would divide by zero; the band then stays at the old values.
		if (slotScore == 100) {
			adjustedCap = 0;
		} else {
			adjustedCap = (slotScore + 0) * (this.values[indexSixth] - this.values[indexFifth]) / (100 - slotScore);
		}
		this.lowerBound = this.values[indexFifth] - adjustedCap;
		this.upperBound = this.values[indexSixth];
		this.values[indexFifth] = slotScore;
		slotScore = (this.levels[7] * recipeWeights[1][0]
				+ this.levels[4] * recipeWeights[1][1]
				+ this.levels[5] * recipeWeights[1][2])
				/ (recipeWeights[1][0] + recipeWeights[1][1] + recipeWeights[1][2]);
		if (slotScore == 100) {
			adjustedCap = 0;
		} else {
			adjustedCap = (slotScore + 0) * (this.values[indexEighth] - this.values[indexSeventh]) / (100 - slotScore);
		}
		this.lowerBoundA = this.values[indexSeventh] - adjustedCap;
		this.upperBoundA = this.values[indexEighth];
		this.values[indexSeventh] = slotScore;
		slotScore = (this.levels[7] * recipeWeights[2][0]
				+ this.levels[4] * recipeWeights[2][1]
				+ this.levels[5] * recipeWeights[2][2])
				/ (recipeWeights[2][0] + recipeWeights[2][1] + recipeWeights[2][2]);
		if (slotScore == 100) {
			adjustedCap = 0;
		} else {
			adjustedCap = (slotScore + 0) * (this.values[indexTenth] - this.values[indexNinth]) / (100 - slotScore);
		}
		this.lowerBoundC = this.values[indexNinth] - adjustedCap;
		this.upperBoundC = this.values[indexTenth];
		this.values[indexNinth] = slotScore;
	}

	public final void reset() {
		this.sold = 0;
		// Arrays are rebuilt at the lengths of baseValues and ingredientRatios, which must be at
		// least ten and eight long for the indices used elsewhere.
		this.values = new int[this.baseValues.length];
		for (int i = 0; i < this.baseValues.length; i++) {
			this.values[i] = this.baseValues[i];
		}
		this.levels = new int[this.ingredientRatios.length];
		for (int i = 0; i < this.ingredientRatios.length; i++) {
			this.levels[i] = this.ingredientRatios[i];
		}
		this.lowerBound = 0;
		this.upperBound = 0;
		this.lowerBoundA = 0;
		this.upperBoundA = 0;
		this.lowerBoundC = 0;
		this.upperBoundC = 0;
		this.useCount = 0;
		this.difficulty = 0;
		this.cookTime = 0;
		this.priceStep = 0;
		this.totalProfit = 0;
		this.scoreFirst = 0;
		this.scoreSecond = 0;
		this.stage = 0;
		this.fresh = false;
		this.extraPoints = 0;
		// These totals are static, so resetting any one dish clears them for every dish.
		bonusTotal = 0;
		pointTotal = 0;
		coinTotal = 0;
		// Scores start from the base values in thousandths; updateTasteLevels then fixes the bands
		// from the base values before recalculateStats overwrites values 4, 6 and 8 and derives
		// priceStep from the new band.
		this.scoreFirst = this.values[indexFirst] * 1000;
		this.scoreSecond = this.values[indexThird] * 1000;
		updateTasteLevels();
		recalculateStats();
	}

	/**
	 * Reads the fields in exactly the order writeState writes them; difficulty, stage, extraPoints
	 * and each level are shorts. The number of levels is not stored, so levels must already have
	 * the length used when writing.
	 */
	public final void readState(InputStream stream) throws IOException {
		this.useCount = DataIo.readInt(stream);
		this.difficulty = DataIo.readShort(stream);
		this.cookTime = DataIo.readInt(stream);
		this.priceStep = DataIo.readInt(stream);
		this.totalProfit = DataIo.readInt(stream);
		this.scoreFirst = DataIo.readInt(stream);
		this.scoreSecond = DataIo.readInt(stream);
		this.stage = DataIo.readShort(stream);
		this.fresh = DataIo.readBoolean(stream);
		this.extraPoints = DataIo.readShort(stream);
		for (int i = 0; i < this.levels.length; i++) {
			this.levels[i] = DataIo.readShort(stream);
		}
	}

	public final void writeState(OutputStream stream) throws IOException {
		DataIo.writeInt(stream, this.useCount);
		// The cast to short keeps only the low 16 bits, so values above 32767 do not survive a
		// round trip.
		DataIo.writeShort(stream, (short) this.difficulty);
		DataIo.writeInt(stream, this.cookTime);
		DataIo.writeInt(stream, this.priceStep);
		DataIo.writeInt(stream, this.totalProfit);
		DataIo.writeInt(stream, this.scoreFirst);
		DataIo.writeInt(stream, this.scoreSecond);
		DataIo.writeShort(stream, (short) this.stage);
		DataIo.writeBoolean(stream, this.fresh);
		DataIo.writeShort(stream, (short) this.extraPoints);
		for (int i = 0; i < this.levels.length; i++) {
			DataIo.writeShort(stream, (short) this.levels[i]);
		}
	}

	public final void recalculateStats() {
		// Weighted average of levels 0, 1, 2, 3 and 5 with row 3 (sum 70), then stretched: 0..80
		// maps onto 0..255 and 80..100 onto 255..1000, so the top fifth of levels covers most of
		// the range; the result is stored in thousandths.
		this.values[indexFirst] = (this.levels[0] * recipeWeights[3][0]
				+ this.levels[1] * recipeWeights[3][1]
				+ this.levels[2] * recipeWeights[3][2]
				+ this.levels[3] * recipeWeights[3][3]
				+ this.levels[5] * recipeWeights[3][4])
				/ (recipeWeights[3][0] + recipeWeights[3][1]
						+ recipeWeights[3][2] + recipeWeights[3][3] + recipeWeights[3][4]);
		if (this.values[indexFirst] < 80) {
			this.values[indexFirst] = MathUtil.interpolateClampedInt(this.values[indexFirst], 0, 80, 0, 255, true);
		} else {
			this.values[indexFirst] = MathUtil.interpolateClampedInt(this.values[indexFirst], 80, 100, 255, 1000, true);
		}
		this.values[indexFirst] *= 1000;
		// Same shaping for levels 3, 4 and 6 with row 4; all three at 40 average 40 and map to
		// about 127, stored as about 127000.
		this.values[indexThird] = (this.levels[3] * recipeWeights[4][0]
				+ this.levels[4] * recipeWeights[4][1]
				+ this.levels[6] * recipeWeights[4][2])
				/ (recipeWeights[4][0] + recipeWeights[4][1] + recipeWeights[4][2]);
		if (this.values[indexThird] < 80) {
			this.values[indexThird] = MathUtil.interpolateClampedInt(this.values[indexThird], 0, 80, 0, 255, true);
		} else {
			this.values[indexThird] = MathUtil.interpolateClampedInt(this.values[indexThird], 80, 100, 255, 1000, true);
		}
		this.values[indexThird] *= 1000;
		// The three taste scores replace values 4, 6 and 8; their bands were fixed earlier by
		// updateTasteLevels.
		this.values[indexFifth] = (this.levels[7] * recipeWeights[0][0]
				+ this.levels[4] * recipeWeights[0][1]
				+ this.levels[5] * recipeWeights[0][2])
				/ (recipeWeights[0][0] + recipeWeights[0][1] + recipeWeights[0][2]);
		this.values[indexSeventh] = (this.levels[7] * recipeWeights[1][0]
				+ this.levels[4] * recipeWeights[1][1]
				+ this.levels[5] * recipeWeights[1][2])
				/ (recipeWeights[1][0] + recipeWeights[1][1] + recipeWeights[1][2]);
		this.values[indexNinth] = (this.levels[7] * recipeWeights[2][0]
				+ this.levels[4] * recipeWeights[2][1]
				+ this.levels[5] * recipeWeights[2][2])
				/ (recipeWeights[2][0] + recipeWeights[2][1] + recipeWeights[2][2]);
		// priceStep maps the row-2 score onto lowerBoundC..upperBoundC and is floored at minHeat.
		int stepValue = MathUtil.interpolateClampedInt(
				(this.levels[7] * recipeWeights[2][0]
						+ this.levels[4] * recipeWeights[2][1]
						+ this.levels[5] * recipeWeights[2][2])
						/ (recipeWeights[2][0] + recipeWeights[2][1] + recipeWeights[2][2]),
				0, 100, this.lowerBoundC, this.upperBoundC, true);
		this.priceStep = stepValue < minHeat ? minHeat : stepValue;
		int sum = 0;
		for (int i = 0; i < this.levels.length; i++) {
			sum += this.levels[i];
		}
		// Averages three parts: the mean level, and scoreFirst and scoreSecond each reduced to
		// tens of points; mean 60 with scores 300000 and 100000 gives (60 + 30 + 10) / 3 = 33,
		// about a third of the way along 1..10.
		this.difficulty = MathUtil
				.interpolateClampedInt(
						(sum / this.levels.length + (this.scoreFirst / 1000 / 10 + this.scoreSecond / 1000 / 10)) / 3,
						0, 100, 1, 10, true);
	}

	public static int minRent = 1000;
	public static int maxMoney = 100000;
	/**
	 * Maps the row-0 taste score onto lowerBound..upperBound, rounds down to a multiple of 100 and
	 * floors at minPrice; a raw 1234 becomes 1200 and a raw 150 becomes 200.
	 */
	public final int calcPrice() {
		int salePrice = MathUtil
				.interpolateClampedInt(
						(this.levels[7] * recipeWeights[0][0]
								+ this.levels[4] * recipeWeights[0][1]
								+ this.levels[5] * recipeWeights[0][2])
								/ (recipeWeights[0][0] + recipeWeights[0][1] + recipeWeights[0][2]),
						0, 100, this.lowerBound, this.upperBound, true);
		// round down to a multiple of 100
		int price = salePrice - salePrice % 100;
		if (price < minPrice) {
			price = minPrice;
		}
		return price;
	}

	/**
	 * Same as calcPrice with the row-1 score, the A band and a floor of minRent; a raw 1850
	 * becomes 1800, anything under 1000 becomes 1000.
	 */
	public final int calcRent() {
		int rentPrice = MathUtil
				.interpolateClampedInt(
						(this.levels[7] * recipeWeights[1][0]
								+ this.levels[4] * recipeWeights[1][1]
								+ this.levels[5] * recipeWeights[1][2])
								/ (recipeWeights[1][0] + recipeWeights[1][1] + recipeWeights[1][2]),
						0, 100, this.lowerBoundA, this.upperBoundA, true);
		int rent = rentPrice - rentPrice % 100;
		if (rent < minRent) {
			rent = minRent;
		}
		return rent;
	}

	public static int maxValue = 100;

	/**
	 * Smallest priceStep recalculateStats will set.
	 */
	public static int minHeat = 5;

	/**
	 * Scratch array shared by every calcCreatureScore call; after a call it holds that creature's
	 * ten slot scores.
	 */
	public static int[] scores = new int[10];
}
