/*
 * Holds one actor's movement, timer and queue state alongside static tuning tables shared by every
 * instance, plus routines that turn random rolls into scripted action sequences. Each tier routine
 * draws a roll bounded by the last entry of a threshold row, takes the first tier whose threshold
 * exceeds that roll, and issues queueCharge, queueWait, queueTimed, queueAnimWait or repositionTo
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
import app.restaurant.Skill;
import app.restaurant.BuildingData;
import app.restaurant.Dish;
import app.restaurant.Food;
import app.restaurant.StageData;
import app.restaurant.StoreEvent;
import app.shop.Screen;
import ralrarex.android.util.BitFlags;
import app.restaurant.StoreState;
import app.event.GameEvent;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.Canvas;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.ScreenUtil;
import app.shop.GameForm;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SpriteLayout;
import app.restaurant.QuestData;
import app.shop.InputState;
import app.data.KindRange;
import app.data.Notice;

public final class Creature {
    /**
     * Static, but assigned through this in the constructor, so every new Creature overwrites the
     * one reference all instances read.
     *
     * Shared game instance. stepState reads dishes, customer types, patrons, profiles, news and
     * the navigator through it.
     *
     * Shared by all instances. checkCollisions reads its seatManager, so it must be set before
     * that method runs.
     *
     * Shared by every creature; runQueue reaches the seat manager, viewport, overlay, markers and
     * sound through it.
     */
    /** Shared game data and draw queue. */
    private static GameState gameState;
    private static ralrarex.android.ui.UiManager uiManager;
    /** The shared RestaurantGame instance. */
    /*
     * Shared statistics whose records are indexed by storeIndex.
     */
    private static RestaurantGame restaurantGame;

    /**
     * Nineteen entries, the same count as the rows of dropOffsets and baseOffsets, so an index
     * into this list also selects a row of those two tables.
     */
    public static final String[] ACTION_NAMES = {
        "\u6b65\u884c", "\u98df\u4e8bF", "\u98df\u4e8bB", "\u5f85\u673aF1", "\u5f85\u673aF2", "HandUpF", "\u5f85\u673aB1", "\u5f85\u673aB2", "HandUpB", "\u6536\u94f6\u53f0", "\u884c\u793c", "\u626b\u9664", "\u5750", "\u505c\u6b62", "\u8bb0\u5f55", "\u9910\u5385\u52a8\u753b1", "\u9910\u5385\u52a8\u753b2", "\u624b\u52a8", "\u8df3\u8dc3"
    };
    /**
     * Indexed as [category][index] by startEffect to pick the icon passed to replaceHighlight; it
     * must be filled before any effect starts.
     */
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
    /**
     * Chance of each indexed event out of 2000, always tested as randomIndex(2000) < value. For
     * example, entry 12 (100) fires on 100 of the 2000 possible rolls.
     */
    /** Per-frame chance, out of 2000, for each text category. */
    // 대사 번호별 발생 확률 (2000 기준)
    // Chance out of 2000 for each entry of SPEECH_LINES to be spoken
    public static final int[] eventChances = {10, 2000, 10, 2, 2, 10, 2, 300, 20, 20, 20, 20, 100, 100, 100, 100, 2000, 0, 0, 0, 2000, 2000, 2000, 0, 2, 2000, 2, 2000, 2000, 2000, 2000, 2, 1000, 2000};
    private static int actionCount2;
    /**
     * One {x, y} row per pose 0 to 18; layoutFrame adds it to the matching baseOffsets row to get
     * the draw offset. A new pose needs a row here and in baseOffsets.
     */
    public static int[][] dropOffsets = {{0, 0}, {1, 0}, {-2, 1}, {0, 0}, {1, 0}, {0, 0}, {-2, 1}, {-2, 1}, {-2, 1}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, -2}, {0, 0}, {0, 0}, {0, 2}};
    /** Overlay offsets for directions 0 and 1. */
    public static int[][] headOffsets = {{-9, -17, 16}, {-1, -23, 2}};
    public static int[][] tailOffsets = {{-11, -13, 16}, {2, -22, 2}};
    /** Body overlay X/Y offsets per facing direction. */
    public static int[][] bodyOffsets = {{3, -20}, {-9, -18}, {-14, -21}, {-2, -22}};
    /** Hand overlay X/Y offsets per facing direction. */
    public static int[][] handOffsets = {{6, -20}, {3, -16}, {-14, -16}, {-16, -21}};
    /** Overlay offset {dx, dy, depth offset}. */
    public static int[] staffOffsets = {3, -20, -1};
    /** Overlay offset {dx, dy, depth offset}. */
    public static int[] orbOffsets = {10, -3, -1};
    /** Overlay offset {dx, dy, depth offset}. */
    public static int[] sideOffsets = {4, -16, -1};
    /** Overlay offset {dx, dy, depth offset}. */
    public static int[] fallbackOffsets = {4, -20, 1};
    /** Overlay offset {dx, dy, depth offset}. */
    public static int[] crestOffsets = {-6, 1, 10};
    /**
     * One {x, y} base position per pose 0 to 18, copied into frameData[5] and frameData[6] and
     * also folded into the draw offset.
     */
    public static int[][] baseOffsets = {{0, 0}, {2, -3}, {-3, -1}, {3, -3}, {2, -3}, {3, -3}, {-3, -1}, {-3, -1}, {-3, -1}, {0, 0}, {0, 0}, {0, 0}, {3, -3}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    public static int idleDelay = 18;
    public static int rangeLimit = 110;
    public static int baseFlag = 0;
    public static int extraFlag = 0;
    /**
     * layoutFrame uses this as the number of ticks each frame of pose 0 lasts
     * when side is not 1.
     */
    public static int walkFrameTicks = 4;
    public static int maxStage = 4;
    /**
     * Experience added to the cook per frame of work in update, capped at the cook's category
     * times 10000.
     */
    public static int growthStep = 20;
    /**
     * Ticks per frame for pose 0 when side is 1.
     */
    /** Frames per bob step of the body overlay. */
    public static int altCellSize = 4;
    public static final int[] rewardTable = {24000, 34000, 44000, 54000, 64000};
    /**
     * Wait lengths. State 22 uses waitTimes[1] / 2 before and after each serve effect, so with 12
     * each pause is 6 and the pair adds up to 12.
     *
     * Pose 9 timing: [2] is the cycle length and [1] is the tick where the second frame starts;
     * [0] bounds an empty window while it stays 0.
     *
     * Index 2 (18) is the count that command 22 waits for; childCount climbs by one per call until
     * it reaches this value.
     */
    /** Frame window bounds for the hand overlay. */
    public static int[] phaseDelays = {0, 12, 18};
    /**
     * Pose 10 timing: the phase is taken modulo [2], and the window from [0] up to [1] picks
     * column 1 of pairTable. With {0, 12, 12}, that window covers the whole cycle.
     *
     * Only element 2 is read here: longFrames[2] + phaseDelay is the frame count after which
     * action 4 ends, 12 + 18 = 30 with the values shown.
     *
     * Index 2 (12) is the count that command 23 waits for, using the same childCount counter as
     * command 22.
     */
    public static int[] longFrames = {0, 12, 12};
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
    /**
     * Output bounds used by rateFor when it maps the blended skill score onto a speed.
     */
    public static float minValue = 150.0F;
    public static float maxValue = 500.0F;
    public static int labelOffset = 26;
    public static int boxWidth = 40;
    public static int boxHeight = 40;
    public static float moveStep = 180.0F;
    public static float slowWalkSpeed = 100.0F;
    public static float runSpeed = 250.0F;
    public static float slowMoveRange = 50.0F;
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
     * Static scratch vector, so it is shared by every instance rather than owned by one.
     */
    private static Vector3 tempVector = new Vector3();
    public static int timeLimit = 900;
    public static int spacing = 45;
    /**
     * Static queue shared by all instances.
     */
    private static Vector sharedQueue = new Vector();
    public static final String[][] textTable = {{"\u7f8e\u5473", "\u597d\u5403!", "\u554a\u5514\u554a\u5514", "\u5495\u53fd\u5495\u53fd", "\u54e6", "\u55ef", "\u6b32\u7f62\u4e0d\u80fd", "\u771f\u611f\u52a8!", "\u55ef\u55ef"}, {"\u544a\u8f9e"}, {"\u539f\u6765\u5982\u6b64!", "\u55ef", "\u5c45\u7136!", "\u54e6\u54e6!", "\u597d\u5389\u5bb3!", "\u6df7\u86cb", "\u600e\u4e48\u4f1a\u8fd9\u6837"}, {"\u5174\u594b", "\u671f\u5f85", "\u8fd8\u6ca1\u597d\u5417", "\u5feb\u597d\u4e86\u5427", "\u5fc3\u8df3\u52a0\u901f"}, {"\u70b9\u9910!", "\u5e97\u5458!", "\u7ed9\u6211\u6c34"}, {"\u8fd9\u4e2a!", "\u8fd9\u4e2a", "\u8fd9\u4e2a\u548c", "\u90a3\u4e2a\u548c", "\u90a3\u4e2a\u548c", "\u771f\u7ea0\u7ed3", "\u770b\u8d77\u6765\u4e0d\u9519"}, {"\u5174\u594b", "\u671f\u5f85", "\u8fd8\u6ca1\u597d\u5417", "\u5fc3\u8df3\u52a0\u901f"}, {"\u660e\u5929\u518d\u6765", "\u771f\u53ef\u60dc", "\u8fd8\u4f1a\u6765\u7684"}, {"\u54e6", "\u8fd9\u91cc", "\u809a\u5b50\u997f\u4e86", "\u6625\u5929\u4e86\u554a"}, {"\u54e6", "\u8fdb\u53bb\u5427", "\u809a\u5b50\u997f\u4e86", "\u771f\u70ed"}, {"\u54e6", "\u771f\u68d2", "\u809a\u5b50\u997f\u4e86"}, {"\u54e6", "\u809a\u5b50\u997f\u4e86", "\u597d\u51b7"}, {"\u54c7\u5594", "\u597d\u4e86", "\u547c", "\u597d\u671f\u5f85\u5462"}, {"\u6211\u5f00\u52a8\u4e86", "\u770b\u8d77\u6765\u597d\u597d\u5403", "\u54c7\uff01", "\u771f\u4e0d\u9519"}, {"\u592a\u597d\u4e86", "\u8fd8\u4f1a\u518d\u6765\u7684", "\u4e0d\u9519\u7684\u5e97\u5462", "\u6ee1\u8db3", "\u5403\u9971", "\u5403\u9971\u4e86"}, {"\u54a6", "\u54e6\u54df", "\u56de\u53bb\u5427", "\u4ec0\u4e48!?"}, {"\u518d\u6765\u4e00\u7897!!"}, {"\u55ef", "", "\u771f\u5934\u75bc\u554a", "\u600e\u4e48\u529e", "\u90a3\u4e2a", "\u600e\u4e48\u529e\u5462\u2026"}, {"\u8fd9\u4e48\u529e\u4e48", "\u554a\u5566", "\u8fd9\u6837\u5427\uff01", "\u8fd9\u4e2a\u561b"}, {"\u8fd9\u6837\u554a!", "\u7075\u5149\u4e00\u95ea!", "\u597d!", "\u611f\u89c9\u4e0d\u9519", "\u54c8\uff01", "\u5fae\u7b11"}, {"\u52a0\u6cb9", "\u5f00\u59cb\u5427"}, {"\u65e9\u4e0a\u4e86\u5462\u2026", "\u65f6\u95f4\u5230\u4e86", "\u56de\u53bb\u5427"}, {"\u5b8c\u6210!"}, {"\u5929\u554a!?", "\u7cca\u4e86\u2026", "\u60e8\u4e86", "\u600e\u4e48\u4f1a\u8fd9\u6837"}, {"\u6e9c\u8fbe", "\u6b22\u8fce\u5149\u4e34", "\u6b22\u8fce", "\u60a8\u597d", "\u591a\u8c22", "\u6b22\u8fce\u5462"}, {"\u65e9\u5b89", "\u8bf7\u591a\u6307\u6559", "\u52a0\u6cb9", "\u52a0\u6cb9\u54e6", "\u597d\u56f0\u554a"}, {"\u9a6c\u4e0a\u5f00\u5e97", "\u597d\u4e86", "\u51c6\u5907\u4e2d"}, {"\u597d\u4e86", "\u52a0\u6cb9\u54e6", "\u5f00\u5e97\u5427"}, {"\u5173\u5e97\u5427", "\u8f9b\u82e6\u4e86"}, {"\u662f~", "\u662f\uff01\u9a6c\u4e0a\u5c31\u6765", "\u662f\uff01", "\u4e86\u89e3\u4e86\uff01"}, {"\u4e45\u7b49\u4e86", "\u8bf7", "\u4e45\u7b49"}, {"", "\u5de5\u4f5c\u4e2d", "rururu~"}, {"\u662f\uff01", "\u5b8c\u6210", "\u70f9\u996a\u5f00\u59cb"}, {"\u5b8c\u6210\u4e86", "\u505a\u597d\u4e86", "\u4e45\u7b49\u4e86"}};
    /**
     * Commands as int arrays whose first element is an opcode: 29 wait, 31 step, 41 begin action,
     * 42 motion, 43 event, 45 animation, plus the bare 20 and 3 commands.
     *
     * List of int[] actions. State 4 removes each member's first entry that starts with {25, 0}.
     *
     * Saved with a length prefix per entry, so entries of different lengths load back intact.
     *
     * Pending commands as int[]; some commands keep their progress by writing into their own array
     * (9 decrements command[1], 52 adds to command[3]), so the same array must stay at the head
     * between calls.
     */
    public Vector queuedCommands = new Vector<>(); // queue of variable-length int[] entries
    /**
     * World position: x and z lie on the ground plane, and y is moved only by commands 49 and 52.
     */
    public Vector3 worldPosition = new Vector3();
    /**
     * stepTowardTarget reads this as the starting point of the current move when it tests for
     * overshoot.
     *
     * Receives a copy of worldPosition just before each move, so it holds the position from before the
     * step.
     *
     * Copy of worldPosition taken before a step; the crossing tests multiply (before - target) by
     * (after - target) and treat a product of zero or less as having reached or passed the target.
     */
    public Vector3 stepStart = new Vector3();
    /**
     * Destination written just before each stepTowardTarget call.
     */
    public Vector3 targetPos = new Vector3();
    /**
     * Facility the creature is tied to. State 3 returns false while this is null. State 10 calls
     * leave on it when it is set.
     *
     * Read as the equipment holder for the seat overlay in paint; saved as its spriteId and
     * restored through stageMap.cells.
     *
     * The crop that commands 18 and 20 walk to; command 18 also reads its equipment, position
     * array and groups.
     */
    public Combatant currentSeat;
    /**
     * In pose 0, 1 selects altCellSize as the frame length; it is also passed to collectTargets.
     *
     * Selects the paint branch: side 0 draws the seat and blink overlays, side 1 draws the status
     * and action overlays and switches the base sprite to palette 2.
     *
     * Command 18 reads 0 or 1 here: 0 counts candidates from this creature and compares against
     * crop group 3, 1 counts from the crop's unit and compares against group 1.
     */
    public int side;
    /**
     * Saved as the node's IDX_ID and restored with stageMap.nodeById.
     *
     * Compared by id against the crop groups in command 18, and used as the walk destination by
     * command 20.
     */
    public GraphNode target;
    /**
     * Quarter-turn facing 0–3; command 5 reads the leader's value to rotate formation offsets, and
     * command 30 writes it.
     */
    public int facing;
    public int tableSide;
    public int mode;
    /** How the creature is drawn, and its shadow: the negotiation (InterviewForm) sets both to 1 for its candidate. */
    public int drawMode;
    public int shadowMode;
    /**
     * Party led by this creature. Its members get the same steps, so party size is members.length
     * + 1.
     *
     * Null when the creature is not in a group; commands 3, 4, 5, 16, 19 and 21 all check for that
     * case before touching members or the leader.
     */
    public Walker parent;
    public int delayTicks;
    public int damageRoll;
    public int damageBase;
    public int actionCount;
    /**
     * Passed as the second argument of every draw command; attackAt also passes it to the burst
     * effect.
     *
     * Command 7 with kit 5 uses frame % 3 to spread creatures over x offsets of -200, 0 and +200;
     * command 5 passes the leader's value to canEnter.
     */
    public int frame;
    public int moveTicks;
    public int yShift;                 // extra Y offset for the next paint pass, reset after use
    /**
     * Reset to 0 by command 29 together with childCount.
     */
    public int bonusCounter;
    public int moveTimer;
    public int pendingDamage;
    public Vector actionQueue = new Vector<>(); // queue of int[2] pairs
    /**
     * Integer facility indices. States 18 to 25, 31 and 32 work on the head element. States 17 and
     * 30 empty the list.
     *
     * Holds Integer values; in paint, its size picks the flag 256 status sprite, and it is saved
     * as shorts.
     */
    public Vector facilityQueue = new Vector<>();
    public Vector pathNodes = new Vector();
    public Vector3 velocity = new Vector3();
    public Vector3 moveDelta = new Vector3();
    /**
     * Current x and y. They are used to place the income popup and the state 28 effect.
     */
    public int[] position = new int[2];          // screen position of the last paint pass
    /**
     * Index into Game.getStores() and into the Stats records for the store this creature belongs
     * to.
     *
     * Index into GameState.getArmies() and into the seat manager's per-group unit, group, buff and
     * garrison lists.
     */
    public int groupIndex;
    /**
     * writeState fills this from currentSeat.spriteId (or -1), and linkReferences uses it as an
     * index into stageMap.cells.
     */
    private int savedSeatIndex;             // saved index of currentSeat
    /**
     * Restored by linkReferences through stageMap.nodeById; -1 means no target.
     */
    private int savedTargetId;             // saved id of target
    /**
     * Screen coordinates cached by command 30, copied from pos3 after worldToScreen fills it.
     */
    public int[] gridPos = new int[2];
    public int[] cell = new int[2];              // screen position computed after loading
    public int[] screenCell = new int[2];
    /**
     * Cleared by command 9 when its command[2] is 1.
     */
    public boolean waiting = false;
    /**
     * Sized to 11, which matches the length of the single row in frameOrder.
     *
     * Output of layoutFrame: [0] and [1] draw offset, [2] priority, [3] screenX, [4] direction,
     * [5] and [6] base position, [7] image, [8] screenY, [9] frame, [10] layer. It is overwritten
     * on every call, so read it before the next call.
     *
     * Index 0 and index 6 give the X and Y offsets of the blink overlay in paint.
     */
    public int[] frameData = new int[11];
    public float speed;
    public boolean cooldownActive;      // set together with cooldown by attackAt
    public int cooldown;
    /**
     * Six entries, the same length as slotTags, so the two arrays are read in parallel by slot.
     *
     * Zeroed by init and not part of the saved state.
     */
    public int[] cooldownTimers = new int[6];
    public int[] slotTags = new int[6];
    /**
     * Written by command 29 from command[1]; runQueue does not read it back.
     */
    private int actionCode;
    /**
     * Selects the animation speed of poses 1 and 2 and the branch used in poses 15 and 16.
     */
    private int flagB;
    /**
     * Refers to a position in the seat list for groupIndex at save time, so the vector given to
     * linkReferences must list walkers in that same order.
     */
    private int parentIndex;            // saved index of parent
    private int prevIndex;              // saved id of lastTarget
    private int nextIndex;              // saved id of currentTarget
    /**
     * Frame counter that drives every time-based overlay in paint: blink phase, bob, hand windows
     * and the staff, orb and crest cycles.
     *
     * Counter for waits 22 and 23; it is never reset by those commands, only by 29 (to 0) or 37
     * (to any value), so a wait measures from the last reset.
     */
    public int childCount;
    public int status;
    public int elapsed;
    /**
     * Value from 0 to 100 that places the creature between a bar or cashier node and its parent;
     * -1 means it has not been drawn yet, and once drawn it is reused on every later tick.
     */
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
    /**
     * Scratch pair for command 7: kitOffset holds the kit's screen offset and offsetVec receives
     * its world equivalent from screenToWorld.
     */
    Vector3 offsetVec = new Vector3();
    int[] kitOffset = new int[2];
    /**
     * Formation point for command 5: the leader position plus the rotated offset.
     */
    Vector3 goalPos = new Vector3();
    /**
     * Filled by countCandidates and indexed by facing in computeSeatSlot.
     *
     * Filled by countCandidates in command 18 and indexed by facing; its value minus one picks the
     * slotOffsets row.
     */
    int[] sideCounts = new int[2];
    public GraphNode route;
    /**
     * Saved as the node's IDX_ID, or -1 when null, and looked up again with stageMap.nodeById.
     */
    public GraphNode lastTarget;
    public GraphNode currentTarget;
    /**
     * -1 makes enqueue append. Any other value is the slot for the next command, and it moves
     * forward after each insert so successive commands keep their order.
     *
     * Set to 1 while a command runs and to -1 after it, through the finally block, including when
     * a command breaks, continues or returns.
     *
     * A value of -1 is kept by clearActions; any other value is reset to 0.
     */
    private int insertIndex;

    /**
     * Allocates a fresh anchor node and leaves lastTarget and currentTarget null, so code that
     * reads lastTarget, such as tier 2 of processEventTier, needs it assigned first.
     */
    public Creature() {
        this.gameState = GameState.getInstance();
        this.restaurantGame = RestaurantGame.getInstance();
        this.uiManager = ralrarex.android.ui.UiManager.getInstance();
        this.route = new GraphNode();
        this.lastTarget = null;
        this.currentTarget = null;
        // -1 serves as the initial index before any insertion position is set.
        this.insertIndex = -1;
    }

    /**
     * Enqueues a two-element command whose first entry is the fixed code 54 and whose second is
     * the caller's value.
     */
    private void reward(int value) {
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
                // formation is the clerk's index into gameState.cooks on this path.
                Farm farm = this.gameState.cooks[this.formation];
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
            // frame of the party's leader.
            if (this.parent != null && this.parent.partyLeader.frame == this.frame) {
                result *= this.parent.scale;
            }
        } else if (kind == 1) {
            result = this.slowMoveRange;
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
            this.queueAnimWait(MathUtil.randomIndex(10 - 2) + 8);
            if (facingValue == 0) {
                this.queueCharge(2);
            } else {
                this.queueCharge(0);
            }
        } else if (tier == 1) {
            this.queueCharge(1);
            this.queueAnimWait(MathUtil.randomIndex(10 - 2) + 8);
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
            this.queueAnimWait(MathUtil.randomIndex(20 + 10) + 15 + 10);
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
            this.queueAnimWait(MathUtil.randomIndex(20 + 10) + 15 + 10);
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
            this.queueAnimWait(MathUtil.randomIndex(20 + 10) + 15 + 10);
            if (facingValue == 0) {
                this.queueWait(3, 0);
            } else {
                this.queueWait(5 + 1, 0);
            }
        }
        this.queueAddEvent(1);
        return true;
    }

    /**
     * Sends an initial value from valueRanges, then rolls a thresholds row to choose a sequence,
     * and always finishes with queueEvade for the same row; the result is always true.
     */
    private boolean processCostTier(int rangeIndex) {
        this.queueAnimWait(MathUtil.randomIndex(this.valueRanges[rangeIndex][1] - this.valueRanges[rangeIndex][0]) + this.valueRanges[rangeIndex][0]);
        int facingValue = this.getFacing();
        // Row 0 draws against 119, row 1 against 90 and row 2 against 54.
        int roll = MathUtil.randomIndex(this.thresholds[rangeIndex][this.thresholds[rangeIndex].length - 1]);
        int tier;
        // first tier whose threshold is above the roll
        for (tier = 0; tier < this.thresholds[rangeIndex].length && roll >= this.thresholds[rangeIndex][tier]; tier++) {}
        if (tier == 0) {
            this.queueCharge(3);
            // Sends 12 plus a draw bounded by 10.
            this.queueAnimWait(MathUtil.randomIndex(20 - 10) + 10 + 2);
            if (facingValue == 0) {
                this.queueCharge(2);
            } else {
                this.queueCharge(0);
            }
        } else if (tier == 1) {
            this.queueCharge(1);
            this.queueAnimWait(MathUtil.randomIndex(20 - 10) + 10 + 2);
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
            this.setFlag(8);
            // Sends 50 plus a draw bounded by 35.
            this.queueAnimWait(MathUtil.randomIndex(50 - 15) + 5 * 10);
            this.clearFlag(8);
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
            this.queueAnimWait(MathUtil.randomIndex(20) + 10);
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
            this.clearFlag(1792);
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
            StageMap stageMap = GameState.getStageMaps()[this.groupIndex];
            Vector candidates = stageMap.getOpenList();
            // Walks the waiter map's open list in order and gives each candidate an independent
            // chance gate; the first successful direct move resolves combat and ends the loop, and
            // if none succeed nothing is resolved.
            for (int index = 0; index < candidates.size(); index++) {
                if (MathUtil.randomIndex(100) >= this.chanceThreshold) {
                    GraphNode candidate = (GraphNode) candidates.elementAt(index);
                    if (BattleAi.tryMove(stageMap, this, candidate, GraphNode.ROUTE_DEFAULT)) {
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
                if (entry.data[GraphNode.IDX_LINK] == GraphNode.KIND_MOVE && ((int[]) lastTargetNode.edgeCosts.elementAt(index))[0] == GraphNode.ROUTE_DEFAULT) {
                    this.queueMove(entry.data[GraphNode.IDX_ID], 1);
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
        this.queueWaitIncome(1);
        return true;
    }

/*
 * Runs a unit's turn by pushing integer-array commands onto its action queue, and moves the unit a
 * step at a time toward a target point. takeTurn and takeIdleTurn roll a random number against
 * cumulative threshold tables to pick an outcome, then queue waits, charges, spawns and
 * animations. applyMove, beginAction, resetUnit and prepareUnit rebuild the queues of a unit and
 * its party members. Every command goes through enqueue, which appends or inserts at insertIndex.
 * gameData, restaurantGame and the scratch vector delta are static, so all units share them.
 */
    /**
     * Cumulative upper bounds, one row per takeTurn argument; the last entry of a row is the roll
     * range. Equal neighbouring entries give the band between them zero width, so that band is
     * never picked. Example: row 0, roll 55 passes 50 but not 60, so the outcome is 1.
     */
    public static int[][] rewardThresholds = {
        { 50, 60, 60, 80, 100, 120, 120, 140, 140 },
        { 50, 50, 55, 55, 55, 55, 75, 75, 75 }
    };
    /**
     * Cumulative bounds for takeIdleTurn, with a single row. Example: roll 40 passes 14, 28 and
     * 36, so the outcome is 3.
     */
    public static int[][] costThresholds = {
        { 14, 28, 36, 44, 50, 58, 58 }
    };

    /**
     * Scratch vector that every unit's stepTowardTarget overwrites; it is created in the static
     * initializer.
     *
     * Static scratch vector, shared by every instance, that holds the per-axis distances in the
     * direct-follow step.
     */
    private static Vector3 delta;

    public int heading;                 // facing direction (0..3)
    /**
     * Place within the parent group: members[facingOffset - 2] is two places ahead, slots and
     * formation entries use facingOffset - 1, and command 18 uses facingOffset / 2 as the slot
     * column.
     */
    public int facingOffset;
    /**
     * Bit set changed through BitFlags, setFlag and clearFlag. Values such as 8, 16, 256, 512,
     * 1024 and the mask 2076 are used as they stand.
     *
     * Bits read by paint: 1 hides the actor, 2 enables the bob, 8 the seat overlay, 32 makes the
     * flip follow the viewport lock, 128 the action 19 overlay, 256, 512 and 1024 the status
     * sprites, and 2048 the blink overlay.
     *
     * Bit 4 enables the random category 0 line, bit 2 chooses between the category 3 line and the
     * period line, and bit 2 is cleared when a creature in action 12 stops moving on screen.
     *
     * Bit flags set and cleared through BitFlags; flag 2 marks route following, flag 64 selects
     * altSlotOffsets, flag 1 is set by command 17, and commands 32–34 overwrite, set or clear them
     * directly.
     */
    public int flags;                   // state bitmask
    public int counter;
    public int cooldown2;
    public int score;
    public GraphNode pendingTarget;

    /**
     * Stores thresholdRow in delayTicks, so thresholdRow selects the rewardThresholds row. After a short pause it
     * rolls an outcome. Outcome 0 only pauses. Outcomes 1 to 7 each try the first listed target
     * with a given flag bit: 1, 2, 64, 128, 256, 512 or 1024. Outcomes 3 to 7 add follow-up
     * commands only when a move succeeded. Any rolled index with no branch queues nothing extra.
     * Always returns true.
     */
    private boolean takeTurn(int thresholdRow) {
        delayTicks = thresholdRow;
        RestaurantGame.getInstance().processClerkLevelUp(this);
        queueAnimWait(10 + MathUtil.randomIndex(10));
        // The roll is bounded by the last threshold. The loop below counts how many bounds the
        // roll reaches or exceeds, and that count becomes the outcome index.
        int v0 = MathUtil.randomIndex(rewardThresholds[thresholdRow][rewardThresholds[thresholdRow].length - 1]);
        int turnOutcome = 0;
        while (turnOutcome < rewardThresholds[thresholdRow].length && v0 >= rewardThresholds[thresholdRow][turnOutcome]) {
            turnOutcome += 1;
        }

        if (turnOutcome == 0) {
            queueAnimWait(20 + MathUtil.randomIndex(30));
        } else if (turnOutcome == 1) {
            StageMap waiterMap = Creature.gameState.getStageMaps()[this.groupIndex];
            Vector serviceNodes = waiterMap.nodesOfKind(GraphNode.KIND_SERVICE, true);
            serviceNodes.size();
            v0 = 0;
            while (v0 < serviceNodes.size()) {
                GraphNode serviceNode = (GraphNode)serviceNodes.elementAt(v0);
                if (BitFlags.has(serviceNode.flags, 1)) {
                    // The break stops at the first target that accepts the move, so a turn
                    // resolves combat at most once.
                    if (BattleAi.tryMove(waiterMap, this, serviceNode, GraphNode.ROUTE_DEFAULT)) {
                        Creature.gameState.seatManager.resolveCombat(waiterMap, this, 1);
                        break;
                    }
                }

                v0 += 1;
            }
        } else if (turnOutcome == 2) {
            StageMap waiterMap = Creature.gameState.getStageMaps()[this.groupIndex];
            Vector serviceNodes = waiterMap.nodesOfKind(GraphNode.KIND_SERVICE, true);
            serviceNodes.size();
            v0 = 0;
            while (v0 < serviceNodes.size()) {
                GraphNode serviceNode = (GraphNode)serviceNodes.elementAt(v0);
                if (BitFlags.has(serviceNode.flags, 2)) {
                    if (BattleAi.tryMove(waiterMap, this, serviceNode, GraphNode.ROUTE_DEFAULT)) {
                        Creature.gameState.seatManager.resolveCombat(waiterMap, this, 1);
                        break;
                    }
                }

                v0 += 1;
            }
        } else if (turnOutcome == 3) {
            StageMap waiterMap = Creature.gameState.getStageMaps()[this.groupIndex];
            Vector serviceNodes = waiterMap.nodesOfKind(GraphNode.KIND_SERVICE, true);
            if (serviceNodes.size() == 0) {
            }

            boolean movedToService = false;
            v0 = 0;
            while (v0 < serviceNodes.size()) {
                GraphNode serviceNode = (GraphNode)serviceNodes.elementAt(v0);
                if (BitFlags.has(serviceNode.flags, 64)) {
                    if (BattleAi.tryMove(waiterMap, this, serviceNode, GraphNode.ROUTE_DEFAULT)) {
                        movedToService = true;
                        Creature.gameState.seatManager.resolveCombat(waiterMap, this, 1);
                        break;
                    }
                }

                v0 += 1;
            }

            // Each flag outcome passes its own index (0–4) to sendEvent7 and its own phase (3–7)
            // to the first wait.
            if (movedToService) {
                sendEvent7(0);
                queueWait(15, 3);
                queueAnimWait(120 + MathUtil.randomIndex(60));
                queueWait(0, 0);
            }
        } else if (turnOutcome == 4) {
            StageMap waiterMap = Creature.gameState.getStageMaps()[this.groupIndex];
            Vector serviceNodes = waiterMap.nodesOfKind(GraphNode.KIND_SERVICE, true);
            if (serviceNodes.size() == 0) {
            }

            boolean movedToService = false;
            v0 = 0;
            while (v0 < serviceNodes.size()) {
                GraphNode serviceNode = (GraphNode)serviceNodes.elementAt(v0);
                if (BitFlags.has(serviceNode.flags, 128)) {
                    if (BattleAi.tryMove(waiterMap, this, serviceNode, GraphNode.ROUTE_DEFAULT)) {
                        movedToService = true;
                        Creature.gameState.seatManager.resolveCombat(waiterMap, this, 1);
                        break;
                    }
                }

                v0 += 1;
            }

            if (movedToService) {
                sendEvent7(1);
                queueWait(15, 4);
                queueAnimWait(120 + MathUtil.randomIndex(60));
                queueAnimation(1, 0);
                queueWait(0, 0);
            }
        } else if (turnOutcome == 5) {
            StageMap waiterMap = Creature.gameState.getStageMaps()[this.groupIndex];
            Vector serviceNodes = waiterMap.nodesOfKind(GraphNode.KIND_SERVICE, true);
            if (serviceNodes.size() == 0) {
            }

            boolean movedToService = false;
            v0 = 0;
            while (v0 < serviceNodes.size()) {
                GraphNode serviceNode = (GraphNode)serviceNodes.elementAt(v0);
                if (BitFlags.has(serviceNode.flags, 256)) {
                    if (BattleAi.tryMove(waiterMap, this, serviceNode, GraphNode.ROUTE_DEFAULT)) {
                        movedToService = true;
                        Creature.gameState.seatManager.resolveCombat(waiterMap, this, 1);
                        break;
                    }
                }

                v0 += 1;
            }

            if (movedToService) {
                sendEvent7(2);
                queueWait(15, 5);
                queueAnimWait(120 + MathUtil.randomIndex(60));
                queueWait(0, 0);
            }
        } else if (turnOutcome == 6) {
            StageMap waiterMap = Creature.gameState.getStageMaps()[this.groupIndex];
            Vector serviceNodes = waiterMap.nodesOfKind(GraphNode.KIND_SERVICE, true);
            if (serviceNodes.size() == 0) {
            }

            boolean movedToService = false;
            v0 = 0;
            while (v0 < serviceNodes.size()) {
                GraphNode serviceNode = (GraphNode)serviceNodes.elementAt(v0);
                if (BitFlags.has(serviceNode.flags, 512)) {
                    if (BattleAi.tryMove(waiterMap, this, serviceNode, GraphNode.ROUTE_DEFAULT)) {
                        movedToService = true;
                        Creature.gameState.seatManager.resolveCombat(waiterMap, this, 1);
                        break;
                    }
                }

                v0 += 1;
            }

            if (movedToService) {
                sendEvent7(3);
                queueWait(15, 6);
                queueAnimWait(120 + MathUtil.randomIndex(60));
                queueWait(0, 0);
            }
        } else if (turnOutcome == 7) {
            StageMap waiterMap = Creature.gameState.getStageMaps()[this.groupIndex];
            Vector serviceNodes = waiterMap.nodesOfKind(GraphNode.KIND_SERVICE, true);
            if (serviceNodes.size() == 0) {
            }

            boolean movedToService = false;
            v0 = 0;
            while (v0 < serviceNodes.size()) {
                GraphNode serviceNode = (GraphNode)serviceNodes.elementAt(v0);
                if (BitFlags.has(serviceNode.flags, 1024)) {
                    if (BattleAi.tryMove(waiterMap, this, serviceNode, GraphNode.ROUTE_DEFAULT)) {
                        movedToService = true;
                        Creature.gameState.seatManager.resolveCombat(waiterMap, this, 1);
                        break;
                    }
                }

                v0 += 1;
            }

            if (movedToService) {
                sendEvent7(4);
                queueWait(16, 7);
                queueAnimation(4, 3);
                queueAnimation(4, 2);
                int bonusPass = 0;
                // bonusPass starts at 0 and the test is bonusPass <= 0, so the body runs exactly once.
                while (bonusPass <= 0) {
                    int bonusRoll = MathUtil.randomIndex(100);
                    // Of the 100 possible rolls, 0–59 send 0, 60–89 send 100, 90–94 send 200 and
                    // 95–99 send 300.
                    if (bonusRoll < 60) {
                        queueSetCounter(0);
                    } else if (bonusRoll < 90) {
                        queueSetCounter(100);
                    } else if (bonusRoll < 95) {
                        queueSetCounter(200);
                    } else {
                        queueSetCounter(300);
                    }

                    v0 = 0;
                    // Queues four pause-and-animation pairs after the chosen code.
                    while (v0 < 4) {
                        queueAnimWait(20);
                        queueAnimation(4, 0);
                        v0 += 1;
                    }

                    bonusPass += 1;
                }

                queueWait(0, 0);
            }
        }

        // Runs for every outcome, including 0 and outcomes that found no target.
        queueTakeTurn(thresholdRow);
        return true;
    }

    /**
     * Clears lastChoice first, so only outcomes 2 to 4 leave a choice behind. Outcomes 0 and 1
     * turn, pause and spawn. Outcome 5 walks to one of five fixed x positions. Outcomes 2 to 4
     * pick a sub-choice from a manager stat. Any other outcome queues only the final timed
     * command. Always returns true.
     */
    private boolean takeIdleTurn(int thresholdRow) {
        RestaurantGame gameInstance = RestaurantGame.getInstance();
        gameInstance.lastChoice = -1;
        int idleRoll = MathUtil.randomIndex(costThresholds[thresholdRow][costThresholds[thresholdRow].length - 1]);
        int idleOutcome = 0;
        while (idleOutcome < costThresholds[thresholdRow].length && idleRoll >= costThresholds[thresholdRow][idleOutcome]) {
            idleOutcome += 1;
        }

        // Outcomes 0, 1 and 3 can show message 17 before their own commands run, so outcome 3 can
        // show two messages in one turn.
        if ((idleOutcome == 0 || idleOutcome == 1 || idleOutcome == 3) && MathUtil.randomIndex(2000) < eventChances[17]) {
            queueEvent(17, MathUtil.randomIndex(textTable[17].length));
        }

        if (idleOutcome == 0) {
            clearFlag(2);
            queueCharge(2);
            queueAnimWait(4 + MathUtil.randomIndex(8));
            setFlag(2);
        } else if (idleOutcome == 1) {
            clearFlag(2);
            queueCharge(1);
            queueAnimWait(4 + MathUtil.randomIndex(8));
            setFlag(2);
        } else if (idleOutcome != 2 && idleOutcome != 3 && idleOutcome != 4) {
            if (idleOutcome == 5) {
                queueWait(0, 0);
                int spotRoll = MathUtil.randomIndex(5);
                int destinationX;
                if (spotRoll == 0) {
                    // Fixed destination x values, one per roll of 0 to 4.
                    destinationX = 31000;
                } else if (spotRoll == 1) {
                    destinationX = 44000;
                } else if (spotRoll == 2) {
                    destinationX = 56000;
                } else if (spotRoll == 3) {
                    destinationX = 66000;
                } else {
                    destinationX = 81000;
                }

                // walk step toward the chosen x position
                int walkStepX = 1000;
                // The step sign and charge direction follow the side the destination is on. At
                // exactly the destination x, the step stays +1000 and no charge is queued.
                if (this.worldPosition.x < destinationX) {
                    queueCharge(1);
                } else if (this.worldPosition.x > destinationX) {
                    walkStepX = -1000;
                    queueCharge(2);
                }

                slideTo(destinationX, walkStepX);
                // Only the farthest destination, roll 4, adds a second charge before the retreat.
                if (spotRoll == 4) {
                    queueCharge(2);
                }

                clearFlag(2);
            }
        } else {
            // Threshold from stats[3], built with scaleChance using bounds 0..100 and 50..20.
            // Example: with a threshold of 40, rolls below 40 give 2, rolls 40–69 give 3 and
            // higher rolls give 4.
            int choiceBound = MathUtil.interpolateClampedInt(gameState.cooks[formation].getDisplayStats()[3], 0, 100, 50, 20, true);
            int choiceRoll = MathUtil.randomIndex(100);
            int idleChoice;
            if (choiceRoll < choiceBound) {
                idleChoice = 2;
            } else {
                choiceBound += 30;
                if (choiceRoll < choiceBound) {
                    idleChoice = 3;
                } else {
                    idleChoice = 4;
                }
            }

            if (idleChoice == 2) {
                if (MathUtil.randomIndex(2000) < eventChances[17]) {
                    queueEvent(17, MathUtil.randomIndex(textTable[17].length));
                }
            } else if (idleChoice == 3) {
                if (MathUtil.randomIndex(2000) < eventChances[18]) {
                    queueEvent(18, MathUtil.randomIndex(textTable[18].length));
                }
            } else if (idleChoice == 4 && MathUtil.randomIndex(2000) < eventChances[19]) {
                queueEvent(19, MathUtil.randomIndex(textTable[19].length));
            }

            // Shifts the 2..4 choice to 0..2 before storing it in lastChoice.
            idleChoice -= 2;
            gameInstance.lastChoice = idleChoice;
            setFlag(8192);
            clearFlag(2);
            queueWait(17, 0);
            setFlag(2);
            queueAnimWait(22 + MathUtil.randomIndex(22));
            queueWait(0, 0);
            clearFlag(8192);
        }

        clearFlag(thresholdRow);
        return true;
    }

    /**
     * Each weights entry is {kind, cumulative bound}. A roll past every bound falls back to kind
     * 0. Only buildings with a non-zero amount count as owned. Returns 0 when no owned building of
     * the chosen kind is found.
     */
    public static int pickTarget(StoreState store) {
        // weighted pick of a building kind, then a random owned building of that kind
        int v0 = MathUtil.randomIndex(store.runningTotal);
        int v1 = 0;
        int v2;
        while (true) {
            if (v1 >= store.ranking.size()) {
                v2 = 0;
                break;
            }

            int[] v3 = (int[])store.ranking.elementAt(v1);
            if (v0 < v3[1]) {
                v2 = v3[0];
                break;
            }

            v1 += 1;
        }

        // The first pass counts matching buildings. The second pass returns the v7-th match, so
        // every owned building of that kind has the same chance.
        int v4 = 0;
        for (int v5 = 0; v5 < gameState.guestTypes.length; v5++) {
            BuildingData v6 = gameState.guestTypes[v5];
            if (v6.group == v2 && v6.state != 0) {
                v4 += 1;
            }
        }

        // None of that kind is owned: randomIndex(0) would throw, so the documented 0 is returned.
        if (v4 == 0) {
            return 0;
        }
        int v7 = MathUtil.randomIndex(v4);
        for (int v5 = 0; v5 < gameState.guestTypes.length; v5++) {
            BuildingData v6 = gameState.guestTypes[v5];
            if (v6.group == v2 && v6.state != 0) {
                if (v7 == 0) {
                    return v5;
                }

                v7 -= 1;
            }
        }

        return 0;
    }

    /**
     * Packs opcode 42 and its eight arguments into one command.
     */
    private void addServeEffect(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7) {
        this.enqueue(new int[]{
            42, p0, p1, p2, p3, p4, p5, p6, p7
        });
    }

    /**
     * Adds to the unit's existing queue without clearing it, unlike prepareUnit. The guard command
     * is added only for a party member whose frame differs from its leader's frame.
     */
    public static void clearRoute(Creature creature) {
        creature.cooldown2 = 0;
        if (MathUtil.randomIndex(2000) < eventChances[14]) {
            creature.queueEvent(14, MathUtil.randomIndex(textTable[14].length));
        }

        creature.clearFlag(64);
        creature.queueWait(0, 0);
        creature.repositionTo(2);
        creature.enqueue(new int[]{
            20
        });
        if (creature.parent != null) {
            Creature v0 = creature.parent.partyLeader;
            if (creature.frame != v0.frame) {
                creature.setState(12);
            }
        }
    }

    /**
     * Gives a unit the move described by target's parameter. A party member out of frame with its
     * leader has its queue replaced by guard 13, a type-3 command and guard 14, except when this
     * unit's side is 1. In every other case the move is sent directly. Facings other than 0 or 1
     * get no charge and no wait. Event 12 is queued on this unit, not on creature.
     */
    private void applyMove(Creature creature, GraphNode target) {
        creature.cooldown2 = 0;
        int v0 = creature.getFacing();
        boolean v1 = false;
        if (creature.parent != null) {
            Creature v2 = creature.parent.partyLeader;
            v1 = creature.frame != v2.frame;
        }

        if (v1 && this.side != 1) {
            creature.clearQueue();
            creature.setState(13);
            creature.enqueue(new int[]{
                3, target.data[GraphNode.IDX_ID]
            });
            creature.setState(14);
        } else {
            creature.queuePushSeat(target.data[GraphNode.IDX_ID]);
        }

        creature.queueWalkToSeat();
        if (v0 == 0) {
            creature.queueCharge(2);
        } else if (v0 == 1) {
            creature.queueCharge(0);
        }

        // Moves to a point two units inside the far edge of one Crop width plus padding on both
        // sides.
        creature.repositionTo(phaseDelays[1] - 2);
        if (creature.side == 1) {
            creature.queueWait(12, 0);
        } else {
            if (v0 == 0) {
                creature.queueWait(3, 0);
            } else if (v0 == 1) {
                creature.queueWait(6, 0);
            }

            if (MathUtil.randomIndex(2000) < eventChances[12]) {
                queueEvent(12, MathUtil.randomIndex(textTable[12].length));
            }
        }
    }

    /**
     * Fills countsBySide with how many units face each of the two sides, so countsBySide needs at least two slots and
     * every facing must be 0 or 1. Example: leader tableSide 0 with three members gives {2,2}. The
     * leader's side gets 1, and the members then add to sides 1, 0, 1 in turn.
     */
    private void countCandidates(Creature creature, int[] countsBySide) {
        countsBySide[0] = 0;
        countsBySide[1] = 0;
        int v1 = creature.getFacing();
        if (creature.parent == null) {
            int v2 = countsBySide[v1];
            countsBySide[v1] = v2 + 1;
        } else {
            int v1_0 = creature.parent.partyLeader.tableSide;
            int v2 = countsBySide[v1_0];
            countsBySide[v1_0] = v2 + 1;
            int v3 = 1 - v1_0;
            int v4 = 0;
            while (v4 < creature.parent.partyMembers.length) {
                v2 = countsBySide[v3];
                countsBySide[v3] = v2 + 1;
                v3 = 1 - v3;
                v4 += 1;
            }
        }

        // Flag 64 on this unit, which beginAction sets, adds one more to side 0.
        if (BitFlags.has(this.flags, 64)) {
            countsBySide[0] = countsBySide[0] + 1;
        }
    }

    /**
     * Sets heading to a quadrant from the difference p1 minus p2: (+,+) gives 0, (+,-) gives 1,
     * (-,-) gives 2 and (-,+) gives 3. When exactly one axis difference is zero, only the half
     * given by the other axis is flipped. Example: a zero first axis with a positive second axis
     * turns 1 into 0 and 2 into 3.
     */
    private static void updateFacing(Creature creature, int[] p1, int[] p2) {
        int v0 = p1[0] - p2[0];
        int v1 = p1[1] - p2[1];
        if (v0 == 0 || v1 == 0) {
            if (v0 == 0) {
                if (v1 > 0) {
                    if (creature.heading == 1) {
                        creature.heading = 0;
                    }

                    if (creature.heading == 2) {
                        creature.heading = 3;
                    }
                } else if (v1 < 0) {
                    if (creature.heading == 0) {
                        creature.heading = 1;
                    }

                    if (creature.heading == 3) {
                        creature.heading = 2;
                    }
                }
            }

            if (v1 == 0) {
                if (v0 > 0) {
                    if (creature.heading == 3) {
                        creature.heading = 0;
                    }

                    if (creature.heading == 2) {
                        creature.heading = 1;
                    }
                } else if (v0 < 0) {
                    if (creature.heading == 0) {
                        creature.heading = 3;
                    }

                    if (creature.heading == 1) {
                        creature.heading = 2;
                    }
                }
            }

        } else if (v0 > 0 && v1 > 0) {
            creature.heading = 0;
        } else if (v0 > 0 && v1 < 0) {
            creature.heading = 1;
        } else if (v0 < 0 && v1 < 0) {
            creature.heading = 2;
        } else if (v0 < 0 && v1 > 0) {
            creature.heading = 3;
        }
    }

    /**
     * With p1 true, the target is also saved as lastTarget, which a later call with p1 false
     * leaves unchanged.
     */
    private void setTarget(GraphNode newTarget, boolean p1) {
        if (p1) {
            this.lastTarget = newTarget;
        }

        this.currentTarget = newTarget;
    }

    private void enqueue(int[] item) {
        if (this.insertIndex == -1) {
            this.queuedCommands.addElement(item);
            return;
        }

        this.queuedCommands.insertElementAt(item, this.insertIndex);
        this.insertIndex += 1;
    }

    /**
     * Splits speed p0 between the axes by distance, using ratio and complementRatio, then points
     * each component toward the target. An axis snaps to the target once the start point
     * (stepStart) and the new position lie on opposite sides of it or on it. Example: start x
     * 0, target 1000, new x 1200 gives -1000*200, which is at most 0, so x snaps to 1000. Returns
     * true only when both axes have arrived.
     */
    private boolean stepTowardTarget(float p0) {
        Creature.delta.x = Math.abs(this.targetPos.x - this.worldPosition.x);
        Creature.delta.z = Math.abs(this.targetPos.z - this.worldPosition.z) * 1.0F;
        this.velocity.x = MathUtil.ratio(Creature.delta.x, Creature.delta.z, p0);
        this.velocity.z = MathUtil.complementRatio(Creature.delta.x, Creature.delta.z, p0);
        if (this.targetPos.x < this.worldPosition.x) {
            this.velocity.x *= -1.0F;
        }

        if (this.targetPos.z < this.worldPosition.z) {
            this.velocity.z *= -1.0F;
        }

        this.worldPosition.x += this.velocity.x;
        this.worldPosition.z += this.velocity.z;
        if ((this.stepStart.x - this.targetPos.x) * (this.worldPosition.x - this.targetPos.x) <= 0.0F) {
            this.worldPosition.x = this.targetPos.x;
        }

        if ((this.stepStart.z - this.targetPos.z) * (this.worldPosition.z - this.targetPos.z) <= 0.0F) {
            this.worldPosition.z = this.targetPos.z;
        }

        return this.worldPosition.x == this.targetPos.x && this.worldPosition.z == this.targetPos.z;
    }

    /**
     * Replaces this unit's queue with the begin sequence for crop, between action phases 8 and 9.
     * facingOffset counts the seated unit plus any party members. tableSide is set to 0 before
     * applyMove and the facing checks, so only units facing side 0 are reset through prepareUnit.
     * Always returns true.
     */
    private boolean beginAction(Combatant crop) {
        this.clearQueue();
        this.setFacilityPhase(crop.spriteId, 8);
        Creature seatedUnit = crop.getUnit();
        this.facingOffset = seatedUnit.parent != null ? seatedUnit.parent.partyMembers.length + 1 : 1;
        this.tableSide = 0;
        this.currentSeat = crop;
        this.queueEvent(1, 0);
        this.flags = BitFlags.set(this.flags, 64);
        this.applyMove(this, this.target);
        if (seatedUnit.getFacing() == this.tableSide) {
            prepareUnit(seatedUnit);
        }

        if (seatedUnit.parent != null) {
            int memberIndex = 0;
            while (memberIndex < seatedUnit.parent.partyMembers.length) {
                Creature partyMember = seatedUnit.parent.partyMembers[memberIndex];
                if (partyMember.getFacing() == this.tableSide) {
                    prepareUnit(partyMember);
                }

                memberIndex += 1;
            }
        }

        this.setFacilityPhase(crop.spriteId, 9);
        this.setState(25);
        return true;
    }

    /**
     * Clears the unit's queue, then spawns and waits. Facing 0 charges 2 and waits 3; any other
     * facing charges 0 and waits 6.
     */
    private static void prepareUnit(Creature creature) {
        creature.cooldown2 = 0;
        creature.clearQueue();
        creature.setFlag(64);
        creature.queueWait(0, 0);
        int v0 = creature.getFacing();
        creature.queueWalkToSeat();
        if (v0 == 0) {
            creature.queueCharge(2);
            creature.queueWait(3, 0);
        } else {
            creature.queueCharge(0);
            creature.queueWait(6, 0);
        }
    }

    /**
     * Refreshes restaurantGame on every call. A negative slot does nothing and returns false;
     * otherwise slot is not used. effectKind picks the effect applied to the cook at index actor. 0 resets
     * that cook's clerk progress slot. 1 collects the reward entry at the cook's extraC. 2 and 3
     * fill the speech bubbles. Any other effectKind does nothing and returns true.
     */
    private static boolean applyEffect(int effectKind, int slot, int actor) {
        Creature.restaurantGame = RestaurantGame.getInstance();
        boolean result = true;
        if (slot < 0) {
            result = false;
        } else if (effectKind == 0) {
            Farm progressCook = gameState.cooks[actor];
            Creature.restaurantGame.clerkProgressD[progressCook.extraB] = -16;
            // Both values come from the same offset (-4000) and count (5), which keeps the two
            // arrays consistent for this slot.
            Creature.restaurantGame.clerkProgressB[progressCook.extraB] = (int)MathUtil.spacing(-4000.0F, 5);
            Creature.restaurantGame.clerkProgressC[progressCook.extraB] = (int)MathUtil.secondDifference(-4000.0F, 5);
            progressCook.extraA = BitFlags.set(progressCook.extraA, 1);
        } else if (effectKind == 1) {
            RestaurantGame gameInstance = RestaurantGame.getInstance();
            StageData levelStage = gameState.searchAreas[gameInstance.currentLevel];
            Farm rewardCook = gameState.cooks[actor];
            int popupX = (int)MathUtil.spacing(-15000.0F, 6);
            int popupY = (int)MathUtil.secondDifference(-15000.0F, 6);
            int[] rewardEntry = (int[])gameInstance.actionQueue.elementAt(rewardCook.extraC);
            gameState.addPopupText(RestaurantGame.priceSteps[3], popupX, popupY, rewardEntry[0], rewardEntry[1]);
            int progressGain = RestaurantGame.routeLimit;
            // Skill level 1, 2 or 3 adds 50, 100 or 200 to the base gain. Example: level 2 gives
            // routeLimit + 100.
            int skillLevel = Skill.calcSkillBonus(3, rewardCook);
            if (skillLevel > 0) {
                if (skillLevel == 1) {
                    progressGain += 50;
                } else if (skillLevel == 2) {
                    progressGain += 100;
                } else if (skillLevel == 3) {
                    progressGain += 200;
                }
            }

            // Progress is capped at bonusIndex through GameState.min.
            levelStage.unlockFlags[gameInstance.selectedRow][1] = GameState.min(progressGain + levelStage.unlockFlags[gameInstance.selectedRow][1], levelStage.bonusIndex);
            // The dialog opens only when progress first hits the cap, no dialog is busy and the
            // row's state is not 2. busy then blocks a second opening.
            if (!gameInstance.busy && levelStage.unlockFlags[gameInstance.selectedRow][1] == levelStage.bonusIndex && levelStage.unlockFlags[gameInstance.selectedRow][0] != 2) {
                gameInstance.busy = true;
                gameInstance.dialogState = 1;
                gameInstance.pauseTimer = 0;
                gameInstance.activeSlot = rewardCook.extraB;
                int iconSteps = 42000 / RestaurantGame.bonusTable[1];
                gameState.addDriftingIcon(RestaurantGame.bonusTable[0], RestaurantGame.bonusTable[1], RestaurantGame.bonusTable[2], RestaurantGame.priceSteps[3] - 5, iconSteps);
            }

            // Entry types 0 and 1 each add one to their counter; type 2 adds its amount rewardEntry[1].
            if (rewardEntry[0] == 0) {
                int[] v6_1 = gameInstance.actionCounts;
                v6_1[0] += 1;
            } else if (rewardEntry[0] == 1) {
                int[] v6_2 = gameInstance.actionCounts;
                v6_2[1] += 1;
            } else if (rewardEntry[0] == 2) {
                int[] v6_3 = gameInstance.actionCounts;
                v6_3[2] += rewardEntry[1];
            }

            SoundPlayer.getInstance().playSoundEffect(13);
        } else if (effectKind == 2) {
            Farm bubbleCook = gameState.cooks[actor];
            // Bubble 0 shows the cook's name and bubble 1 is cleared, with both timers reset.
            Creature.restaurantGame.bubbleTexts[0] = Screen.format("<0>\u2026", bubbleCook.name);
            Creature.restaurantGame.bubbleTimers[0] = 0;
            Creature.restaurantGame.bubbleTexts[1] = "";
            Creature.restaurantGame.bubbleTimers[1] = 0;
        } else if (effectKind == 3) {
            Farm findCook = gameState.cooks[actor];
            int[] foundEntry = (int[])Creature.restaurantGame.actionQueue.elementAt(findCook.extraC);
            // The entry type picks the message: a food label for 0, a dish label for 1 and a
            // formatted amount for 2.
            if (foundEntry[0] == 0) {
                Food foundFood = gameState.foodTypes[foundEntry[1]];
                Creature.restaurantGame.bubbleTexts[1] = Screen.format("\u53d1\u73b0\u98df\u6750 <co=0064FF><0></co>!!", foundFood.label);
            } else if (foundEntry[0] == 1) {
                Dish foundDish = gameState.menuDishes[foundEntry[1]];
                Creature.restaurantGame.bubbleTexts[1] = Screen.format("\u53d1\u73b0\u83dc\u5355 <co=0064FF><0></co>!!", foundDish.label);
            } else if (foundEntry[0] == 2) {
                Creature.restaurantGame.bubbleTexts[1] = Screen.format("\u53d1\u73b0\u8d44\u91d1 <co=0064FF><0></co>!!", Screen.formatMoney("\u5143", foundEntry[1]));
            }

            // Bubble 1 starts at a negative timer value, unlike the zero used for the name bubble.
            Creature.restaurantGame.bubbleTimers[1] = -4;
        }

        return result;
    }

    /**
     * Opcode 29 carries the wait duration and a phase value.
     */
    private void queueWait(int durationTicks, int phase) {
        this.enqueue(new int[]{
            29, durationTicks, phase
        });
    }

    private void queueStep(int stepId, int phase) {
        this.enqueue(new int[]{
            31, stepId, phase
        });
    }

    private void setFacilityPhase(int actionId, int phase) {
        this.enqueue(new int[]{
            41, actionId, phase
        });
    }

    /**
     * Opcode 43 carries a fixed 0 before the event id and its parameter.
     */
    private void queueEvent(int eventId, int param) {
        this.enqueue(new int[]{
            43, 0, eventId, param
        });
    }

    private void queueAnimation(int animationId, int variant) {
        this.enqueue(new int[]{
            45, animationId, variant
        });
    }

    static {
        // Created once when the class loads, before any call to stepTowardTarget.
        Creature.delta = new Vector3();
    }

/*
 * Drives one restaurant visitor, alone or leading a group, on the stage map that
 * GameState.getStageMaps()[groupIndex] returns. It walks straight to graph nodes, or joins the
 * seating line (mainEntities) or the exit line (subEntities) at a slot computed from path
 * segments. It picks and claims a seat and counts the sale, leaves the lines toward bar nodes, and
 * updates kit animation events. Actions are queued as int arrays whose first element is the event
 * code. Members of parent.path copy the leader's line slots, seat and queued actions. The static
 * state and session objects and the StageMap vectors are shared by every instance, so creatures of
 * one group index see each other's line changes at once.
 */
    /**
     * Command 44 only affects garrison members whose variant is 2.
     */
    public int variant;
    public int blinkTimer;
    public int actionCount3;
    public int animTick;
    public int moveCount;
    /**
     * Indexes game.customerTypes. Its value modulo 8 gives the rank used for order size, so 13
     * gives rank 5.
     */
    public int formation;
    public int action;
    public int baseStat;
    public int flashTicks;
    /** The screen distance of this creature from the cursor while IsoCamera picks under it (its sort key). */
    public float hitDistance;
    /**
     * A value of -1 marks an ordinary customer. Any other value indexes game.patrons and sends
     * states 5 and 10 down their patron paths.
     */
    public int targetId;
    /**
     * One row per cycle listing actions in order; nextCycleAction moves to the entry after the
     * current action.
     */
    public static final int[][] kitSlots = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 15}};
    /**
     * Step distance for group followers; the direct-follow case allows up to 112% of it, which is
     * 201.6 with the default 180.
     */
    public static float moveRange = 180.0F;
    /**
     * 0 or 1 forces the facing chosen at seating; any other value keeps the random pick.
     */
    // 0: 항상 왼쪽, 1: 항상 오른쪽, 그 외: 무작위
    public static int facingMode = 2;
    /**
     * 0 or 1 forces tableSide at seating for creatures with a parent; a creature without a parent
     * always gets a fresh random tableSide.
     */
    public static int sideMode = 1;
    /**
     * Distance subtracted from the gap to the leader's target, so a direct follower stops short of
     * it instead of stepping onto it.
     */
    public static int searchRadius = 900;

    /**
     * Returns true when this tick finished the creature's move or led to a new queued action:
     * arriving at a direct target, being refused by a full line, claiming or failing to get a
     * seat, or releasing an exit waiter. Returns false while the creature is still walking or
     * waiting in line.
     */
    private boolean tryAssignSeat(int seatIdx, int waiterIdx) {
        int nextState = -1;
        StageMap stageMap = GameState.getStageMaps()[groupIndex];
        stepStart.set(worldPosition);
        GraphNode node = stageMap.nodes[seatIdx];

        // 0: waits in the seating line, 1: waits in the exit line, -1: walks straight to the node
        if (moveCount == 0 && action == 1 && node.data[GraphNode.IDX_LINK] == GraphNode.KIND_GUEST_ENTRANCE) {
            nextState = 0;
        } else if (moveCount == 0 && action == 7 && node.data[GraphNode.IDX_LINK] == GraphNode.KIND_GUEST_CASHIER) {
            nextState = 1;
        }

        if (nextState == -1 || action == 10) {
            // Bar and cashier nodes are spread targets: the creature aims at a point between the
            // node and its parent, chosen by mapping cachedIndex from the 0..100 range onto the
            // two nodes' coordinates, so several creatures do not stack on one spot.
            if (node.data[GraphNode.IDX_LINK] == GraphNode.KIND_ENTRY || node.data[GraphNode.IDX_LINK] == GraphNode.KIND_LINE_MOVE) {
                if (cachedIndex == -1) {
                    // randomIndex(101) is drawn only while cachedIndex is -1.
                    cachedIndex = MathUtil.randomIndex(101);
                }
                GraphNode nextNode = node.parent;
                targetPos.x = MathUtil.interpolateClamped(cachedIndex, 0f, 100f, node.location.x, nextNode.location.x, true);
                targetPos.z = MathUtil.interpolateClamped(cachedIndex, 0f, 100f, node.location.z, nextNode.location.z, true);
            } else {
                targetPos.x = node.location.x;
                targetPos.z = node.location.z;
            }

            boolean reached = stepTowardTarget(rateFor(waiterIdx));
            setTarget(node, reached);

            // Arriving at a staff, seat or cashier node in action 9 or 10 clears flag 32 and
            // restarts every group member's queue at action 11, so the whole group changes state
            // in the same tick.
            if (reached && (action == 9 || action == 10) && (node.data[GraphNode.IDX_LINK] == GraphNode.KIND_GUEST_RETURN || node.data[GraphNode.IDX_LINK] == GraphNode.KIND_GUEST_ENTRANCE || node.data[GraphNode.IDX_LINK] == GraphNode.KIND_LINE_MOVE)) {
                flags = BitFlags.clear(flags, 32);
                if (parent != null) {
                    for (int i = 0; i < parent.partyMembers.length; i++) {
                        Creature member = parent.partyMembers[i];
                        member.clearQueue();
                        member.setState(11);
                    }
                }
            }

            // Arriving in action 2 sets flag 32 instead.
            if (reached && action == 2 && (node.data[GraphNode.IDX_LINK] == GraphNode.KIND_GUEST_RETURN || node.data[GraphNode.IDX_LINK] == GraphNode.KIND_GUEST_ENTRANCE)) {
                flags = BitFlags.set(flags, 32);
            }

            return reached;
        }

        Vector entityList;
        Vector stepList;
        Vector pathList;
        if (nextState == 0) {
            entityList = stageMap.mainEntities;
            stepList = stageMap.pathPoints;
            pathList = stageMap.pathSteps;
        } else {
            entityList = stageMap.subEntities;
            stepList = stageMap.alternatePoints;
            pathList = stageMap.alternateSteps;
        }

        // Position in the chosen line. A newcomer is appended, and a leader appends all of its
        // members right after itself, so a group always takes consecutive slots.
        int entityPos;
        if (parent == null) {
            entityPos = entityList.indexOf(this);
            if (entityPos == -1) {
                // The capacity check counts this creature plus the current list against
                // StageMap.offsetY; a full line queues action 9 and reports the tick as handled.
                if (entityList.size() + 1 >= StageMap.offsetY) {
                    setState(9);
                    return true;
                }
                entityList.addElement(this);
                entityPos = entityList.size() - 1;
            }
        } else {
            entityPos = entityList.indexOf(this);
            if (entityPos == -1) {
                // Groups need room for every member at once: with 2 members, 8 already waiting and
                // offsetY 10, 2 + 1 + 8 = 11 >= 10 refuses the group.
                if (parent.partyMembers.length + 1 + entityList.size() >= StageMap.offsetY) {
                    setState(9);
                    return true;
                }
                entityList.addElement(this);
                entityPos = entityList.size() - 1;
                for (int i = 0; i < parent.partyMembers.length; i++) {
                    entityList.addElement(parent.partyMembers[i]);
                }
            }
        }

        // Once a creature stands fifth or further back in the seating line and slot 203 is not
        // unlocked, scenario 203 starts, labelled with the menu dish that has the highest
        // scoreSecond; 99 marks an empty menu entry.
        if (entityPos >= 5 && nextState != 1 && !gameState.hasSeen(203)) {
            StoreState storeState = restaurantGame.restaurants[groupIndex];
            int bestId = 99;
            int bestScore = 0;
            for (int i = 0; i < storeState.menuSet.length; i++) {
                if (storeState.menuSet[i] != 99) {
                    Dish dish = gameState.menuDishes[storeState.menuSet[i]];
                    if (bestScore < dish.scoreSecond) {
                        bestScore = dish.scoreSecond;
                        bestId = dish.itemId;
                    }
                }
            }
            if (bestId != 99) {
                gameState.startScenario(203, gameState.menuDishes[bestId].label, null);
            }
        }

        // Turns the line position into a segment and an offset along it, using entry[0] of each
        // pathList element as the segment length; seating-line positions are shifted by 4. For
        // example, position 3 becomes 7, and with segment lengths 5 then 6 the result is segment 1
        // at offset 2. The last segment is never skipped, so positions beyond it extend along its
        // direction.
        int step = 0;
        int index = nextState == 0 ? entityPos + 4 : entityPos;
        while (step < pathList.size() - 1) {
            int[] entry = (int[]) pathList.elementAt(step);
            int segment = entry[0];
            if (index <= segment) {
                break;
            }
            index -= segment;
            step++;
        }

        Vector3[] point = (Vector3[]) stepList.elementAt(step);
        // Slot position is the segment start point[0] plus offset times the per-slot step
        // point[2].
        targetPos.x = point[0].x + point[2].x * index;
        targetPos.z = point[0].z + point[2].z * index;

        int[] segment = (int[]) pathList.elementAt(step);
        currentTarget = lastTarget = stageMap.nodes[segment[1]];

        // When the stage map highlights this frame, the front creature leaves its slot and heads
        // straight for the requested node.
        if (stageMap.isHighlighted(frame) && entityPos == 0) {
            targetPos.x = node.location.x;
            targetPos.z = node.location.z;
            lastTarget = node;
        }

        // Flag 2 stays set while the creature walks to its line slot; on arrival it is cleared and
        // the creature turns to face from the segment's node segment[1] toward node segment[2].
        flags = BitFlags.set(flags, 2);
        boolean reached = stepTowardTarget(rateFor(waiterIdx));

        if (reached) {
            GraphNode pathNode = stageMap.nodes[segment[1]];
            GraphNode nextNode = stageMap.nodes[segment[2]];
            updateFacing(this, pathNode.position, nextNode.position);
            flags = BitFlags.clear(flags, 2);
        }

        if (!reached) {
            return false;
        }

        // A seat is sought only when this creature's frame is one of the stage's three
        // bestEntityIds; other creatures keep waiting and the method returns false.
        if (nextState == 0) {
            if (frame == stageMap.bestEntityIds[0] || frame == stageMap.bestEntityIds[1] || frame == stageMap.bestEntityIds[2]) {
                if (parent != null) {
                    Creature[] members = parent.partyMembers;
                }
                StageMap strongestStage = GameState.getStageMaps()[groupIndex];
                tableSide = MathUtil.randomIndex(2);
                if (sideMode == 0) {
                    tableSide = 0;
                } else if (sideMode == 1) {
                    tableSide = 1;
                }
                if (parent == null) {
                    tableSide = MathUtil.randomIndex(2);
                }
                int facingChoice = MathUtil.randomIndex(2);
                if (facingMode == 0) {
                    facingChoice = 0;
                } else if (facingMode == 1) {
                    facingChoice = 1;
                }

                boolean assigned = false;
                // With the viewport disabled no seat is tried, assigned stays false and the method
                // falls through to return false.
                if (gameState.viewport.isDaytime()) {
                    Vector targets = gameState.seatManager.collectTargets(strongestStage, facingChoice, side);
                    if (targets.size() != 0) {
                        GraphNode selected = null;
                        Combatant seat = null;
                        int width = parent == null ? 1 : parent.partyMembers.length + 1;
                        // Orders the candidates by ascending owner table width, so the smallest
                        // table that fits is tried first; widths 4, 2, 3 become 2, 3, 4.
                        for (int i = 0; i < targets.size() - 1; i++) {
                            for (int j = targets.size() - 1; j > i; j--) {
                                GraphNode first = (GraphNode) targets.elementAt(i);
                                GraphNode second = (GraphNode) targets.elementAt(j);
                                if (second.owner.equipment.width < first.owner.equipment.width) {
                                    targets.setElementAt(second, i);
                                    targets.setElementAt(first, j);
                                }
                            }
                        }
                        for (int i = 0; i < targets.size(); i++) {
                            selected = (GraphNode) targets.elementAt(i);
                            seat = selected.owner;
                            // A seat fits when its group index is 0 and the party size (members
                            // plus leader) lies between equipment.height and equipment.width; a
                            // party of 3 fits a table with width 4 and height 2.
                            if (seat.state == 0 && width <= seat.equipment.width && width >= seat.equipment.height) {
                                // On a successful move the seating actions are queued in this
                                // order: action 2, seat step 1, engage, event 19 with the node id,
                                // attaching to the node, seat step 2, then startActions.
                                assigned = BattleAi.tryMove(strongestStage, this, selected, GraphNode.STATE_DONE);
                                if (assigned) {
                                    if (seat.equipment.width == 1) {
                                        tableSide = 1;
                                    }
                                    setState(2);
                                    setFacilityPhase(seat.spriteId, 1);
                                    gameState.seatManager.engage(strongestStage, this);
                                    enqueue(new int[]{19, selected.data[GraphNode.IDX_ID]});
                                    applyMove(this, selected);
                                    setFacilityPhase(seat.spriteId, 2);
                                    resume();
                                    break;
                                }
                                // A failed claim flips the facing before the next candidate is
                                // tried.
                                facingChoice = 1 - facingChoice;
                            }
                        }
                        // Success records the seat on the leader and all members, removes them
                        // from the seating line, restarts the members at action 12 and counts one
                        // sale per person, so a party of 3 adds 3 to saleCount and to the
                        // ingredient grid cell.
                        if (assigned && seat != null) {
                            target = selected;
                            currentSeat = seat;
                            // Each diner's plate keeps its own slot of the table: the party's order.
                            spriteId = 0;
                            currentSeat.setUnit(this);
                            facing = facingChoice;
                            flags = BitFlags.set(flags, 32);
                            if (parent != null) {
                                for (int j = 0; j < parent.partyMembers.length; j++) {
                                    parent.partyMembers[j].target = selected;
                                    parent.partyMembers[j].currentSeat = seat;
                                    parent.partyMembers[j].spriteId = j + 1;
                                }
                            }
                            strongestStage.mainEntities.removeElement(this);
                            flags = BitFlags.set(flags, 2);
                            if (parent != null) {
                                for (int j = 0; j < parent.partyMembers.length; j++) {
                                    strongestStage.mainEntities.removeElement(parent.partyMembers[j]);
                                    parent.partyMembers[j].flags = BitFlags.set(parent.partyMembers[j].flags, 2);
                                    parent.partyMembers[j].clearQueue();
                                    parent.partyMembers[j].setState(12);
                                }
                            }
                            restaurantGame.seatedCustomers[groupIndex][gameState.progress.values[2]]++;
                            restaurantGame.saleCount++;
                            if (parent != null) {
                                for (int j = 0; j < parent.partyMembers.length; j++) {
                                    restaurantGame.seatedCustomers[groupIndex][gameState.progress.values[2]]++;
                                    restaurantGame.saleCount++;
                                }
                            }
                            assigned = true;
                        } else {
                            // No seat fits: a lone creature with a targetId starts scenario 207,
                            // and in every case action 10 is queued.
                            if (targetId != -1 && width == 1) {
                                gameState.startScenario(207, null, null);
                            }
                            setState(10);
                            return true;
                        }
                    } else {
                        setState(10);
                        return true;
                    }
                }

                if (assigned) {
                    return true;
                }
            }
        } else if (nextState == 1 && entityPos == 0) {
            Vector waiters = gameState.seatManager.getWaiting(groupIndex);
            for (int i = 0; i < waiters.size(); i++) {
                Creature myself = (Creature) waiters.elementAt(i);
                if (myself.action == 27) {
                    myself.clearQueue();
                    myself.setState(28);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Finds the kit point nearest to the creature by Manhattan distance and updates the matching
     * pathEvents entry. For kit 4, mode 0 raises entry[4] up to a maximum of 3, mode 1 lowers it
     * down to 0, mode 2 resets it, mode -1 removes the entry and mode 3 replaces entries with a
     * fresh one. For kit 1, mode 0 resets entry[3] and mode 1 adds 333 to it. Kit 0 only runs the
     * search.
     */
    private void moveKitAnime(int kitId, int mode) {
        int idx = 0;
        StageMap stageMap = GameState.getStageMaps()[groupIndex];
        // An empty point cache logs a message and changes nothing.
        if (stageMap.pointCaches[kitId].size() == 0) {
            System.out.println("■Human.java proc_moveKitAnimePos 设定失误，位置坐标不存在   kitAnime_id = " + kitId);
        } else {
            int i = 0;
            float minDist = Float.MAX_VALUE;
            for (; i < stageMap.pointCaches[kitId].size(); ++i) {
                Vector3 cachePoint = (Vector3) stageMap.pointCaches[kitId].elementAt(i);
                float dx = Math.abs(cachePoint.x - worldPosition.x);
                float dz = Math.abs(cachePoint.z - worldPosition.z);
                // |dx| + |dz|: a point at (10, 5) seen from (7, 9) scores 3 + 4 = 7.
                float dist = dz + dx;
                if (minDist > dist) {
                    minDist = dist;
                    idx = i;
                }
            }

            if (kitId != 0 && kitId != 1) {
                if (kitId == 4 && mode != 3) {
                    for (i = stageMap.pathEvents.size() - 1; i >= 0; --i) {
                        int[] entry = (int[]) stageMap.pathEvents.elementAt(i);
                        if (entry[0] == 4 && entry[1] == idx) {
                            if (mode == 0) {
                                entry[4] = GameState.min(entry[4] + 1, 3);
                            } else if (mode == 1) {
                                entry[4] = GameState.max(entry[4] - 1, 0);
                            } else if (mode == 2) {
                                entry[4] = 0;
                            } else if (mode == -1) {
                                stageMap.pathEvents.removeElement(entry);
                            }
                            return;
                        }
                    }
                    return;
                }

                // Mode 3 drops the existing kind-4 entries for this point and appends a new one
                // holding the point's index from pointIndexes[4], with both counters at 0.
                if (kitId == 4 && mode == 3) {
                    for (i = stageMap.pathEvents.size() - 1; i >= 0; --i) {
                        int[] entry = (int[]) stageMap.pathEvents.elementAt(i);
                        if (entry[0] == 4 && entry[1] == idx) {
                            stageMap.pathEvents.removeElementAt(i);
                        }
                    }
                    stageMap.pathEvents.addElement(new int[]{4, idx, ((Integer) stageMap.pointIndexes[4].elementAt(idx)).intValue(), 0, 0});
                }
            } else if (kitId == 1) {
                for (i = 0; i < stageMap.pathEvents.size(); ++i) {
                    int[] entry = (int[]) stageMap.pathEvents.elementAt(i);
                    if (entry[0] == 1 && entry[1] == idx) {
                        if (mode == 0) {
                            entry[3] = 0;
                        } else if (mode == 1) {
                            entry[3] += 333;
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * The event helpers below only build the int array and pass it to enqueue; element 0 is the
     * event code and any further elements are its arguments.
     */
    private void refreshAction() {
        int[] event = new int[]{15};
        enqueue(event);
    }

    private void queueSetFlag1() {
        enqueue(new int[]{17});
    }

    private void queueWalkToSeat() {
        enqueue(new int[]{18});
    }

    private void emote() {
        enqueue(new int[]{23});
    }

    /**
     * Places a follower of a group. If the leader's target is in the exit line, the follower takes
     * the slot facingOffset places behind it, computed the same way as line slots. Otherwise a
     * follower with a positive facingOffset walks to the leader's trail point facingOffset - 1.
     * Offset 0 steps straight toward the leader's target position.
     */
    private void moveToGroupSlot() {
        if (parent != null) {
            stepStart.set(worldPosition);
            StageMap stageMap = GameState.getStageMaps()[groupIndex];
            int seatIndex = stageMap.subEntities.indexOf(parent.partyLeader);
            if (seatIndex != -1) {
                int targetIndex = seatIndex + facingOffset;
                int segment = 0;
                int step = 0;
                // segment and step always advance together, so step indexes the same
                // alternatePoints entry that the step-length loop stopped on.
                while (segment < stageMap.alternateSteps.size() - 1) {
                    int[] entry = (int[]) stageMap.alternateSteps.elementAt(segment);
                    int stepSize = entry[0];
                    if (targetIndex <= stepSize) {
                        break;
                    }
                    targetIndex -= stepSize;
                    ++segment;
                    ++step;
                }

                Vector3[] segmentPoints = (Vector3[]) stageMap.alternatePoints.elementAt(step);
                targetPos.x = segmentPoints[0].x + segmentPoints[2].x * targetIndex;
                targetPos.z = segmentPoints[0].z + segmentPoints[2].z * targetIndex;
                flags = BitFlags.set(flags, 2);
                boolean reached = stepTowardTarget(moveRange);
                int[] segmentEntry = (int[]) stageMap.alternateSteps.elementAt(step);

                if (reached) {
                    GraphNode from = stageMap.nodes[segmentEntry[1]];
                    GraphNode to = stageMap.nodes[segmentEntry[2]];
                    updateFacing(this, from.position, to.position);
                    flags = BitFlags.clear(flags, 2);
                }
            } else if (facingOffset > 0) {
                Vector3 leaderPoint = parent.points[facingOffset - 1];
                targetPos.x = leaderPoint.x;
                targetPos.z = leaderPoint.z;
                stepTowardTarget(moveRange);
            } else {
                targetPos.x = parent.partyLeader.worldPosition.x;
                targetPos.z = parent.partyLeader.worldPosition.z;
                int safeRange = searchRadius;

                // The gap on each axis is reduced by searchRadius, split between the axes by
                // MathUtil.ratio and complementRatio, and clamped at 0, so the follower stops
                // short of the target and never reverses.
                delta.x = Math.abs(targetPos.x - worldPosition.x);
                delta.z = Math.abs(targetPos.z - worldPosition.z) * 1.0f;
                float ratioX = MathUtil.ratio(delta.x, delta.z, safeRange);
                float ratioZ = MathUtil.complementRatio(delta.x, delta.z, safeRange);

                delta.x -= ratioX;
                delta.z -= ratioZ;
                if (delta.x < 0f) {
                    delta.x = 0f;
                }
                if (delta.z < 0f) {
                    delta.z = 0f;
                }

                // Step length is the larger distance, capped at a little more than the walk speed
                float followSpeed = moveRange * 112f / 100f;
                float speedBase = delta.x < delta.z ? delta.z : delta.x;
                if (!(followSpeed > speedBase)) {
                    speedBase = followSpeed;
                }

                // The step is split between the axes the same way and its signs are flipped toward
                // the target; a remaining gap of 300 by 100 gives a step length of 300, capped to
                // 201.6 with moveRange 180.
                velocity.x = MathUtil.ratio(delta.x, delta.z, speedBase);
                velocity.z = MathUtil.complementRatio(delta.x, delta.z, speedBase);

                if (targetPos.x < worldPosition.x) {
                    velocity.x *= -1.0f;
                }
                if (targetPos.z < worldPosition.z) {
                    velocity.z *= -1.0f;
                }

                worldPosition.x += velocity.x;
                worldPosition.z += velocity.z;
            }
        }
    }

    /**
     * countCandidates fills sideCounts; the entry for the current facing minus 1 is returned, so
     * sideCounts {3, 2} with facing 0 gives 2.
     */
    private int computeSeatSlot() {
        countCandidates(this, sideCounts);
        return sideCounts[getFacing()] - 1;
    }

    /**
     * Usually returns half of facingOffset. When the seat has a group (position[5] > 0) whose
     * groups[3] node has the same id as target, the index is mirrored as slot minus half. A corner
     * seat (item flag 256) forces slot 1, so facingOffset 3 gives 1 - 1 = 0.
     */
    private int getSeatIndex() {
        int n = 1;
        Combatant seat = currentSeat;

        if (seat == null) {
            System.out.println("★★★ 错误 ★★★ Human.java getSeatIndex() sm == null job=" + side + ", job_info=" + variant + ", state=" + action);
            // Without a seat or equipment no slot can be computed, so the plain half of
            // facingOffset is used.
            return facingOffset / 2;
        }

        if (seat.equipment == null) {
            return facingOffset / 2;
        }

        int slot = computeSeatSlot();
        boolean cornerSeat = BitFlags.has(seat.equipment.flags, 256);
        if (cornerSeat) {
            slot = 1;
        }

        boolean noGroup = seat.position[5] <= 0;

        if (!noGroup && seat.groups[3].data[GraphNode.IDX_ID] == target.data[GraphNode.IDX_ID]) {
            n = -1;
        }

        int facingHalf = facingOffset / 2;
        if (n == -1) {
            return slot - facingHalf;
        }

        return facingHalf;
    }

    private void queuePushSeat(int nodeId) {
        int[] event = new int[2];
        event[0] = 0;
        event[1] = nodeId;
        enqueue(event);
    }

    /**
     * Takes the creature and its members out of both lines and marks them with flag 2. If either
     * of its last targets is a bar node it sends event 0 for that node, checking lastTarget first,
     * and queues fire. Otherwise it tries the bar nodes whose id is not 1.
     */
    private void releaseSeat() {
        int idx = 0;
        StageMap stageMap = GameState.getStageMaps()[groupIndex];
        flags = BitFlags.set(flags, 2);
        stageMap.mainEntities.removeElement(this);
        stageMap.subEntities.removeElement(this);

        if (parent != null) {
            for (int i = 0; i < parent.partyMembers.length; i++) {
                parent.partyMembers[i].flags = BitFlags.set(parent.partyMembers[i].flags, 2);
                stageMap.mainEntities.removeElement(parent.partyMembers[i]);
                stageMap.subEntities.removeElement(parent.partyMembers[i]);
            }
        }

        int barState = 0;
        if (lastTarget.data[GraphNode.IDX_LINK] == GraphNode.KIND_ENTRY) {
            barState = 1;
        } else if (currentTarget.data[GraphNode.IDX_LINK] == GraphNode.KIND_ENTRY) {
            barState = 2;
        }

        if (barState != 0) {
            GraphNode sourceNode = null;
            if (barState == 1) {
                sourceNode = lastTarget;
            }
            if (barState == 2) {
                sourceNode = currentTarget;
            }

            queuePushSeat(sourceNode.data[GraphNode.IDX_ID]);
            queueFire();
            return;
        }

        Vector bars = stageMap.nodesOfKind(GraphNode.KIND_ENTRY, true);
        while (idx < bars.size()) {
            GraphNode candidate = (GraphNode) bars.elementAt(idx);
            // Each bar node that accepts the blocked-state move is engaged and gets a fire action
            // queued.
            if (candidate.id != 1 && BattleAi.tryMove(stageMap, this, candidate, GraphNode.STATE_BLOCKED)) {
                gameState.seatManager.engage(stageMap, this);
                queueFire();
            }
            idx++;
        }
    }

    private void sendEvent7(int value) {
        int[] event = new int[2];
        event[0] = 7;
        event[1] = value;
        enqueue(event);
    }

    /**
     * Clears the lines like releaseSeat, but without a bar target it considers only the first bar
     * node whose id is not 1. A successful move engages it; a refused move sends event 0 with that
     * node's id. Fire is queued in both cases. With no such bar nothing is queued.
     */
    private void forceReturn() {
        int idx = 0;
        StageMap stageMap = GameState.getStageMaps()[groupIndex];
        flags = BitFlags.set(flags, 2);
        stageMap.mainEntities.removeElement(this);
        stageMap.subEntities.removeElement(this);

        if (parent != null) {
            for (int i = 0; i < parent.partyMembers.length; i++) {
                parent.partyMembers[i].flags = BitFlags.set(parent.partyMembers[i].flags, 2);
                stageMap.mainEntities.removeElement(parent.partyMembers[i]);
                stageMap.subEntities.removeElement(parent.partyMembers[i]);
            }
        }

        if (lastTarget == null) {
            System.out.println("■Human.java proc_forceReturn() moveNode_p1==null");
        }
        if (currentTarget == null) {
            System.out.println("■Human.java proc_forceReturn() moveNode_p2==null");
        }

        int barState;
        if (lastTarget.data[GraphNode.IDX_LINK] == GraphNode.KIND_ENTRY) {
            barState = 1;
        } else if (currentTarget.data[GraphNode.IDX_LINK] == GraphNode.KIND_ENTRY) {
            barState = 2;
        } else {
            barState = 0;
        }

        if (barState == 0) {
            Vector bars = stageMap.nodesOfKind(GraphNode.KIND_ENTRY, true);
            for (; idx < bars.size(); idx++) {
                GraphNode candidate = (GraphNode) bars.elementAt(idx);
                if (candidate.id != 1) {
                    if (!BattleAi.tryMove(stageMap, this, candidate, GraphNode.STATE_BLOCKED)) {
                        queuePushSeat(candidate.data[GraphNode.IDX_ID]);
                        queueFire();
                        return;
                    }
                    gameState.seatManager.engage(stageMap, this);
                    queueFire();
                    return;
                }
            }
            return;
        }

        // lastTarget wins when both targets are bar nodes, because barState 1 is tested first.
        GraphNode sourceNode = barState == 1 ? lastTarget : null;
        queuePushSeat((barState == 2 ? currentTarget : sourceNode).data[GraphNode.IDX_ID]);
        queueFire();
    }

    /**
     * Three-element event whose last element is always 0.
     */
    private void queueAnimWait(int value) {
        int[] event = new int[3];
        event[0] = 9;
        event[1] = value;
        event[2] = 0;
        enqueue(event);
    }

    private void queueAddEvent(int value) {
        int[] event = new int[2];
        event[0] = 24;
        event[1] = value;
        enqueue(event);
    }

/*
 * Runs a per-creature state machine for a store simulation. stepState reads the numeric state,
 * applies that state's steps, and moves on with setState. The party leader passes the same steps
 * to its group members. The states cover customers (ordering, eating, paying and leaving), staff
 * (serving, cooking and using facilities) and stage performances. The static tables hold shared
 * delays, talk chances and the menu weight table, so they apply to every creature at once. Staff
 * branches work through facilityQueue from its head. Most of them exit early while isBusy() is
 * true, so the caller can keep calling stepState until the branch can finish.
 */
/*
 * Holds one actor's store, position, animation, party, orders and facility queue, together with
 * the shared tuning values that stepState reads.
 */
    public static int baseSpeed = 4;
    public static float moveRate = 50.0F;
    public static int[][] iconOffsets = {{-8, -1, 16}, {7, -11, 2}};
    /**
     * Pause in state 19 between the serve pose and serveDelay.
     */
    public static int serveWait = 18;
    public static int maxPatience = 100;
    /**
     * Stagger step between diners' serve effects in states 19 and 22. With 4, the effects start at
     * offsets 0, 4, 8 and so on.
     */
    public static int memberDelay = 4;
    /**
     * serveDelay and finishDelay bracket the end of the serving sequence in state 19. cookDelay
     * and afterCookDelay do the same for cooking in state 22.
     */
    public static int serveDelay = 4;
    public static int finishDelay = 4;
    public static int cookDelay = 4;
    public static int afterCookDelay = 4;
    // 메뉴 선택용 누적 가중치 테이블 {메뉴 슬롯, 누적 가중치}
    private static Vector weightTable = new Vector<>();
    /**
     * Passed to store.getSpots when states 18 and 21 pick candidate spots.
     */
    public int routeMode;
    /**
     * Not read: in state 30, a variant of 2 calls perform(0) and 3 calls perform(1). Any other
     * value does nothing there.
     */
    public int actType;
    /**
     * Spot reached by the last successful route in states 18, 21 or 23. side holds the approach (0
     * or 1) that worked, and later steps use it to choose turn(1) or turn(3).
     */
    public GraphNode targetSpot;
    /**
     * Set on a seated customer in state 19 from profile trait 1, mapped from 0..100 to 0..1000.
     * mealRate keeps the raw trait.
     */
    public int mealTime;
    public int mealRate;
    public int id;
    public int baseX;
    public int baseY;
    public int spriteId;
    public int moveSpeed;
    public int direction;
    /**
     * In state 7, a positive value sends the creature to the first exit spot. Zero sends it
     * straight to state 10.
     */
    public int revisits;
    public int waitTime;
    /**
     * Each entry is {dishId, amount}. State 8 bills every entry whose dish id is not -1.
     * Saved with each pair element cut to a short; init empties it.
     */
    public Vector orders = new Vector<>();
    public GraphNode homeSpot;
    public GraphNode lastSpot;

    /**
     * Applies one step for the current state. It returns false only when state 3 has no facility.
     * Every other path, including states with no branch, returns true.
     */
    private boolean stepState() {
        // Resolves the store once, because path finding, spot lookup and facility access below all
        // need it.
        StageMap store = GameState.getStageMaps()[groupIndex];
        if (action == 0) {
            queueWait(0, 0);
        } else if (action == 3) {
            // Without a facility nothing is recorded and the caller gets false.
            if (currentSeat == null) {
                return false;
            }
            // Records event 0 for the leader, then sets step 0 on the leader and on each member.
            RestaurantGame.applyClerkEffect(0, this);
            setStep(0);
            if (parent != null) {
                for (int i = 0; i < parent.partyMembers.length; i++) {
                    parent.partyMembers[i].setStep(0);
                }
            }
        } else if (action == 4) {
            // Clears flag 8 and sets step 1 for the leader first, then does the same for each
            // member below.
            flags = BitFlags.clear(flags, 8);
            setStep(1);
            if (parent != null) {
                for (int i = 0; i < parent.partyMembers.length; i++) {
                    Creature member = parent.partyMembers[i];
                    // Removes only the first {28, 0} action of each member. The break stops after
                    // one removal, which also avoids skipping an element after the list shifts.
                    for (int k = 0; k < member.queuedCommands.size(); k++) {
                        int[] action = (int[]) member.queuedCommands.elementAt(k);
                        if (action[0] == 28 && action[1] == 0) {
                            member.queuedCommands.removeElementAt(k);
                            break;
                        }
                    }
                    parent.partyMembers[i].flags = BitFlags.clear(parent.partyMembers[i].flags, 8);
                    parent.partyMembers[i].setStep(1);
                }
            }
        } else if (action == 5) {
            // An ordinary customer picks a dish by weighted roll and places an order. A patron
            // instead posts news and event 79 and places no order.
            if (targetId == -1) {
                StoreState record = restaurantGame.restaurants[groupIndex];
                // weightTable is static and shared by every creature, so it must be emptied before
                // each rebuild.
                if (weightTable.size() > 0) {
                    weightTable.removeAllElements();
                }
                int total = 0;
                for (int i = 0; i < record.menuSet.length; i++) {
                    // Menu slots holding 99 are skipped and get no entry.
                    if (record.menuSet[i] != 99) {
                        Dish dish = gameState.menuDishes[record.menuSet[i]];
                        int base = dish.scoreFirst / 1000;
                        // The weight is popularity / 1000 scaled up by a category-level bonus of 0
                        // to 50 percent. For popularity 5000 and a mapped bonus of 20, (20 + 100)
                        // * 5 / 100 = 6.
                        int weight = (MathUtil.interpolateClampedInt(record.levelBonus[dish.serveTime], 0, 10, 0, 50, true) + 100) * base / 100;
                        // The floor of 1 keeps every listed dish pickable, even one whose
                        // popularity is below 1000.
                        if (weight <= 0) {
                            weight = 1;
                        }
                        total += weight;
                        // Stores running totals. Weights 3, 6 and 1 give entries {slot, 3}, {slot,
                        // 9} and {slot, 10}.
                        weightTable.addElement(new int[]{i, total});
                    }
                }
                int picked = -1;
                if (weightTable.size() != 0 && total != 0) {
                    // The first entry whose cumulative total exceeds the roll wins. With the
                    // totals above, a roll of 5 picks the second slot.
                    int roll = MathUtil.randomIndex(total);
                    for (int i = 0; i < weightTable.size(); i++) {
                        int[] entry = (int[]) weightTable.elementAt(i);
                        if (roll < entry[1]) {
                            picked = entry[0];
                            break;
                        }
                    }
                }
                // When nothing can be picked, the party leaves without ordering. The leader goes
                // to state 10 and each member to state 12.
                if (picked == -1) {
                    clearQueue();
                    clearFlag(28);
                    clearRoute(this);
                    queueWait(0, 0);
                    setState(10);
                    if (parent != null) {
                        for (int i = 0; i < parent.partyMembers.length; i++) {
                            Creature member = parent.partyMembers[i];
                            member.clearQueue();
                            member.clearFlag(28);
                            clearRoute(member);
                            member.queueWait(0, 0);
                            member.setState(12);
                        }
                    }
                    return true;
                }
                int amount;
                if (picked == -1) {
                    amount = 0;
                } else {
                    StoreState stockRecord = restaurantGame.restaurants[groupIndex];
                    BuildingData type = gameState.guestTypes[formation];
                    // The leader counts as one, so a leader with two members is a party of 3.
                    int partySize = 1;
                    if (parent != null) {
                        partySize = parent.partyMembers.length + 1;
                    }
                    // Rank cycles through 0..7 with typeIndex, so 9 and 1 share rank 1.
                    int rank = formation % 8;
                    int sizeRate = MathUtil.interpolateClampedInt(partySize, 1, 4, 0, 100, true);
                    int rankRate = MathUtil.interpolateClampedInt(rank, 0, 7, 0, 100, true);
                    // Blends appetite (weight 40), party size (weight 40) and rank (weight 20),
                    // each on a 0..100 scale, adds random(20) - 10 as jitter, and maps the result
                    // to 2..32. For appetite 50, a party of 1 and rank 0, the blend before jitter
                    // is 50 * 40 / 100 = 20.
                    amount = MathUtil.interpolateClampedInt((MathUtil.interpolateClampedInt(type.capacity, 0, 100, 0, 100, true) * 40 + (sizeRate * 40 + rankRate * 20)) / 100 + MathUtil.randomIndex(20) - 10,
                            0, 100, 2, 32, true);
                    // At least two units per person, so a party of 3 orders no fewer than 6.
                    if (amount < partySize * 2) {
                        amount = partySize * 2;
                    }
                    // Stock drops by the amount but never goes below 0.
                    stockRecord.menuSetCount[picked] = GameState.max(stockRecord.menuSetCount[picked] - amount, 0);
                }
                Dish dish = gameState.menuDishes[restaurantGame.restaurants[groupIndex].menuSet[picked]];
                // Each member gets an identical {dishId, amount} entry, so every diner's order
                // shows the full party amount.
                orders.addElement(new int[]{dish.itemId, amount});
                if (parent != null) {
                    for (int i = 0; i < parent.partyMembers.length; i++) {
                        parent.partyMembers[i].orders.addElement(new int[]{dish.itemId, amount});
                    }
                }
                // Registers the order with the navigator under this store and facility.
                gameState.seatManager.addBuff(groupIndex, currentSeat.spriteId, dish.itemId);
                RestaurantGame.applyClerkEffect(1, this);
            } else {
                StoreEvent patron = gameState.leaderInstructions[targetId];
                BuildingData type = gameState.guestTypes[patron.targetIndex];
                // A patron posts news 59 carrying the type id and news 60 carrying the type name,
                // then event 79 with the store and creature id.
                gameState.startScenario(59, null, null);
                gameState.startScenario(60, type.name, null);
                GameEvent event = new GameEvent(79);
                event.storeIndex = groupIndex;
                event.customerId = id;
                GameState.post(event);
            }
            // Both the order path and the patron path end here. Each creature halts, gets flag 16,
            // keeps its current facing and moves to step 2.
            clearQueue();
            setFlag(16);
            turn(getFacing());
            setStep(2);
            if (parent != null) {
                for (int i = 0; i < parent.partyMembers.length; i++) {
                    Creature member = parent.partyMembers[i];
                    member.clearQueue();
                    member.setFlag(16);
                    member.turn(member.getFacing());
                    member.setStep(2);
                }
            }
        } else if (action == 6) {
            // Clears flag 24 and starts eating for the leader and each member.
            clearFlag(24);
            queueAddEvent(0);
            if (parent != null) {
                for (int i = 0; i < parent.partyMembers.length; i++) {
                    Creature member = parent.partyMembers[i];
                    member.clearFlag(24);
                    member.queueAddEvent(0);
                }
            }
        } else if (action == 7) {
            // Leaving after the meal. Facing 0 picks pose 3 and any other facing picks pose 6,
            // followed by pause(10) before the route is cleared.
            clearQueue();
            clearFlag(28);
            if (getFacing() == 0) {
                queueWait(3, 0);
            } else {
                queueWait(6, 0);
            }
            queueAnimWait(10);
            clearRoute(this);
            queueWait(0, 0);
            if (parent != null) {
                for (int i = 0; i < parent.partyMembers.length; i++) {
                    Creature member = parent.partyMembers[i];
                    member.clearQueue();
                    member.clearFlag(28);
                    if (member.getFacing() == 0) {
                        member.queueWait(3, 0);
                    } else {
                        member.queueWait(6, 0);
                    }
                    member.queueAnimWait(10);
                    clearRoute(member);
                    member.queueWait(0, 0);
                }
            }
            // A creature with revisits walks to the first guest cashier and resumes. If no guest
            // cashier exists, it stays put without a state change.
            if (revisits > 0) {
                Vector guestCashiers = store.nodesOfKind(GraphNode.KIND_GUEST_CASHIER, false);
                if (guestCashiers.size() > 0) {
                    GraphNode guestCashier = (GraphNode) guestCashiers.elementAt(0);
                    BattleAi.tryMove(store, this, guestCashier, GraphNode.ROUTE_DEFAULT);
                    gameState.seatManager.engage(store, this);
                    resume();
                }
            } else {
                setState(10);
            }
        } else if (action == 8) {
            // Payment. Records event 3, bills all orders and shows the income at the creature's
            // position.
            RestaurantGame.applyClerkEffect(3, this);
            int total = 0;
            int lastDishId = 0;
            int count = 0;
            String dishName = "";
            // The sum covers every valid order, but dishName and lastDishId come from the last
            // one, so addSale gets that dish with the whole count. Orders of 2 at price 30 and 3
            // at price 20 give a total of 120 and a count of 5.
            for (int i = 0; i < orders.size(); i++) {
                int[] order = (int[]) orders.elementAt(i);
                if (order[0] != -1) {
                    Dish dish = gameState.menuDishes[order[0]];
                    dishName = "" + dish.label;
                    total = dish.calcPrice() * order[1] + total;
                    count += order[1];
                    dish.sold = order[1] + dish.sold;
                    lastDishId = dish.itemId;
                }
            }
            restaurantGame.restaurants[groupIndex].setMessage(lastDishId, dishName, count);
            gameState.addExpense(-total, groupIndex, 0);
            queueCharge(3);
            delay(4);
            queueWait(9, 0);
            // Action 39 carries the bill total and store index.
            enqueue(new int[]{39, total, groupIndex, -1, 0});
            refreshPose(true);
            // Facility mark 0 is set after the payment pose and before the final pose reset.
            setFacilityPhase(currentSeat.spriteId, 0);
            queueWait(0, 0);
            delay(4);
            resume();
        } else if (action == 9) {
            // Clears the bits in mask 2076 on the leader and every member before exitStore.
            flags = BitFlags.clear(flags, 2076);
            if (parent != null) {
                for (int i = 0; i < parent.partyMembers.length; i++) {
                    parent.partyMembers[i].flags = BitFlags.clear(parent.partyMembers[i].flags, 2076);
                }
            }
            forceReturn();
        } else if (action == 10) {
            // Final leave. The facility is released first, patron bookkeeping follows, and despawn
            // comes last.
            clearFlag(2076);
            if (currentSeat != null) {
                currentSeat.removeUnit(groupIndex);
            }
            if (targetId != -1) {
                gameState.startScenario(67, null, null);
                StoreEvent patron = gameState.leaderInstructions[targetId];
                BuildingData type = gameState.guestTypes[patron.targetIndex];
                // News 184 is added only if it does not exist yet, so only the first patron's name
                // is used.
                if (!gameState.hasSeen(184)) {
                    gameState.startScenario(184, type.name, null);
                }
                restaurantGame.setPendingAction(0);
                // The patron is levelled up at its current level, and then the game is refreshed.
                patron.setState(patron.nextState);
                SoundPlayer.getInstance().playSong(1);
            }
            queueFire();
        } else if (action == 11) {
            // States 11 and 12 push a single-value action, 5 or 6. State 12 is what party members
            // get when no dish could be picked.
            enqueue(new int[]{5});
        } else if (action == 12) {
            enqueue(new int[]{6});
        } else if (action == 17) {
            // Staff idle state. Empties the queue before calling findFacility(0).
            if (facilityQueue.size() > 0) {
                facilityQueue.removeAllElements();
            }
            queueWaitIncome(0);
        } else if (action == 18) {
            // Approach side 0 or 1 is random unless sideMode pins it.
            int approach = MathUtil.randomIndex(2);
            if (facingMode == 0) {
                approach = 0;
            } else if (facingMode == 1) {
                approach = 1;
            }
            // Waits here while busy and retries on the next call.
            if (isBusy()) {
                return true;
            }
            int index = (Integer) facilityQueue.elementAt(0);
            currentSeat = store.cells[index];
            GraphNode[] spots = store.pickCellNodes(currentSeat, approach, side);
            int i = 0;
            boolean found = false;
            // Tries the candidate spots in order and flips the approach after each failure. A spot
            // with no routes counts as a failure without a path search.
            while (i < spots.length) {
                GraphNode spot = spots[i];
                if (spot.neighbors.size() == 0) {
                    found = false;
                } else {
                    found = BattleAi.tryMove(store, this, spot, GraphNode.ROUTE_DEFAULT);
                }
                if (!found) {
                    approach = 1 - approach;
                    i++;
                    continue;
                }
                // Flag 512 is set while walking to the facility and cleared again in state 19.
                setFlag(512);
                gameState.seatManager.engage(store, this);
                if (approach == 0) {
                    queueCharge(1);
                } else if (approach == 1) {
                    queueCharge(3);
                }
                setState(19);
                targetSpot = spot;
                facing = approach;
                break;
            }
            if (found) {
                // Chances are out of 2000. Entry 29 is 2000, while entry 13 is 100, which is 5
                // percent.
                if (MathUtil.randomIndex(2000) < eventChances[29]) {
                    queueEvent(29, MathUtil.randomIndex(textTable[29].length));
                }
                return true;
            }
            // No reachable spot means a pause(60) and giveUp.
            queueAnimWait(60);
            giveUp();
            return true;
        } else if (action == 19) {
            if (isBusy()) {
                return true;
            }
            int index = (Integer) facilityQueue.elementAt(0);
            Combatant target = store.cells[index];
            // Revalidates the target before serving. It needs an item and facility state 2,
            // otherwise the creature goes back to state 17.
            if (target.equipment == null) {
                setState(17);
                return true;
            }
            if (target.state != 2) {
                setState(17);
                return true;
            }
            setFacilityPhase(target.spriteId, 3);
            Vector customers = gameState.seatManager.getCreatures(groupIndex);
            Creature customer = null;
            int i = 0;
            // Only the first customer in state 3 at this facility is served. customer stays set to
            // the last one examined even when none matches.
            while (i < customers.size()) {
                customer = (Creature) customers.elementAt(i);
                if (customer.action != 3 || customer.currentSeat.spriteId != target.spriteId) {
                    i++;
                    continue;
                }
                customer.clearQueue();
                customer.resume();
                Farm profile = gameState.cooks[formation];
                customer.mealTime = MathUtil.interpolateClampedInt(profile.getDisplayStats()[1], 0, 100, 0, 1000, true);
                customer.mealRate = profile.getDisplayStats()[1];
                break;
            }
            if (facing == 0) {
                queueCharge(1);
            } else if (facing == 1) {
                queueCharge(3);
            }
            clearFlag(512);
            setFacilityPhase(target.spriteId, 4);
            int offset = 0;
            if (customer != null) {
                int portion = customer.getPortion();
                // Item flag 256 forces a portion of 1 for every diner.
                int served = BitFlags.has(target.equipment.flags, 256) ? 1 : portion;
                addServeEffect(2, -1, customer.spriteId, customer.getFacing(), served, customer.getEatTime(), 0, index);
                // The leader's effect starts at 0. Each member then adds memberDelay. With 4 and
                // two members the members start at 4 and 8, and the final delay is 12.
                offset = memberDelay + 0;
                if (customer.parent != null) {
                    for (int k = 0; k < customer.parent.partyMembers.length; k++) {
                        Creature member = customer.parent.partyMembers[k];
                        int memberPortion = member.getPortion();
                        if (BitFlags.has(target.equipment.flags, 256)) {
                            memberPortion = 1;
                        }
                        addServeEffect(2, -1, member.spriteId, member.getFacing(), memberPortion, member.getEatTime(), offset, index);
                        offset += memberDelay;
                    }
                }
            }
            // The delay lets the staggered effects play out before the serve pose.
            delay(offset);
            queueWait(14, 0);
            queueAnimWait(serveWait);
            delay(serveDelay);
            queueWait(10, 0);
            emote();
            queueWait(0, 0);
            delay(finishDelay);
            // Serving pays reward 1 and raises statuses 1 and 4 by one, then the creature returns
            // to state 17.
            reward(1);
            changeStatus(1, 1);
            changeStatus(4, 1);
            setState(17);
            return true;
        } else if (action == 20) {
            // Walks to the first counter spot. If there is none, the state stays 20 and the branch
            // runs again on the next call.
            Vector counters = store.nodesOfKind(GraphNode.KIND_COUNTER, false);
            if (counters.size() > 0) {
                GraphNode counter = (GraphNode) counters.elementAt(0);
                if (!BattleAi.tryMove(store, this, counter, GraphNode.ROUTE_DEFAULT)) {
                    queueAnimWait(60);
                    giveUp();
                    return true;
                }
                setFlag(1024);
                gameState.seatManager.engage(store, this);
                queueCharge(3);
                delay(4);
                clearFlag(1024);
                queueWait(9, 0);
                refreshPose(false);
                queueWait(0, 0);
                setState(21);
            }
        } else if (action == 21) {
            // Before cooking, the target must have an item and facility state 4.
            if (isBusy()) {
                return true;
            }
            int index = (Integer) facilityQueue.elementAt(0);
            Combatant target = store.cells[index];
            if (target.equipment == null) {
                setState(17);
                return true;
            }
            if (target.state != 4) {
                setState(17);
                return true;
            }
            // Every queued facility, not only the head, is set to state 6.
            for (int i = 0; i < facilityQueue.size(); i++) {
                int queued = (Integer) facilityQueue.elementAt(i);
                gameState.seatManager.setBuffState(groupIndex, queued, 6);
            }
            int approach = MathUtil.randomIndex(2);
            if (facingMode == 0) {
                approach = 0;
            } else if (facingMode == 1) {
                approach = 1;
            }
            GraphNode[] spots = store.pickCellNodes(target, approach, side);
            boolean found = false;
            int i = 0;
            while (i < spots.length) {
                GraphNode spot = spots[i];
                if (spot.neighbors.size() == 0) {
                    found = false;
                } else {
                    found = BattleAi.tryMove(store, this, spot, GraphNode.ROUTE_DEFAULT);
                }
                if (!found) {
                    approach = 1 - approach;
                    i++;
                    continue;
                }
                // Flag 256 covers only the walk and the delay(10) that follows.
                setFlag(256);
                gameState.seatManager.engage(store, this);
                if (approach == 0) {
                    queueCharge(1);
                } else if (approach == 1) {
                    queueCharge(3);
                }
                delay(10);
                clearFlag(256);
                setState(22);
                targetSpot = spot;
                facing = approach;
                break;
            }
            // Failure is handled only after all spots have been tried.
            if (!found) {
                queueAnimWait(60);
                giveUp();
            }
            return true;
        } else if (action == 22) {
            // The target is checked again on arrival, because it can change while the creature
            // walks.
            if (isBusy()) {
                return true;
            }
            int index = (Integer) facilityQueue.elementAt(0);
            Combatant target = store.cells[index];
            if (target.equipment == null) {
                setState(17);
                return true;
            }
            if (target.state != 4) {
                setState(17);
                return true;
            }
            if (MathUtil.randomIndex(2000) < eventChances[30]) {
                queueEvent(30, MathUtil.randomIndex(textTable[30].length));
            }
            // Releases the facility and drops the queue head, so the next state 21 works on the
            // following entry.
            gameState.seatManager.removeBuff(groupIndex, target.spriteId);
            if (facilityQueue.size() > 0) {
                facilityQueue.removeElementAt(0);
            }
            Vector customers = gameState.seatManager.getCreatures(groupIndex);
            int offset = 0;
            // Serves every customer in state 5 at this facility. One offset is shared across all
            // of them and their members, so the effects keep staggering through the whole batch.
            for (int i = 0; i < customers.size(); i++) {
                Creature customer = (Creature) customers.elementAt(i);
                if (customer.action == 5 && customer.currentSeat.spriteId == target.spriteId) {
                    customer.clearQueue();
                    // Two half waits bracket the effect, and flag 4 is set after the second one.
                    customer.queueAnimWait(phaseDelays[1] / 2);
                    customer.setFacilityPhase(customer.currentSeat.spriteId, 5);
                    int portion = customer.getPortion();
                    if (BitFlags.has(target.equipment.flags, 256)) {
                        portion = 1;
                    }
                    // The dish comes from the customer's last order, and members get the same dish
                    // id.
                    int[] order = (int[]) customer.orders.lastElement();
                    Dish dish = gameState.menuDishes[order[0]];
                    customer.addServeEffect(0, dish.itemId, customer.spriteId, customer.getFacing(), portion, customer.getEatTime(), offset, index);
                    offset += memberDelay;
                    customer.queueAnimWait(phaseDelays[1] / 2);
                    customer.setFlag(4);
                    if (MathUtil.randomIndex(2000) < eventChances[13]) {
                        queueEvent(13, MathUtil.randomIndex(textTable[13].length));
                    }
                    customer.resume();
                    if (customer.parent != null) {
                        for (int k = 0; k < customer.parent.partyMembers.length; k++) {
                            Creature member = customer.parent.partyMembers[k];
                            member.clearQueue();
                            member.queueAnimWait(phaseDelays[1] / 2);
                            int memberPortion = member.getPortion();
                            if (BitFlags.has(target.equipment.flags, 256)) {
                                memberPortion = 1;
                            }
                            member.addServeEffect(0, dish.itemId, member.spriteId, member.getFacing(), memberPortion, member.getEatTime(), offset, index);
                            offset += memberDelay;
                            member.queueAnimWait(phaseDelays[1] / 2);
                            member.setFlag(4);
                            if (MathUtil.randomIndex(2000) < eventChances[13]) {
                                member.queueEvent(13, MathUtil.randomIndex(textTable[13].length));
                            }
                        }
                    }
                }
            }
            queueWait(9, 0);
            refreshPose(false);
            if (facing == 0) {
                queueCharge(1);
            } else if (facing == 1) {
                queueCharge(3);
            }
            // Cooking time is extended by the total stagger so that it outlasts every serve
            // effect.
            delay(cookDelay + offset);
            queueWait(10, 0);
            emote();
            queueWait(0, 0);
            delay(afterCookDelay);
            reward(2);
            // With facilities still queued the creature cooks again from state 21. Otherwise it
            // goes back to state 17.
            if (facilityQueue.size() > 0) {
                queueWait(0, 0);
                setState(21);
            } else {
                setState(17);
            }
        } else if (action == 23) {
            if (isBusy()) {
                return true;
            }
            int index = (Integer) facilityQueue.elementAt(0);
            Combatant target = store.cells[index];
            if (target.equipment == null) {
                setState(17);
                return true;
            }
            // Needs facility state 7 and starts on the side the current user approached from.
            if (target.state != 7) {
                setState(17);
                return true;
            }
            Creature user = target.getUnit();
            int approach = user.facing;
            boolean found = false;
            // Makes up to two attempts and switches side after a routed spot fails.
            for (int i = 0; i < 2; i++) {
                GraphNode spot = user.currentSeat.groups[approach];
                if (spot.neighbors.size() != 0) {
                    found = BattleAi.tryMove(store, this, spot, GraphNode.ROUTE_DEFAULT);
                    if (found) {
                        gameState.seatManager.engage(store, this);
                        if (approach == 0) {
                            queueCharge(1);
                        } else if (approach == 1) {
                            queueCharge(3);
                        }
                        setFacilityPhase(index, 8);
                        setState(24);
                        targetSpot = spot;
                        facing = approach;
                        break;
                    }
                    approach = 1 - approach;
                }
            }
            // If no side works, the creature halts, returns to state 17 and resets the target.
            if (!found) {
                clearQueue();
                setState(17);
                target.setState(target.state);
                return true;
            }
            return true;
        } else if (action == 24) {
            if (isBusy()) {
                return true;
            }
            int index = (Integer) facilityQueue.elementAt(0);
            Combatant target = store.cells[index];
            if (target.equipment == null) {
                setState(17);
                return true;
            }
            // Uses the facility only while its state is 8, the mark set in state 23.
            if (target.state != 8) {
                setState(17);
                return true;
            }
            beginAction(target);
        } else if (action == 25) {
            if (isBusy()) {
                return true;
            }
            int index = (Integer) facilityQueue.elementAt(0);
            Combatant target = store.cells[index];
            if (target.equipment == null) {
                setState(17);
                return true;
            }
            if (target.state != 9) {
                setState(17);
                return true;
            }
            // After pause(100), sets mark 10, clears the route and pays reward 4.
            queueAnimWait(100);
            setFacilityPhase(target.spriteId, 10);
            clearRoute(this);
            reward(4);
            setState(17);
        } else if (action == 26) {
            // Assumes at least one clerk cashier and walks to the first one, then waits in state
            // 27.
            GraphNode clerkCashier = (GraphNode) store.nodesOfKind(GraphNode.KIND_CLERK_CASHIER, false).elementAt(0);
            clearQueue();
            queueWait(0, 0);
            BattleAi.tryMove(store, this, clerkCashier, GraphNode.ROUTE_DEFAULT);
            gameState.seatManager.engage(store, this);
            queueCharge(1);
            setState(27);
        } else if (action == 27) {
            delay(30);
            setState(17);
        } else if (action == 28) {
            // The sound plays only for the player's store, but the effect and reward happen for
            // every store.
            if (groupIndex == gameState.getActiveSlot()) {
                SoundPlayer.getInstance().playSoundEffect(8);
            }
            sendCommand(15, groupIndex, 12, RestaurantGame.iconFrame, position[0] + 28, position[1] - 13);
            queueAnimWait(7);
            queueWait(9, 0);
            refreshPose(false);
            queueWait(10, 0);
            emote();
            queueWait(0, 0);
            reward(3);
            setState(27);
        } else if (action == 30) {
            if (facilityQueue.size() > 0) {
                facilityQueue.removeAllElements();
            }
            // Resets the queue, then starts a performance chosen by variant.
            if (variant == 2) {
                queueTakeTurn(0);
            } else if (variant == 3) {
                queueTakeTurn(1);
            }
        } else if (action == 31) {
            Vector stageSpots = store.nodesOfKind(GraphNode.KIND_SERVICE, false);
            GraphNode start = null;
            GraphNode end = null;
            // 플래그 16: 시작 위치, 플래그 32: 도착 위치 (마지막으로 찾은 것 사용)
            for (int i = 0; i < stageSpots.size(); i++) {
                GraphNode spot = (GraphNode) stageSpots.elementAt(i);
                if (BitFlags.has(spot.flags, 16)) {
                    start = spot;
                } else if (BitFlags.has(spot.flags, 32)) {
                    end = spot;
                }
            }
            int index = (Integer) facilityQueue.elementAt(0);
            clearQueue();
            queueAnimWait(3);
            queueWait(0, 0);
            BattleAi.tryMove(store, this, start, GraphNode.ROUTE_DEFAULT);
            gameState.seatManager.engage(store, this);
            queueCharge(0);
            queueWait(9, 0);
            refreshPose(false);
            queueWait(0, 0);
            // The order's phase 4 marks the walk from start to end, and phase 5 marks completion.
            queueStep(index, 4);
            queueMove(end.data[GraphNode.IDX_ID], GraphNode.ROUTE_DEFAULT);
            queueCharge(1);
            queueWait(9, 0);
            refreshPose(false);
            queueWait(0, 0);
            if (MathUtil.randomIndex(2000) < eventChances[33]) {
                queueEvent(33, MathUtil.randomIndex(textTable[33].length));
            }
            reward(0);
            // Phase 5 and the return to state 30 happen only when the creature is not busy at this
            // point.
            if (isBusy()) {
                return true;
            }
            queueStep(index, 5);
            setState(30);
        } else if (action == 32) {
            Vector stageSpots = store.nodesOfKind(GraphNode.KIND_SERVICE, false);
            GraphNode stage = null;
            // 플래그 2048 을 가진 마지막 위치 사용
            for (int i = 0; i < stageSpots.size(); i++) {
                GraphNode spot = (GraphNode) stageSpots.elementAt(i);
                if (BitFlags.has(spot.flags, 2048)) {
                    stage = spot;
                }
            }
            int index = (Integer) facilityQueue.elementAt(0);
            clearQueue();
            queueAnimWait(3);
            queueWait(0, 0);
            BattleAi.tryMove(store, this, stage, GraphNode.ROUTE_DEFAULT);
            gameState.seatManager.engage(store, this);
            setEmotion(5);
            if (MathUtil.randomIndex(2000) < eventChances[32]) {
                queueEvent(32, MathUtil.randomIndex(textTable[32].length));
            }
            // Lowers status 4 by one when the performance begins.
            changeStatus(4, -1);
            queueCharge(2);
            queueWait(9, 0);
            queueAnimWait(10);
            queueStep(index, 2);
            // Action 38 carries 14, the store index, 5 and the current Stats.iconValue.
            enqueue(new int[]{38, 14, groupIndex, 5, RestaurantGame.iconValue});
            queueAnimWait(50);
            refreshPose(false);
            queueWait(0, 0);
            if (isBusy()) {
                return true;
            }
            // Phase 3 is set only when the creature is free. Otherwise the branch returns and the
            // state stays 32.
            queueStep(index, 3);
            setState(30);
        }
        return true;
    }

/*
 * Holds the per-creature animation and movement state and turns it into draw parameters.
 * layoutFrame picks an image, frame, direction and pixel offset for one pose, based on the pose
 * number, this creature's facing, flags and counters, and the shared static tables. Every result
 * is written into the reusable frameData array, which the caller reads by index after each call.
 * The small queue helpers and checkCollisions queue event arrays through enqueue.
 * checkCollisions also seats the creature through the static gameData's seat manager.
 */
    /**
     * Tick lengths of the four pose-11 sub-frames; their sum times 3 gives the full cycle length.
     */
    public static int[] idleFrames = {7, 5, 7, 5};



    /**
     * Indexed by heading (0 to 3) and a column. Column 1 maps facings 0 and 1 to direction 4 and
     * facings 2 and 3 to direction 5. A facing outside 0 to 3 throws here.
     *
     * Pairs of indices; the first members are distinct while the second repeat, pairing slots 0
     * and 1 with 4 and slots 2 and 3 with 5.
     */
    public static final int[][] pairTable = {{0, 4}, {1, 4}, {2, 5}, {3, 5}};

    public int idleTimer;



    /**
     * Queues a two-element event whose first element is the code 26 and whose second is the value.
     */
    private void queueWaitIncome(int value) {
        int[] event = new int[]{26, value};
        this.enqueue(event);
    }

    /**
     * Every target that accepts the move is engaged, so several can be seated in one pass. The
     * result is always true.
     */
    private boolean checkCollisions() {
        StageMap floorMap = GameState.getStageMaps()[this.groupIndex];
        // The second argument is a random index from MathUtil.randomIndex(2).
        Vector targets = gameState.seatManager.collectTargets(floorMap, MathUtil.randomIndex(2), side);

        for (int index = 0; index < targets.size(); ++index) {
            GraphNode target = (GraphNode) targets.elementAt(index);
            // On success the creature is engaged with the floorMap, its event-9 value is set to a
            // random number from randomIndex(30) + 30, and code 40 is queued.
            if (BattleAi.tryMove(floorMap, this, target, GraphNode.STATE_DONE)) {
                gameState.seatManager.engage(floorMap, this);
                this.queueAnimWait(MathUtil.randomIndex(30) + 30);
                this.enqueue(new int[]{40});
            }
        }

        return true;
    }

    /**
     * Same two-element form as queueWaitIncome, with code 27.
     */
    private void queueTakeTurn(int value) {
        int[] event = new int[]{27, value};
        this.enqueue(event);
    }

    /**
     * Same two-element form as queueWaitIncome, with code 37.
     */
    private void queueSetCounter(int value) {
        int[] event = new int[]{37, value};
        this.enqueue(event);
    }

    // Fills frameData with the draw parameters of the given pose; the result is 0 or 1 from the pose's order flag.
    public final int layoutFrame(int layer, int screenX, int screenY, int pose) {
        int baseX = 0;
        int baseY = 0;
        int image = 0;
        int frame = 0;
        int offsetX = 0;
        int offsetY = 0;
        int priority = 0;
        // The animation counter comes from childCount only when Bits reports flag 2 set on flags.
        // Otherwise it is 0, so every timed pose holds its first frame.
        int counter = this.childCount;
        if (!BitFlags.has(flags, 2)) {
            counter = 0;
        }
        // Stays 1 unless a pose clears it. The return value turns it into 0 for front or 1 for
        // behind.
        int front = 1;
        int direction;
        if (pose == 0) {
            int frameLength = walkFrameTicks;
            if (side == 1) {
                frameLength = altCellSize;
            }
            image = heading + 0;
            // Cycles through frames 0 to 3, each lasting frameLength ticks. For example, counter 9
            // with frameLength 4 gives 9 % 16 = 9, then 9 / 4 = 2.
            frame = counter % (frameLength * 4) / frameLength;
            baseX = baseOffsets[pose][0];
            baseY = baseOffsets[pose][1];
            priority = 4;
            direction = heading;
            offsetX = baseX + dropOffsets[pose][0];
            // Adds a one-pixel bob that alternates every frameLength ticks. Counter 9 with length
            // 4 gives 9 % 8 / 4 = 1.
            offsetY = dropOffsets[pose][1] + baseY + counter % (frameLength * 2) / frameLength;
            if (side == 1 && action == 21) {
                image = heading + 0;
            } else if (side == 1 && variant != 2) {
                int currentVariant = variant;
            }
        } else if (pose == 1) {
            image = 5;
            // Frames alternate between 2 and 3: every 6 ticks when flagB is 1, every 3 ticks when
            // it is 2, and every 12 ticks otherwise.
            if (flagB == 1) {
                frame = counter % 12 / 6 + 2;
            } else if (flagB == 2) {
                frame = counter % 6 / 3 + 2;
            } else {
                frame = counter % 24 / 12 + 2;
            }
            baseX = baseOffsets[pose][0];
            baseY = baseOffsets[pose][1];
            priority = 4;
            offsetX = baseX + dropOffsets[pose][0];
            offsetY = baseY + dropOffsets[pose][1];
            direction = 2;
            // The second frame uses its own direction and is nudged one pixel left; pose 2 mirrors
            // this with direction 6 and a nudge to the right.
            if (frame == 3) {
                direction = 7;
                offsetX--;
                offsetY += 0;
            }
        } else if (pose == 2) {
            image = 7;
            if (flagB == 1) {
                frame = counter % 12 / 6 + 2;
            } else if (flagB == 2) {
                frame = counter % 6 / 3 + 2;
            } else {
                frame = counter % 24 / 12 + 2;
            }
            baseX = baseOffsets[pose][0];
            baseY = baseOffsets[pose][1];
            priority = 4;
            offsetX = baseX + dropOffsets[pose][0];
            offsetY = baseY + dropOffsets[pose][1];
            direction = 0;
            if (frame == 3) {
                direction = 6;
                offsetX++;
                offsetY += 0;
            }
            // Pose 2 is drawn behind, so layoutFrame returns 1.
            front = 0;
        } else if (pose != 3 && pose != 4) {
            if (pose != 6 && pose != 7) {
                if (pose != 5 && pose != 8) {
                    if (pose == 9) {
                        image = variant == 1 ? heading + 31 : heading + 8;
                        // For a non-negative counter, the first two tests are always false, so
                        // phases 0 to 11 give frame 1 and phases 12 to 17 give frame 0. For
                        // example, counter 20 gives phase 2, which is frame 1.
                        int phase = counter % phaseDelays[2];
                        if (phase >= 0 && phase < phaseDelays[0] || phase < phaseDelays[0] || phase >= phaseDelays[1]) {
                            frame = 0;
                        } else {
                            frame = 1;
                        }
                        baseX = baseOffsets[pose][0];
                        baseY = baseOffsets[pose][1];
                        priority = 4;
                        direction = heading;
                        offsetX = baseX + dropOffsets[pose][0];
                        offsetY = dropOffsets[pose][1] + baseY;
                        // Frame 1 shifts the sprite by one pixel in a direction that depends on
                        // facing.
                        if (frame == 1) {
                            if (heading == 0) {
                                offsetX++;
                                offsetY++;
                                baseX += 0;
                            } else if (heading == 1) {
                                offsetX++;
                            } else if (heading == 2) {
                                offsetX--;
                            } else if (heading == 3) {
                                offsetX--;
                                offsetY++;
                                baseX += 0;
                            }
                        }
                        if (side == 1 && (variant == 2 || variant == 3)) {
                            priority = 4;
                        }
                    } else if (pose == 10) {
                        image = 12;
                        if (heading == 3) {
                            image = 13;
                        }
                        baseX = baseOffsets[pose][0];
                        baseY = baseOffsets[pose][1];
                        priority = 4;
                        offsetX = baseX + dropOffsets[pose][0];
                        offsetY = baseY + dropOffsets[pose][1];
                        // With the default longFrames values, every non-negative phase falls in
                        // the window, so column is 1 and direction becomes 4 or 5 from pairTable.
                        int phase = counter % longFrames[2];
                        int column = phase >= longFrames[0] && phase < longFrames[1] ? 1 : 0;
                        direction = pairTable[heading][column];
                        // Image 13, used for facing 3, is moved left and up from image 12's offset
                        // and drawn behind.
                        if (image == 12) {
                            offsetX += 3;
                            offsetY += 4;
                            frame = 1;
                        } else {
                            if (image == 13) {
                                offsetX -= 7;
                                offsetY += 2;
                                front = 0;
                            } else {
                                front = 1;
                            }
                            frame = 1;
                        }
                    } else if (pose == 11) {
                        image = 18;
                        // With the defaults, (7+5+7+5)*3 = 72 ticks. The first 36 ticks alternate
                        // frames 0 and 1, and the last 36 alternate frames 2 and 3, in slices of
                        // 72/6 = 12 ticks.
                        int cycle = (idleFrames[0] + idleFrames[1] + idleFrames[2] + idleFrames[3]) * 3;
                        int phase = counter % cycle;
                        // For example, counter 40 gives phase 40, which is in the second half.
                        // Then 40 % 12 = 4 < 7, so the frame is 2 and the direction is 2.
                        if (phase < cycle / 2) {
                            if (phase % (cycle / 6) < idleFrames[0]) {
                                frame = 0;
                            } else {
                                frame = 1;
                            }
                        } else if (phase % (cycle / 6) < idleFrames[2]) {
                            frame = 2;
                        } else {
                            frame = 3;
                        }
                        baseX = baseOffsets[pose][0];
                        baseY = baseOffsets[pose][1];
                        priority = 4;
                        offsetX = baseX + dropOffsets[pose][0];
                        offsetY = baseY + dropOffsets[pose][1];
                        direction = 1;
                        if (frame == 2 || frame == 3) {
                            direction = 2;
                        }
                    } else if (pose == 12) {
                        image = 6;
                        frame = 0;
                        baseX = baseOffsets[pose][0];
                        baseY = baseOffsets[pose][1];
                        priority = 4;
                        direction = 2;
                        offsetX = baseX + dropOffsets[pose][0];
                        offsetY = dropOffsets[pose][1] + baseY;
                    } else if (pose == 13) {
                        image = 21;
                        frame = heading;
                        baseX = baseOffsets[pose][0];
                        baseY = baseOffsets[pose][1];
                        priority = 4;
                        int facing = heading;
                        // During action 17, a nonzero bonusCounter rotates the facing. The +4
                        // keeps the sum positive for values down to -4; for example, facing 0 with
                        // bonusCounter -1 gives (0 - 1 + 4) % 4 = 3.
                        direction = bonusCounter != 0 && action == 17 ? (facing + bonusCounter + 4) % 4 : facing;
                        offsetX = baseX + dropOffsets[pose][0];
                        offsetY = dropOffsets[pose][1] + baseY;
                    } else if (pose == 14) {
                        image = 22;
                        frame = 0;
                        if (heading == 3) {
                            frame = 1;
                        }
                        baseX = baseOffsets[pose][0];
                        baseY = baseOffsets[pose][1];
                        priority = 4;
                        direction = heading;
                        offsetX = baseX + dropOffsets[pose][0];
                        offsetY = dropOffsets[pose][1] + baseY;
                        // Applies a one-shot turn to the pairTable direction, with a
                        // facing-specific nudge.
                        if (bonusCounter == 1 && action == 19) {
                            direction = pairTable[heading][1];
                            if (heading == 1) {
                                offsetX += 2;
                                offsetY += 2;
                            } else if (heading == 3) {
                                offsetX -= 4;
                                offsetY++;
                            }
                            // The reset means only the first layout after bonusCounter becomes 1
                            // shows the turn. Later calls fall back to plain heading.
                            bonusCounter = 0;
                        }
                    } else if (pose == 15) {
                        image = 20;
                        baseX = baseOffsets[pose][0];
                        baseY = baseOffsets[pose][1];
                        priority = 4;
                        // flagB values 3 to 6 select step tables 0 to 3 of Army.stepFrame. The
                        // step's parity picks frame 1 or 2 and adds a one-pixel vertical bob on
                        // top of the fixed shift.
                        if (flagB == 3) {
                            int step = StageMap.timeSlot(0, counter);
                            frame = step % 2 + 1;
                            offsetX = dropOffsets[pose][0] + baseX - 1;
                            int rowY = dropOffsets[pose][1] + baseY;
                            offsetY = step % 2 + rowY + 3;
                        } else if (flagB == 4) {
                            int step = StageMap.timeSlot(1, counter);
                            frame = step % 2 + 1;
                            offsetX = dropOffsets[pose][0] + baseX - 1;
                            int rowY = dropOffsets[pose][1] + baseY;
                            offsetY = step % 2 + rowY + 3;
                        } else if (flagB == 5) {
                            int step = StageMap.timeSlot(2, counter);
                            frame = step % 2 + 1;
                            offsetX = dropOffsets[pose][0] + baseX - 1;
                            int rowY = dropOffsets[pose][1] + baseY;
                            offsetY = step % 2 + rowY + 3;
                        } else if (flagB == 6) {
                            int step = StageMap.timeSlot(3, counter);
                            frame = step % 2 + 1;
                            offsetX = dropOffsets[pose][0] + baseX - 1;
                            int rowY = dropOffsets[pose][1] + baseY;
                            offsetY = step % 2 + rowY + 3;
                        } else if (flagB == 7) {
                            // For flagB 7 and 8, and for any other flagB, offsetX and offsetY are
                            // not set here and stay 0. Only flagB 7 and 8 animate, switching
                            // between frames 2 and 3 every 3 ticks.
                            frame = counter % 6 / 3 + 2;
                        } else if (flagB == 8) {
                            frame = counter % 6 / 3 + 2;
                        }
                        direction = 0;
                    } else if (pose == 16) {
                        image = 29;
                        baseX = baseOffsets[pose][0];
                        baseY = baseOffsets[pose][1];
                        priority = 4;
                        // Only flagB 7 animates this pose through step table 4. For other values,
                        // frame and offsets stay 0.
                        if (flagB == 7) {
                            frame = StageMap.timeSlot(4, counter) % 2;
                            offsetX = dropOffsets[pose][0] + baseX + 0;
                            offsetY = dropOffsets[pose][1] + baseY + 0;
                            if (frame == 1) {
                                offsetX--;
                                offsetY++;
                            }
                        }
                        direction = 2;
                    } else if (pose == 17) {
                        image = 26;
                        if (heading == 2) {
                            image = 27;
                        }
                        RestaurantGame game = RestaurantGame.getInstance();
                        int frameLength = 4;
                        // Levels 0 to 2 take their frame length from column 3 of levelParams. Any
                        // other level keeps 4, which gives frames 0 and 1 alternating every 4
                        // ticks.
                        if (game.level >= 0 && game.level <= 2) {
                            frameLength = RestaurantGame.levelParams[game.level][3];
                        }
                        frame = counter % (frameLength * 2) / frameLength;
                        baseX = baseOffsets[pose][0];
                        baseY = baseOffsets[pose][1];
                        priority = 4;
                        offsetX = baseX + dropOffsets[pose][0];
                        offsetY = baseY + dropOffsets[pose][1];
                        direction = heading;
                    } else if (pose == 18) {
                        image = variant == 1 ? 30 : 28;
                        baseX = baseOffsets[pose][0];
                        baseY = baseOffsets[pose][1];
                        priority = 4;
                        offsetX = baseX + dropOffsets[pose][0];
                        offsetY = baseY + dropOffsets[pose][1];
                        direction = 2;
                        frame = 0;
                    } else {
                        // Unknown poses leave image, base and priority at 0, and the sprite is
                        // reported as drawn in front.
                        offsetX = 0;
                        direction = 0;
                        frame = 0;
                        offsetY = 0;
                    }
                } else {
                    // The second pose of this pair, 8, uses frame 1, direction 0 and the behind
                    // order. Pose 5 is shifted one pixel right.
                    image = 19;
                    if (pose == 5) {
                        frame = 0;
                    } else {
                        frame = 0;
                    }
                    if (pose == 8) {
                        frame = 1;
                    }
                    baseX = baseOffsets[pose][0];
                    baseY = baseOffsets[pose][1];
                    priority = 4;
                    direction = 2;
                    if (pose == 8) {
                        direction = 0;
                    }
                    offsetX = baseX + dropOffsets[pose][0];
                    offsetY = dropOffsets[pose][1] + baseY;
                    if (pose == 8) {
                        front = 0;
                    }
                    if (pose == 5) {
                        offsetX++;
                    }
                }
            } else {
                // Both poses of this pair are drawn behind. Only pose 6 uses the creature's facing
                // as its direction.
                image = 7;
                if (pose == 6) {
                    frame = 0;
                } else {
                    frame = 0;
                }
                if (pose == 7) {
                    frame = 1;
                }
                baseX = baseOffsets[pose][0];
                baseY = baseOffsets[pose][1];
                priority = 4;
                direction = 0;
                if (pose == 6) {
                    direction = heading;
                }
                offsetX = baseX + dropOffsets[pose][0];
                offsetY = dropOffsets[pose][1] + baseY;
                front = 0;
            }
        } else {
            // Pose 3 follows the facing and gets a one-pixel right shift when heading is 1. Pose 4
            // is fixed at direction 2 with frame 1.
            image = 5;
            if (pose == 3) {
                frame = 0;
            } else {
                frame = 0;
            }
            if (pose == 4) {
                frame = 1;
            }
            baseX = baseOffsets[pose][0];
            baseY = baseOffsets[pose][1];
            priority = 4;
            direction = 2;
            if (pose == 3) {
                direction = heading;
            }
            offsetX = baseX + dropOffsets[pose][0];
            offsetY = dropOffsets[pose][1] + baseY;
            if (pose == 3 && heading == 1) {
                offsetX++;
            }
        }

        // The index order here is the contract with callers that read frameData, so changing it
        // means changing every reader.
        this.frameData[0] = offsetX;
        this.frameData[1] = offsetY;
        this.frameData[2] = priority;
        this.frameData[3] = screenX;
        this.frameData[4] = direction;
        this.frameData[5] = baseX;
        this.frameData[6] = baseY;
        this.frameData[7] = image;
        this.frameData[8] = screenY;
        this.frameData[9] = frame;
        this.frameData[10] = layer;
        // A return of 1 means the pose was marked behind, as in poses 2, 6, 7, 8 and the facing-3
        // variant of pose 10.
        return front != 0 ? 0 : 1;
    }

/*
 * Holds one board actor's placement, animation counters, state flags, queues and links to seats,
 * walkers and graph nodes, and turns that state into draw commands each paint pass. init (or
 * activate) resets the actor for a group and side, attackAt queues a burst effect and starts a
 * cooldown, and paint projects the world position to the screen and queues the body sprite plus
 * overlays chosen by side, flags, action codes and childCount. writeState and readState save and
 * load every field in one fixed order. After loading, linkReferences must run to turn the saved
 * indices back into object references. gameData and restaurantGame are static, so every actor shares
 * them.
 */
/*
 * An actor placed on the isometric board. Stores its world and screen
 * positions, state flags, queues, sprite selection and references to
 * board objects, and can save and load that state.
 */
    public int itemRef;

    /** Queues the actor's sprite and overlays for drawing on the given layer. */
    public final void paint(int layer) {
        // Flag bit 1 hides the actor, so nothing is projected or queued.
        if (BitFlags.has(flags, 1)) return;

        // Writes the screen coordinates into position, which the later steps read.
        IsoCamera.projectWithOffset(worldPosition, position);
        // Culls against the view: the test box is 16 wide and 28 tall, centred on x and rising
        // from the foot point. For example, a foot at (100, 200) tests the rectangle from (92,
        // 172).
        if (!MathUtil.overlaps(position[0] - 8, position[1] - 28, 16, 28,
                            GameForm.originX, GameForm.topBarHeight, GameForm.viewWidth, GameForm.viewHeight, false)) {
            return;
        }

        int tilePalette = 1;
        int cellX = position[0];
        int cellY = position[1];
        // The one-pixel drop keeps the sprite's depth key just below the foot, and yShift is
        // cleared next so it affects a single pass only.
        int drawY = cellY + 1 + yShift;
        yShift = 0;

        if (side == 1) {
            tilePalette = 2;
        }

        // Inside a walker whose target actor has another frame, that actor's flags decide the flip.
        int effectiveFlags = parent != null && parent.partyLeader.frame != this.frame ? parent.partyLeader.flags : flags;
        // With bit 32 set, an unlocked viewport flips unless bit 1 of the group's modeFlags is
        // set, and a locked viewport never flips. Without bit 32, the sprite flips whenever the
        // viewport is not reversed.
        boolean flip;
        if (BitFlags.has(effectiveFlags, 32)) {
            // (The draw list takes it as "lit" (drawLayers): lit by day, or while the floor's
            // lights are on, StageMap flag 1.)
            if (!gameState.viewport.isActive()) {
                flip = BitFlags.has(GameState.getStageMaps()[groupIndex].flags, 1);
            } else {
                flip = true;
            }
        } else {
            flip = gameState.viewport.isActive();
        }

        // The result becomes the palette argument of the base sprite and of most overlays below.
        int paletteIndex = computeDamage(actionCode);
        gameState.queueDrawCommand(tilePalette, layer, drawY, 0, 0, 0, cellX, cellY, flip, paletteIndex);

        if (side == 0) {
            if (BitFlags.has(flags, 8)) {
                // When flag 8 is set, currentSeat is read without a null check, so it must be
                // present.
                int seatIndex = getSeatIndex();
                // Flag 0x100 on the equipment forces table group 1.
                Combatant seat = currentSeat;
                int dir = getFacing();
                if (seat.equipment != null) {
                    {
                        // The table lookup returns a Y offset for the seat index. Only directions
                        // 0 and 1 queue an effect, matching the two rows of headOffsets. For
                        // example, with direction 0 and the cell at (100, 200), the effect goes at
                        // (91, 183).
                        int sideIndex = computeSeatSlot();
                        int group = BitFlags.has(seat.equipment.flags, 0x100) ? 1 : sideIndex;
                        int yOffset = Combatant.getCounterFrames(1, dir, seat.position[5])[group][seatIndex][0];
                        if (dir == 0) {
                            gameState.queueDrawCommand(13, frame, drawY + yOffset,
                                0, 0, 1, cellX + headOffsets[dir][0], cellY + headOffsets[dir][1], false, 0);
                        } else if (dir == 1) {
                            gameState.queueDrawCommand(13, frame, drawY + yOffset,
                                0, 0, 0, cellX + headOffsets[dir][0], cellY + headOffsets[dir][1], false, 0);
                        }
                    }
                }
            }
            // Blink overlay, flag 0x800.
            if (blinkTimer > 0 && BitFlags.has(flags, 2048)) {
                // Steps through 0, 1 and 2, changing every 4 frames; childCount 17 gives 17 % 12 =
                // 5, and 5 / 4 = 1.
                int animFrame = childCount % 12 / 4;
                gameState.queueDrawCommand(6, frame, drawY - 1, 38, 24, animFrame, cellX + frameData[0], cellY + frameData[6], false, 0);
            }
        } else if (side == 1) {
            if (BitFlags.has(flags, 256)
                    || BitFlags.has(flags, 512)
                    || BitFlags.has(flags, 1024)) {
                // Bit 512 wins over 1024, and both win over 256. Under 256 alone, one argList
                // entry gives sprite 0, and n entries otherwise give sprite n + 2, so 3 entries
                // give sprite 5.
                int sprite = 0;
                if (BitFlags.has(flags, 512)) {
                    sprite = 1;
                } else if (BitFlags.has(flags, 1024)) {
                    sprite = 2;
                } else if (BitFlags.has(flags, 256)) {
                    int size = facilityQueue.size();
                    if (size == 1) {
                        sprite = 0;
                    } else {
                        size -= 2;
                        sprite = size + 4;
                    }
                }
                // With altCellSize 4, the bob is 0 for childCount % 8 from 0 to 3 and 1 from 4 to
                // 7. It is dropped when bit 2 is clear or actionCode is 13.
                int bob = childCount % (altCellSize * 2) / altCellSize;
                int bobOffset = BitFlags.has(flags, 2) && actionCode != 13 ? bob : 0;
                // Facing 3 puts the overlay one unit behind the body in draw order; other facings
                // put it one unit in front.
                int yDelta = heading == 3 ? -1 : 1;
                gameState.queueDrawCommand(13, frame, drawY + yDelta, 20, 2, sprite,
                    cellX + bodyOffsets[heading][0], bobOffset + cellY + bodyOffsets[heading][1], false, paletteIndex);
            } else {
                if (action == 19) {
                    {
                        // Draws the action 19 overlay only when flag bit 128 is set. The facing
                        // picks the sprite, and facings 0 and 3 sort it behind the body.
                        if (BitFlags.has(flags, 128)) {
                            int yDelta = heading == 0 || heading == 3 ? -1 : 1;
                            gameState.queueDrawCommand(2 + 11, frame, drawY + yDelta,
                                21, 7, heading, cellX, cellY, false, 1);
                        }
                    }
                } else if (action == 22 && actionCode == 9
                           && childCount >= phaseDelays[0] && childCount < phaseDelays[1]) {
                    // Drawn only while childCount is in the half-open window from phaseDelays[0]
                    // to phaseDelays[1], which is frames 0 to 11 with the defaults. Facings 0 and
                    // 3 sort behind the body, the others in front.
                    int yDelta = heading == 0 || heading == 3 ? -4 : 11;
                    gameState.queueDrawCommand(2 + 11, frame, drawY + yDelta,
                        20, 2, 0, cellX + handOffsets[heading][0], cellY + handOffsets[heading][1], false, paletteIndex);
                } else if (action == 20 && actionCode == 9
                           && childCount >= phaseDelays[0] && childCount < phaseDelays[1]) {
                    {
                        // Same window and offsets as action 22, but with sprite 2 instead of 0.
                        int yDelta = heading == 0 || heading == 3 ? -4 : 11;
                        gameState.queueDrawCommand(2 + 11, frame, drawY + yDelta,
                            20, 2, 2, cellX + handOffsets[heading][0], cellY + handOffsets[heading][1], false, paletteIndex);
                    }
                } else if (actionCode == 15) {
                    if (flagB == 3) {
                        // The odd or even slot picks the staff sprite and a one-pixel bob. Slots 4
                        // to 7 add two more sprites, the second lifted by the per-slot offset:
                        // slot 5 raises it 8 pixels.
                        int slot = StageMap.timeSlot(0, childCount);
                        int bobOffset = slot % 2;
                        gameState.queueDrawCommand(2 + 4, frame, drawY + staffOffsets[2],
                            57, 44, (slot % 2) + 1, cellX + staffOffsets[0], cellY + staffOffsets[1] + bobOffset, false, paletteIndex);
                        if (slot >= 4 && slot <= 7) {
                            gameState.queueDrawCommand(2 + 4, frame, drawY + staffOffsets[2],
                                57, 44, 4, cellX + staffOffsets[0] + 7, cellY + staffOffsets[1] + 2 + bobOffset, false, paletteIndex);
                            int offset = 0;
                            switch (slot) {
                                case 4: offset = -4; break;
                                case 5: offset = -8; break;
                                case 6: offset = -6; break;
                                case 7: offset = -2; break;
                            }
                            gameState.queueDrawCommand(2 + 4, frame, drawY + staffOffsets[2],
                                57, 44, 3, cellX + staffOffsets[0] + 7, cellY + staffOffsets[1] + 2 + offset, false, paletteIndex);
                        }
                        // Tier cycles over 22 frames; tier 3 draws nothing.
                        int tier;
                        // childCount 30 gives 30 % 22 = 8, which is tier 1; its orb then sits at
                        // cellY - 20 - 4 + 2 = cellY - 22.
                        if (childCount % 22 < 6) {
                            tier = 0;
                        } else if (childCount % 22 < 12) {
                            tier = 1;
                        } else if (childCount % 22 < 16) {
                            tier = 2;
                        } else {
                             tier = 3;
                        }
                        if (tier >= 0 && tier <= 2) {
                            gameState.queueDrawCommand(2 + 4, frame, drawY + orbOffsets[2] - 3,
                                61, 48, tier,
                                cellX + staffOffsets[0] + 10, staffOffsets[1] + cellY + -4 * tier + -9 + 11, false, paletteIndex);
                        }
                    } else if (flagB == 4) {
                        // The orb sprite alternates between 2 and 3. Slots 0 to 2 also draw a
                        // sprite that rises 4 pixels per slot.
                        int slot = StageMap.timeSlot(1, childCount);
                        gameState.queueDrawCommand(2 + 4, frame, drawY + orbOffsets[2],
                            58, 45, (slot % 2) + 2, cellX + orbOffsets[0], cellY + orbOffsets[1], false, paletteIndex);
                        if (slot >= 0 && slot <= 2) {
                            gameState.queueDrawCommand(2 + 4, frame, drawY + orbOffsets[2] - 3,
                                61, 48, slot,
                                cellX + orbOffsets[0], orbOffsets[1] + cellY + -4 * slot + -9, false, paletteIndex);
                        }
                    } else if (flagB == 5) {
                        // Flags 5 and 6 each alternate between two frames of their own sprite set
                        // at their own offsets.
                        int slot = StageMap.timeSlot(2, childCount);
                        gameState.queueDrawCommand(2 + 4, frame, drawY + sideOffsets[2],
                            59, 46, slot % 2, cellX + sideOffsets[0], cellY + sideOffsets[1], false, paletteIndex);
                    } else if (flagB == 6) {
                        int slot = StageMap.timeSlot(3, childCount);
                        gameState.queueDrawCommand(2 + 4, frame, drawY + fallbackOffsets[2],
                            60, 47, slot % 2, cellX + fallbackOffsets[0], cellY + fallbackOffsets[1], false, paletteIndex);
                    }
                } else if (actionCode == 16 && flagB == 7) {
                    // The hundreds digit of childCount is the crest sprite, but slots 6 and 7
                    // force sprite 4. For example, childCount 250 gives phase 2, with the slot
                    // taken from 50.
                    int slot = StageMap.timeSlot(4, childCount % 100);
                    int phase = childCount / 100;
                    int tierValue = (slot == 6 || slot == 7) ? 4 : phase;
                    gameState.queueDrawCommand(2 + 4, frame, drawY + crestOffsets[2],
                        63, 50, tierValue, cellX + crestOffsets[0] + -10, cellY + crestOffsets[1] + -6, false, paletteIndex);
                }
            }
        }
    }


    /**
     * Passes side 0, variant 0 and formation -1, so init picks the formation with pickTarget and
     * rolls baseStat and itemRef.
     */
    public final void setup(int frame, int groupIndex) {
        init(frame, groupIndex, 0, 0, -1);
    }

    /**
     * Does nothing while any related actor is cooling down. With a parent walker, that means its
     * target or any node on its path. Without one, it means this actor. An index past the end of
     * the kind's frame list is clamped to the last entry. The chosen frame, from the high-res or
     * low-res list, is looked up in table 71, and entry 4 of the result is passed to the burst
     * effect. Afterwards the cooldown is set to 40 and flagged active.
     */
    public final void attackAt(int slot, int kind, int index) {
        if (parent != null) {
            if (parent.partyLeader.cooldownActive) {
                return;
            }
            for (int j = 0; j < parent.partyMembers.length; j++) {
                if (parent.partyMembers[j].cooldownActive) {
                    return;
                }
            }
        } else if (cooldownActive) {
            return;
        }
        int value;
        if (ScreenUtil.isHighRes()) {
            if(index >= highResBurstFrames[kind].length){
                index = highResBurstFrames[kind].length - 1;
            }
            value = gameState.boardScreen.frames[71].width(highResBurstFrames[kind][index]);
        } else {
            if(index >= lowResBurstFrames[kind].length){
                index = lowResBurstFrames[kind].length - 1;
            }
            value = gameState.boardScreen.frames[71].width(lowResBurstFrames[kind][index]);
        }
        // Kind 5 uses a lower height.
        int yPos = kind == 5 ? 12 : 40;
        gameState.addBurstEffect(groupIndex, slot, yPos, side, kind, index, value, frame);
        cooldown = 40;
        cooldownActive = true;
    }

    /** Resets the actor for the given frame, group and side. */
    public final void init(int frame, int groupIndex, int side, int variant, int formation) {
        // Refreshed here from the registry, so the static reference always matches the current
        // instance.
        restaurantGame = RestaurantGame.getInstance();
        StoreState battle = restaurantGame.restaurants[groupIndex];

        // Only side 0 resolves a formation of -1, and it must end up a valid index into
        // gameData.guestTypes. Other sides keep -1.
        if (formation == -1 && side == 0) {
            formation = pickTarget(battle);
        }

        this.targetId = -1;
        this.frame = frame;
        // The unit number is the creature's id too: the lines, the saves and the events find it by id.
        this.id = frame;
        this.groupIndex = groupIndex;
        this.side = side;
        this.variant = variant;
        this.formation = formation;

        moveCount = 0;
        // Side 0 picks random values from the job's lists.
        if (side == 0) {
            // Each call rolls fresh values from the job's cost and gain lists. Other sides keep
            // whatever baseStat and itemRef held before.
            BuildingData building = gameState.guestTypes[formation];
            baseStat = building.costs[MathUtil.randomIndex(building.costs.length)];
            itemRef = building.gains[MathUtil.randomIndex(building.gains.length)];
        }

        actionCount3 = 0;
        if(orders.size() > 0){
            orders.removeAllElements();
        }
        for (int i = 0; i < cooldownTimers.length; i++) {
            cooldownTimers[i] = 0;
        }
        // Takes its starting value from entry 2 of the runtime data.
        actionCount = gameState.progress.values[2];
    }

    /** Queues a command with code 38 and the given parameters. */
    public final void sendCommand(int code, int p1, int p2, int p3, int p4, int p5) {
        // Builds a seven-element array, with 38 first, then the code and the five parameters.
        enqueue(new int[]{38, code, p1, p2, p3, p4, p5});
    }

    /** Loads the actor's saved state. */
    public final void readState(InputStream stream) throws IOException {
        // Must read the fields in exactly the order and widths that writeState writes them. The
        // loaded entries are appended to queuedCommands, orders and argList, so those should be
        // empty before the call.
        frame = DataIo.readShort(stream);
        id = frame;
        groupIndex = DataIo.readShort(stream);
        childCount = DataIo.readInt(stream);
        flashTicks = DataIo.readInt(stream);
        heading = DataIo.readShort(stream);
        actionCode = DataIo.readShort(stream);
        flagB = DataIo.readShort(stream);
        formation = DataIo.readShort(stream);
        targetId = DataIo.readShort(stream);
        baseStat = DataIo.readShort(stream);
        itemRef = DataIo.readShort(stream);
        int count = DataIo.readInt(stream);
        for (int i = 0; i < count; i++) {
            int len = DataIo.readInt(stream);
            int[] values = new int[len];
            for (int j = 0; j < len; j++) {
                values[j] = DataIo.readInt(stream);
            }
            queuedCommands.addElement(values);
        }
        // These replace the existing Vector3 objects rather than filling them.
        worldPosition = DataIo.readVector(stream);
        stepStart = DataIo.readVector(stream);
        targetPos  = DataIo.readVector(stream);
        // The parent, seat and target links are only indices at this point; they stay unresolved
        // until linkReferences runs.
        parentIndex = DataIo.readInt(stream);
        facingOffset = DataIo.readInt(stream);
        // A diner's plate keeps its slot of the table: its place in the party.
        spriteId = facingOffset;
        prevIndex  = DataIo.readInt(stream);
        nextIndex  = DataIo.readInt(stream);
        cachedIndex = DataIo.readInt(stream);
        flags = DataIo.readInt(stream);

        action     = DataIo.readShort(stream);
        cooldown2  = DataIo.readShort(stream);
        animTick     = DataIo.readShort(stream);
        moveCount = DataIo.readShort(stream);
        blinkTimer   = DataIo.readShort(stream);
        actionCount3    = DataIo.readInt(stream);
        short count5 = DataIo.readShort(stream);
        for (int i = 0; i < count5; i++) {
            orders.addElement(new int[]{DataIo.readShort(stream), DataIo.readShort(stream)});
        }
        // flagB appears a second time in the stream, and this later value is the one kept.
        flagB = DataIo.readShort(stream);
        side     = DataIo.readShort(stream);
        variant = DataIo.readShort(stream);
        savedSeatIndex   = DataIo.readShort(stream);
        savedTargetId   = DataIo.readShort(stream);
        facing = DataIo.readShort(stream);
        tableSide     = DataIo.readShort(stream);
        short holderCount = DataIo.readShort(stream);
        for (int i = 0; i < holderCount; i++) {
            facilityQueue.addElement(new Integer(DataIo.readShort(stream)));
        }
        delayTicks   = DataIo.readShort(stream);
        damageRoll   = DataIo.readInt(stream);
        damageBase   = DataIo.readInt(stream);
        actionCount  = DataIo.readInt(stream);

        // cell is recomputed from the loaded world position here, not stored in the stream.
        IsoCamera.worldToScreen(worldPosition, cell);
    }

    /** Saves the actor's state. */
    public final void writeState(OutputStream stream) throws IOException {
        // Values written as shorts keep only their low 16 bits, so anything outside -32768 to
        // 32767 loads back changed.
        DataIo.writeShort(stream, (short) frame);
        DataIo.writeShort(stream, (short) groupIndex);
        DataIo.writeInt(stream, childCount);
        DataIo.writeInt(stream, flashTicks);
        DataIo.writeShort(stream, (short) heading);
        DataIo.writeShort(stream, (short) actionCode);
        DataIo.writeShort(stream, (short) flagB);
        DataIo.writeShort(stream, (short) formation);
        DataIo.writeShort(stream, (short) targetId);
        DataIo.writeShort(stream, (short) baseStat);
        DataIo.writeShort(stream, (short) itemRef);
        DataIo.writeInt(stream, queuedCommands.size());
        for (int i = 0; i < queuedCommands.size(); i++) {
            int[] values = (int[]) queuedCommands.elementAt(i);
            DataIo.writeInt(stream, values.length);
            for (int j = 0; j < values.length; j++) {
                DataIo.writeInt(stream, values[j]);
            }
        }
        DataIo.writeVector(stream, worldPosition);
        DataIo.writeVector(stream, stepStart);
        DataIo.writeVector(stream, targetPos);
        // The parent is stored as its position in the group's seat list, or -1 when absent or not
        // found.
        if (parent == null) {
            DataIo.writeInt(stream, -1);
        } else {
            DataIo.writeInt(stream, gameState.seatManager.getGroups(groupIndex).indexOf(parent));
        }
        DataIo.writeInt(stream, facingOffset);
        if (lastTarget == null) {
            DataIo.writeInt(stream, -1);
        } else {
            DataIo.writeInt(stream, lastTarget.data[GraphNode.IDX_ID]);
        }
        if (currentTarget == null) {
            DataIo.writeInt(stream, -1);
        } else {
            DataIo.writeInt(stream, currentTarget.data[GraphNode.IDX_ID]);
        }
        DataIo.writeInt(stream, cachedIndex);
        DataIo.writeInt(stream, flags);

        DataIo.writeShort(stream, (short) action);
        DataIo.writeShort(stream, (short) cooldown2);
        DataIo.writeShort(stream, (short) animTick);
        DataIo.writeShort(stream, (short) moveCount);
        DataIo.writeShort(stream, (short) blinkTimer);
        DataIo.writeInt(stream, actionCount3);
        DataIo.writeShort(stream, (short) orders.size());
        for (int i = 0; i < orders.size(); i++) {
            int[] pair = (int[]) orders.elementAt(i);
            DataIo.writeShort(stream, (short) pair[0]);
            DataIo.writeShort(stream, (short) pair[1]);
        }
        DataIo.writeShort(stream, (short) flagB);
        DataIo.writeShort(stream, (short) side);
        DataIo.writeShort(stream, (short) variant);
        // The seat is stored by spriteId, which linkReferences later uses as an index into
        // stageMap.cells.
        if (currentSeat == null) {
            DataIo.writeShort(stream, (short) -1);
        } else {
            DataIo.writeShort(stream, (short) currentSeat.spriteId);
        }
        if (target == null) {
            DataIo.writeShort(stream, (short) -1);
        } else {
            DataIo.writeShort(stream, (short) target.data[GraphNode.IDX_ID]);
        }
        DataIo.writeShort(stream, (short) facing);
        DataIo.writeShort(stream, (short) tableSide);
        DataIo.writeShort(stream, (short) facilityQueue.size());
        for (int i = 0; i < facilityQueue.size(); i++) {
            DataIo.writeShort(stream, (short) ((Integer) facilityQueue.elementAt(i)).intValue());
        }
        DataIo.writeShort(stream, (short) delayTicks);
        DataIo.writeInt(stream, damageRoll);
        DataIo.writeInt(stream, damageBase);
        DataIo.writeInt(stream, actionCount);
    }

    /** Resolves saved indices into references against the given walkers and stage map. */
    public final void linkReferences(Vector vector, StageMap stageMap) {
        // An empty vector clears parent even when an index was saved. Otherwise parentIndex must
        // be within the vector's bounds.
        restaurantGame = RestaurantGame.getInstance();
        if (vector.size() == 0) {
            parent = null;
        } else if (parentIndex == -1) {
            parent = null;
        } else {
            parent = (Walker) vector.elementAt(parentIndex);
        }

        if (prevIndex == -1) {
            lastTarget = null;
        } else {
            lastTarget = stageMap.nodeById(prevIndex);
        }

        if (nextIndex == -1) {
            currentTarget = null;
        } else {
            currentTarget = stageMap.nodeById(nextIndex);
        }

        if (savedSeatIndex == -1) {
            currentSeat = null;
        } else {
            currentSeat = stageMap.cells[savedSeatIndex];
        }

        if (savedTargetId == -1) {
            target = null;
        } else {
            target = stageMap.nodeById(savedTargetId);
        }
    }

    /**
     * Delegates to the five-argument overload with false as the last argument.
     */
    public final void draw(Canvas canvas, int x, int y, int layer) {
        draw(canvas, x, y, layer, false);
    }

/*
 * Models one character on the restaurant map, used both for customers (clientFacing 0) and for
 * staff tied to a cook (clientFacing 1). draw layers its sprite parts, fades it in over its first
 * frames and shows a gauge above a hovered customer. update runs once per frame: it runs queued
 * commands first, then sends customers away from seats that can no longer serve them, places
 * waiting creatures along their group's line, plays timed idle behaviour, grows the cook's
 * experience, rolls random speech and refreshes the screen position. Commands are int arrays whose
 * first element is the command number, appended through enqueue by the small queue helpers. The
 * static gameState and restaurantGame are read by both draw and update, so they must be set before
 * either runs.
 */
/*
 * A character on the map: drawing, per-frame behaviour and queued commands.
 */
	public static float defenseNum = 50.0F;
	public static int phaseDelay = 18;
	public static int defaultHeight = 45;

	/**
	 * Not read: a clerk's index into gameState.cooks is formation.
	 */
	public int master;
	public int hunger;
	/**
	 * Read by draw to choose the icon column (15 gives column 0, 16 gives column 2, anything else
	 * avoidLastFacing) and reset to 0 when a customer is sent away.
	 */
	private int pendingAction;
	public int stress;
	public int updateTicks;
	/**
	 * True while a highlight from startEffect is showing; poisoned then counts its remaining
	 * frames down in update, and no new speech or effect starts until it reaches 0.
	 */
	public boolean highlightShowing;
	public int statPenalty;
	public int avoidLastFacing;
	public int styleIndex;
	public int paletteIndex;
	/**
	 * Used as a per-action frame counter: it counts up for actions 4 and 19, and wraps at 120 for
	 * action 17.
	 */
	public int requestedFacing;
	public int actionCooldown;
	public int poisoned;
	public int value;
	public int gaugeValue;
	public Vector selectionToggle = new Vector();
	/**
	 * Screen position recomputed from tempPos every update; actionBaseX holds the previous one so
	 * movement can be detected.
	 */
	public int[] screenPos = new int[2];
	public int[] tempCell = new int[2];
	public int[] actionBaseX = new int[2];
	/**
	 * Layout: 0 to 4 are x offset, y offset, frame, image and sub-frame of the upper part; 5 to 9
	 * the same for the lower part; 10 is an icon image index, or -1 for none.
	 */
	public int[] spriteParts = new int[11];
	/**
	 * Frames left before action 17 rolls a new wander step; set to randomIndex(10) + 6 after a
	 * step is taken.
	 */
	public int availableValue;
	/**
	 * Frame counter bumped each update; draw fades the creature in while it is below 15.
	 */
	public int queueStartIdx;
	/**
	 * The x positions of these two tables bound the stretch of line that makes a waiting creature
	 * leave its group in update.
	 */
	public GraphNode selectionLimit;
	public GraphNode selectionMode;

	/**
	 * Draws this creature at the given position, fading it in during its first frames when asked.
	 * Layer 0 draws the lower sprite part before the upper one, layer 1 the other way round. While the
	 * cursor is over a customer, a gauge with its value is drawn above the head.
	 */
	public final void draw(Canvas canvas, int x, int y, int layer, boolean fadeIn) {
		// Alpha grows linearly with the frame count, e.g. queueStartIdx 5 gives 5 * 255 / 15 = 85;
		// the blend mode is restored at the end of draw only under the same condition.
		if (fadeIn && queueStartIdx < 15) {
			int alpha = MathUtil.interpolateClampedInt(queueStartIdx, 0, 15, 0, 255, true);
			canvas.setBlend(1, alpha, 255 - alpha);
		}
		tempCell[0] = x;
		tempCell[1] = y;
		// Lower frame 20 gets an extra pass from bodySprites before either layer order, whatever
		// the facing.
		if (spriteParts[7] == 20) {
			GameState.drawSprite(canvas, x + spriteParts[5], y + spriteParts[6],
					gameState.bodySprites.frames[spriteParts[7]], gameState.bodySprites.images[spriteParts[8]], 0);
		}
		if (layer == 0) {
			if (side == 0) {
				GameState.drawSprite(canvas, x + spriteParts[5], y + spriteParts[6],
						gameState.bodySprites.frames[spriteParts[7]], gameState.spriteSheet10.images[spriteParts[8]],
						spriteParts[9]);
			} else {
				GameState.drawSprite(canvas, x + spriteParts[5], y + spriteParts[6],
						gameState.bodySprites.frames[spriteParts[7]], gameState.bodySprites.images[spriteParts[8]],
						spriteParts[9]);
			}
			GameState.drawSprite(canvas, x + spriteParts[0], spriteParts[1] + (y - 12),
					gameState.bodySprites.frames[spriteParts[2]], gameState.bodySprites.images[spriteParts[3]],
					spriteParts[4]);
		} else if (layer == 1) {
			GameState.drawSprite(canvas, x + spriteParts[0], spriteParts[1] + (y - 12),
					gameState.bodySprites.frames[spriteParts[2]], gameState.bodySprites.images[spriteParts[3]],
					spriteParts[4]);
			if (side == 0) {
				GameState.drawSprite(canvas, x + spriteParts[5], y + spriteParts[6],
						gameState.bodySprites.frames[spriteParts[7]], gameState.spriteSheet10.images[spriteParts[8]],
						spriteParts[9]);
			} else {
				GameState.drawSprite(canvas, x + spriteParts[5], y + spriteParts[6],
						gameState.bodySprites.frames[spriteParts[7]], gameState.bodySprites.images[spriteParts[8]],
						spriteParts[9]);
			}
		}
		// The icon is a 16-pixel-wide column of the image, placed above the upper part by the
		// image's own height.
		if (spriteParts[10] != -1) {
			int column = avoidLastFacing;
			int current = this.pendingAction;
			if (current == 15) {
				column = 0;
			} else if (current == 16) {
				column = 2;
			}
			Image image = gameState.bodySprites.images[spriteParts[10]];
			int height = image.getHeight();
			canvas.drawRegion(image, spriteParts[0] + x - 8, spriteParts[6] + y - 21 + spriteParts[1] - height,
					column * 16, 0, 16, height);
		}
		// The gauge is shown only for a customer with a target, in scene mode 2, when the cursor
		// box meets the 48 by 25 area just above the feet.
		// (The cursor is the finger on the screen, the scene mode the type of the screen on top: 2
		// the game screen.)
		int[] pointer = uiManager.getPointer();
		if (targetId != -1
				&& pointer != null && MathUtil.overlaps(x - 24, y - 25, 48, 25, pointer[0], pointer[1], 1, 1, false)
				&& InputState.getInstance().current().getType() == 2 && side == 0) {
			int gaugeY = y - RestaurantGame.headOffset;
			GameState.drawSprite(canvas, x, gaugeY, gameState.uiSprites.frames[42], gameState.uiSprites.images[53], 0);
			if (restaurantGame.displayMode != 3) {
				int frame = this.gaugeValue >= 80 ? 3 : 5;
				GameState.drawSprite(canvas, x - 20, gaugeY - 23, gameState.uiSprites.frames[42],
						gameState.uiSprites.images[53], frame);
				// Four faces by value band, e.g. 65 is below 80 but at least 60, giving face 1.
				int face = this.gaugeValue >= 80 ? 0 : this.gaugeValue >= 60 ? 1 : this.gaugeValue >= 40 ? 2 : 3;
				GameState.drawSprite(canvas, x, gaugeY - 23 - 1, gaugeState(70), gameState.uiSprites.images[94],
						face);
			}
			int amount = this.gaugeValue;
			// Below 100 the value is drawn as digits, exactly 100 uses a dedicated sprite, and
			// anything above 100 draws no number.
			if (amount < 100) {
				gameState.drawNumber(canvas, 11, amount, x + 8, gaugeY - 21, 0, 4);
			} else if (amount == 100) {
				GameState.drawSprite(canvas, x + 8 - 16, gaugeY - 21, gameState.uiSprites.frames[11],
						gameState.uiSprites.images[18], 12);
			}
			// The bar grows to 40 pixels at 100, e.g. a value of 50 gives a width of 20.
			int barWidth = MathUtil.interpolateClampedInt(amount, 0, 100, 0, 40, true);
			canvas.drawRegion(gameState.uiSprites.images[53], x - 20, gaugeY - 9, 4, 31, barWidth, 2);
		}
		if (fadeIn && queueStartIdx < 15) {
			canvas.setBlend(0, 255, 0);
		}
	}

	/** Queues command 22 with the given flag. */
	public final void refreshPose(boolean visible) {
		// Command layout is {22, flag}, with the flag stored as 1 or 0.
		int[] is = new int[2];
		is[0] = 22;
		is[1] = visible ? 1 : 0;
		enqueue(is);
	}

	/**
	 * Advances this creature by one frame: seat checks, queue walking, idle wandering, experience,
	 * speech and screen position.
	 *
	 * @return {@code true} when {@link #runQueue()} does, in which case nothing else is done this frame
	 */
	public final boolean update() {
		boolean beginReview;
		beginReview = true;
		// Both counters wrap at Integer.MAX_VALUE, so incrementing them never makes them negative.
		updateTicks = (updateTicks + 1) % Integer.MAX_VALUE;
		queueStartIdx = (queueStartIdx + 1) % Integer.MAX_VALUE;
		// While runQueue reports true, the rest of the frame is skipped, including the screen
		// position refresh.
		if (runQueue()) {
			return beginReview;
		}
		if (currentSeat != null && side == 0 && action != 10 && action != 8 && action != 9) {
			// The customer must leave when the seat has no resource, the restaurant has flag 8 or
			// 4 set, or every slot holds 99.
			boolean bool = currentSeat.equipment == null;
			RestaurantGame game = RestaurantGame.getInstance();
			if (!bool && game.restaurants[groupIndex] != null && (BitFlags.has(game.restaurants[groupIndex].flags, 8)
					|| BitFlags.has(game.restaurants[groupIndex].flags, 4))) {
				bool = true;
			}
			if (!bool && game.restaurants[groupIndex] != null) {
				// leave when every slot is empty (99)
				boolean hasSlot = false;
				for (int slot : game.restaurants[groupIndex].menuSet) {
					if (slot == 99) {
						continue;
					}
					hasSlot = true;
					break;
				}
				if (!hasSlot) {
					bool = true;
				}
			}
			if (bool) {
				if (side == 0) {
					if (parent != null) {
						// Only the member whose spriteFrame matches the leader's acts; it empties
						// every member's queue, then queues the leader with guard 10 and each
						// member with guard 12.
						if (parent.partyLeader.frame == frame) {
							pendingAction = 0;
							clearQueue();
							// With eventChances[15] at 100, each creature has a 100 in 2000 (5
							// percent) chance of saying a category 15 line as it leaves.
							int chance = MathUtil.randomIndex(2000);
							if (chance < eventChances[15]) {
								int line = MathUtil.randomIndex(textTable[15].length);
								queueEvent(15, line);
							}
							queueWait(0, 0);
							setState(10);
							for (int member = 0; member < parent.partyMembers.length; member++) {
								parent.partyMembers[member].pendingAction = 0;
								parent.partyMembers[member].clearQueue();
								int memberChance = MathUtil.randomIndex(2000);
								if (memberChance < eventChances[15]) {
									int memberLine = MathUtil.randomIndex(textTable[15].length);
									parent.partyMembers[member].queueEvent(15, memberLine);
								}
								parent.partyMembers[member].queueWait(0, 0);
								parent.partyMembers[member].setState(12);
							}
						}
					} else {
						pendingAction = 0;
						clearQueue();
						int chance = MathUtil.randomIndex(2000);
						if (chance < eventChances[15]) {
							int line = MathUtil.randomIndex(textTable[15].length);
							queueEvent(15, line);
						}
						queueWait(0, 0);
						setState(10);
					}
				} else {
					clearQueue();
					queueWait(0, 0);
					setState(17);
				}
			}
		}
		if (action == 1) {
			if (gameState.viewport.isEvening()) {
				clearQueue();
				setState(9);
			}
			StageMap group = GameState.getStageMaps()[groupIndex];
			Vector segmentPoints = group.pathPoints;
			Vector segmentLengths = group.pathSteps;
			if (group.mainEntities.indexOf(this) == -1 && group.mainEntities.size() > 0) {
				// place this creature behind the ones already waiting
				int offset = 4 + group.mainEntities.size();
				int segment = 0;
				for (int index = 0; index < segmentLengths.size() - 1; index++) {
					int length = ((int[]) segmentLengths.elementAt(index))[0];
					if (offset > length) {
						segment++;
						offset -= length;
					} else {
						break;
					}
				}
				Vector3[] points = (Vector3[]) segmentPoints.elementAt(segment);
				targetPos.x = points[0].x + points[2].x * offset;
				targetPos.z = points[0].z + points[2].z * offset;
				// The product is zero or negative only when the target x lies between the two
				// limit positions, inclusive; the creature then leaves its queue and receives the
				// group's default target field as an event.
				if ((targetPos.x - lastTarget.location.x)
						* (targetPos.x - currentTarget.location.x) <= 0.0F) {
					clearQueue();
					queuePushSeat(((GraphNode) group.nodesOfKind(GraphNode.KIND_GUEST_ENTRANCE, false).elementAt(0))
							.data[GraphNode.IDX_ID]);
				}
			}
		} else if (action == 4) {
			requestedFacing++;
			if (requestedFacing >= longFrames[2] + phaseDelay) {
				clearQueue();
				resume();
			}
		} else if (action == 19) {
			requestedFacing++;
		} else if (action == 17) {
			// The 120-frame cycle is six 20-frame bands that alternate stepping +1 and -1, with
			// the chance of a step rising from randomIndex(100) <= 0 to < 3 and then < 5.
			requestedFacing = (requestedFacing + 1) % 120;
			if (availableValue > 0) {
				availableValue--;
			}
			if (availableValue == 0) {
				statPenalty = 0;
				if (requestedFacing < 20) {
					if (MathUtil.randomIndex(100) <= 0) {
						statPenalty = 1;
					}
				} else if (requestedFacing < 40) {
					if (MathUtil.randomIndex(100) <= 0) {
						statPenalty = -1;
					}
				} else if (requestedFacing < 60) {
					if (MathUtil.randomIndex(100) < 3) {
						statPenalty = 1;
					}
				} else if (requestedFacing < 80) {
					if (MathUtil.randomIndex(100) < 3) {
						statPenalty = -1;
					}
				} else if (requestedFacing < 100) {
					if (MathUtil.randomIndex(100) < 5) {
						statPenalty = 1;
					}
				} else if (MathUtil.randomIndex(100) < 5) {
					statPenalty = -1;
				}
				if (statPenalty != 0) {
					availableValue = MathUtil.randomIndex(10) + 6;
				}
				if (statPenalty == 0) {
					if (MathUtil.randomIndex(100) <= 0) {
						// Turns one step either way modulo 4: from facing 0, a roll of 0 gives (0
						// - 1 + 0 + 4) % 4 = 3, and a roll of 1 gives (0 - 1 + 2 + 4) % 4 = 1.
						avoidLastFacing = (avoidLastFacing + -1 + MathUtil.randomIndex(2) * 2 + 4) % 4;
					}
				}
			}
			if (delayTicks == 1) {
				// Speech is rolled only on frames where delayTicks is 1, using category 24
				// while the viewport rises and 26 while it falls.
				if (MathUtil.randomIndex(2000) < eventChances[24]) {
					if (gameState.viewport.isDaytime()) {
						int line = MathUtil.randomIndex(textTable[24].length);
						attackAt(0, 24, line);
					} else if (gameState.viewport.isBeforeOpening()) {
						int line = MathUtil.randomIndex(textTable[26].length);
						attackAt(0, 26, line);
					}
				}
			}
		} else if (action == 30) {
			if (delayTicks == 0 || delayTicks == 1) {
				if (MathUtil.randomIndex(2000) < eventChances[31]) {
					if (gameState.viewport.isDaytime()) {
						int line = MathUtil.randomIndex(textTable[31].length);
						attackAt(0, 31, line);
					} else if (gameState.viewport.isBeforeOpening()) {
						int line = MathUtil.randomIndex(textTable[31].length);
						attackAt(0, 31, line);
					}
				}
			}
		}
		if (action == 18 || action == 19 || action == 21 || action == 22 || action == 23 || action == 24
				|| action == 25) {
			StageMap group = GameState.getStageMaps()[groupIndex];
			if (!isBusy()) {
				// These actions keep the index of their crop as the first entry of argList.
				int cropIndex = ((Integer) facilityQueue.elementAt(0)).intValue();
				Combatant crop = group.cells[cropIndex];
				if (crop.equipment == null) {
					clearQueue();
					clearFlag(768);
					setState(17);
				}
				// Each action expects one crop kind: 18 expects 2; 19, 21 and 22 expect 4; 23, 24
				// and 25 expect 7, 8 and 9.
				int expectedKind = action == 18 ? 2
						: action == 19 ? 4
						: action == 21 ? 4
						: action == 22 ? 4
						: action == 23 ? 7
						: action == 24 ? 8 : action == 25 ? 9 : 0;
				if (crop.state != expectedKind) {
					clearQueue();
					setState(17);
				}
			}
		}
		if (((action == 17 && delayTicks != 0) || action == 30) && side == 1) {
			Farm farm = gameState.cooks[formation];
			int previous = farm.experience;
			// A level boundary is crossed when the remainder drops, e.g. 9990 + 20 = 10010, whose
			// remainder of 10 is below 9990, so the glow is shown for level 1 when runtime value
			// 12 is 1.
			farm.experience = GameState.min(farm.experience + growthStep, farm.category * 10000);
			if (farm.experience % 10000 < previous % 10000 && gameState.progress.values[12] == 1) {
				gameState.addGlowEffect(groupIndex, frame, farm.experience / 10000);
			}
		}
		// attackAt's bubble keeps the creature from starting another while it lasts.
		if (cooldownActive && --cooldown <= 0) {
			cooldownActive = false;
		}
		// At most one speech line or effect per frame: the first matching branch wins, and nothing
		// new starts while an effect is still counting down.
		if (highlightShowing) {
			poisoned--;
			if (poisoned <= 0) {
				highlightShowing = false;
				poisoned = 0;
			}
		} else if (BitFlags.has(flags, 4) && MathUtil.randomIndex(2000) < eventChances[0]) {
			int line = MathUtil.randomIndex(textTable[0].length);
			attackAt(0, 0, line);
		} else if (currentSeat != null && side == 0 && currentSeat.state == 2
				&& MathUtil.randomIndex(2000) < eventChances[4]) {
			int line = MathUtil.randomIndex(textTable[4].length);
			attackAt(0, 4, line);
		} else if (currentSeat != null && side == 0 && currentSeat.state == 3
				&& MathUtil.randomIndex(2000) < eventChances[5]) {
			int line = MathUtil.randomIndex(textTable[5].length);
			attackAt(0, 5, line);
		} else if (currentSeat != null && side == 0 && currentSeat.state == 4
				&& MathUtil.randomIndex(2000) < eventChances[6]) {
			int line = MathUtil.randomIndex(textTable[6].length);
			attackAt(0, 6, line);
		} else if (selectionToggle.size() == 0) {
			if (!BitFlags.has(flags, 2) && (action == 1 || action == 11)) {
				if (MathUtil.randomIndex(2000) < eventChances[3]) {
					int line = MathUtil.randomIndex(textTable[3].length);
					attackAt(0, 3, line);
				}
			} else if (side == 0 && (action == 1 || action == 11)
					&& MathUtil.randomIndex(2000) < eventChances[8]) {
				// The period index shifts the category up from 8, so each time period draws lines
				// from its own table.
				int period = gameState.getPeriodIndex();
				int category = 8 + period;
				int line = MathUtil.randomIndex(textTable[8 + period].length);
				attackAt(0, category, line);
			}
		}
		// Compares the old and new screen positions: no change clears flag bit 2 for action 12,
		// while any change updates the facing from the movement.
		actionBaseX[0] = screenPos[0];
		actionBaseX[1] = screenPos[1];
		IsoCamera.worldToScreen(worldPosition, screenPos);
		if (actionBaseX[0] == screenPos[0] && actionBaseX[1] == screenPos[1]) {
			if (action == 12) {
				flags = BitFlags.clear(flags, 2);
			}
		} else {
			updateFacing(this, screenPos, actionBaseX);
		}
		beginReview = false;
		return beginReview;
	}

	/**
	 * Picks the appearance values of this creature (its own for customers, the cook's for staff) and
	 * passes them to {@link #computeFrame(int, int, int, int)}.
	 */
	public final int computeDamage(int i) {
		int styleValue = 0;
		int baseValue = -1;
		int paletteValue = 0;
		// Customers use their own style and palette with no base value (-1).
		if (side == 0) {
			styleValue = baseStat;
			paletteValue = itemRef;
			baseValue = -1;
		} else if (side == 1) {
			Farm farm = gameState.cooks[formation];
			// The crop flag checked depends on variant: bit 4 for variant 1, bit 2 otherwise.
			boolean bool = variant == 1 ? BitFlags.has(farm.currentJob.flags, 4)
					: BitFlags.has(farm.currentJob.flags, 2);
			baseValue = farm.trainingStats[0];
			styleValue = farm.trainingStats[1];
			paletteValue = farm.trainingStats[2];
			// Without that flag, the palette comes from column 2 of the item table row for the
			// cook's stage, and crop flags 8 or 16 also swap the style for the cook's
			// trainingValue.
			if (!bool) {
				paletteValue = variant == 1
						? gameState.clerkJobs[QuestData.rareIndex].requirements[farm.stage][2]
						: gameState.clerkJobs[QuestData.qualifiedIndex].requirements[farm.stage][2];
				if (BitFlags.has(farm.currentJob.flags, 8)
						|| BitFlags.has(farm.currentJob.flags, 16)) {
					styleValue = farm.fallbackValue;
				}
			}
		}
		int result = computeFrame(baseValue, styleValue, paletteValue, i);
		return result;
	}

	/** Queues command 1 with two arguments. */
	public final void queueMove(int first, int second) {
		enqueue(new int[]{1, first, second});
	}

	/**
	 * Shows entry {@code index} of category {@code objectRef} unless one is already showing, and keeps
	 * it for a category-dependent number of frames.
	 */
	public final void startEffect(int effValue, int objectRef, int index) {
		if (!highlightShowing) {
			// The icon is read before the duration is chosen, so objectRef and index must be valid
			// indices into damageTable.
			int icon = damageTable[objectRef][index];
			// Duration is 40 frames by default, 12 for category 5 and 20 for category 21; update
			// clears target when the countdown reaches zero.
			int duration = 40;
			if (objectRef == 5) {
				duration = 12;
			} else if (objectRef == 21) {
				duration = 20;
			}
			gameState.replaceHighlight(groupIndex, effValue, duration, objectRef, index, icon);
			poisoned = duration;
			highlightShowing = true;
		}
	}

	/** Queues command 52 with four arguments. */
	public final void sendCommand(int messageId, int msgType, int index, int objectRef) {
		// Command layout is {52, messageId, msgType, index, objectRef}, in that order.
		int[] is = new int[5];
		is[0] = 52;
		is[1] = messageId;
		is[2] = msgType;
		is[3] = index;
		is[4] = objectRef;
		enqueue(is);
	}

/*
 * Creature holds one unit's position, movement state and flags, and runQueue carries out that
 * unit's script: a queue of int[] commands read from the front, where element 0 picks the action
 * and the remaining elements are its arguments. Instant commands remove themselves and `continue`
 * to the next one in the same call. Movement and wait commands take one step and `break`, leaving
 * themselves at the head to resume on a later call. All creatures share the static gameState and
 * the static scratch vector `distance`. Movement commands copy the position into stepStart
 * before stepping, so overshoot of the target can be detected afterwards.
 */
    public static int baseCount = 4;
    /**
     * Passed to stepTowardTarget by commands 3 and 5; command 5 also caps its per-call step at
     * 115% of this value, 180 * 115 / 100 = 207.
     */
    public static float walkSpeed = 180.0F;
    /**
     * Fixed per-axis step for commands 18 and 20, which move along only one axis per call, 100
     * units at a time, until the target is crossed.
     */
    public static float stepSpeed = 100.0F;
    public static int baseLevel = 4;
    /**
     * Static scratch space shared by all creatures: it holds absolute axis distances during a
     * single command and carries no meaning between calls.
     */
    private static Vector3 distance = new Vector3();
    /**
     * Row n-1 serves n occupants and column frameId picks the place; command 18 adds the entry
     * (times the mirror sign) to the kit x offset before scaling it by the cell width.
     *
     * Row n holds n+1 horizontal offsets and lines up with the same row of spreadY, so a row index
     * picks a matching layout.
     */
    public static final int[][] slotOffsets = { { 0 }, { -20, 20 }, { -30, 0, 30 } };
    /**
     * Used instead of slotOffsets when the creature has flag 64 set; it has the same shape, so the
     * indexing stays valid.
     */
    public static final int[][] altSlotOffsets = { { 0 }, { 5, -15 }, { -5, 30, -25 } };
    /**
     * cellA has no use in runQueue.
     */
    public int cellA;
    public int seatFacing;
    public int cellB;
    public int stateIndex;
    /**
     * Stage of the two-axis walks in commands 18 (z, then x) and 20 (mark, then x, then z); those
     * commands only move it forward, so it must be 0 when one of them starts.
     */
    public int movePhase;
    public int[] pos3 = new int[2];

    /**
     * Returns true only after command 16 has removed the group, and false when the queue runs
     * empty or the head command must wait. Instant commands chain within one call; a command that
     * breaks stays queued and is resumed the next time this is called.
     */
    public final boolean runQueue() {
        Creature creature = this;
        // Fetched once per call and shared by commands 2, 8, 19 and 35–43; some movement commands
        // fetch the same floorMap again under another name.
        StageMap floorMap = GameState.getStageMaps()[creature.groupIndex];
        while (creature.queuedCommands.size() > 0) {
            creature.insertIndex = 1;

            try {
                int[] command = null;
                if (creature.queuedCommands.size() != 0)
                    command = (int[]) creature.queuedCommands.firstElement();
                // command cannot be null here, because the while condition already guarantees at
                // least one element.
                int cmd = command[0];

                if (cmd == 0) {
                    // PUSH_SEAT
                    if (creature.tryAssignSeat(command[1], 0)) {
                        creature.queuedCommands.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 1) {
                    // PUSH_SEAT_AND_MOVE
                    if (creature.tryAssignSeat(command[1], command[2])) {
                        creature.queuedCommands.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 2) {
                    // ENGAGE_AND_MOVE — move toward the table, then engage
                    BattleAi.tryMove(floorMap, creature, floorMap.nodes[command[1]], command[2]);
                    Creature.gameState.seatManager.engage(floorMap, creature);
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 3) {
                    // WALK_TO_TARGET — walk to the table, or to the group slot when the member two places ahead is in action 13
                    int tableIndex = command[1];

                    StageMap tableWalkMap = GameState.getStageMaps()[creature.groupIndex];
                    // The position before this step is saved for the arrival test inside
                    // stepTowardTarget and setTarget.
                    creature.stepStart.set(creature.worldPosition);
                    GraphNode tableNode = tableWalkMap.nodes[tableIndex];

                    boolean behindGroupMember;
                    // facingOffset >= 2 keeps the index facingOffset - 2 in range before members
                    // is read.
                    if (creature.parent != null && creature.facingOffset >= 2 && creature.parent.partyMembers[creature.facingOffset - 2].action == 13) {
                        behindGroupMember = true;
                    } else {
                        behindGroupMember = false;
                    }

                    boolean reachedTarget;
                    reachedTarget = false;

                    if (behindGroupMember) {
                        // In this branch reachedTarget stays false, so the command cannot finish
                        // while the member two places ahead is in action 13; once that member
                        // changes action, the walk to the table resumes.
                        Vector3 groupSlotPoint = creature.parent.points[creature.facingOffset - 1];
                        creature.targetPos.x = groupSlotPoint.x;
                        creature.targetPos.z = groupSlotPoint.z;
                        creature.stepTowardTarget(walkSpeed);

                    } else {
                        creature.targetPos.x = tableNode.location.x;
                        creature.targetPos.z = tableNode.location.z;
                        reachedTarget = creature.stepTowardTarget(walkSpeed);

                        // setTarget is called on every step, with the arrival result, not only
                        // once the target is reached.
                        creature.setTarget(tableNode, reachedTarget);
                    }

                    if (reachedTarget) {
                        creature.queuedCommands.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 4) {
                    // WAIT_GROUP
                    boolean reachedMove = false;
                    // Finishes at once when there is no group; otherwise it waits until the
                    // leader's action is 7.
                    if (creature.parent == null || creature.parent.partyLeader.action == 7) {
                        reachedMove = true;
                    }

                    if (reachedMove) {
                        creature.queuedCommands.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 5) {
                    // FOLLOW_GROUP
                    if (creature.parent != null) {
                        creature.stepStart.set(creature.worldPosition);
                        StageMap lineMap = GameState.getStageMaps()[creature.groupIndex];
                        // -1 means the leader is not in the floorMap's line, so the member follows the
                        // leader in formation; otherwise its place in the line is worked out from
                        // the leader's.
                        int lineIndex = lineMap.mainEntities.indexOf(creature.parent.partyLeader);
                        if (lineIndex == -1) {
                            creature.targetPos.x = creature.parent.partyLeader.worldPosition.x;
                            creature.targetPos.z = creature.parent.partyLeader.worldPosition.z;
                            float offsetX = 0.0F;
                            float offsetZ = 0.0F;

                            // rotate the formation offset by the leader's facing
                            if (creature.parent.partyLeader.heading == 0) {
                                // Each facing turns the stored offset by a quarter turn: (x, z),
                                // (z, -x), (-x, -z), (-z, x). Example: offset (10, 30) with facing
                                // 1 becomes (30, -10).
                                offsetX = Walker.ROUTES[creature.parent.level][creature.parent.variant][creature.facingOffset - 1].x;
                                offsetZ = Walker.ROUTES[creature.parent.level][creature.parent.variant][creature.facingOffset - 1].z;
                            } else if (creature.parent.partyLeader.heading == 1) {
                                offsetX = Walker.ROUTES[creature.parent.level][creature.parent.variant][creature.facingOffset - 1].z;
                                offsetZ = -Walker.ROUTES[creature.parent.level][creature.parent.variant][creature.facingOffset - 1].x;
                            } else if (creature.parent.partyLeader.heading == 2) {
                                offsetX = -Walker.ROUTES[creature.parent.level][creature.parent.variant][creature.facingOffset - 1].x;
                                offsetZ = -Walker.ROUTES[creature.parent.level][creature.parent.variant][creature.facingOffset - 1].z;
                            } else if (creature.parent.partyLeader.heading == 3) {
                                offsetX = -Walker.ROUTES[creature.parent.level][creature.parent.variant][creature.facingOffset - 1].z;
                                offsetZ = Walker.ROUTES[creature.parent.level][creature.parent.variant][creature.facingOffset - 1].x;
                            }

                            creature.goalPos.x = offsetX + creature.targetPos.x;
                            creature.goalPos.z = offsetZ + creature.targetPos.z;
                            distance.x = Math.abs(creature.goalPos.x - creature.worldPosition.x);
                            distance.z = Math.abs(creature.goalPos.z - creature.worldPosition.z);
                            float maxStep = walkSpeed * 115.0F / 100.0F;
                            float step;
                            // The step is the larger axis distance, capped at maxStep. Example:
                            // distances (50, 300) give 300, which is capped to 207.
                            if (distance.x < distance.z) {
                                step = distance.z;
                            } else {
                                step = distance.x;
                            }

                            if (!(maxStep > step)) {
                                step = maxStep;
                            }

                            creature.velocity.x = MathUtil.ratio(distance.x, distance.z, step);
                            creature.velocity.z = MathUtil.complementRatio(distance.x, distance.z, step);

                            // ratio and complementRatio give magnitudes from absolute distances,
                            // so the sign is restored here from which side of the goal the
                            // creature is on.
                            if (creature.goalPos.x < creature.worldPosition.x) {
                                creature.velocity.x *= -1.0F;
                            }

                            if (creature.goalPos.z < creature.worldPosition.z) {
                                creature.velocity.z *= -1.0F;
                            }

                            // The position moves directly instead of through stepTowardTarget, and
                            // command 5 never removes itself: it stays at the head and repeats on
                            // every call.
                            creature.worldPosition.x += creature.velocity.x;
                            creature.worldPosition.z += creature.velocity.z;
                            break;
                        }

                        // The leader heads the line and the floorMap accepts entry for the leader's
                        // frame, so the follower marks flag 2 and restarts its route instead of
                        // moving.
                        if (lineIndex == 0 && lineMap.isHighlighted(creature.parent.partyLeader.frame)) {
                            creature.flags = BitFlags.set(creature.flags, 2);
                            creature.restartRoute();
                            break;
                        }

                        int segment = 0;
                        // The place is the leader's line index plus this member's offset plus 4.
                        // Example: a leader at index 2 with facingOffset 1 gives place 7.
                        lineIndex += creature.facingOffset + 4;

                        // find the line segment that holds this place
                        for (int s = 0; s < lineMap.pathSteps.size() - 1; ++s) {
                            int seg = ((int[]) lineMap.pathSteps.elementAt(s))[0];
                            if (lineIndex > seg) {
                                ++segment;
                                lineIndex -= seg;
                            } else {
                                break;
                            }
                        }

                        Vector3[] slotPoints = (Vector3[]) lineMap.pathPoints.elementAt(segment);
                        // Entry 0 of the segment's points is its start and entry 2 is the
                        // per-place step. Example: start (100, 0), step (40, 0) and place 2 give
                        // target (180, 0).
                        creature.targetPos.x = slotPoints[0].x + lineIndex * slotPoints[2].x;
                        creature.targetPos.z = slotPoints[0].z + lineIndex * slotPoints[2].z;
                        creature.flags = BitFlags.set(creature.flags, 2);

                        boolean reachedFollow = creature.stepTowardTarget(walkSpeed);

                        int[] lineSegment = (int[]) lineMap.pathSteps.elementAt(segment);
                        // On arrival the creature faces along the segment from table lineSegment[1] to table
                        // lineSegment[2], and flag 2 is cleared to mark it as standing in line.
                        if (reachedFollow) {
                            updateFacing(creature, lineMap.nodes[lineSegment[1]].position, lineMap.nodes[lineSegment[2]].position);
                            creature.flags = BitFlags.clear(creature.flags, 2);
                        }

                        break;
                    }

                    break;
                }

                if (cmd == 6) {
                    // FOLLOW_SET_RETURN
                    creature.flags = BitFlags.set(creature.flags, 2);
                    creature.restartRoute();
                    break;
                }

                if (cmd == 7) {
                    // MOVE_KIT_ANIME — walk to the nearest position of the kit animation
                    int kitA = command[1];

                    StageMap kitMap = GameState.getStageMaps()[creature.groupIndex];
                    boolean reachedKit = false;
                    int indexMin = 0;
                    float nearestDistance = Float.MAX_VALUE;
                    // An empty position list logs the kit id and leaves the command at the head,
                    // so it logs and retries on every call.
                    if (kitMap.pointCaches[kitA].size() == 0) {
                        System.out.println("■Human.java proc_moveKitAnimePos 設定ミス、位置座標が存在しません   kitAnime_id = " + kitA);
                        reachedKit = false;
                    } else {
                        // Kit 5 always uses its first position; the other kits use the position
                        // with the smallest |dx| + |dz| from the creature.
                        if (kitA == 5) {
                            indexMin = 0;
                        } else {
                            for (int idx = 0; idx < kitMap.pointCaches[kitA].size(); ++idx) {
                                Vector3 candidate = (Vector3) kitMap.pointCaches[kitA].elementAt(idx);
                                float dist = Math.abs(candidate.x - creature.worldPosition.x) + Math.abs(candidate.z - creature.worldPosition.z);
                                if (nearestDistance > dist) {
                                    indexMin = idx;
                                    nearestDistance = dist;
                                }
                            }
                        }
                        Vector3 kitPoint = (Vector3) kitMap.pointCaches[kitA].elementAt(indexMin);
                        creature.targetPos.x = kitPoint.x;
                        creature.targetPos.z = kitPoint.z;
                        creature.kitOffset[0] = StageMap.markerOffsets[kitA][0];
                        creature.kitOffset[1] = StageMap.markerOffsets[kitA][1];
                        // The kit offset is given in screen units and is converted to a world
                        // offset before being added to the chosen position.
                        IsoCamera.screenToWorld(creature.kitOffset, creature.offsetVec);
                        creature.targetPos.x += creature.offsetVec.x;
                        creature.targetPos.z += creature.offsetVec.z;
                        if (kitA == 5) {
                            // frame % 3 spreads kit-5 users across three x lanes: 0 gives -200, 1
                            // gives no shift and 2 gives +200.
                            if (creature.frame % 3 == 0) {
                                creature.targetPos.x += -200.0F;
                            }
                            if (creature.frame % 3 == 2) {
                                creature.targetPos.x += 200.0F;
                            }
                        }
                        // Kit 5 walks with speed index 0 and every other kit with speed index 1.
                        reachedKit = creature.stepTowardTarget(kitA == 5 ? creature.rateFor(0) : creature.rateFor(1));
                    }
                    if (reachedKit) {
                        creature.queuedCommands.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 8) {
                    // SNAP_TO_TARGET
                    GraphNode snapNode = floorMap.nodes[command[1]];
                    // Places the creature on the table at once, then reports it as arrived through
                    // setTarget(..., true).
                    creature.worldPosition.x = snapNode.location.x;
                    creature.worldPosition.z = snapNode.location.z;
                    creature.setTarget(snapNode, true);
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 9) {
                    // ANIM_WAIT
                    if (command[2] == 1) {
                        creature.waiting = false;
                    }
                    --command[1];
                    if (command[1] <= 0) {
                        creature.queuedCommands.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 10) {
                    // WAIT_FRAME
                    if (Creature.gameState.viewport.getTime() >= command[1]) {
                        creature.queuedCommands.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 11) {
                    // SET_ORDER
                    creature.setAction(command[1]);
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 12) {
                    // SET_PHASE
                    RestaurantGame.setPhase(command[1]);
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 13) {
                    // NEXT_STEP
                    creature.advanceSequence();
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 14) {
                    // RESTART_UNIT
                    Creature foundUnit = Creature.gameState.seatManager.findUnit(creature.groupIndex, command[1]);
                    foundUnit.clearQueue();
                    foundUnit.advanceSequence();
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 15) {
                    // WAIT_STATE
                    boolean done;
                    // processState runs on every call until it reports completion.
                    if (creature.stepState()) {
                        done = true;
                    } else {
                        done = false;
                    }

                    if (done) {
                        // A state that cleared the queue has already removed this command.
                        creature.queuedCommands.removeElement(command);
                        continue;
                    }

                    break;
                }

                if (cmd == 16) {
                    // REMOVE_GROUP
                    creature.queuedCommands.removeElementAt(0);
                    Vector groupCreatures = Creature.gameState.seatManager.getCreatures(creature.groupIndex);
                    if (creature.parent != null) {
                        for (int offset = 0; offset < creature.parent.partyMembers.length; ++offset) {
                            groupCreatures.removeElement(creature.parent.partyMembers[offset]);
                        }

                        Creature.gameState.seatManager.getGroups(creature.groupIndex).removeElement(creature.parent);
                    }

                    return true;
                }

                if (cmd == 17) {
                    // SET_FLAG_1
                    creature.queuedCommands.removeElementAt(0);
                    creature.flags = BitFlags.set(creature.flags, 1);
                    break;
                }

                if (cmd == 18) {
                    // TARGET_CROP — walk to the crop slot, z first, then x
                    creature.stepStart.set(creature.worldPosition);
                    Combatant crop = creature.currentSeat;
                    boolean arrived = false;
                    // Without equipment nothing moves and arrived stays false, so the command
                    // stays at the head.
                    if (crop.equipment != null) {
                        int[] kit = crop.equipment.costs;
                        int animId = crop.position[5];
                        // The crop's grid cell gives the base world point; the kit and slot
                        // offsets are added to it below.
                        IsoCamera.gridToWorld(creature.groupIndex, crop.position[2],crop.position[3],crop.position[4],this.targetPos);
                        // The facing chooses both the sideCounts entry and the kit offset pair at
                        // layout[6 + dir * 2] (x) and layout[7 + dir * 2] (z).
                        int dir = creature.getFacing();
                        if (creature.side == 0){
                            creature.countCandidates(creature,creature.sideCounts);
                        } else if (creature.side == 1) {
                            creature.countCandidates(crop.getUnit(),creature.sideCounts);
                        }
                        int frameId = creature.facingOffset / 2;
                        int mirror = 1;
                        // When crop.position[5] > 0 and this creature's target id matches the crop
                        // group for its side, the slot offset is negated so that the two sides
                        // stand mirrored.
                        if (crop.position[5] > 0) {
                            if (creature.side == 0 && (crop.groups[3].data[GraphNode.IDX_ID] == creature.target.data[GraphNode.IDX_ID])) {
                                    mirror = -1;
                            }
                            if (creature.side == 1 && (crop.groups[1].data[GraphNode.IDX_ID] == creature.target.data[GraphNode.IDX_ID])) {
                                mirror = -1;
                            }
                        }
                        int offsets[][] = Creature.slotOffsets;
                        if (BitFlags.has(creature.flags, 64)){
                            offsets = Creature.altSlotOffsets;
                        }
                        // The candidate count minus one picks the row; equipment flag 256 forces
                        // row 1. Example: a kit x of 40, row 1, frameId 0 and mirror -1 give 40 +
                        // (-20)(-1) = 60.
                        int dirIdx = creature.sideCounts[dir] - 1;
                        if (BitFlags.has(crop.equipment.flags, 256)){
                            dirIdx = 1;
                        }
                        int offsetX = kit[6 + dir * 2] + offsets[dirIdx][frameId] * mirror;
                        // Both offsets are passed through interpolateClamped with a 0–100 range
                        // and a span of the cell size times the crop's size for position[5].
                        this.targetPos.x += MathUtil.interpolateClamped(offsetX, 0, 100, 0, StageMap.cellWidth * Combatant.sizes[animId][0], true);
                        this.targetPos.z += MathUtil.interpolateClamped(kit[6 + dir * 2 + 1], 0, 100, 0, StageMap.cellHeight * Combatant.sizes[animId][1], true);
                        distance.x = Math.abs(this.targetPos.x - this.worldPosition.x);
                        distance.z = Math.abs(this.targetPos.z - this.worldPosition.z) * 1.0F;
                        this.velocity.x = stepSpeed;
                        this.velocity.z = stepSpeed;

                        if (this.targetPos.x < this.worldPosition.x) {
                            this.velocity.x *= -1.0F;
                        }

                        if (this.targetPos.z < this.worldPosition.z) {
                            this.velocity.z *= -1.0F;
                        }

                        // z is walked first, then x. Example: z moves from 400 to 300 toward 320;
                        // (400 - 320)(300 - 320) < 0, so z snaps to 320 and phase 1 begins.
                        if (this.movePhase == 0) {
                            this.worldPosition.z += this.velocity.z;
                            if ((this.stepStart.z - this.targetPos.z) * (this.worldPosition.z - this.targetPos.z) <= 0.0F) {
                                this.worldPosition.z = this.targetPos.z;
                                this.movePhase = 1;
                            }
                        } else if (this.movePhase == 1) {
                            this.worldPosition.x += this.velocity.x;
                            if ((this.stepStart.x - this.targetPos.x) * (this.worldPosition.x - this.targetPos.x) <= 0.0F) {
                                this.worldPosition.x = this.targetPos.x;
                                this.movePhase = 2;
                                // On arrival the crop is marked with seatFacing, and movePhase
                                // stays at 2.
                                crop.markPhase(this.seatFacing);
                                arrived = true;
                            }
                        }
                    }

                    if (arrived) {
                        this.queuedCommands.removeElementAt(0);
                    }
                    // The loop breaks even after arrival, so the next command starts on the
                    // following call.
                    break;
                }

                if (cmd == 19) {
                    // SEND_GROUP_TO_SPOT
                    if (creature.parent != null) {
                        for (int memberSlot = 0; memberSlot < creature.parent.partyMembers.length; ++memberSlot) {
                            // Sends every group member, this creature included, to the spot at
                            // index command[1]; the command is removed once and the call then
                            // ends.
                            creature.applyMove(creature.parent.partyMembers[memberSlot], floorMap.nodes[command[1]]);
                        }
                    }

                    creature.queuedCommands.removeElementAt(0);
                    break;
                }

                if (cmd == 20) {
                    // TARGET_SEAT — mark the seat, then walk x first and z after
                    creature.stepStart.set(creature.worldPosition);
                    Combatant seat = creature.currentSeat;
                    GraphNode seatNode = creature.target;
                    creature.targetPos.x = seatNode.location.x;
                    creature.targetPos.z = seatNode.location.z;
                    distance.x = Math.abs(creature.targetPos.x - creature.worldPosition.x);
                    distance.z = Math.abs(creature.targetPos.z - creature.worldPosition.z) * 1.0F;
                    creature.velocity.x = stepSpeed;
                    creature.velocity.z = stepSpeed;

                    if (creature.targetPos.x < creature.worldPosition.x) {
                        creature.velocity.x *= -1.0F;
                    }

                    if (creature.targetPos.z < creature.worldPosition.z) {
                        creature.velocity.z *= -1.0F;
                    }

                    int facing = creature.getFacing();
                    boolean arrived;

                    arrived = false;

                    // Phase 0 only marks the seat with the current facing and moves nothing; x is
                    // walked in phase 1 and z in phase 2, the reverse of command 18's order.
                    if (creature.movePhase == 0) {
                        seat.markPhase(facing);
                        creature.movePhase = 1;

                    } else if (creature.movePhase == 1) {
                        creature.worldPosition.x += creature.velocity.x;

                        if ((creature.stepStart.x - creature.targetPos.x) * (creature.worldPosition.x - creature.targetPos.x) <= 0.0F) {
                            creature.worldPosition.x = creature.targetPos.x;
                            creature.movePhase = 2;
                        }

                    } else if (creature.movePhase == 2) {
                        creature.worldPosition.z += creature.velocity.z;
                        if ((creature.stepStart.z - creature.targetPos.z) * (creature.worldPosition.z - creature.targetPos.z) <= 0.0F) {
                            creature.worldPosition.z = creature.targetPos.z;
                            creature.movePhase = 2;
                            arrived = true;
                        }

                    }
                    if (arrived) {
                        creature.queuedCommands.removeElementAt(0);
                        continue;
                    }
                    break;
                }

                if (cmd == 21) {
                    // ENTER_GROUP_MEMBERS
                    if (creature.parent != null) {
                        for (int enterIndex = 0; enterIndex < creature.parent.partyMembers.length; ++enterIndex) {
                            // Applies enterBattle to every member of the group, this creature
                            // included, then ends the call.
                            clearRoute(creature.parent.partyMembers[enterIndex]);
                        }
                    }

                    creature.queuedCommands.removeElementAt(0);
                    break;
                }

                if (cmd == 22) {
                    // WAIT
                    ++creature.childCount;
                    boolean done;
                    if (creature.childCount >= Creature.phaseDelays[2]) {
                        done = true;
                    } else {
                        done = false;
                    }

                    if (done) {
                        creature.queuedCommands.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 25) {
                    // SET_ACTION
                    creature.setAction(command[1]);
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 26) {
                    // WAIT_INCOME
                    if (creature.processEventTier(command[1])) {
                        creature.queuedCommands.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 27) {
                    // PROD_CHARACTER
                    creature.takeTurn(command[1]);
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 28) {
                    // TRIGGER_EVENT
                    creature.processCostTier(command[1]);
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 23) {
                    // WAIT_SHORT
                    ++creature.childCount;
                    boolean useHere;
                    if (creature.childCount >= Creature.longFrames[2]) {
                        useHere = true;
                    } else {
                        useHere = false;
                    }

                    if (useHere) {
                        creature.queuedCommands.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 24) {
                    // ADD_EVENT
                    creature.processSeatTier(command[1]);
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 29) {
                    // SET_ACTION_PARAMS — store the parameters and reset the counters
                    creature.actionCode = command[1];
                    creature.flagB = command[2];
                    creature.childCount = 0;
                    creature.bonusCounter = 0;
                    creature.flags = BitFlags.set(creature.flags, 2);
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 30) {
                    // SET_FACING — set facing and cache the screen position
                    creature.heading = command[1];
                    // Screen coordinates are computed into pos3 and then copied into gridPos, so
                    // both hold the same point.
                    IsoCamera.worldToScreen(creature.worldPosition, creature.pos3);
                    creature.gridPos[0] = creature.pos3[0];
                    creature.gridPos[1] = creature.pos3[1];
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 31) {
                    // SET_BUFF — update the matching entry of the group's buff list
                    Vector buffList = Creature.gameState.seatManager.getBuffs(creature.groupIndex);

                    // Only the first buff whose id matches command[1] is updated, and its third
                    // field is reset to 0; with no match nothing changes, yet the command is still
                    // removed.
                    for (int listIndex = 0; listIndex < buffList.size(); ++listIndex) {
                        int[] buffEntry = (int[]) buffList.elementAt(listIndex);
                        if (buffEntry[0] == command[1]) {
                            buffEntry[1] = command[2];
                            buffEntry[2] = 0;
                            break;
                        }
                    }

                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 32) {
                    // SET_FLAGS — overwrite all creature flags
                    creature.flags = command[1];
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 33) {
                    // ADD_FLAG
                    creature.flags = BitFlags.set(creature.flags, command[1]);
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 34) {
                    // REMOVE_FLAG
                    creature.flags = BitFlags.clear(creature.flags, command[1]);
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 35) {
                    // ADD_GROUP_FLAG
                    floorMap.flags = BitFlags.set(floorMap.flags, command[1]);
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 36) {
                    // REMOVE_GROUP_FLAG — clearing flag 4 also plays the sound and song and refreshes the view
                    floorMap.flags = BitFlags.clear(floorMap.flags, command[1]);

                    // Clearing floorMap flag 4 refreshes the viewport for any group, but plays the
                    // sound and the song only when this creature's group is the active slot.
                    if (command[1] == 4) {
                        if (creature.groupIndex == Creature.gameState.getActiveSlot()) {
                            SoundPlayer.getInstance().playSoundEffect(5);
                            SoundPlayer.getInstance().playSong(RestaurantGame.getInstance().daySong);
                        }

                        Creature.gameState.viewport.refresh();
                    }

                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 37) {
                    // SET_COUNTER
                    creature.childCount = command[1];
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 38) {
                    // ADD_MARKER — dispatch on the marker kind
                    if (command[1] == 14) {
                        Creature.gameState.addMarker(command[2], command[3], command[4]);
                    } else if (command[1] == 15) {
                        Creature.gameState.addMarkerRange(command[2], command[3], command[4], command[5], command[6]);
                    } else if (command[1] == 16) {
                        Creature.gameState.addMarkerPath(command[2], command[3], command[4], command[5], command[6]);
                    } else if (command[1] == 17) {
                        Creature.gameState.addMarkerArea(command[2], command[3], command[4], command[5], command[6]);
                    }

                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 39) {
                    // FLASH_TEXT
                    if (command[4] == 0) {
                        Creature.gameState.flashText(command[1], command[2], command[3]);
                    } else {
                        Creature.gameState.flashRefund(command[1], command[2], command[3]);
                    }

                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 40) {
                    // PROCESS_COMMAND
                    creature.checkCollisions();
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 41) {
                    // SET_CROP_STATE
                    floorMap.cells[command[1]].setState(command[2]);
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 42) {
                    // SET_CROP_SLOT — only when the crop exists
                    Combatant crop = floorMap.cells[command[8]];
                    if (crop != null) {
                        crop.setSlot(command[1], command[2], command[3], command[4], command[5], command[6], command[7]);
                    }

                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 43) {
                    // ATTACK_AT
                    creature.attackAt(command[1], command[2], command[3]);
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 44) {
                    // RANDOM_ATTACK_AMOUNT
                    Vector waitingList = Creature.gameState.seatManager.getWaiting(command[4]);

                    for (int listIndex = 0; listIndex < waitingList.size(); ++listIndex) {
                        Creature waitingUnit = (Creature) waitingList.elementAt(listIndex);
                        // Per-mille chance: for each garrison member of group command[4] with
                        // variant 2, the attack happens when randomIndex(1000) falls below
                        // command[5], for example 250 for roughly one in four.
                        if (waitingUnit.variant == 2 && MathUtil.randomIndex(1000) < command[5]) {
                            waitingUnit.attackAt(command[1], command[2], command[3]);
                        }
                    }

                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 45) {
                    // MOVE_KIT_ANIME
                    creature.moveKitAnime(command[1], command[2]);
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 46) {
                    // RANDOM_ACTION_AMOUNT
                    Vector actingList = Creature.gameState.seatManager.getWaiting(command[4]);

                    for (int listIndex = 0; listIndex < actingList.size(); ++listIndex) {
                        Creature actingUnit = (Creature) actingList.elementAt(listIndex);
                        // The same per-mille roll as command 44, but without the variant filter,
                        // so every garrison member of group command[4] can act.
                        if (MathUtil.randomIndex(1000) < command[5]) {
                            actingUnit.attackAt(command[1], command[2], command[3]);
                        }
                    }

                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 47) {
                    // SECONDARY_ACTION_AMOUNT
                    int chargeArg = command[1];
                    int total = command[2];
                    // The event-9 value is randomIndex(total / 3) + 2; kind becomes 1 when
                    // randomIndex(100) falls below the overlay rate, otherwise it stays 2.
                    int third = total / 3;
                    creature.queueCharge(chargeArg);
                    creature.queueAnimWait(MathUtil.randomIndex(third) + 2);
                    int rate = MathUtil.interpolateClampedInt(Creature.gameState.viewport.getOverlayAlpha(), 0, 255, 0, 100, true);
                    int kind = 2;
                    if (MathUtil.randomIndex(100) < rate) {
                        kind = 1;
                    }

                    creature.queueSetTarget(kind, total);
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                if (cmd == 48) {
                    // MOVE_HORIZONTAL — walk until position.x crosses the limit
                    int targetX = command[1];
                    int stepX = command[2];
                    float previousX = creature.worldPosition.x;
                    boolean arrived = false;
                    creature.worldPosition.x += stepX;

                    // The integer step is added and the crossing test snaps to the limit. Example:
                    // x 0, target 250, step 100 gives 100, 200, then 300, which snaps to 250 on
                    // the third call.
                    if ((previousX - targetX) * (creature.worldPosition.x - targetX) <= 0.0F) {
                        creature.worldPosition.x = targetX;
                        arrived = true;
                    }

                    if (arrived) {
                        creature.queuedCommands.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 49) {
                    // MOVE_TO_XY
                    int targetX = command[1];
                    int stepX = command[2];
                    int targetY = command[3];
                    int stepY = command[4];
                    float previous = creature.worldPosition.x;
                    creature.worldPosition.x += stepX;

                    // x and y are each stepped and snapped on their own; the command finishes only
                    // when both equal their targets, so the slower axis decides when it ends.
                    if ((previous - targetX) * (creature.worldPosition.x - targetX) <= 0.0F) {
                        creature.worldPosition.x = targetX;
                    }

                    previous = creature.worldPosition.y;
                    creature.worldPosition.y += stepY;

                    if ((previous - targetY) * (creature.worldPosition.y - targetY) <= 0.0F) {
                        creature.worldPosition.y = targetY;
                    }

                    boolean arrived = false;

                    if (creature.worldPosition.x == targetX && creature.worldPosition.y == targetY) {
                        arrived = true;
                    }

                    if (arrived) {
                        creature.queuedCommands.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 50) {
                    // PREP_DISH
                    creature.queuedCommands.removeElementAt(0);
                    RestaurantGame.getInstance().setupRecipeClerk(creature);
                    continue;
                }

                if (cmd == 51) {
                    // SHOW_BUBBLE
                    creature.queuedCommands.removeElementAt(0);
                    RestaurantGame.getInstance().startTip(command[1]);
                    continue;
                }

                if (cmd == 52) {
                    // MOVE_HORIZONTAL_ACCELERATE — move along x while the y speed grows each frame
                    command[3] += command[4];
                    int targetX = command[1];
                    int stepX = command[2];
                    int stepY = command[3];
                    creature.worldPosition.y += stepY;
                    float previousX = creature.worldPosition.x;
                    boolean arrived = false;
                    creature.worldPosition.x += stepX;

                    if ((previousX - targetX) * (creature.worldPosition.x - targetX) <= 0.0F) {
                        creature.worldPosition.x = targetX;
                        arrived = true;
                    }

                    if (arrived) {
                        creature.queuedCommands.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 53) {
                    // WAIT_BREAK_FORM
                    if (checkFormation(command[1], command[2], command[3])) {
                        creature.queuedCommands.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 54) {
                    // APPLY_BUFF
                    int bonusId = command[1];
                    RestaurantGame.getInstance().applyBonus(bonusId, creature);
                    creature.queuedCommands.removeElementAt(0);
                    continue;
                }

                // Any code not handled above stops the call and stays at the head, so every later
                // call stops at it as well.
                if (cmd != 55) {
                    break;
                }

                // PLAY_EFFECT
                creature.queuedCommands.removeElementAt(0);
                GameState.getInstance().panel.open(command[1]);
            }

            finally {
                // Runs after every command, whether it continued, broke or returned.
                creature.insertIndex = -1;
            }
        }

        // Reached when the queue is empty or when a command broke to wait for a later call.
        return false;
    }

/*
 * Creature scripts its behaviour by enqueueing small int arrays, each an opcode followed by its
 * arguments, while setAction picks the current action and resets its counters. enter and leave
 * each build a whole script in order: clear pending work, maybe speak a random line, set animation
 * 0, reserve an entrance or exit object on the creature's floor, register with the creature
 * manager, then queue a state and switch action. The rating is rebuilt from six timed parts each
 * time one changes. Static fields hold the game reference and the tables shared by every creature.
 */
	/**
	 * Shared by all creatures, counting every call to checkIdle.
	 */
	private static int idleChecks;
	public static float baseFloorSpeed = 50.0F;
	public static int groupLimit = 4;
	public int posture;
	private int points;
	public int actionFrame;
	public int unitIndex;
	public int actionTarget;
	public int actionTimer;
	public int actionStep;
	public int cycle;
	public int subState;
	public int rating;
	/**
	 * Indexed by slot 0..5; the rating always uses the sum of all six parts, whatever their times.
	 */
	public int[] ratingParts = new int[6];
	public int[] ratingTimes = new int[6];
	public GraphNode currentObject;
	public GraphNode targetObject;
	
	public final void clearQueue()
	{
		queuedCommands.removeAllElements();
		
		if (insertIndex != -1)
		{
			insertIndex = 0;
		}
	}
	
	public final void emote(int value)
	{
		enqueue(new int[]{8, value});
	}
	
	public final void walkTo(int position, int route)
	{
		enqueue(new int[]{2, position, route});
	}
	
	public final void showEffect(int first, int second, int third)
	{
		enqueue(new int[]{46, 0, 27, first, second, third});
	}
	
	public final void resume()
	{
		enqueue(new int[]{13});
	}
	
	public final void delay(int time)
	{
		queueAnimWait(time);
	}
	
	public final void moveBy(int first, int second)
	{
		enqueue(new int[]{47, first, second});
	}
	
	public final void setRatingPart(int value, int slot, int time)
	{
		// The old rating is kept so logChange can report both the old and the new value.
		int rating = this.rating;
		ratingParts[slot] = value;
		ratingTimes[slot] = time;
		int sum = 0;
		
		for (int index = 0; index < ratingParts.length; index++)
		{
			sum = ratingParts[index] + sum;
		}
		
		// Scale the summed parts onto a 0..100 rating
		if (unitIndex == -1)
		{
			KindRange range = restaurantGame.kindRanges[kind];
			this.rating = MathUtil.interpolateClampedInt(sum, MathUtil.interpolateClampedInt(range.low, 0, 100, 0, 10000, true), MathUtil.interpolateClampedInt(range.high, 0, 100, 0, 10000, true), 0, 100, true);
		}
		else
		{
			this.rating = MathUtil.interpolateClampedInt(sum, 0, MathUtil.interpolateClampedInt(restaurantGame.kindRanges[kind].high, 0, 100, 0, 10000, true), 0, 100, true);
		}
		
		// Only creatures tied to a unit log the change.
		if (unitIndex != -1)
		{
			restaurantGame.logChange(groupIndex, Notice.RATING_CHANGED, id, rating, this.rating);
		}
	}
	
	public final void idle()
	{
		enqueue(new int[]{12, 0});
	}
	
	public final void rest(int time)
	{
		// A role 1 creature in posture 1 plays animation 13 for the pause and returns early,
		// skipping the pose push and pop; all other cases wrap the pause in pose 2.
		if (posture == 1)
		{
			if (variant == 1)
			{
				queueWait(13, 0);
				queueAnimWait(time);
				queueWait(0, 0);
				
				return;
			}
			
			queueWait(0, 0);
		}
		
		clearFlag(2);
		queueAnimWait(time);
		setFlag(2);
	}
	
	public final void slideTo(int first, int second)
	{
		enqueue(new int[]{48, first, second});
	}
	
	public final void queueFire()
	{
		enqueue(new int[]{16});
	}
	
	public final void setTimer(int value)
	{
		enqueue(new int[]{10, value});
	}
	
	public final void playSound(int first, int second)
	{
		enqueue(new int[]{53, first, 0, second});
	}
	
	public final void shake()
	{
		enqueue(new int[]{36, 4});
	}
	
	public final void setState(int state)
	{
		enqueue(new int[]{11, state});
	}
	
	public final void flash()
	{
		enqueue(new int[]{50});
	}
	
	/**
	 * Starts the loop of a customer waiting at its table, step 0 until the clerk comes, 1 while
	 * it chooses, 2 until the dish comes: command 28, which processCostTier queues again
	 * (queueEvade) with the same step.
	 */
	public final void setStep(int value)
	{
		enqueue(new int[]{28, value});
	}
	
	public final int getFacing()
	{
		// With a party the side follows the leader: leader side 1 with offset 1 gives (1 + 1) % 2
		// = 0, the opposite side.
		return parent != null ? (parent.partyLeader.tableSide + facingOffset) % 2 : tableSide;
	}
	
	public final void queueEvade(int value)
	{
		enqueue(new int[]{28, value});
	}
	
	public final void setPose(int animation)
	{
		queueWait(animation, 0);
	}
	
	public final boolean enter()
	{
		Farm stats = gameState.cooks[formation];
		
		// Counted once per period of the game's calendar
		if (!BitFlags.has(stats.progress, 1 << gameState.progress.values[2]))
		{
			stats.progress = BitFlags.set(stats.progress, 1 << gameState.progress.values[2]);
			stats.energy += stats.level;
		}
		
		if (facilityQueue.size() > 0)
		{
			facilityQueue.removeAllElements();
		}
		
		clearQueue();
		
		// Flag bit 1 staggers arrivals by list position, 10 per place: the creature at index 2
		// waits 20, and one not in the list waits 0.
		if (BitFlags.has(flags, 1))
		{
			int indexOf = gameState.seatManager.getCreatures(groupIndex).indexOf(this);
			queueAnimWait(indexOf != -1 ? indexOf * 10 : 0);
		}
		
		// The draw is compared against a chance out of 2000; entry 25 is 2000, the full scale.
		if (MathUtil.randomIndex(2000) < eventChances[25])
		{
			queueEvent(25, MathUtil.randomIndex(textTable[25].length));
		}
		
		queueWait(0, 0);
		clearFlag(1);
		StageMap currentFloor = GameState.getStageMaps()[groupIndex];
		
		// Role 1 goes straight to the first automatic door and queues state 17; others walk from
		// the first clerk return point and queue state 30; elementAt(0) throws if no such object
		// exists.
		if (variant == 1)
		{
			GraphNode object = (GraphNode) currentFloor.nodesOfKind(GraphNode.KIND_AUTO_DOOR, false).elementAt(0);
			BattleAi.tryMove(currentFloor, this, object, GraphNode.STATE_BLOCKED);
			gameState.seatManager.engage(currentFloor, this);
			setState(17);
		}
		else
		{
			GraphNode object = (GraphNode) currentFloor.nodesOfKind(GraphNode.KIND_CLERK_RETURN, true).elementAt(0);
			BattleAi.tryMove(currentFloor, this, object, GraphNode.ROUTE_DEFAULT);
			gameState.seatManager.engage(currentFloor, this);
			setState(30);
		}
		
		setAction(34);
		
		return true;
	}
	
	public final void advanceSequence()
	{
		int action = this.action;
		int cycle = this.cycle;
		int index = 0;
		
		// If the current action is missing from the row, the index falls back to 0 and then steps
		// to 1, so the row's second entry is chosen.
		while (true)
		{
			if (index >= kitSlots[cycle].length)
			{
				index = 0;
				break;
			}
			
			if (action == kitSlots[cycle][index])
			{
				break;
			}
			
			index++;
		}
		
		int[] slots = kitSlots[cycle];
		index++;
		setAction(slots[index]);
	}
	
	public final void queueCharge(int direction)
	{
		enqueue(new int[]{30, direction});
	}
	
	public final void setFlag(int pose)
	{
		enqueue(new int[]{33, pose});
	}
	
	public final boolean isBusy()
	{
		idleChecks++;
		boolean idle;
		
		// State 17 is queued only when no requests are pending; otherwise nothing is enqueued.
		if (facilityQueue.size() == 0)
		{
			setState(17);
			idle = true;
		}
		else
		{
			idle = false;
		}
		
		return idle;
	}
	
	public final int getPoints()
	{
		return points;
	}
	
	public final void clearFlag(int pose)
	{
		enqueue(new int[]{34, pose});
	}
	
	/**
	 * Pose 8 is always pushed; direction 0 faces 2 with animation 3, direction 1 faces 0 with
	 * animation 6, and any other value adds nothing more.
	 */
	public final void turn(int direction)
	{
		clearFlag(8);
		
		if (direction == 0)
		{
			queueCharge(2);
			queueWait(3, 0);
		}
		else if (direction == 1)
		{
			queueCharge(0);
			queueWait(6, 0);
		}
	}
	
	/**
	 * Faces {@code direction} (the field facing, as the negotiation's sprites take it: 1 right, 2
	 * left) and holds it for {@code ticks} frames before what is queued after the turn (command 9).
	 */
	public final void turn(int direction, int ticks)
	{
		facing = direction;
		queueAnimWait(ticks);
	}
	
	/** Queues command 32: the flags become {@code flags} (1 hidden, 2 the pose animates). */
	public final void setMode(int flags)
	{
		enqueue(new int[]{32, flags});
	}
	
	/** Drops the queued commands and the motion: no velocity, pose 0 from its first frame. */
	public final void reset()
	{
		clearQueue();
		resetMotion();
	}
	
	public final void bounce(int value)
	{
		enqueue(new int[]{49, value, -1400, 145000, 1400});
	}
	
	public final void setBalloon(int value)
	{
		enqueue(new int[]{51, value});
	}
	
	public final void setMark(int value)
	{
		enqueue(new int[]{55, value});
	}
	
	public final boolean leave(int exitType)
	{
		StageMap currentFloor = GameState.getStageMaps()[groupIndex];
		clearQueue();
		
		if (MathUtil.randomIndex(2000) < eventChances[28])
		{
			queueEvent(28, MathUtil.randomIndex(textTable[28].length));
		}
		
		queueWait(0, 0);
		
		// A role 1 creature leaving with exit type 1 uses the special exit, hides while animation
		// 9 plays, then walks to the first ordinary exit if one exists.
		if (variant == 1 && exitType == 1)
		{
			GraphNode object = (GraphNode) currentFloor.nodesOfKind(GraphNode.KIND_AUTO_DOOR, false).elementAt(0);
			boolean reserved = BattleAi.tryMove(currentFloor, this, object, GraphNode.STATE_BLOCKED);
			gameState.seatManager.engage(currentFloor, this);
			queueCharge(2);
			queueAnimWait(4);
			queueWait(9, 0);
			refreshPose(false);
			enqueue(new int[]{35, 4});
			queueWait(0, 0);
			Vector vector = currentFloor.nodesOfKind(GraphNode.KIND_CLERK_RETURN, false);
			
			if (vector.size() > 0)
			{
				walkTo(((GraphNode) vector.elementAt(0)).data[GraphNode.IDX_ID], GraphNode.STATE_BLOCKED);
				proceed();
			}
			
			// Action 33 is set only when the reservation succeeded, so a failed reservation leaves
			// the current action in place.
			if (reserved)
			{
				setAction(33);
			}
		}
		else
		{
			Vector vector = currentFloor.nodesOfKind(GraphNode.KIND_CLERK_RETURN, false);
			boolean reserved;
			
			// With no ordinary exit nothing is reserved or registered, and the action is left
			// unchanged.
			if (vector.size() > 0)
			{
				GraphNode object = (GraphNode) vector.elementAt(0);
				reserved = BattleAi.tryMove(currentFloor, this, object, GraphNode.STATE_BLOCKED);
				gameState.seatManager.engage(currentFloor, this);
				proceed();
			}
			else
			{
				reserved = false;
			}
			
			if (reserved)
			{
				setAction(33);
			}
		}
		
		return true;
	}
	
	public final void setAction(int action)
	{
		this.action = action;
		// Timer, step and frame start at 0 and the target at -1 before refreshAction, so the new
		// action never carries over the counters of the previous one.
		actionTimer = 0;
		this.actionStep = 0;
		actionFrame = 0;
		actionTarget = -1;
		refreshAction();
	}

	/**
	 * Sort key that BattleAi.sortByDistance writes: the squared XZ distance from this clerk to the
	 * spot of the job being handed out.
	 */
	public int distanceSq;
	/**
	 * Ticks a new order waits (buff state 0) before the kitchen takes it up; BattleAi.addBuff
	 * divides it by up to 3 as more kitchen clerks work.
	 */
	public static int baseWeight = 90;
	/**
	 * Frames a table spends in its eating state (Combatant state 5): the meal ends one frame before
	 * this, and the served plates count their quarters against it.
	 */
	public static int actionLength = 240;
	/** Offset {dx, dy} of the kit-4 event marker (sprite 62/49) that StageMap draws over a kit point. */
	public static int[] eventMarkerOffset = {0, 0};
	/**
	 * Speech-bubble frame of each line of textTable, by [category][line], for high-resolution and
	 * for low-resolution screens: one bubble cell per character, or per two characters.
	 */
	public static int[][] highResBurstFrames = new int[textTable.length][];
	public static int[][] lowResBurstFrames = new int[textTable.length][];
	/**
	 * Nonzero while the creature must not make the map's cursor marker fade (StageMap); nothing
	 * sets it yet.
	 */
	public int busy;

	static {
		for (int i = 0; i < textTable.length; i++) {
			highResBurstFrames[i] = new int[textTable[i].length];
			lowResBurstFrames[i] = new int[textTable[i].length];
			for (int j = 0; j < textTable[i].length; j++) {
				highResBurstFrames[i][j] = textTable[i][j].length();
				lowResBurstFrames[i][j] = (textTable[i][j].length() + 1) / 2;
			}
		}
	}

	/** The current pose, the one the last command 29 set (0 to 18, as in ACTION_NAMES). */
	public final int getFrame() {
		return actionCode;
	}

	/**
	 * Lays out pose {@code pose} in the given looks for draw(Canvas, int, int, int): the lower part
	 * (the body, image {@code palette}) and the upper part (the head, image {@code style}) take the
	 * pose's sprite, frame and offset from layoutFrame, and {@code base} is the icon image drawn
	 * above the head, -1 for none. Returns the draw order that draw takes as its layer: 1 when the
	 * pose is drawn behind its seat, else 0.
	 */
	public final int computeFrame(int base, int style, int palette, int pose) {
		int order = layoutFrame(0, 0, 0, pose);
		spriteParts[0] = frameData[0];
		spriteParts[1] = frameData[1];
		spriteParts[2] = frameData[7];
		spriteParts[3] = style;
		spriteParts[4] = frameData[9];
		spriteParts[5] = frameData[0];
		spriteParts[6] = frameData[1];
		spriteParts[7] = frameData[7];
		spriteParts[8] = palette;
		spriteParts[9] = frameData[9];
		spriteParts[10] = base < 0 ? -1 : base;
		return order;
	}

	/**
	 * Clears the motion a creature brings from an earlier visit before BattleAi places it: no
	 * velocity, no half-done two-axis walk, pose 0 from its first frame, a fresh spread point on
	 * line edges and the fade-in from the start.
	 */
	public final void resetMotion() {
		velocity.x = velocity.y = velocity.z = 0.0F;
		moveDelta.x = moveDelta.y = moveDelta.z = 0.0F;
		stepStart.set(worldPosition);
		movePhase = 0;
		cachedIndex = -1;
		actionCode = 0;
		flagB = 0;
		childCount = 0;
		bonusCounter = 0;
		queueStartIdx = 0;
	}

	/**
	 * Queued last by BattleAi.startTurn, after the route to the guest entrance: on arriving the
	 * customer moves on to the next action of its cycle (0 arriving, 1 waiting for a seat) and takes
	 * its place in the seating line at that entrance (command 0).
	 */
	public final void finishTurn() {
		resume();
		if (pathNodes.size() > 0) {
			queuePushSeat(((Integer) pathNodes.lastElement()).intValue());
		}
	}

	/**
	 * A wait of {@code ticks} frames that also ends the waiting mark (command 9 with 1): the pauses
	 * between the poses of the idle and sitting scripts.
	 */
	public final void repositionTo(int ticks) {
		enqueue(new int[]{9, ticks, 1});
	}

	/**
	 * A group member gives up following in formation or in line (commands 5 and 6): its queued
	 * steps go, and it routes afresh to the node it is bound for (its seat, else its leader's) and
	 * walks there.
	 */
	public final void restartRoute() {
		StageMap stageMap = GameState.getStageMaps()[groupIndex];
		GraphNode goal = target;
		if (goal == null && parent != null) {
			goal = parent.partyLeader.lastTarget;
		}
		if (lastTarget == null && parent != null) {
			// A member that only followed has no nodes of its own: it starts from its leader's.
			lastTarget = parent.partyLeader.lastTarget;
			currentTarget = parent.partyLeader.currentTarget;
		}
		clearQueue();
		if (goal != null && BattleAi.tryMove(stageMap, this, goal, GraphNode.STATE_DONE)) {
			gameState.seatManager.engage(stageMap, this);
		}
	}

	/**
	 * A clerk who finds no way to its job drops it: it may say a failure line (category 23), its
	 * facility queue is emptied and it goes back to waiting for work (state 17).
	 */
	public final void giveUp() {
		if (MathUtil.randomIndex(2000) < eventChances[23]) {
			queueEvent(23, MathUtil.randomIndex(textTable[23].length));
		}
		if (facilityQueue.size() > 0) {
			facilityQueue.removeAllElements();
		}
		setState(17);
	}

	/**
	 * Shows an emotion over the creature for {@code level} steps: the blink overlay that paint draws
	 * while flag 2048 is set.
	 */
	public final void setEmotion(int level) {
		blinkTimer = level;
	}

	/**
	 * The row of the table's plate places (Combatant.getCounterFrames) that this diner's plate takes:
	 * how many of its party sit on its side, less one, as far as the table's size has rows.
	 */
	public final int getPortion() {
		return GameState.min(sideDiners().size() - 1, currentSeat != null ? currentSeat.position[5] : 0);
	}

	/** The place in that row: this diner's turn among its party on its side, the leader first. */
	public final int getEatTime() {
		return GameState.min(sideDiners().indexOf(this), getPortion());
	}

	/** The diners of this one's party (the leader first) who sit on its side of the table. */
	private Vector sideDiners() {
		Vector diners = new Vector();
		Creature leader = parent != null ? parent.partyLeader : this;
		for (int i = -1; i < (parent != null ? parent.partyMembers.length : 0); i++) {
			Creature diner = i < 0 ? leader : parent.partyMembers[i];
			if (diner.getFacing() == getFacing()) {
				diners.addElement(diner);
			}
		}
		return diners;
	}

	/**
	 * Adds {@code amount} to one of the clerk's work tallies: 1 the work it has done (Farm.totalWork),
	 * 4 its current load (Farm.workload).
	 */
	public final void changeStatus(int tally, int amount) {
		Farm farm = gameState.cooks[formation];
		if (tally == 1) {
			farm.totalWork += amount;
		} else if (tally == 4) {
			farm.workload = GameState.max(farm.workload + amount, 0);
		}
	}

	/**
	 * Ends a walk off the floor: once the queued route is done the creature is hidden (flag 1)
	 * until enter brings it back.
	 */
	public final void proceed() {
		setFlag(1);
	}

	/**
	 * Command 53: true once this creature's party has come together again, every member standing
	 * within {@code range} of the leader, or once it has waited {@code ticks} frames (childCount
	 * counts them from the last pose change).
	 */
	private boolean checkFormation(int ticks, int unused, int range) {
		if (parent == null || childCount >= ticks) {
			return true;
		}
		Creature leader = parent.partyLeader;
		for (int i = 0; i < parent.partyMembers.length; i++) {
			Creature member = parent.partyMembers[i];
			if (Math.abs(member.worldPosition.x - leader.worldPosition.x) + Math.abs(member.worldPosition.z - leader.worldPosition.z) > range) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Command 47's follow-up: after the turn and the first pause, kind 1 raises a hand (poses 5 and
	 * 8, by facing) and kind 2 waits in the second idle pose (4 and 7) for the rest of
	 * {@code total}, then the creature stands in pose 0 again.
	 */
	private void queueSetTarget(int kind, int total) {
		boolean front = getFacing() == 0;
		if (kind == 1) {
			queueWait(front ? 5 : 8, 0);
		} else {
			queueWait(front ? 4 : 7, 0);
		}
		queueAnimWait(total - total / 3);
		queueWait(0, 0);
	}

	/** The sprite of the gauge's faces, by index in the interface sprite set. */
	private SpriteLayout gaugeState(int index) {
		return gameState.uiSprites.frames[index];
	}

	/** Queues command 12: the restaurant's phase {@code phase} (RestaurantGame.setPhase). */
	public final void setPriority(int phase) {
		enqueue(new int[]{12, phase});
	}

}
