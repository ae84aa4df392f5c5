/*
 * Holds one visitor type record parsed from a tab-separated line, with age bounds and a source id
 * list. Its two-field progress of stage and active is persisted by load and save as an int then a
 * boolean, in that order.
 */
package app.restaurant;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.TextUtils;

public final class VisitorType extends ItemBase {
    /**
     * A static table of six labels shared by every instance.
     */
    public static final String[] typeNames = new String[]{"\u5b66\u751f", "\u9752\u5e74", "\u767d\u9886", "\u4e3b\u5987", "\u8001\u4eba", "\u5916\u56fd\u4eba"};

    public String name;
    public int minAge;
    public int maxAge;
    public int[] sourceIds;
    public int stage;
    public boolean active;

    public VisitorType() {
    }

    public VisitorType(String line) {
        String[] f = TextUtils.split(line, "\t", true, false);
        int idx = 0;
        this.itemId = Integer.parseInt(f[idx++]);
        this.name = f[idx++];
        this.minAge = Integer.parseInt(f[idx++]);
        this.maxAge = Integer.parseInt(f[idx++]);
        // Source ids come from one comma-list column; flags is the last column, read without
        // advancing idx.
        this.sourceIds = TextUtils.splitInts(f[idx++], ",");
        this.flags = Integer.parseInt(f[idx]);
    }

    // Marks this type as unlocked; only the first unlock raises the active flag.
    @Override
    public final void reset() {
        if (this.stage == 0) {
            this.active = true;
        }
        this.stage = 1;
    }

    @Override
    public final void load(InputStream in) throws IOException {
        // Must read in the order save writes: stage, then active.
        this.stage = DataIo.readInt(in);
        this.active = DataIo.readBoolean(in);
    }

    @Override
    public final void save(OutputStream out) throws IOException {
        DataIo.writeInt(out, this.stage);
        DataIo.writeBoolean(out, this.active);
    }

    // Clears the progress and unlocks again when flag 1 is set.
    public final void resetState() {
        this.stage = 0;
        this.active = false;
        if (BitFlags.has(this.flags, 1)) {
            this.reset();
        }
    }
}
