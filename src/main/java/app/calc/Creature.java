/*
 * Holds one actor's movement, timer and queue state alongside static tuning tables shared by every
 * instance, plus routines that turn random rolls into scripted action sequences. Each tier routine
 * draws a roll bounded by the last entry of a threshold row, takes the first tier whose threshold
 * exceeds that roll, and issues queueCharge, queueWait, queueTimed, sendEvent9 or repositionTo
 * calls in a fixed order before one closing call. rateFor derives a speed from the actor's side, a
 * cook's skill bonus and display stats, and the parent's scale. The constructor rebinds the static
 * singletons that all instances share.
 */
package app.calc;

import app.data.GameState;
import java.util.Vector;
import ralrarex.android.math.Vector3;
import app.restaurant.Farm;
import app.restaurant.RestaurantGame;
import restaurant.Skill;

public final class Creature {
    /**
     * Static, but assigned through this in the constructor, so every new Creature overwrites the
     * one reference all instances read.
     */
    private static GameState gameState;
    private static ralrarex.android.ui.UiManager uiManager;
    private static RestaurantGame restaurantGame;

    /**
     * Nineteen entries, the same count as the rows of dropOffsets and baseOffsets, so an index
     * into this list also selects a row of those two tables.
     */
    public static final String[] ACTION_NAMES = {
        "\u6b65\u884c", "\u98df\u4e8bF", "\u98df\u4e8bB", "\u5f85\u673aF1", "\u5f85\u673aF2", "HandUpF", "\u5f85\u673aB1", "\u5f85\u673aB2", "HandUpB", "\u6536\u94f6\u53f0", "\u884c\u793c", "\u626b\u9664", "\u5750", "\u505c\u6b62", "\u8bb0\u5f55", "\u9910\u5385\u52a8\u753b1", "\u9910\u5385\u52a8\u753b2", "\u624b\u52a8", "\u8df3\u8dc3"
    };
    public static int[][] damageTable;
    /**
     * Each row groups action ids; rows differ in length, so callers must bound inner loops by the
     * row's own length.
     */
    public static final int[][] actionGroupsA = {
        {1, 2, 3, 4, 131, 5, 6, 7, 8}, {9}, {10, 11, 12, 13, 14, 15, 16}, {17, 18, 19, 20, 21}, {22, 23, 24}, {25, 26, 27, 28, 29, 30, 31}, {32, 33, 34, 35}, {36, 37, 38}, {39, 40, 41, 42}, {43, 132, 44, 45}, {46, 47, 48}, {49, 50, 51}, {52, 53, 54, 55}, {56, 57, 58, 59}, {60, 61, 62, 63, 134, 64}, {65, 66, 67, 68}, {0}, {69, 135, 70, 71, 72, 73}, {74, 75, 76, 77}, {78, 79, 80, 81, 82, 83}, {84, 85}, {86, 87, 88}, {89}, {90, 91, 92, 93}, {94, 95, 96, 97, 98, 99}, {100, 101, 102, 103, 104}, {105, 106, 107}, {108, 136, 109}, {137, 110}, {111, 112, 114, 115}, {116, 117, 118}, {119, 120, 121}, {122, 123, 124}, {125, 126, 127}, {128, 129, 130}};
    /**
     * Unlike actionGroupsA, some ids appear in more than one row, for example 35 and 37 in four
     * consecutive rows, so an id does not identify a single group.
     */
    public static final int[][] actionGroupsB = {
        {0, 1, 2, 3, 4, 5, 6, 7, 8}, {9}, {10, 11, 12, 13, 14, 15, 16}, {17, 18, 19, 20, 21}, {22, 23, 24}, {25, 26, 27, 28, 29, 30, 31}, {17, 18, 19}, {32, 33, 34}, {35, 36, 37, 38}, {35, 39, 37, 40}, {35, 41, 37}, {35, 37, 42}, {43, 44, 45, 46}, {47, 48, 49, 50}, {51, 52, 53, 54, 55, 56}, {57, 58, 59, 60}, {61}, {5, 62, 63, 64, 65, 66}, {67, 68, 69, 70}, {71, 72, 73, 74, 75, 76}, {77, 78}, {79, 80, 81}, {82}, {83, 84, 85, 86}, {87, 88, 89, 90, 91, 92}, {93, 94, 95, 96, 97}, {98, 44, 99}, {100, 96, 101}, {102, 103}, {104, 105, 106, 107}, {108, 109, 110}, {111, 112, 113}, {106, 114, 115}, {116, 117, 118}
    };
    public static final int[] eventChances = {10, 2000, 10, 2, 2, 10, 2, 300, 20, 20, 20, 20, 100, 100, 100, 100, 2000, 0, 0, 0, 2000, 2000, 2000, 0, 2, 2000, 2, 2000, 2000, 2000, 2000, 2, 1000, 2000};
    private static int actionCount2;
    public static int[][] dropOffsets = {{0, 0}, {1, 0}, {-2, 1}, {0, 0}, {1, 0}, {0, 0}, {-2, 1}, {-2, 1}, {-2, 1}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, -2}, {0, 0}, {0, 0}, {0, 2}};
    public static int[][] entryTable = {{-8, -1, 16}, {7, -11, 2}};
    public static int[][] headOffsets = {{-9, -17, 16}, {-1, -23, 2}};
    public static int[][] tailOffsets = {{-11, -13, 16}, {2, -22, 2}};
    public static int[][] bodyOffsets = {{3, -20}, {-9, -18}, {-14, -21}, {-2, -22}};
    public static int[][] handOffsets = {{6, -20}, {3, -16}, {-14, -16}, {-16, -21}};
    public static int[] staffOffsets = {3, -20, -1};
    public static int[] orbOffsets = {10, -3, -1};
    public static int[] sideOffsets = {4, -16, -1};
    public static int[] fallbackOffsets = {4, -20, 1};
    public static int[] crestOffsets = {-6, 1, 10};
    public static int[][] baseOffsets = {{0, 0}, {2, -3}, {-3, -1}, {3, -3}, {2, -3}, {3, -3}, {-3, -1}, {-3, -1}, {-3, -1}, {0, 0}, {0, 0}, {0, 0}, {3, -3}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    public static int idleDelay = 18;
    public static int rangeLimit = 110;
    public static int offsetY = 100;
    public static int baseFlag = 0;
    public static int extraFlag = 0;
    public static int maxLevel = 4;
    public static int maxStage = 4;
    public static int growthStep = 20;
    public static int altCellSize = 4;
    public static final int[] rewardTable = {24000, 34000, 44000, 54000, 64000};
    public static int[] phaseDelays = {0, 12, 18};
    public static int[] longFrames = {0, 12, 12};
    public static int[] stepFrames = {7, 5, 7, 5};
    /**
     * Each row is a cumulative threshold list read by processSeatTier; its last entry is also the
     * roll bound, so the row must be ascending for the tier scan to work.
     */
    public static int[][] seatRanges = {{0, 0, 12, 16, 18}, {2, 4, 18, 22, 24}};
    /**
     * Pairs of lower and upper bounds; processCostTier sends lower plus a draw bounded by the
     * difference, so row 0 yields 8 plus randomIndex(7).
     */
    public static int[][] valueRanges = {{8, 15}, {5, 10}, {80, 120}};
    /**
     * Cumulative tier thresholds for processCostTier; as in seatRanges, the final entry doubles as
     * the roll bound.
     */
    public static int[][] thresholds = {{7, 14, 84, 104, 119}, {15, 30, 30, 80, 90}, {12, 24, 24, 24, 54}};
    /**
     * Thresholds for processEventTier, indexed by its rangeIndex; row 0's final bound of 10
     * against a first entry of 0 means any non-negative roll skips tier 0 there.
     */
    public static int[][] eventThresholds = {{0, 10, 10, 10}, {10, 15, 45, 60}};
    public static int[][] capacityTable = {{50, 60, 60, 80, 100, 120, 120, 140, 140}, {50, 50, 55, 55, 55, 55, 75, 75, 75}};
    public static int[][] stepTable = {{14, 28, 36, 44, 50, 58, 58}};
    public static final int[][] frameOrder = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 15}};
    /**
     * Output bounds used by rateFor when it maps the blended skill score onto a speed.
     */
    public static float minValue = 150.0F;
    public static float maxValue = 500.0F;
    public static int labelOffset = 26;
    public static int boxWidth = 40;
    public static int boxHeight = 40;
    public static float moveStep = 180.0F;
    public static float walkSpeed = 100.0F;
    public static float runSpeed = 250.0F;
    public static float moveRange = 50.0F;
    /**
     * processEventTier moves to an open-list candidate only when a draw from randomIndex(100) is
     * at least this value.
     */
    public static int chanceThreshold = 90;
    public static int walkStep = 2;
    public static int minStep = 1;
    public static int maxStep = 2;
    public static int pauseA = 4;
    public static int maxSlots = 4;
    public static int pauseC = 4;
    public static int basePriority = 4;
    /**
     * Pairs of indices; the first members are distinct while the second repeat, pairing slots 0
     * and 1 with 4 and slots 2 and 3 with 5.
     */
    public static final int[][] slotPairs = {{0, 4}, {1, 4}, {2, 5}, {3, 5}};
    /**
     * Static scratch vector, so it is shared by every instance rather than owned by one.
     */
    private static Vector3 tempVector = new Vector3();
    public static int timeLimit = 900;
    public static int spacing = 45;
    /**
     * Row n holds n+1 horizontal offsets and lines up with the same row of spreadY, so a row index
     * picks a matching layout.
     */
    public static final int[][] spreadX = {{0}, {-20, 20}, {-30, 0, 30}};
    public static final int[][] spreadY = {{0}, {5, -15}, {-5, 30, -25}};
    /**
     * Static queue shared by all instances.
     */
    private static Vector sharedQueue = new Vector();
    public static final String[][] phraseTable = {{"\u7f8e\u5473", "\u597d\u5403!", "\u554a\u5514\u554a\u5514", "\u5495\u53fd\u5495\u53fd", "\u54e6", "\u55ef", "\u6b32\u7f62\u4e0d\u80fd", "\u771f\u611f\u52a8!", "\u55ef\u55ef"}, {"\u544a\u8f9e"}, {"\u539f\u6765\u5982\u6b64!", "\u55ef", "\u5c45\u7136!", "\u54e6\u54e6!", "\u597d\u5389\u5bb3!", "\u6df7\u86cb", "\u600e\u4e48\u4f1a\u8fd9\u6837"}, {"\u5174\u594b", "\u671f\u5f85", "\u8fd8\u6ca1\u597d\u5417", "\u5feb\u597d\u4e86\u5427", "\u5fc3\u8df3\u52a0\u901f"}, {"\u70b9\u9910!", "\u5e97\u5458!", "\u7ed9\u6211\u6c34"}, {"\u8fd9\u4e2a!", "\u8fd9\u4e2a", "\u8fd9\u4e2a\u548c", "\u90a3\u4e2a\u548c", "\u90a3\u4e2a\u548c", "\u771f\u7ea0\u7ed3", "\u770b\u8d77\u6765\u4e0d\u9519"}, {"\u5174\u594b", "\u671f\u5f85", "\u8fd8\u6ca1\u597d\u5417", "\u5fc3\u8df3\u52a0\u901f"}, {"\u660e\u5929\u518d\u6765", "\u771f\u53ef\u60dc", "\u8fd8\u4f1a\u6765\u7684"}, {"\u54e6", "\u8fd9\u91cc", "\u809a\u5b50\u997f\u4e86", "\u6625\u5929\u4e86\u554a"}, {"\u54e6", "\u8fdb\u53bb\u5427", "\u809a\u5b50\u997f\u4e86", "\u771f\u70ed"}, {"\u54e6", "\u771f\u68d2", "\u809a\u5b50\u997f\u4e86"}, {"\u54e6", "\u809a\u5b50\u997f\u4e86", "\u597d\u51b7"}, {"\u54c7\u5594", "\u597d\u4e86", "\u547c", "\u597d\u671f\u5f85\u5462"}, {"\u6211\u5f00\u52a8\u4e86", "\u770b\u8d77\u6765\u597d\u597d\u5403", "\u54c7\uff01", "\u771f\u4e0d\u9519"}, {"\u592a\u597d\u4e86", "\u8fd8\u4f1a\u518d\u6765\u7684", "\u4e0d\u9519\u7684\u5e97\u5462", "\u6ee1\u8db3", "\u5403\u9971", "\u5403\u9971\u4e86"}, {"\u54a6", "\u54e6\u54df", "\u56de\u53bb\u5427", "\u4ec0\u4e48!?"}, {"\u518d\u6765\u4e00\u7897!!"}, {"\u55ef", "", "\u771f\u5934\u75bc\u554a", "\u600e\u4e48\u529e", "\u90a3\u4e2a", "\u600e\u4e48\u529e\u5462\u2026"}, {"\u8fd9\u4e48\u529e\u4e48", "\u554a\u5566", "\u8fd9\u6837\u5427\uff01", "\u8fd9\u4e2a\u561b"}, {"\u8fd9\u6837\u554a!", "\u7075\u5149\u4e00\u95ea!", "\u597d!", "\u611f\u89c9\u4e0d\u9519", "\u54c8\uff01", "\u5fae\u7b11"}, {"\u52a0\u6cb9", "\u5f00\u59cb\u5427"}, {"\u65e9\u4e0a\u4e86\u5462\u2026", "\u65f6\u95f4\u5230\u4e86", "\u56de\u53bb\u5427"}, {"\u5b8c\u6210!"}, {"\u5929\u554a!?", "\u7cca\u4e86\u2026", "\u60e8\u4e86", "\u600e\u4e48\u4f1a\u8fd9\u6837"}, {"\u6e9c\u8fbe", "\u6b22\u8fce\u5149\u4e34", "\u6b22\u8fce", "\u60a8\u597d", "\u591a\u8c22", "\u6b22\u8fce\u5462"}, {"\u65e9\u5b89", "\u8bf7\u591a\u6307\u6559", "\u52a0\u6cb9", "\u52a0\u6cb9\u54e6", "\u597d\u56f0\u554a"}, {"\u9a6c\u4e0a\u5f00\u5e97", "\u597d\u4e86", "\u51c6\u5907\u4e2d"}, {"\u597d\u4e86", "\u52a0\u6cb9\u54e6", "\u5f00\u5e97\u5427"}, {"\u5173\u5e97\u5427", "\u8f9b\u82e6\u4e86"}, {"\u662f~", "\u662f\uff01\u9a6c\u4e0a\u5c31\u6765", "\u662f\uff01", "\u4e86\u89e3\u4e86\uff01"}, {"\u4e45\u7b49\u4e86", "\u8bf7", "\u4e45\u7b49"}, {"", "\u5de5\u4f5c\u4e2d", "rururu~"}, {"\u662f\uff01", "\u5b8c\u6210", "\u70f9\u996a\u5f00\u59cb"}, {"\u5b8c\u6210\u4e86", "\u505a\u597d\u4e86", "\u4e45\u7b49\u4e86"}};
    public Vector actionQueue2 = new Vector();
    public Vector3 position2 = new Vector3();
    public Vector3 commandBuffer = new Vector3();
    public Vector3 targetPos = new Vector3();
    public Combatant currentSeat;
    public int side;
    public GraphNode target;
    public int facing;
    public int side2;
    public int mode;
    public Walker parent;
    public int delayTicks;
    public int damageRoll;
    public int damageBase;
    public int actionCount;
    public int frame;
    public int moveTicks;
    public int yShift;
    public int bonusCounter;
    public int moveTimer;
    public int pendingDamage;
    public Vector actionQueue = new Vector();
    public Vector argList = new Vector();
    public Vector pendingTargets = new Vector();
    public Vector3 velocity = new Vector3();
    public Vector3 delta = new Vector3();
    public int[] position = new int[2];
    public int groupIndex;
    private int linkIndexA;
    private int linkIndexB;
    public int[] gridPos = new int[2];
    public int[] cell = new int[2];
    public int[] screenCell = new int[2];
    public boolean waiting = false;
    /**
     * Sized to 11, which matches the length of the single row in frameOrder.
     */
    public int[] frameData = new int[11];
    public float speed;
    public boolean cooldownActive;
    public int cooldown;
    /**
     * Six entries, the same length as slotTags, so the two arrays are read in parallel by slot.
     */
    public int[] cooldownTimers = new int[6];
    public int[] slotTags = new int[6];
    private int actionCode;
    private int flagB;
    private int parentIndex;
    private int prevIndex;
    private int nextIndex;
    public int childCount;
    public int status;
    public int elapsed;
    public int cachedIndex;
    public int destIndex;
    public int kind;
    public int level;
    public int timer;
    public int animFrame;
    public int animTimer;
    public int walkTimer;
    public int waitTimer;
    public int moveX;
    public int moveY;
    public int destX;
    public int destY;
    Vector3 offsetVec = new Vector3();
    int[] kitOffset = new int[2];
    Vector3 goalPos = new Vector3();
    int[] cellPos = new int[2];
    public GraphNode anchor;
    public GraphNode lastTarget;
    public GraphNode currentTarget;
    private int insertIndex;

    /**
     * Allocates a fresh anchor node and leaves lastTarget and currentTarget null, so code that
     * reads lastTarget, such as tier 2 of processEventTier, needs it assigned first.
     */
    public Creature() {
        this.gameState = GameState.getInstance();
        this.uiManager = ralrarex.android.ui.UiManager.getInstance();
        this.anchor = new GraphNode();
        this.lastTarget = null;
        this.currentTarget = null;
        // -1 serves as the initial index before any insertion position is set.
        this.insertIndex = -1;
    }

    /**
     * Enqueues a two-element command whose first entry is the fixed code 54 and whose second is
     * the caller's value.
     */
    private void queueValue(int value) {
        this.enqueue(new int[]{54, value});
    }

    /**
     * Kind 0 gives a movement speed, kind 1 the fixed moveRange, and any other kind 0.
     */
    private float rateFor(int kind) {
        float result;
        if (kind == 0) {
            // Side 0 always uses a flat 180 before the parent scale is applied; other sides derive
            // the value from a cook's data.
            if (this.side == 0) {
                result = 180.0F;
            } else {
                // cachedIndex must be a valid index into gameState.cooks on this path.
                Farm farm = this.gameState.cooks[this.cachedIndex];
                // blend of the skill bonus (40%) and the first display stat (60%)
                int bonus = Skill.calcSkillBonus(2, farm);
                // A negative bonus is clamped to 0 so it cannot pull the blend below the stat's
                // contribution.
                if (bonus < 0) bonus = 0;
                // Integer division happens before mapping; with bonus 50 and stat 70 the input is
                // (2000 + 4200) / 100 = 62 on the 0 to 100 scale, mapped toward the 150 to 500
                // range set by minValue and maxValue.
                result = MathUtil.interpolateClamped((bonus * 40 + farm.getDisplayStats()[0] * 60) / 100, 0.0F, 100.0F, this.minValue, this.maxValue, true);
            }
            // The parent's scale multiplies the result only when this actor's frame equals the
            // frame of the parent's target.
            if (this.parent != null && this.parent.target.frame == this.frame) {
                result *= this.parent.scale;
            }
        } else if (kind == 1) {
            result = this.moveRange;
        } else {
            result = 0.0F;
        }
        return result;
    }

    /**
     * Rolls against a seatRanges row, queues a tier-specific sequence that depends on facing, and
     * always ends by sending event 24 with 1; the result is always true.
     */
    private boolean processSeatTier(int rangeIndex) {
        int facingValue = this.getFacing();
        // The bound is the row's last entry, so row 0 draws against 18 and row 1 against 24.
        int roll = MathUtil.randomIndex(this.seatRanges[rangeIndex][this.seatRanges[rangeIndex].length - 1]);
        int tier;
        // first tier whose threshold is above the roll
        for (tier = 0; tier < this.seatRanges[rangeIndex].length && roll >= this.seatRanges[rangeIndex][tier]; tier++) {}
        if (tier == 0) {
            this.queueCharge(3);
            // Sends 8 plus a draw bounded by 8.
            this.sendEvent9(MathUtil.randomIndex(10 - 2) + 8);
            if (facingValue == 0) {
                this.queueCharge(2);
            } else {
                this.queueCharge(0);
            }
        } else if (tier == 1) {
            this.queueCharge(1);
            this.sendEvent9(MathUtil.randomIndex(10 - 2) + 8);
            if (facingValue == 0) {
                this.queueCharge(2);
            } else {
                this.queueCharge(0);
            }
        } else if (tier == 2) {
            // Facing values other than 0 and 1 skip the opening wait here but still take the else
            // branch of the closing wait below.
            if (facingValue == 0) {
                this.queueWait(1, 0);
            } else if (facingValue == 1) {
                this.queueWait(2, 0);
            }
            // Sends 25 plus a draw bounded by 30.
            this.sendEvent9(MathUtil.randomIndex(20 + 10) + 15 + 10);
            if (facingValue == 0) {
                this.queueWait(3, 0);
            } else {
                this.queueWait(5 + 1, 0);
            }
        } else if (tier == 3) {
            if (facingValue == 0) {
                this.queueWait(1, 1);
            } else if (facingValue == 1) {
                this.queueWait(2, 1);
            }
            this.sendEvent9(MathUtil.randomIndex(20 + 10) + 15 + 10);
            if (facingValue == 0) {
                this.queueWait(3, 0);
            } else {
                this.queueWait(5 + 1, 0);
            }
        } else if (tier == 4) {
            if (facingValue == 0) {
                this.queueWait(1, 2);
            } else if (facingValue == 1) {
                this.queueWait(2, 2);
            }
            this.sendEvent9(MathUtil.randomIndex(20 + 10) + 15 + 10);
            if (facingValue == 0) {
                this.queueWait(3, 0);
            } else {
                this.queueWait(5 + 1, 0);
            }
        }
        this.sendEvent24(1);
        return true;
    }

    /**
     * Sends an initial value from valueRanges, then rolls a thresholds row to choose a sequence,
     * and always finishes with queueEvade for the same row; the result is always true.
     */
    private boolean processCostTier(int rangeIndex) {
        this.sendEvent9(MathUtil.randomIndex(this.valueRanges[rangeIndex][1] - this.valueRanges[rangeIndex][0]) + this.valueRanges[rangeIndex][0]);
        int facingValue = this.getFacing();
        // Row 0 draws against 119, row 1 against 90 and row 2 against 54.
        int roll = MathUtil.randomIndex(this.thresholds[rangeIndex][this.thresholds[rangeIndex].length - 1]);
        int tier;
        // first tier whose threshold is above the roll
        for (tier = 0; tier < this.thresholds[rangeIndex].length && roll >= this.thresholds[rangeIndex][tier]; tier++) {}
        if (tier == 0) {
            this.queueCharge(3);
            // Sends 12 plus a draw bounded by 10.
            this.sendEvent9(MathUtil.randomIndex(20 - 10) + 10 + 2);
            if (facingValue == 0) {
                this.queueCharge(2);
            } else {
                this.queueCharge(0);
            }
        } else if (tier == 1) {
            this.queueCharge(1);
            this.sendEvent9(MathUtil.randomIndex(20 - 10) + 10 + 2);
            if (facingValue == 0) {
                this.queueCharge(2);
            } else {
                this.queueCharge(0);
            }
        } else if (tier == 2) {
            if (facingValue == 0) {
                this.queueWait(4, 0);
            } else {
                this.queueWait(7, 0);
            }
            // In tier 2 a spawn with argument 8 comes before the event and a timed entry with 8
            // after it, bracketing that event.
            this.queueSpawn(8);
            // Sends 50 plus a draw bounded by 35.
            this.sendEvent9(MathUtil.randomIndex(50 - 15) + 5 * 10);
            this.queueTimed(8);
            if (facingValue == 0) {
                this.queueWait(3, 0);
            } else {
                this.queueWait(5 + 1, 0);
            }
        } else if (tier == 3) {
            if (facingValue == 0) {
                this.queueWait(5, 0);
            } else {
                this.queueWait(7 + 1, 0);
            }
            this.sendEvent9(MathUtil.randomIndex(20) + 10);
            if (facingValue == 0) {
                this.queueWait(3, 0);
            } else {
                this.queueWait(5 + 1, 0);
            }
        }
        // A tier past 3 matches no branch, so it queues only this final call.
        this.queueEvade(rangeIndex);
        return true;
    }

    /**
     * Uses rangeIndex both as the eventThresholds row and as the stored delayTicks; it returns
     * true after sending code 26, or false early when tier 2 finds no matching neighbour.
     */
    private boolean processEventTier(int rangeIndex) {
        boolean result = false;
        this.delayTicks = rangeIndex;
        if (rangeIndex == 0) {
            // Only rangeIndex 0 triggers the level-up call, and that happens before any queued
            // actions.
            RestaurantGame.getInstance().processClerkLevelUp(this);
        }
        if (rangeIndex == 0) {
            this.queueTimed(1792);
            this.repositionTo(5);
        } else {
            // Other rows reposition to 50 plus a draw bounded by 40.
            this.repositionTo(MathUtil.randomIndex(60 - 20) + 50);
        }
        int roll = MathUtil.randomIndex(this.eventThresholds[rangeIndex][this.eventThresholds[rangeIndex].length - 1]);
        int tier;
        // first tier whose threshold is above the roll
        for (tier = 0; tier < this.eventThresholds[rangeIndex].length && roll >= this.eventThresholds[rangeIndex][tier]; tier++) {}
        if (tier == 0) {
            this.repositionTo(MathUtil.randomIndex(40 - 10) + 40);
        } else if (tier == 1) {
            StageMap stageMap = GameState.getWaiters()[this.groupIndex];
            Vector candidates = stageMap.getOpenList();
            // Walks the waiter map's open list in order and gives each candidate an independent
            // chance gate; the first successful direct move resolves combat and ends the loop, and
            // if none succeed nothing is resolved.
            for (int index = 0; index < candidates.size(); index++) {
                if (MathUtil.randomIndex(100) >= this.chanceThreshold) {
                    GraphNode candidate = (GraphNode) candidates.elementAt(index);
                    if (BattleAi.tryMove(stageMap, this, candidate, GraphNode.LINK_DIRECT)) {
                        // The combat mode passed on is 0 for rangeIndex 0 and 1 for any other row.
                        if (rangeIndex == 0) {
                            this.gameState.seatManager.resolveCombat(stageMap, this, 0);
                            break;
                        } else {
                            this.gameState.seatManager.resolveCombat(stageMap, this, 1);
                            break;
                        }
                    }
                }
            }
        } else if (tier == 2) {
            // lastTarget must be non-null here; its neighbors and edgeCosts are read as parallel
            // vectors at the same index.
            GraphNode lastTargetNode = this.lastTarget;
            int index = 0;
            int found;
            while (true) {
                if (index >= lastTargetNode.neighbors.size()) {
                    found = 0;
                    break;
                }
                GraphNode entry = (GraphNode) lastTargetNode.neighbors.elementAt(index);
                // A neighbour qualifies only if it is of target kind and its matching edge cost
                // entry begins with the direct link type.
                if (entry.data[GraphNode.INDEX_KIND] == GraphNode.KIND_TARGET && ((int[]) lastTargetNode.edgeCosts.elementAt(index))[0] == GraphNode.LINK_DIRECT) {
                    this.moveTo(entry.data[GraphNode.INDEX_ID], 1);
                    found = 1;
                    break;
                } else {
                    index++;
                }
            }
            // With no qualifying neighbour the method returns false before sending code 26.
            if (found == 0) {
                return result;
            }
        } else if (tier == 3) {
            // Tier 3 brackets a reposition between two waits, ending with wait 0.
            this.queueWait(10 + 1, 0);
            this.repositionTo(MathUtil.randomIndex(40 - 10) + 40);
            this.queueWait(0, 0);
        }
        // Reached by tiers 0, 1 and 3 and by a successful tier 2, so the closing code is sent
        // exactly once on every path that returns true.
        this.sendCode26(1);
        return true;
    }

}
