/*
 * Models one placement slot, CELL_SIZE by CELL_SIZE, holding the Equipment that selectSlot picks
 * from GameState's chip arrays. The GameState lookup is fetched by the first constructor call and
 * then shared by every instance.
 */
package app.calc;

import java.util.Vector;

import app.data.GameState;
import app.restaurant.Equipment;

public final class Placement {
    private static GameState resources = null;

    public static int[][] CHAIR_A = {
        {23, -58},
        {39, -51}
    };
    public static int[][] CHAIR_B = {
        {37, -61},
        {53, -54}
    };
    public static int[][] CHAIR_C = {
        {8, -44},
        {53, -54}
    };

    public Equipment position;
    private int lastKey;
    public int state;
    public int slot;
    public int row;
    public int column;

    public int width;
    public int height;

    public Vector items;

    public Placement() {
        if (resources == null) {
            resources = GameState.getInstance();
        }
        this.state = 0;
        this.slot = 0;
        this.row = -1;
        this.column = -1;
        // A slot spans CELL_SIZE sub-cells each way, the grid that GraphNode's IDX_COL divides.
        this.width = GraphNode.CELL_SIZE;
        this.height = GraphNode.CELL_SIZE;
        this.items = new Vector();
    }

    public final Equipment getPosition() {
        return this.position;
    }

    /**
     * Index -1 clears the selection, 0 to 99 picks changeChips[idx], and 100 or more picks
     * commonChips[idx % 100], so 105 and 205 both give commonChips[5].
     */
    public final void selectSlot(int idx) {
        int key = this.lastKey;
        Equipment eq;
        if (idx == -1) {
            eq = null;
        } else if (idx < 100) {
            eq = resources.changeChips[idx];
        } else {
            eq = resources.commonChips[idx % 100];
        }
        if (eq != this.position || key != this.lastKey) {
            this.position = eq;
            this.lastKey = key;
        }
    }
}
