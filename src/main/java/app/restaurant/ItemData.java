/*
 * Parses one tab-separated line into an item record, reading id, name, six integer columns, a
 * free-text description and, from the last column, the flags.
 */
package app.restaurant;

import ralrarex.android.util.TextUtils;

public final class ItemData extends ItemBase {
    public String name;
    public int level;
    public int cost;
    public int power;
    public int duration;
    public int slot;
    public int price;
    public String description;

    public ItemData() {
    }

    public ItemData(String line) {
        // Columns are read in fixed order, so the line must carry at least ten tab-separated
        // fields or the array indexing throws.
        String[] f = TextUtils.split(line, "\t", true, false);
        int idx = 0;
        this.itemId = Integer.parseInt(f[idx++]);
        this.name = f[idx++];
        this.level = Integer.parseInt(f[idx++]);
        this.cost = Integer.parseInt(f[idx++]);
        this.power = Integer.parseInt(f[idx++]);
        this.duration = Integer.parseInt(f[idx++]);
        this.slot = Integer.parseInt(f[idx++]);
        this.price = Integer.parseInt(f[idx++]);
        this.description = f[idx++];
        this.flags = Integer.parseInt(f[idx]);
    }
}
