package app.restaurant;

import app.data.GameState;
import ralrarex.android.ui.Image;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.TextUtils;

/**
 * One equipment row; kind picks both the power bonus rules and the icon sheet.
 */
public final class Equipment extends ItemBase{

	GameState data;
	public int basePower;
	public int baseDefense;
	public int speed;
	public String description;
	public String name;
	public int kind;
	public int iconIndex;
	public int rarity;
	public int nextId;

	public Equipment(){
	}

	/**
	 * Expects at least ten tab-separated columns; a non-numeric numeric column throws
	 * NumberFormatException.
	 */
	public Equipment(int kind, String line){
		data = GameState.getInstance();
		this.kind = kind;
		String[] fields = TextUtils.split(line, "\t", true, false);
		itemId = Integer.parseInt(fields[0]);
		name = fields[1];
		rarity = Integer.parseInt(fields[2]);
		iconIndex = Integer.parseInt(fields[3]);
		basePower = Integer.parseInt(fields[4]);
		baseDefense = Integer.parseInt(fields[5]);
		speed = Integer.parseInt(fields[6]);
		nextId = Integer.parseInt(fields[7]);
		description = fields[8];
		flags = Integer.parseInt(fields[9]);
	}

	public final int getPower(StoreState store, int season){
		int result = basePower;
		// For kind 0 only the first matching rank flag applies, e.g. base 50 with rank 3 gives
		// 350. The ranks are the store's layout choices: 8192 the floor, 16384 the wall, 32768
		// the register.
		if (kind == 0){
			if (BitFlags.has(flags, 16384)){
				result = basePower + store.rootWall * 100;
			} else if (BitFlags.has(flags, 8192)){
				result = basePower + store.rootFloor * 100;
			} else if (BitFlags.has(flags, 32768)){
				result = basePower + store.rootRegi * 100;
			}
		} else {
			// Other kinds get a fixed bonus only when the season matches its flag; checks run in
			// order and the first match wins.
			if (season == 3 && BitFlags.has(flags, 0x100000)){
				result = basePower + 100;
			} else if (season == 0 && BitFlags.has(flags, 0x200000)){
				result = basePower + 200;
			} else if (season == 2 && BitFlags.has(flags, 0x400000)){
				result = basePower + 300;
			}
		}
		return result;
	}

	public final Image getIcon(){
		return kind == 1 ? data.guestScreen.images[iconIndex] : data.spriteSheet7.images[iconIndex];
	} 

	public final Equipment getNext(){
		// Ids below 100 index changeChips, 100 and up index commonChips at id minus 100; -1 means no next
		// item.
		return nextId == -1 ? null : nextId < 100 ? data.changeChips[nextId] : data.commonChips[nextId - 100];
	}
}
