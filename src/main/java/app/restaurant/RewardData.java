/*
 * Holds one reward layout entry parsed from a tab-separated line, with a phase and a firstTime
 * flag that load and save persist as an int then a boolean, in that order. The static helpers
 * search the GameState layoutItems table by flag and index, and list the positions of positive
 * weights.
 */
package app.restaurant;

import app.data.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.TextUtils;

public final class RewardData extends ItemBase {
    public String name;
    public int typeId;
    public int index;
    public int rarity;
    public int[] weights;
    public int phase;
    public boolean firstTime;
    private static int[] picked = new int[3];

    public RewardData() {
    }

    public RewardData(String line) {
        String[] f = TextUtils.split(line, "\t", true, false);
        int idx = 0;
        this.itemId = Integer.parseInt(f[idx++]);
        this.name = f[idx++];
        this.typeId = Integer.parseInt(f[idx++]);
        this.index = Integer.parseInt(f[idx++]);
        this.rarity = Integer.parseInt(f[idx++]);
        String text = f[idx++];
        // The weights column is a comma list with one number per position; pickTopIndices later
        // reports these positions.
        String[] parts = TextUtils.split(text, ",", true, false);
        this.weights = new int[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            this.weights[i] = Integer.parseInt(parts[i]);
        }
        this.flags = Integer.parseInt(f[idx]);
    }

    public static RewardData findByFlagAndIndex(int flag, int index) {
        RewardData result = null;
        GameState state = GameState.getInstance();
        for (int i = 0; i < state.layoutItems.length; ++i) {
            // Stops at the first entry that has both the flag and the given index; returns null if
            // none matches.
            if (!BitFlags.has(state.layoutItems[i].flags, flag) || state.layoutItems[i].index != index) continue;
            result = state.layoutItems[i];
            break;
        }
        return result;
    }

    // Returns a shared array; unused entries are -1.
    public static int[] pickTopIndices(RewardData data) {
        // Picks the first three positive weights in column order, not the largest: weights
        // {0,5,3,0,2,7} give {1,2,4}, and {0,4} gives {1,-1,-1}; the next call overwrites the
        // result.
        for (int i = 0; i < picked.length; ++i) {
            picked[i] = -1;
        }
        int count = 0;
        for (int i = 0; i < data.weights.length; ++i) {
            if (data.weights[i] <= 0) continue;
            picked[count] = i;
            ++count;
            if (count == picked.length) break;
        }
        return picked;
    }

    // Marks this entry as unlocked; only the first unlock raises the first-time flag.
    @Override
    public final void reset() {
        if (this.phase == 0) {
            this.firstTime = true;
        }
        this.phase = 1;
    }

    @Override
    public final void load(InputStream in) throws IOException {
        this.phase = DataIo.readInt(in);
        this.firstTime = DataIo.readBoolean(in);
    }

    @Override
    public final void save(OutputStream out) throws IOException {
        DataIo.writeInt(out, this.phase);
        DataIo.writeBoolean(out, this.firstTime);
    }

    // Clears the progress and unlocks again when flag 1 is set.
    public final void resetState() {
        this.phase = 0;
        this.firstTime = false;
        if (BitFlags.has(this.flags, 1)) {
            this.reset();
        }
    }
}
