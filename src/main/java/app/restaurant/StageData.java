/*
 * Holds one stage record parsed from a tab-separated line, plus per-save progress: an open count,
 * a newly opened mark and a six-by-two unlockFlags table. reset rebuilds that progress from the
 * stage's own flags and from the matching GameState allStores entry. load and save persist it as
 * twelve ints, then the open count and the mark, and firstUnlockedIndex reads column 0 of the
 * table.
 */
package app.restaurant;

import app.data.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.TextUtils;

public final class StageData extends ItemBase {
    public String title;
    public int stageIndex;
    public int difficulty;
    public int timeLimit;
    public int[][] firstTierIds;
    public int[][] secondTierIds;
    public int[][] thirdTierIds;
    public int bonusIndex;
    public int[][][] rowsPerSlot;
    public int openCount;
    public boolean newlyOpened;
    public int[][] unlockFlags;

    public StageData() {
    }

    public StageData(String line) {
        String[] f = TextUtils.split(line, "\t", true, false);
        int idx = 0;
        this.itemId = Integer.parseInt(f[idx++]);
        this.title = f[idx++];
        this.stageIndex = Integer.parseInt(f[idx++]);
        this.difficulty = Integer.parseInt(f[idx++]);
        // The time column is scaled by 10000 at parse time, so a column value of 3 is stored as
        // 30000.
        this.timeLimit = Integer.parseInt(f[idx++]) * 10000;
        this.firstTierIds = new int[3][];
        this.secondTierIds = new int[3][];
        this.thirdTierIds = new int[3][];
        // Each tier takes three columns, one per slot; an empty column gives a zero-length array,
        // and a comma list such as 4,7 gives {4,7}.
        for (int i = 0; i < 3; ++i) {
            String text = f[idx++];
            if (text.length() == 0) {
                this.firstTierIds[i] = new int[0];
            } else {
                String[] parts = TextUtils.split(text, ",", true, false);
                this.firstTierIds[i] = new int[parts.length];
                for (int j = 0; j < parts.length; ++j) {
                    this.firstTierIds[i][j] = Integer.parseInt(parts[j]);
                }
            }
        }
        for (int i = 0; i < 3; ++i) {
            String text = f[idx++];
            if (text.length() == 0) {
                this.secondTierIds[i] = new int[0];
            } else {
                String[] parts = TextUtils.split(text, ",", true, false);
                this.secondTierIds[i] = new int[parts.length];
                for (int j = 0; j < parts.length; ++j) {
                    this.secondTierIds[i][j] = Integer.parseInt(parts[j]);
                }
            }
        }
        for (int i = 0; i < 3; ++i) {
            String text = f[idx++];
            if (text.length() == 0) {
                this.thirdTierIds[i] = new int[0];
            } else {
                String[] parts = TextUtils.split(text, ",", true, false);
                this.thirdTierIds[i] = new int[parts.length];
                for (int j = 0; j < parts.length; ++j) {
                    this.thirdTierIds[i][j] = Integer.parseInt(parts[j]);
                }
            }
        }
        this.bonusIndex = Integer.parseInt(f[idx++]);
        this.rowsPerSlot = new int[6][][];
        // One column split on colons supplies all six slot groups, so it must hold at least six
        // colon-separated parts.
        String[] combos = TextUtils.split(f[idx++], ":", true, false);
        for (int i = 0; i < this.rowsPerSlot.length; ++i) {
            this.rowsPerSlot[i] = Recipe.parseGroups(combos[i]);
        }
        this.flags = Integer.parseInt(f[idx]);
        // Allocated here as well as in reset, so load can fill it even before reset has run.
        this.unlockFlags = new int[6][2];
    }

    @Override
    public final void reset() {
        this.unlockFlags = new int[6][2];
        for (int i = 0; i < this.unlockFlags.length; ++i) {
            for (int j = 0; j < this.unlockFlags[i].length; ++j) {
                this.unlockFlags[i][j] = 0;
            }
        }
        this.openCount = 0;
        this.newlyOpened = false;
        // A stage with flag 1 starts open and marked as new.
        if (BitFlags.has(this.flags, 1)) {
            if (this.openCount == 0) {
                this.newlyOpened = true;
            }
            this.openCount = 1;
        }
        // Requires allStores to have an entry at stageIndex; flag 2 on that table suppresses the
        // newly opened mark.
        if (BitFlags.has(GameState.getInstance().allStores[this.stageIndex].flags, 2)) {
            this.newlyOpened = false;
        }
        // Bits 1..6 of the flags pre-unlock the matching slot.
        for (int i = 0; i < 6; ++i) {
            // The shift applies after the addition, so slot i tests 1 << (i + 1): slot 0 tests 2
            // and slot 5 tests 64; only column 0 is set, and column 1 stays 0.
            if (BitFlags.has(this.flags, 1 << i + 1)) {
                this.unlockFlags[i][0] = 1;
            } else {
                this.unlockFlags[i][0] = 0;
            }
        }
    }

    @Override
    public final void load(InputStream in) throws IOException {
        // Twelve ints are read row by row, column 0 then column 1, matching save; the open count
        // and the mark follow.
        for (int i = 0; i < this.unlockFlags.length; ++i) {
            this.unlockFlags[i][0] = DataIo.readInt(in);
            this.unlockFlags[i][1] = DataIo.readInt(in);
        }
        this.openCount = DataIo.readInt(in);
        this.newlyOpened = DataIo.readBoolean(in);
    }

    @Override
    public final void save(OutputStream out) throws IOException {
        for (int i = 0; i < this.unlockFlags.length; ++i) {
            DataIo.writeInt(out, this.unlockFlags[i][0]);
            DataIo.writeInt(out, this.unlockFlags[i][1]);
        }
        DataIo.writeInt(out, this.openCount);
        DataIo.writeBoolean(out, this.newlyOpened);
    }

    /**
     * Scans only up to the first row whose column 0 is 0 or 1: row 0 at 1 gives 0 and row 0 at 0
     * gives -1; other values are skipped, and if no row matches the result is 5.
     */
    public final int firstUnlockedIndex() {
        for (int i = 0; i < this.unlockFlags.length; ++i) {
            if (this.unlockFlags[i][0] == 1) {
                return i;
            }
            if (this.unlockFlags[i][0] == 0) {
                return i - 1;
            }
        }
        return this.unlockFlags.length - 1;
    }
}
