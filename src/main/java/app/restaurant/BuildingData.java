/*
 * Builds a building record from one tab-separated line, reading each column in a fixed order into
 * public fields: text, plain integers, comma lists, ampersand-separated pairs and six slot group
 * columns parsed by Recipe.parseGroups. Beyond parsing, the class only keeps the state and
 * finished fields that reset updates.
 */
package app.restaurant;

import ralrarex.android.util.TextUtils;

public final class BuildingData
extends ItemBase {
    public String name;
    public int group;
    public int sortKey;
    public int[] costs;
    public int[] gains;
    public int capacity;
    public int level;
    public int maxLevel;
    public int cooldown;
    public int[] bonuses;
    public int[][] pairs;
    public int[][][] slotsA;
    public int[][][] slotsB;
    public int startX;
    public int startY;
    public int countA;
    public int countB;
    public int state;
    public boolean finished;

    public BuildingData() {
    }

    public BuildingData(String line) {
        String text;
        String[] parts;
        int idx = 0;
        // Columns are consumed strictly left to right through idx, so inserting or removing a
        // column shifts every later field.
        String[] f = TextUtils.split(line, "\t", true, false);
        this.itemId = Integer.parseInt(f[idx++]);
        this.name = f[idx++];
        this.group = Integer.parseInt(f[idx++]);
        this.sortKey = Integer.parseInt(f[idx++]);
        this.costs = TextUtils.splitInts(f[idx++], ",");
        this.gains = TextUtils.splitInts(f[idx++], ",");
        this.capacity = Integer.parseInt(f[idx++]);
        this.level = Integer.parseInt(f[idx++]);
        this.maxLevel = Integer.parseInt(f[idx++]);
        this.cooldown = Integer.parseInt(f[idx++]);
        this.bonuses = TextUtils.splitInts(f[idx++], ",");
        text = f[idx++];
        // An empty pair column gives a zero-length array; otherwise text such as 3,1&5,2 becomes
        // {{3,1},{5,2}}, and each part must hold at least two numbers.
        if (text.length() == 0) {
            this.pairs = new int[0][];
        } else {
            parts = TextUtils.split(text, "&", true, false);
            this.pairs = new int[parts.length][2];
            for (int i = 0; i < parts.length; ++i) {
                String[] inner = TextUtils.split(parts[i], ",", true, false);
                this.pairs[i][0] = Integer.parseInt(inner[0]);
                this.pairs[i][1] = Integer.parseInt(inner[1]);
            }
        }
        // The six slot columns alternate A then B for each of the three slots, in the order A0,
        // B0, A1, B1, A2, B2.
        this.slotsA = new int[3][][];
        this.slotsB = new int[3][][];
        for (int i = 0; i < 3; ++i) {
            this.slotsA[i] = Recipe.parseGroups(f[idx++]);
            this.slotsB[i] = Recipe.parseGroups(f[idx++]);
        }
        this.startX = Integer.parseInt(f[idx++]);
        this.startY = Integer.parseInt(f[idx++]);
        // The final column read is flags, taken without advancing idx.
        this.flags = Integer.parseInt(f[idx]);
    }

    // Advances to state 1; only the first call raises the finished flag.
    @Override
    public final void reset() {
        if (this.state == 0) {
            this.finished = true;
        }
        this.state = 1;
    }
}
