/*
 * Holds one food row parsed from a tab-separated data line, plus a small saved state made of
 * timer, stage and two flags. tick starts the food and counts its timer up, reset restores the
 * new-game state from baseTime, and readState and writeState store the four state values in the
 * same order.
 */
package app.restaurant;

import app.data.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.TextUtils;

public final class Food extends ItemBase {

	public static final String[] categoryNames = new String[]{
		"全类别", "大料调料", "蔬菜", "谷类成品", "肉乳制品", 
		"水果", "海鲜", "高级品"
	};
	public int stage;
	public boolean newlyStarted;
	public boolean finished;
	public int timer;
	public String label;
	public int price;
	public int cookTime;
	public int maxSize;
	public int quality;
	public int spoilDays;
	public int[] ingredientIds;
	public int baseTime;
	public int bonus;
	public int extraParam;
	public String summary;

	public Food() {
	}

	public Food(String line) {
		// Thirteen columns are expected; the flags column is last, at index 12.
		String[] fields = TextUtils.split(line, "\t", true, false);
		itemId = Integer.parseInt(fields[0]);
		label = fields[1];
		price = Integer.parseInt(fields[2]);
		cookTime = Integer.parseInt(fields[3]);
		maxSize = Integer.parseInt(fields[4]);
		quality = Integer.parseInt(fields[5]);
		spoilDays = Integer.parseInt(fields[6]);
		// The ingredient column is a comma-separated list of ids.
		ingredientIds = TextUtils.splitInts(fields[7], ",");
		baseTime = Integer.parseInt(fields[8]);
		bonus = Integer.parseInt(fields[9]);
		extraParam = Integer.parseInt(fields[10]);
		summary = fields[11];
		flags = Integer.parseInt(fields[12]);
	}

	/**
	 * The first tick at stage 0 starts the food, and every tick adds 1 to the timer, which stops
	 * at 99.
	 */
	public static void tick(Food slot) {
		if (slot.stage == 0) {
			slot.markStarted();
		}
		slot.timer = GameState.min((slot).timer + 1, 99);
	}

	/**
	 * newlyStarted turns true only on the move from stage 0 to stage 1.
	 */
	private void markStarted() {
		if (this.stage == 0) {
			this.newlyStarted = true;
		}
		this.stage = 1;
	}

	/**
	 * Clears flag bit 512 and resets the timer to baseTime; a positive baseTime starts the food
	 * without leaving newlyStarted set.
	 */
	public final void reset() {
		this.stage = 0;
		this.newlyStarted = false;
		this.finished = false;
		this.timer = this.baseTime;
		if (BitFlags.has(this.flags, 512)) {
			this.flags = BitFlags.clear(this.flags, 512);
		}

		if (this.timer > 0) {
			this.markStarted();
			this.newlyStarted = false;
			this.finished = false;
		}
	}

	/**
	 * Must match writeState: timer and stage as shorts, then two booleans; flags is not part of
	 * the saved state.
	 */
	public final void readState(InputStream dis) throws IOException {
		this.timer = DataIo.readShort(dis);
		this.stage = DataIo.readShort(dis);
		this.newlyStarted = DataIo.readBoolean(dis);
		this.finished = DataIo.readBoolean(dis);
	}

	public final void writeState(OutputStream dos) throws IOException {
		DataIo.writeShort(dos, (short) this.timer);
		DataIo.writeShort(dos, (short) this.stage);
		DataIo.writeBoolean(dos, this.newlyStarted);
		DataIo.writeBoolean(dos, this.finished);
	}
}
