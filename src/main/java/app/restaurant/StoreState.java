/*
 * Holds one restaurant store's definition and its live state. A store is built from a
 * tab-separated data line. initAll then resets it and sizes its arrays, and assignClerks rebuilds
 * its clerk slots from the hired cooks. computeAttractions and computeScoreTable combine
 * popularity values, the reward data picked by the floor, wall and register roots, and the
 * equipment on the stage map cells into per-type appeal values; the static scoreTable is shared by
 * all stores. load and save handle the same fields in the same order, and load sizes its arrays
 * from the saved extendNum, so the two must change together.
 */
package app.restaurant;

import app.calc.MathUtil;
import app.calc.StageMap;
import app.data.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.TextUtils;

public final class StoreState extends ItemBase {
    public String label;
    public String description;

    /**
     * Store parameters: [0] seeds storeNumGameOlder in initAll, [1] is the largest drop
     * applyIncome applies, and [2] is the percent the goal decays on each applyIncome call.
     */
    public int[] paramsA;
    /**
     * Slot counts per extension level, indexed by extendNum; parseLine sizes the arrays from entry
     * 0, and initAll and load size them from extendNum.
     */
    public int[] menuSizes;
    public int[] kitchenSizes;
    public int[] hallSizes;

    public String[] titles;
    public String[] subtitles;

    /**
     * Parsed weights, multiplied by 10000 as they are read.
     */
    public int[] weights;

    /**
     * Total held by the last ranking entry, the sum of attractions over unlocked generations after
     * computeAttractions.
     */
    public int runningTotal;
    public int extra;

    /**
     * One entry per Dish.menuNames entry; reset clears it and load and save carry it.
     */
    public int[] levelBonus;

    public int initialFloor;
    public int initialWall;
    public int initialRegi;

    /**
     * Base appeal per index, scaled by 10 in computeAttractions and computeScoreTable; load reads
     * popular.length values, so the parsed length fixes how many are stored.
     */
    public int[] popular;

    /**
     * Current floor, wall and register ids; reset copies the initial values here, and they pick
     * RewardData under flags 2, 4 and 8.
     */
    public int rootFloor;
    public int rootWall;
    public int rootRegi;

    /**
     * Extension level; indexes menuSizes, kitchenSizes and hallSizes.
     */
    public int extendNum;

    public int[] menuSet;
    public int[] menuSetCount;

    /**
     * Indices into GameState.cooks, with -1 for an empty slot; assignClerks fills them in cook
     * index order.
     */
    public int[] clerkKitchen;
    public int[] clerkHall;

    /**
     * Ranges 0 to 1000 after updateServiceScore; it is saved, but load recomputes it from the
     * kitchen clerks.
     */
    public int serviceScore;
    public int bonusA;
    public int bonusB;

    /**
     * Six computed appeal values plus their integer average in slot 6.
     */
    public int[] attractions;
    public int[] adjustments;
    /**
     * Vector of int[2] {attraction index, running total}, rebuilt by computeAttractions and saved
     * as pairs.
     */
    public Vector ranking;
    public int scoreRatio;
    public int lastIndex;
    public int lastCount;
    /**
     * Static, so it is shared by every store: one row per visitor type, column 0 from popularity
     * and reward weights, column 1 from equipment weights.
     */
    public static int[][] scoreTable = new int[VisitorType.typeNames.length][2];

    public String messageText;
    public int messageType;
    public int messageValue;
    /**
     * Calls of tickMessage left before the message clears; setMessage starts it at 60.
     */
    public int messageTimer;
    public int messageAmount;
    /**
     * 2 while a message shows, 1 after tickMessage clears it, 0 after reset.
     */
    public int messageState;

    public int actingLeaderInstructId;

    /**
     * Lowered by applyIncome drops and kept at least 1; initAll seeds it from paramsA[0].
     */
    public int storeNumGameOlder;
    public long storeNumGameGoal;

    /**
     * Interpolated over 0 to 100 by attractScaled and bonusScaled.
     */
    public int evaStoreAttract;

    public static final int[][] presetTable = new int[][]{
            {12, 19, 29},
            {14, 19, 29},
            {10, 22, 29},
            {13, 22, 29},
            {10, 19, 41}};

    /**
     * The menu, clerk and popular arrays stay null until parseLine or load sizes them.
     */
    public StoreState() {
        this.attractions = new int[7];
        this.adjustments = new int[6];
        this.levelBonus = new int[Dish.menuNames.length];
        this.ranking = new Vector();
        this.messageText = "";
        this.messageType = 0;
        this.messageValue = 0;
        this.messageTimer = 0;
        this.messageAmount = 0;
        this.messageState = 0;
    }

    public StoreState(final String s) {
        // Runs the default constructor first so adjustments exists before parseLine clears its
        // entries.
        this();
        this.parseLine(s);
    }

    /**
     * Resets each store in GameState.allStores to extension level 0 with freshly sized, empty menu
     * and clerk arrays.
     */
    public static void initAll() {
        RestaurantGame.getInstance();
        final GameState state = GameState.getInstance();
        for (int i = 0; i < state.allStores.length; ++i) {
            final StoreState storeState = state.allStores[i];
            storeState.reset();
            // reset leaves extendNum and storeNumGameOlder unchanged, so they are set here after
            // it.
            storeState.extendNum = 0;
            storeState.menuSet = new int[storeState.menuSizes[storeState.extendNum]];
            storeState.menuSetCount = new int[storeState.menuSizes[storeState.extendNum]];
            storeState.clerkKitchen = new int[storeState.kitchenSizes[storeState.extendNum]];
            storeState.clerkHall = new int[storeState.hallSizes[storeState.extendNum]];
            storeState.storeNumGameOlder = storeState.paramsA[0];
            for (int j = 0; j < storeState.clerkKitchen.length; ++j) {
                storeState.clerkKitchen[j] = -1;
            }
            for (int k = 0; k < storeState.clerkHall.length; ++k) {
                storeState.clerkHall[k] = -1;
            }
            // Menu slots start at 99, the same value reset writes.
            for (int l = 0; l < storeState.menuSet.length; ++l) {
                storeState.menuSet[l] = 99;
            }
        }
    }

    // Parses one tab-separated store definition line.
    private void parseLine(final String s) {
        // Fields 0 to 18 are read by position, so a line with fewer than nineteen fields throws on
        // indexing.
        final String[] split = TextUtils.split(s, "\t", true, false);
        this.itemId = Integer.parseInt(split[0]);
        this.label = split[1];
        this.description = split[2];
        this.paramsA = TextUtils.splitInts(split[3], ",");
        this.menuSizes = TextUtils.splitInts(split[4], ",");
        this.kitchenSizes = TextUtils.splitInts(split[5], ",");
        this.hallSizes = TextUtils.splitInts(split[6], ",");
        // Sized from level 0; initAll and load resize them later from extendNum.
        this.menuSet = new int[this.menuSizes[0]];
        this.menuSetCount = new int[this.menuSizes[0]];
        this.clerkKitchen = new int[this.kitchenSizes[0]];
        this.clerkHall = new int[this.hallSizes[0]];
        this.titles = new String[3];
        this.titles[0] = split[7];
        this.titles[1] = split[8];
        this.titles[2] = split[9];
        this.subtitles = new String[3];
        this.subtitles[0] = split[10];
        this.subtitles[1] = split[11];
        this.subtitles[2] = split[12];
        this.weights = TextUtils.splitInts(split[13], ",");
        // For example, weights "3,5" become 30000 and 50000.
        for (int i = 0; i < this.weights.length; ++i) {
            this.weights[i] *= 10000;
        }
        this.initialFloor = Integer.parseInt(split[14]);
        this.initialWall = Integer.parseInt(split[15]);
        this.initialRegi = Integer.parseInt(split[16]);
        final String[] popularParts = TextUtils.split(split[17], ",", true, false);
        this.popular = new int[popularParts.length];
        for (int j = 0; j < popularParts.length; ++j) {
            this.popular[j] = Integer.parseInt(popularParts[j]);
        }
        // One adjustment is cleared per popular entry, and adjustments has six slots.
        for (int k = 0; k < popularParts.length; ++k) {
            this.adjustments[k] = 0;
        }
        this.flags = Integer.parseInt(split[18]);
    }

    /**
     * Rebuilds every store's clerk slots, the unlocked and bench clerk lists and the seat manager
     * units from each cook's saved restaurantIndex and flags.
     */
    public static void assignClerks() {
        final RestaurantGame game = RestaurantGame.getInstance();
        final GameState state = GameState.getInstance();
        for (int i = 0; i < state.allStores.length; ++i) {
            // All slots are emptied first, so a cook who is no longer placed keeps no slot.
            for (int j = 0; j < state.allStores[i].clerkKitchen.length; ++j) {
                state.allStores[i].clerkKitchen[j] = -1;
            }
            for (int k = 0; k < state.allStores[i].clerkHall.length; ++k) {
                state.allStores[i].clerkHall[k] = -1;
            }
        }
        game.unlockedClerks.removeAllElements();
        game.benchClerks.removeAllElements();
        // Each placed cook's clerk is made again below, so the clerks of the floors go first.
        for (int i = 0; i < game.restaurants.length; ++i) {
            state.seatManager.getWaiting(i).removeAllElements();
        }
        // Next free hall and kitchen slot per restaurant; with three entries, a placed cook's
        // restaurantIndex must be 0, 1 or 2, and placed cooks of one post cannot outnumber that
        // restaurant's slots.
        final int[] hallCounts = new int[3];
        final int[] kitchenCounts = new int[3];
        for (int l = 0; l < state.cooks.length; ++l) {
            // The hired clerks are the activated ones (Farm.reset activates those of flag 1, a
            // recruit is activated as it joins); the saved game keeps activationCount.
            if (state.cooks[l].activationCount == 1) {
                game.unlockedClerks.addElement(new Integer(l));
                final int restaurantIndex = state.cooks[l].restaurantIndex;
                if (restaurantIndex == -1) {
                    // A cook with restaurantIndex -1 is unlocked but benched and gets no slot.
                    game.benchClerks.addElement(new Integer(l));
                }
                else {
                    final StoreState storeState = game.restaurants[restaurantIndex];
                    if (storeState == null) {
                        // A cook whose restaurant entry is null stays in unlockedClerks but is
                        // neither slotted nor benched.
                        continue;
                    }
                    // When BitFlags.has reports flag 2 the cook goes to the kitchen (post 2),
                    // otherwise to the hall (post 1).
                    if (BitFlags.has(state.cooks[l].flags, 2)) {
                        state.cooks[l].workPost = 2;
                    }
                    else {
                        state.cooks[l].workPost = 1;
                    }
                    if (state.cooks[l].workPost == 1) {
                        // The unit kind passed to spawnUnit matches the post: 1 for hall, 2 for
                        // kitchen.
                        storeState.clerkHall[hallCounts[restaurantIndex]++] = l;
                        state.seatManager.spawnUnit(restaurantIndex, 1, l);
                    }
                    else if (state.cooks[l].workPost == 2 || state.cooks[l].workPost == 3) {
                        storeState.clerkKitchen[kitchenCounts[restaurantIndex]++] = l;
                        state.seatManager.spawnUnit(restaurantIndex, 2, l);
                    }
                }
            }
        }
        game.refreshClerkBelongs();
    }

    /**
     * Fills the shared scoreTable for the store in the given slot; an empty slot leaves the table
     * as it was.
     */
    public static void computeScoreTable(final int storeSlot) {
        GameState.getInstance();
        final StageMap stageMap = GameState.getStageMaps()[storeSlot];
        final StoreState storeState = RestaurantGame.getInstance().restaurants[storeSlot];
        if (storeState == null) {
            return;
        }
        final RewardData floorReward = RewardData.findByFlagAndIndex(2, storeState.rootFloor);
        final RewardData wallReward = RewardData.findByFlagAndIndex(4, storeState.rootWall);
        final RewardData regiReward = RewardData.findByFlagAndIndex(8, storeState.rootRegi);
        for (int i = 0; i < StoreState.scoreTable.length; ++i) {
            // With popular 5, adjustment 2 and reward weights 4, 1 and 0, column 0 is 70 + 12 + 3
            // + 0 = 85.
            StoreState.scoreTable[i][0] = (storeState.popular[i] + storeState.adjustments[i]) * 10;
            StoreState.scoreTable[i][0] += floorReward.weights[i] * 3;
            StoreState.scoreTable[i][0] += wallReward.weights[i] * 3;
            StoreState.scoreTable[i][0] += regiReward.weights[i] * 3;
            int unitSum = 0;
            for (int j = 0; j < stageMap.cells.length; ++j) {
                final UnitData unit = stageMap.cells[j].equipment;
                if (unit != null) {
                    unitSum += unit.weights[i];
                }
            }
            // Unlike computeAttractions, the equipment sum is kept apart in column 1 instead of
            // being added to column 0.
            StoreState.scoreTable[i][1] = unitSum;
        }
    }

    /**
     * Above 90 percent the value passes through unchanged; otherwise evaStoreAttract from 0 to 100
     * is mapped onto value down to 15, so 0 gives value and 100 gives 15.
     */
    public final int attractScaled(final int value, final int percent) {
        if (percent > 90) {
            return value;
        }
        return MathUtil.interpolateClampedInt(this.evaStoreAttract, 0, 100, value, 15, true);
    }

    public final void setMessage(final int messageType, final String s, final int messageValue) {
        this.messageType = messageType;
        // Copies s through a StringBuilder, so a null s becomes the text "null".
        this.messageText = new StringBuilder().append(s).toString();
        this.messageValue = messageValue;
        this.messageTimer = 60;
        // Amount is the price of the dish this message type names times messageValue, so
        // messageType must index menuDishes.
        this.messageAmount = GameState.getInstance().menuDishes[messageType].calcPrice() * messageValue;
        this.messageState = 2;
    }

    /**
     * Reads fields in exactly the order save writes them; popular must already have its parsed
     * length, because that length, not a stored count, says how many values follow.
     */
    public final void load(final InputStream inputStream) throws IOException {
        this.rootFloor = DataIo.readShort(inputStream);
        this.rootWall = DataIo.readShort(inputStream);
        this.rootRegi = DataIo.readShort(inputStream);
        for (int i = 0; i < this.popular.length; ++i) {
            this.popular[i] = DataIo.readShort(inputStream);
        }
        this.extendNum = DataIo.readShort(inputStream);
        // Arrays are resized from the saved extension level before their contents are read.
        this.menuSet = new int[this.menuSizes[this.extendNum]];
        this.menuSetCount = new int[this.menuSizes[this.extendNum]];
        this.clerkKitchen = new int[this.kitchenSizes[this.extendNum]];
        this.clerkHall = new int[this.hallSizes[this.extendNum]];
        for (int i = 0; i < this.menuSet.length; ++i) {
            this.menuSet[i] = DataIo.readShort(inputStream);
        }
        for (int i = 0; i < this.menuSetCount.length; ++i) {
            this.menuSetCount[i] = DataIo.readShort(inputStream);
        }
        for (int i = 0; i < this.clerkKitchen.length; ++i) {
            this.clerkKitchen[i] = DataIo.readShort(inputStream);
        }
        for (int i = 0; i < this.clerkHall.length; ++i) {
            this.clerkHall[i] = DataIo.readShort(inputStream);
        }
        this.serviceScore = DataIo.readInt(inputStream);
        this.bonusA = DataIo.readInt(inputStream);
        this.bonusB = DataIo.readInt(inputStream);
        for (int i = 0; i < this.attractions.length; ++i) {
            this.attractions[i] = DataIo.readInt(inputStream);
        }
        for (int i = 0; i < this.adjustments.length; ++i) {
            this.adjustments[i] = DataIo.readInt(inputStream);
        }
        this.runningTotal = DataIo.readInt(inputStream);
        this.extra = DataIo.readInt(inputStream);
        for (int i = 0; i < this.levelBonus.length; ++i) {
            this.levelBonus[i] = DataIo.readInt(inputStream);
        }
        this.actingLeaderInstructId = DataIo.readInt(inputStream);
        this.storeNumGameOlder = DataIo.readInt(inputStream);
        this.storeNumGameGoal = DataIo.readLong(inputStream);
        this.evaStoreAttract = DataIo.readInt(inputStream);
        // A ranking count, followed by that many index and total pairs.
        final int count = DataIo.readInt(inputStream);
        if (this.ranking.size() > 0) {
            this.ranking.removeAllElements();
        }
        for (int i = 0; i < count; ++i) {
            this.ranking.addElement(new int[] { DataIo.readInt(inputStream), DataIo.readInt(inputStream) });
        }
        // Recomputes serviceScore and scoreRatio from the kitchen clerks, replacing the loaded
        // serviceScore; it reads GameState.cooks, so those must be loaded first.
        this.updateServiceScore();
    }

    /**
     * Writes state in the order load reads it; the console lines only log and add nothing to the
     * stream.
     */
    public final void save(final OutputStream outputStream) throws IOException {
        System.out.println("\u25a0Store.java serialize() start");
        // Ids, popular values, extendNum, menu entries and clerk indices are cast to short, so
        // only their low 16 bits are stored.
        DataIo.writeShort(outputStream, (short)this.rootFloor);
        System.out.println(new StringBuilder().append("\u25a0Store.java serialize() (short)root_floor_ = ").append((short)this.rootFloor).toString());
        DataIo.writeShort(outputStream, (short)this.rootWall);
        System.out.println(new StringBuilder().append("\u25a0Store.java serialize() (short)root_wall_ = ").append((short)this.rootWall).toString());
        DataIo.writeShort(outputStream, (short)this.rootRegi);
        System.out.println(new StringBuilder().append("\u25a0Store.java serialize() (short)root_regi_ = ").append((short)this.rootRegi).toString());
        System.out.println(new StringBuilder().append("\u25a0Store.java serialize() popular_.length = ").append(this.popular.length).toString());
        for (int i = 0; i < this.popular.length; ++i) {
            DataIo.writeShort(outputStream, (short)this.popular[i]);
        }
        DataIo.writeShort(outputStream, (short)this.extendNum);
        System.out.println(new StringBuilder().append("\u25a0Store.java serialize()  extend_num = ").append((short)this.extendNum).toString());
        // Array lengths are not written; load rebuilds them from extendNum, so the arrays must
        // match the size lists at extendNum when saving.
        for (int i = 0; i < this.menuSet.length; ++i) {
            DataIo.writeShort(outputStream, (short)this.menuSet[i]);
        }
        for (int i = 0; i < this.menuSetCount.length; ++i) {
            DataIo.writeShort(outputStream, (short)this.menuSetCount[i]);
        }
        for (int i = 0; i < this.clerkKitchen.length; ++i) {
            DataIo.writeShort(outputStream, (short)this.clerkKitchen[i]);
        }
        for (int i = 0; i < this.clerkHall.length; ++i) {
            DataIo.writeShort(outputStream, (short)this.clerkHall[i]);
        }
        System.out.println(new StringBuilder().append("\u25a0Store.java serialize()  menu_set.length = ").append(this.menuSet.length).append(", clerk_kitchen.length = ").append(this.clerkKitchen.length).append(", clerk_hall.length = ").append(this.clerkHall.length).toString());
        DataIo.writeInt(outputStream, this.serviceScore);
        DataIo.writeInt(outputStream, this.bonusA);
        DataIo.writeInt(outputStream, this.bonusB);
        for (int i = 0; i < this.attractions.length; ++i) {
            DataIo.writeInt(outputStream, this.attractions[i]);
        }
        for (int i = 0; i < this.adjustments.length; ++i) {
            DataIo.writeInt(outputStream, this.adjustments[i]);
        }
        DataIo.writeInt(outputStream, this.runningTotal);
        DataIo.writeInt(outputStream, this.extra);
        for (int i = 0; i < this.levelBonus.length; ++i) {
            DataIo.writeInt(outputStream, this.levelBonus[i]);
        }
        DataIo.writeInt(outputStream, this.actingLeaderInstructId);
        DataIo.writeInt(outputStream, this.storeNumGameOlder);
        DataIo.writeLong(outputStream, this.storeNumGameGoal);
        DataIo.writeInt(outputStream, this.evaStoreAttract);
        System.out.println(new StringBuilder().append("\u25a0Store.java serialize() acting_leaderInstructId_ = ").append(this.actingLeaderInstructId).toString());
        System.out.println(new StringBuilder().append("\u25a0Store.java serialize() storeNumGame_older_ = ").append(this.storeNumGameOlder).toString());
        System.out.println(new StringBuilder().append("\u25a0Store.java serialize() storeNumGame_goal_ = ").append(this.storeNumGameGoal).toString());
        System.out.println(new StringBuilder().append("\u25a0Store.java serialize() eva_storeAttract_ = ").append(this.evaStoreAttract).toString());
        DataIo.writeInt(outputStream, this.ranking.size());
        for (int i = 0; i < this.ranking.size(); ++i) {
            final int[] entry = (int[]) this.ranking.elementAt(i);
            DataIo.writeInt(outputStream, entry[0]);
            DataIo.writeInt(outputStream, entry[1]);
        }
    }

    /**
     * Same gate as attractScaled, but it maps evaStoreAttract from 0 to 100 onto value up to twice
     * value; value 40 at attraction 50 gives 60.
     */
    public final int bonusScaled(final int value, final int percent) {
        if (percent > 90) {
            return value;
        }
        return MathUtil.interpolateClampedInt(this.evaStoreAttract, 0, 100, value, value * 2, true);
    }

    /**
     * Recomputes the six appeal values, their average and the ranking, using the stage map of the
     * given slot.
     */
    public final void computeAttractions(final int storeSlot) {
        final GameState state = GameState.getInstance();
        final StageMap stageMap = GameState.getStageMaps()[storeSlot];
        final RewardData floorReward = RewardData.findByFlagAndIndex(2, this.rootFloor);
        final RewardData wallReward = RewardData.findByFlagAndIndex(4, this.rootWall);
        final RewardData regiReward = RewardData.findByFlagAndIndex(8, this.rootRegi);
        // popular, adjustments and each reward's weights are read at indices 0 to 5, so each needs
        // six entries.
        for (int i = 0; i < 6; ++i) {
            this.attractions[i] = (this.popular[i] + this.adjustments[i]) * 10;
            this.attractions[i] += floorReward.weights[i] * 3;
            this.attractions[i] += wallReward.weights[i] * 3;
            this.attractions[i] += regiReward.weights[i] * 3;
            int unitSum = 0;
            for (int k = 0; k < stageMap.cells.length; ++k) {
                final UnitData unit = stageMap.cells[k].equipment;
                if (unit != null) {
                    unitSum += unit.weights[i];
                }
            }
            // Unlike scoreTable, equipment weights are added straight into the value.
            this.attractions[i] += unitSum;
        }
        // Slot 6 holds the average of the six attraction values.
        this.attractions[6] = (this.attractions[0] + this.attractions[1] + this.attractions[2] + this.attractions[3] + this.attractions[4] + this.attractions[5]) / 6;
        if (this.ranking.size() > 0) {
            this.ranking.removeAllElements();
        }
        // Ranking and runningTotal are rebuilt from scratch on each call.
        this.runningTotal = 0;
        // Builds a cumulative table of (attraction index, running total) for the six generations
        // that are unlocked, so entries are in increasing total order when all attraction values
        // are non-negative. Locked generations are skipped entirely.
        for (int i = 0; i < 6; ++i) {
            if (state.generations[i].stage != 0) {
                this.runningTotal += this.attractions[i];
                // If only generations 0 and 2 are unlocked, with attractions 30 and 50, the
                // entries are {0, 30} and {2, 80}, and runningTotal ends at 80.
                this.ranking.addElement(new int[] { i, this.runningTotal });
            }
        }
    }

    /**
     * Returns the store to its starting values without resizing the menu and clerk arrays;
     * extendNum and storeNumGameOlder are kept.
     */
    public final void reset() {
        this.rootFloor = this.initialFloor;
        this.rootRegi = this.initialRegi;
        this.rootWall = this.initialWall;
        this.serviceScore = 0;
        this.bonusA = 0;
        this.bonusB = 0;
        this.attractions = new int[7];
        this.adjustments = new int[6];
        this.runningTotal = 0;
        this.extra = 0;
        this.levelBonus = new int[Dish.menuNames.length];
        this.actingLeaderInstructId = 0;
        this.storeNumGameGoal = 0L;
        this.evaStoreAttract = 0;
        this.ranking = new Vector();
        this.scoreRatio = 0;
        this.lastIndex = 0;
        this.lastCount = 0;
        // scoreTable is static, so resetting one store clears it for all.
        StoreState.scoreTable = new int[VisitorType.typeNames.length][2];
        this.messageText = "";
        this.messageType = 0;
        this.messageValue = 0;
        this.messageTimer = 0;
        this.messageAmount = 0;
        this.messageState = 0;
        for (int i = 0; i < this.clerkKitchen.length; ++i) {
            this.clerkKitchen[i] = -1;
        }
        for (int j = 0; j < this.clerkHall.length; ++j) {
            this.clerkHall[j] = -1;
        }
        for (int k = 0; k < this.menuSet.length; ++k) {
            this.menuSet[k] = 99;
        }
        // The later write wins, so actingLeaderInstructId ends at -1, not the 0 set above.
        this.actingLeaderInstructId = -1;
    }

    /**
     * Only kitchen clerks count: each occupied slot adds element 2 of its cook's stats for the
     * current job.
     */
    public final void updateServiceScore() {
        final GameState state = GameState.getInstance();
        int total = 0;
        for (int i = 0; i < this.clerkKitchen.length; ++i) {
            if (this.clerkKitchen[i] != -1) {
                total += state.cooks[this.clerkKitchen[i]].computeStats(state.cooks[this.clerkKitchen[i]].currentJob)[2];
            }
        }
        // The total is clamped to 0 to 320 and mapped to serviceScore 0 to 1000 and scoreRatio 0
        // to 100; 160 gives 500 and 50, and anything above 320 gives 1000 and 100.
        this.serviceScore = MathUtil.interpolateClampedInt(total, 0, 320, 0, 1000, true);
        this.scoreRatio = MathUtil.interpolateClampedInt(total, 0, 320, 0, 100, true);
    }

    public final void applyIncome(final int income) {
        // The goal first decays by paramsA[2] percent; goal 1000 with paramsA[2] at 10 becomes
        // 900.
        this.storeNumGameGoal = this.storeNumGameGoal * (100 - this.paramsA[2]) / 100L;
        // Keeping the goal at least 1 stops the ratio below from dividing by zero.
        if (this.storeNumGameGoal <= 0L) {
            this.storeNumGameGoal = 1L;
        }
        // Income up to the goal gives no drop; the drop rises linearly to paramsA[1] at 1.5 times
        // the goal and is clamped there. With goal 900 and income 1125 the ratio is 1.25, giving half
        // of paramsA[1].
        final int drop = (int)MathUtil.interpolateClamped(income / (float)this.storeNumGameGoal, 1.0f, 1.5f, 0.0f, this.paramsA[1], true);
        // storeNumGameOlder falls by the drop but not below 1.
        this.storeNumGameOlder = GameState.max(this.storeNumGameOlder - drop, 1);
        // With no drop, the goal keeps only its decay.
        if (drop > 0) {
            // After a drop the next goal becomes 110% of this income, e.g. income 1125 gives 1237 by
            // integer division.
            this.storeNumGameGoal = income * 110L / 100;
        }
    }

    /**
     * Returns true at the first occupied kitchen slot whose cook has post 3, and false if none has
     * it.
     */
    public final boolean hasWaitingClerk() {
        final GameState state = GameState.getInstance();
        boolean waiting = false;
        for (int i = 0; i < this.clerkKitchen.length; ++i) {
            // Only kitchen slots are checked; post 3 marks a waiting clerk.
            if (this.clerkKitchen[i] != -1 && state.cooks[this.clerkKitchen[i]].workPost == 3) {
                waiting = true;
                break;
            }
        }
        return waiting;
    }

    // Counts the message timer down; returns true while a message is still showing.
    public final boolean tickMessage() {
        if (this.messageTimer > 0) {
            --this.messageTimer;
            // With the timer at 60, the first 59 calls return true and the 60th clears the message
            // and returns false; at 0 a call changes nothing.
            if (this.messageTimer != 0) {
                return true;
            }
            // messageType -1 marks that no message is showing, and messageState 1 marks one that
            // has just ended.
            this.messageType = -1;
            this.messageText = "";
            this.messageValue = 0;
            this.messageAmount = 0;
            this.messageState = 1;
        }
        return false;
    }
}
