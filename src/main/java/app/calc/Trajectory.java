/*
 * Holds motion state for a moving object: counters, two fixed control points, a selection index
 * and three state fields that isBusy checks for the value 1. sampleCurve turns an area size into
 * count points per axis that rise quickly and level off at that size. It works in fixed point
 * scaled by 1000 so fractional steps survive integer truncation. The deltaA, deltaB and scaled
 * arrays are overwritten on every call and carry nothing from one call to the next.
 */
package app.calc;

import java.lang.reflect.Array;

import app.data.GameState;
import ralrarex.android.math.Vector3;
import ralrarex.android.ui.UiManager;

public final class Trajectory {
    public static int PHASE_A = 0;
    public static int PHASE_B = 0;
    public static int PHASE_C = 0;
    public static int PHASE_D = 0;
    public static int PHASE_E = 0;
    public static int PHASE_F = 0;

    public int offsetX;
    public int stateA;
    public int countA;
    public int countB;
    public int countC;
    public int countD;
    public int stateB;
    public int sumA;
    public int sumB;
    public int stepA;
    public int stepB;
    public int lastA;
    public int lastB;
    public int total;
    public int remaining;
    public int speed;
    public int offset;
    public int stateC;
    public int selected;
    public int[] samples;
    int[] samplesA;
    int[] samplesB;
    Vector3 point;
    Vector3[] controlPoints;
    Vector3 endPoint;
    final int LIMIT;
    private int[] deltaA;
    private int[] deltaB;
    private int[] scaled;
    private GameState resources;
    private UiManager ui;

    private final String[] labels;

    public Trajectory() {
        this.offsetX = 0;
        this.stateA = 0;
        this.countA = 0;
        this.countB = 0;
        this.countC = 0;
        this.countD = 0;
        this.stateB = 0;
        this.sumA = 0;
        this.sumB = 0;
        this.stepA = 0;
        this.stepB = 0;
        this.lastA = 0;
        this.lastB = 0;
        this.total = 0;
        this.remaining = 0;
        this.speed = 1;
        this.offset = 0;
        this.stateC = 0;
        this.selected = -1;
        this.samples = new int[2];
        this.samplesA = new int[2];
        this.samplesB = new int[2];
        this.point = new Vector3();
        this.controlPoints = new Vector3[] {
            new Vector3(-600.0F, -800.0F),
            new Vector3(600.0F, -1200.0F)
        };
        this.endPoint = new Vector3();
        this.LIMIT = 1050;
        this.deltaA = new int[2];
        this.deltaB = new int[2];
        this.scaled = new int[2];
        this.labels = new String[] {
            "没有", "料理", "菜单", "杯子"
        };
        this.resources = GameState.getInstance();
        this.ui = UiManager.getInstance();
    }

    public final boolean isBusy() {
        return (this.stateA == 1) || (this.stateB == 1) || (this.stateC == 1);
    }

    /**
     * Fills points from the first index onward.
     */
    public final int[][] sampleCurve(int[] areaSize, int count) {
        return sampleCurve(areaSize, count, true);
    }

    public final int[][] sampleCurve(int[] areaSize, int count, boolean forward) {
        // Scaling by 1000 keeps three decimal digits through the int casts below; sizes above
        // about 2,147,483 overflow int.
        this.scaled[0] = areaSize[0] * 1000;
        this.scaled[1] = areaSize[1] * 1000;
        this.deltaA[0] = (int) MathUtil.spacing(this.scaled[0], count);
        this.deltaB[0] = (int) MathUtil.secondDifference(this.scaled[0], count);
        this.deltaA[1] = (int) MathUtil.spacing(this.scaled[1], count);
        this.deltaB[1] = (int) MathUtil.secondDifference(this.scaled[1], count);
        int[] dims = {count, 2};
        // Creates an int[count][2]; count 0 returns an empty array and a negative count throws
        // NegativeArraySizeException.
        int[][] points = (int[][]) Array.newInstance(int.class, dims);
        int i;
        int accumX;
        int accumY;
        if (forward) {
            accumY = 0;
            accumX = 0;
            i = 0;
            // The step grows by its negative change before each add, so for size 300 and count 3
            // column 0 reads 200, 300, 300; count 1 yields a single point at 0.
            while (i < points.length) {
                this.deltaA[0] += this.deltaB[0];
                accumY += this.deltaA[0];
                points[i][0] = accumY / 1000;
                this.deltaA[1] += this.deltaB[1];
                accumX += this.deltaA[1];
                points[i][1] = accumX / 1000;
                i++;
            }
        } else {
            accumX = 0;
            accumY = 0;
            i = points.length - 1;
            // Backward filling reverses the sequence: the largest step lands in the last element
            // and points[0] ends at the full size, e.g. 300, 300, 200.
            while (i >= 0) {
                this.deltaA[0] += this.deltaB[0];
                accumX += this.deltaA[0];
                points[i][0] = accumX / 1000;
                this.deltaA[1] += this.deltaB[1];
                accumY += this.deltaA[1];
                points[i][1] = accumY / 1000;
                i--;
            }
        }
        return points;
    }
}
