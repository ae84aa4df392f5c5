/*
 * Holds a quest row and finds which quest a dish and up to two foods complete. findMatchingQuest
 * scans GameState.recipes in order and returns the first quest for the dish whose required items,
 * where set, appear among the two foods in either position. Dish.recordSale instead matches quests
 * whose minLevel equals a dish id and calls markDone.
 */
package app.restaurant;

import app.data.GameState;
import ralrarex.android.util.TextUtils;

public final class Quest extends ItemBase {
	public String questName;
	public int minLevel;
	public int dishId;
	public int requiredItemA;
	public int requiredItemB;
	public int progress;
	public boolean done;

	public Quest() {
	}

	public Quest(String line) {
		String[] fields = TextUtils.split(line, "\t", true, false);
		this.itemId = Integer.parseInt(fields[0]);
		this.minLevel = Integer.parseInt(fields[1]);
		this.dishId = Integer.parseInt(fields[2]);
		this.requiredItemA = Integer.parseInt(fields[3]);
		this.requiredItemB = Integer.parseInt(fields[4]);
		this.questName = fields[5];
		this.flags = Integer.parseInt(fields[6]);
	}

	public static Quest findMatchingQuest(Dish dish, Food item1, Food item2) {
		// A dish with no foods matches nothing, even a quest with no required items.
		if (dish == null || item1 == null && item2 == null) {
			return null;
		}
		GameState gameData = GameState.getInstance();
		for (int i = 0; i < gameData.recipes.length; i++) {
			Quest order = gameData.recipes[i];

			if (order.dishId != dish.itemId) {
				continue;
			}

			// -1 means no required item
			if (order.requiredItemA != -1) {
				boolean itemMatch = false;

				if (item1 != null && item1.itemId == order.requiredItemA) {
					itemMatch = true;
				}
				if (item2 != null && item2.itemId == order.requiredItemA) {
					itemMatch = true;
				}

				if (!itemMatch) {
					continue;
				}
			}

			if (order.requiredItemB != -1) {
				boolean itemMatch = false;

				if (item1 != null && item1.itemId == order.requiredItemB) {
					itemMatch = true;
				}
				if (item2 != null && item2.itemId == order.requiredItemB) {
					itemMatch = true;
				}

				if (!itemMatch) {
					continue;
				}
			}
			// One food can satisfy both requirements when they name the same id.
			return order;
		}

		return null;
	}

	/**
	 * done is set only on the first call, while progress is still 0; later calls keep progress at
	 * 1 and leave done unchanged.
	 */
	public final void markDone() {
		if (this.progress == 0) {
			this.done = true;
		}
		this.progress = 1;
	}
}
