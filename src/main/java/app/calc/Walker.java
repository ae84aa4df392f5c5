/*
 * Makes a group of creatures follow a leader along a trail of recent leader positions, and keeps
 * the route choice for that group. Leader and members are kept as indices into the creature list
 * that GameState's seatManager returns for a number n: readFrom restores those indices, loadParty
 * turns them into Creature references, and writeTo saves the references back as indices into the
 * same list, so the same n is needed throughout. updateScale needs points filled and at least one
 * member loaded. chooseLevel picks a route set from ROUTES and a random entry within it.
 */
package app.calc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.data.GameState;
import ralrarex.android.math.Vector3;
import ralrarex.android.util.DataIo;

public final class Walker {
    /** 游动路径的路线库 */
    public static final Vector3[][][] ROUTES = {
        {
            { new Vector3(-600.0F, -800.0F) },
            { new Vector3(600.0F, -600.0F) },
            { new Vector3(-600.0F, -200.0F) },
            { new Vector3(600.0F, -400.0F) }
        },
        {
            { new Vector3(-600.0F, -800.0F), new Vector3(600.0F, -800.0F) },
            { new Vector3(-600.0F, -800.0F), new Vector3(600.0F, -1200.0F) }
        },
        {
            { new Vector3(-600.0F, -800.0F), new Vector3(600.0F, -1200.0F), new Vector3(300.0F, -1600.0F) },
            { new Vector3(-600.0F, -200.0F), new Vector3(600.0F, -700.0F), new Vector3(0.0F, -1200.0F) }
        },
        {
            { new Vector3(-600.0F, -800.0F), new Vector3(600.0F, -800.0F), new Vector3(-600.0F, 800.0F), new Vector3(600.0F, 800.0F) }
        },
        {
            { new Vector3(-400.0F, -600.0F), new Vector3(400.0F, -600.0F), new Vector3(-800.0F, -1200.0F), new Vector3(800.0F, -1200.0F), new Vector3(0.0F, -1200.0F) }
        }
    };

    /**
     * One static scratch shared by all walkers, holding only the leader-to-trail offset within a
     * single updateScale call.
     */
    private static Vector3 scratch = new Vector3();

    public Creature partyLeader;
    public Creature[] partyMembers;
    public int variant;
    public int level;
    public float scale;
    public Vector3[] points;

    private int leaderIndex;
    private int[] memberIndices;

    int[] cellPos = new int[2];

    final int capacity = 8;

    GameState resources;

    /**
     * Shifts the trail when the leader has moved more than one unit, then scales by how near it is
     * to the members.
     */
    public final void updateScale() {
        Vector3 vector = partyLeader.worldPosition;
        scratch.x = Math.abs(vector.x - points[0].x);
        scratch.z = Math.abs(vector.z - points[0].z);
        if ((scratch.x + scratch.z) > Creature.searchRadius) {
            // Copies from the tail toward the head so each point takes its neighbor's old value
            // before that is overwritten; the oldest point drops off and y is left unchanged.
            for (int i = points.length - 1; i > 0; i--) {
                points[i].x = points[i - 1].x;
                points[i].z = points[i - 1].z;
            }
            points[0].x = vector.x;
            points[0].z = vector.z;
        }
        this.scale = 1.0F;
        // Starts from the leader's distance to the first member, then takes the shortest of
        // that and every segment between members.
        float pathLen = Math.abs(vector.x - partyMembers[0].worldPosition.x) + Math.abs(vector.z - partyMembers[0].worldPosition.z);
        for (int j = 0; j < partyMembers.length - 1; j++) {
            float segLen = Math.abs(partyMembers[j].worldPosition.x - partyMembers[j + 1].worldPosition.x) +
                           Math.abs(partyMembers[j].worldPosition.z - partyMembers[j + 1].worldPosition.z);
            if (segLen < pathLen) {
                pathLen = segLen;
            }
        }
        if (partyMembers[0].action == 11) {
            this.scale = 1.0F;
        } else {
            // Gap up to one unit gives scale 1, two units or more gives 0.5, linear between; state
            // 11 on the first member keeps 1.
            this.scale = MathUtil.interpolateClamped(pathLen, Creature.searchRadius, Creature.searchRadius * 2, 1.0F, 0.5F, true);
        }
    }

    public final void loadParty(int n) {
        Vector v = this.resources.seatManager.getCreatures(n);
        this.partyLeader = (Creature) v.elementAt(this.leaderIndex);
        this.partyMembers = new Creature[this.memberIndices.length];
        for (int i = 0; i < this.partyMembers.length; i++) {
            this.partyMembers[i] = (Creature) v.elementAt(this.memberIndices[i]);
        }
    }

    /**
     * Every slot gets its own new Vector3 object, so updateScale can move coordinates between
     * slots field by field without the slots sharing one object.
     */
    public final void initPoints(int n, Vector3 v) {
        this.points = new Vector3[n];
        for (int i = 0; i < n; i++) {
            this.points[i] = new Vector3(v);
        }
    }

    public Walker() {
        this.resources = GameState.getInstance();
    }

    /**
     * Reads the layout writeTo produces: leader index, member count and member indices as shorts,
     * variant and level as shorts, scale as raw float bits, then a point count and the points.
     */
    public final void readFrom(InputStream stream) throws IOException {
        this.leaderIndex = DataIo.readShort(stream);
        short n = DataIo.readShort(stream);
        this.memberIndices = new int[n];
        for (int i = 0; i < n; i++) {
            this.memberIndices[i] = DataIo.readShort(stream);
        }
        this.variant = DataIo.readShort(stream);
        this.level = DataIo.readShort(stream);
        this.scale = Float.intBitsToFloat(DataIo.readInt(stream));
        this.points = new Vector3[DataIo.readInt(stream)];
        for (int i = 0; i < this.points.length; i++) {
            this.points[i] = new Vector3();
            this.points[i] = DataIo.readVector(stream);
        }
    }

    public final void writeTo(OutputStream stream, int n) throws IOException {
        Vector v = this.resources.seatManager.getCreatures(n);
        // indexOf gives -1 for a creature missing from the list, and that -1 is written as is.
        DataIo.writeShort(stream, (short) v.indexOf(this.partyLeader));
        DataIo.writeShort(stream, (short) this.partyMembers.length);
        for (int i = 0; i < this.partyMembers.length; i++) {
            DataIo.writeShort(stream, (short) v.indexOf(this.partyMembers[i]));
        }
        DataIo.writeShort(stream, (short) this.variant);
        DataIo.writeShort(stream, (short) this.level);
        DataIo.writeInt(stream, Float.floatToIntBits(this.scale));
        DataIo.writeInt(stream, this.points.length);
        for (int i = 0; i < this.points.length; i++) {
            DataIo.writeVector(stream, this.points[i]);
        }
    }

    /**
     * Valid preferred values are 2 to 6; for example 4 gives level 2 and variant 0 or 1.
     */
    public final void chooseLevel(int preferred) {
        this.level = preferred - 1 - 1;
        // ROUTES has 4, 2, 2, 1 and 1 variants for levels 0 to 4, and each route at level L holds
        // L + 1 points.
        this.variant = MathUtil.randomIndex(ROUTES[this.level].length);
    }
}
