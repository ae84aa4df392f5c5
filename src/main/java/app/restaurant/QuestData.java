/*
 * Holds one job record parsed from a tab-separated line, with per-save open state that load and
 * save persist as an int then a boolean. The static helpers work on the GameState clerkJobs table:
 * refreshUnlocks compares each job's bonus pairs with the farm's job levels and opens those that
 * qualify, findMarkedIndices caches the first jobs with flags 2 and 4 in shared statics, and
 * hasSpecialUnit checks a flag 2 job's level. Opening always goes through markOpened.
 */
package app.restaurant;

import app.data.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.TextUtils;

public final class QuestData extends ItemBase {
    public String name;
    public int[][] requirements;
    public int[][] bonusPairs;
    public int unitValue;
    public int maxHp;
    public int[] levelCosts;
    public int[] gainPerLevel;
    public int[] statBonus;
    public int tier;
    public int count;
    public int[] thresholds;
    public int openCount;
    public boolean newlyOpened;
    public boolean ready;
    public static boolean hasAlert;
    public static int qualifiedIndex;
    public static int rareIndex;
    public static int maxCount;

    public QuestData() {
    }

    public QuestData(String line) {
        int idx = 0;
        String[] f = TextUtils.split(line, "\t", true, false);
        this.itemId = Integer.parseInt(f[idx++]);
        this.name = f[idx++];
        this.requirements = new int[2][3];
        // This column holds at least six comma-separated numbers: the first three fill row 0 and
        // the next three row 1, so 1,2,3,4,5,6 gives {{1,2,3},{4,5,6}}.
        String[] reqParts = TextUtils.split(f[idx++], ",", true, false);
        int i = 0;
        while (i < 3) {
            this.requirements[0][i] = Integer.parseInt(reqParts[i]);
            ++i;
        }
        i = 0;
        while (i < 3) {
            this.requirements[1][i] = Integer.parseInt(reqParts[i + 3]);
            ++i;
        }
        String pairText = f[idx++];
        // Empty text gives no bonus pairs, which refreshUnlocks treats as met; otherwise parts
        // like 2,3&0,1 become {job index, minimum level} pairs.
        if (pairText.length() == 0) {
            this.bonusPairs = new int[0][];
        } else {
            String[] pairParts = TextUtils.split(pairText, "&", true, false);
            this.bonusPairs = new int[pairParts.length][2];
            int j = 0;
            while (j < pairParts.length) {
                String[] inner = TextUtils.split(pairParts[j], ",", true, false);
                this.bonusPairs[j][0] = Integer.parseInt(inner[0]);
                this.bonusPairs[j][1] = Integer.parseInt(inner[1]);
                ++j;
            }
        }
        this.unitValue = Integer.parseInt(f[idx++]);
        this.maxHp = Integer.parseInt(f[idx++]);
        // Five level costs, then four per-level gains, then four stat bonuses come from thirteen
        // consecutive columns, not from comma lists.
        this.levelCosts = new int[5];
        int k = 0;
        while (k < this.levelCosts.length) {
            this.levelCosts[k] = Integer.parseInt(f[idx++]);
            ++k;
        }
        this.gainPerLevel = new int[4];
        k = 0;
        while (k < this.gainPerLevel.length) {
            this.gainPerLevel[k] = Integer.parseInt(f[idx++]);
            ++k;
        }
        this.statBonus = new int[4];
        k = 0;
        while (k < this.statBonus.length) {
            this.statBonus[k] = Integer.parseInt(f[idx++]);
            ++k;
        }
        this.tier = Integer.parseInt(f[idx++]);
        this.count = Integer.parseInt(f[idx++]);
        this.flags = Integer.parseInt(f[idx]);
        this.thresholds = new int[6];
        this.thresholds[0] = 0;
        // Integer division sets the step: unitValue 250 gives step 25 and thresholds 0, 25, 50,
        // 75, 100, 125, while a unitValue below 10 leaves every threshold 0.
        int step = this.unitValue / 10;
        k = 1;
        while (k < this.thresholds.length) {
            this.thresholds[k] = step * k;
            ++k;
        }
    }

    @Override
    public final void reset() {
        // Clears the saved open state; a job with flag 1 is opened at once but has newlyOpened
        // cleared again, so it starts open without the new mark.
        this.openCount = 0;
        this.newlyOpened = false;
        this.ready = false;
        if (BitFlags.has(this.flags, 1)) {
            this.markOpened();
            this.newlyOpened = false;
        }
    }

    @Override
    public final void load(InputStream in) throws IOException {
        this.openCount = DataIo.readInt(in);
        this.newlyOpened = DataIo.readBoolean(in);
    }

    @Override
    public final void save(OutputStream out) throws IOException {
        DataIo.writeInt(out, this.openCount);
        DataIo.writeBoolean(out, this.newlyOpened);
    }

    // Marks every entry whose requirement pairs are all met by the farm, then opens the new ones.
    public static void refreshUnlocks(Farm farm) {
        GameState state = GameState.getInstance();
        // Readiness is recomputed from scratch on each call, so a job whose requirement later
        // fails loses ready, though its openCount stays.
        for (int i = 0; i < state.clerkJobs.length; ++i) {
            state.clerkJobs[i].ready = false;
        }
        for (int i = 0; i < state.clerkJobs.length; ++i) {
            boolean ok = true;
            for (int j = 0; j < state.clerkJobs[i].bonusPairs.length; ++j) {
                int[] pair = state.clerkJobs[i].bonusPairs[j];
                // A pair {job, level} is met when the farm's level for that job is at least level;
                // {2,3} passes when jobLevels[2] is 3 or more.
                if (farm.jobLevels[pair[0]] >= pair[1]) continue;
                ok = false;
                break;
            }
            if (!ok) continue;
            state.clerkJobs[i].ready = true;
        }
        for (int i = 0; i < state.clerkJobs.length; ++i) {
            // Only ready jobs that were never opened are opened, so newlyOpened is raised once per
            // job.
            if (!state.clerkJobs[i].ready || state.clerkJobs[i].openCount != 0) continue;
            state.clerkJobs[i].markOpened();
        }
    }

    public static void findMarkedIndices() {
        GameState state = GameState.getInstance();
        // If no job carries the flag, the static index keeps its previous value, which is 0 before
        // any match.
        for (int i = 0; i < state.clerkJobs.length; ++i) {
            if (!BitFlags.has(state.clerkJobs[i].flags, 2)) continue;
            qualifiedIndex = i;
            break;
        }
        for (int i = 0; i < state.clerkJobs.length; ++i) {
            if (!BitFlags.has(state.clerkJobs[i].flags, 4)) continue;
            rareIndex = i;
            break;
        }
    }

    /**
     * Checks the last entry with flag 2, unlike findMarkedIndices, which takes the first; itemId
     * is used as the job index.
     */
    public static boolean hasSpecialUnit(Farm farm) {
        boolean has = false;
        if (farm != null) {
            GameState gameState = GameState.getInstance();
            QuestData special = null;
            for (int i = 0; i < gameState.clerkJobs.length; ++i) {
                if (!BitFlags.has(gameState.clerkJobs[i].flags, 2)) continue;
                special = gameState.clerkJobs[i];
            }
            // Returns true only when that job's level is exactly 5; a null farm or no flag 2 job
            // gives false.
            if (special != null && farm.jobLevels[special.itemId] == 5) {
                has = true;
            }
        }
        return has;
    }

    private void markOpened() {
        if (this.openCount == 0) {
            this.newlyOpened = true;
        }
        this.openCount = 1;
    }

    static {
        hasAlert = false;
        qualifiedIndex = 0;
        rareIndex = 0;
    }
}
