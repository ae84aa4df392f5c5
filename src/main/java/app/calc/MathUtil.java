/*
 * Collects static numeric helpers: proportional splits of a value, linear interpolation with
 * optional clamping in float and int forms, an edge-inclusive rectangle overlap test, a ratio
 * bucket and a random index from one shared Random. spacing and secondDifference act as a pair,
 * the starting step and the per-step change that Trajectory uses to step a curve.
 */
package app.calc;

import java.util.Random;

public final class MathUtil {
    /** 邻接偏移（含自身） */
    public static final int[][] NEIGHBOR_OFFSETS_WITH_CENTER = {
        {0, -1}, {0, 1}, {-1, 0}, {1, 0}, {0, 0}
    };

    /** 邻接偏移（四邻域） */
    public static final int[][] NEIGHBOR_OFFSETS = {
        {0, 1}, {0, -1}, {-1, 0}, {1, 0}
    };

    private static Random random = new Random();

    /**
     * Gives value's share in the proportion delta : other, e.g. ratio(1, 3, 8) = 2, while
     * complementRatio gives the other 6; a zero sum yields 0.
     */
    public static float ratio(float delta, float other, float value) {
        if (delta + other == 0.0F) {
            return 0.0F;
        }
        return value * delta / (delta + other);
    }

    /**
     * Clamping works whichever of x1 and x2 is larger; equal x1 and x2 return y1 instead of
     * dividing by zero. Example: 1.5 between 1 and 2 mapped onto 1 to 0.5 gives 0.75.
     */
    public static float interpolateClamped(float value, float x1, float x2, float y1, float y2, boolean clamp) {
        if (clamp) {
            if ((value < x1 && x1 < x2) || (value > x1 && x1 > x2)) {
                return y1;
            }
            if ((value > x2 && x1 < x2) || (value < x2 && x1 > x2)) {
                return y2;
            }
        }
        return (x2 - x1 == 0.0F) ? y1 : (y1 + (value - x1) * (y2 - y1) / (x2 - x1));
    }

    public static float spacing(float width, int count) {
        return (count == 1) ? 0.0F : (2.0F * width / (count - 1));
    }

    /**
     * The remainder lies strictly between -max and max, so its absolute value is 0 to max - 1; max
     * 0 throws ArithmeticException.
     */
    public static int randomIndex(int max) {
        return Math.abs(random.nextInt() % max);
    }

    /**
     * Buckets x0/x1 into 0 to 3 as floor(4*x0/x1): opposite signs or x1 = 0 give 0, |x0| above
     * |x1| gives 3, and for example 1 and 2 give 2 while equal values give 4, capped to 3.
     */
    public static int directionBetween(int x0, int x1) {
        if ((x0 < 0 && x1 > 0) || (x0 > 0 && x1 < 0)) return 0;
        if ((x0 > x1 && x1 > 0) || (x0 < x1 && x1 < 0)) return 3;
        if (x1 == 0) return 0;
        int quarter = x0 * 4 / x1;
        return quarter <= 3 ? quarter : 3;
    }

    public static int interpolateClampedInt(int value, int x1, int x2, int y1, int y2, boolean clamp) {
        if (clamp) {
            if ((value < x1 && x1 < x2) || (value > x1 && x1 > x2)) {
                return y1;
            }
            if ((value > x2 && x1 < x2) || (value < x2 && x1 > x2)) {
                return y2;
            }
        }
        // Integer division truncates toward zero, e.g. value 5 over 0 to 10 mapped onto 0 to 3
        // gives 15/10 = 1.
        return (x2 - x1 == 0) ? y1 : (y1 + (value - x1) * (y2 - y1) / (x2 - x1));
    }

    /**
     * Touching edges count as overlap. With flip each rectangle spans y - h up to y, otherwise y
     * up to y + h.
     */
    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, boolean flip) {
        if (x1 + w1 >= x2 && x1 <= x2 + w2) {
            if (flip) {
                return (y1 >= y2 - h2) && (y1 - h1 <= y2);
            }
            return (y1 + h1 >= y2) && (y1 <= y2 + h2);
        }
        return false;
    }

    public static float complementRatio(float delta, float other, float value) {
        if (delta + other == 0.0F) {
            return 0.0F;
        }
        return value * other / (delta + other);
    }

    /**
     * Added to the running step before each of count steps that start from spacing, the steps sum
     * to width exactly: for width 300 and count 3 they are 200, 100, 0.
     */
    public static float secondDifference(float width, int count) {
        return (count == 0 || count == 1) ? 0.0F : (-2.0F * width / ((count - 1) * count));
    }
}
