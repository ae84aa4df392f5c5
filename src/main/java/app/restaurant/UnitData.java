/*
 * Holds one unit record parsed from a tab-separated line, plus per-save progress of step, done and
 * savedStep, which load and save persist as a short, a boolean and a short. reset seeds savedStep
 * from maxSlots and marks the unit visited when flag 1 is set or maxSlots is positive.
 * firstPositiveIndices lists weight positions, and the two reward methods derive values from seed.
 */
package app.restaurant;

import app.calc.MathUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.TextUtils;

public final class UnitData extends ItemBase {
    public String name;
    public int tier;
    public int width;
    public int height;
    public int seed;
    public int[] lanes;
    public int maxSlots;
    public int cooldown;
    public int[] weights;
    public String icon;
    public int[] costs;
    public int[] bonuses;
    public int step;
    public boolean done;
    public int savedStep;
    private static int[] selected = new int[3];

    public UnitData() {
    }

    public UnitData(String line) {
        int idx = 0;
        String[] f = TextUtils.split(line, "\t", true, false);
        this.itemId = Integer.parseInt(f[idx++]);
        this.name = f[idx++];
        this.tier = Integer.parseInt(f[idx++]);
        this.width = Integer.parseInt(f[idx++]);
        this.height = Integer.parseInt(f[idx++]);
        this.seed = Integer.parseInt(f[idx++]);
        // Three lane values come from three consecutive columns, followed by maxSlots and the
        // cooldown, which is scaled by 10000, so 2 becomes 20000.
        this.lanes = new int[3];
        for (int i = 0; i < this.lanes.length; ++i) {
            this.lanes[i] = Integer.parseInt(f[idx++]);
        }
        this.maxSlots = Integer.parseInt(f[idx++]);
        this.cooldown = Integer.parseInt(f[idx++]) * 10000;
        // Weights, costs and bonuses are each a comma list in its own column, with the icon text
        // between weights and costs.
        String text = f[idx++];
        String[] parts = TextUtils.split(text, ",", true, false);
        this.weights = new int[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            this.weights[i] = Integer.parseInt(parts[i]);
        }
        this.icon = f[idx++];
        text = f[idx++];
        parts = TextUtils.split(text, ",", true, false);
        this.costs = new int[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            this.costs[i] = Integer.parseInt(parts[i]);
        }
        text = f[idx++];
        parts = TextUtils.split(text, ",", true, false);
        this.bonuses = new int[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            this.bonuses[i] = Integer.parseInt(parts[i]);
        }
        this.flags = Integer.parseInt(f[idx++]);
    }

    // Returns a shared array; unused entries are -1.
    public static int[] firstPositiveIndices(UnitData table) {
        // Takes the first three positive weights in order: weights {3,0,0,8} give {0,3,-1}.
        for (int i = 0; i < selected.length; ++i) {
            selected[i] = -1;
        }
        int count = 0;
        for (int i = 0; i < table.weights.length; ++i) {
            if (table.weights[i] > 0) {
                selected[count] = i;
                ++count;
                if (count == selected.length) break;
            }
        }
        return selected;
    }

    @Override
    public final void reset() {
        this.step = 0;
        this.done = false;
        this.savedStep = this.maxSlots;
        // markVisited raises done because step was just set to 0, and the next line clears it
        // again, so a pre-visited unit ends with step 1 and done false.
        if (BitFlags.has(this.flags, 1) || this.savedStep > 0) {
            this.markVisited();
            this.done = false;
        }
    }

    @Override
    public final void load(InputStream in) throws IOException {
        this.step = DataIo.readShort(in);
        this.done = DataIo.readBoolean(in);
        this.savedStep = DataIo.readShort(in);
    }

    @Override
    public final void save(OutputStream out) throws IOException {
        // Step and savedStep are cast to short, so values outside the short range do not survive a
        // save and load round trip.
        DataIo.writeShort(out, (short)this.step);
        DataIo.writeBoolean(out, this.done);
        DataIo.writeShort(out, (short)this.savedStep);
    }

    public final void markVisited() {
        if (this.step == 0) {
            this.done = true;
        }
        this.step = 1;
    }

    public final int rollPrimaryReward() {
        // Passes seed with the ranges 0 to 5 and 0 to 1500 to MathUtil.interpolateClampedInt; the
        // secondary reward uses 0 to 100 instead.
        return MathUtil.interpolateClampedInt(this.seed, 0, 5, 0, 1500, true);
    }

    public final int rollSecondaryReward() {
        return MathUtil.interpolateClampedInt(this.seed, 0, 5, 0, 100, true);
    }
}
