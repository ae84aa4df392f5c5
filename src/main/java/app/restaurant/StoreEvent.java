/*
 * A timed store event: each instance is built from one tab-separated data row, started on a
 * restaurant slot by tryStart, counted down by tick, and finished by complete, which applies an
 * outcome chosen by type. tryStart charges money for some types, then bindSlot records the event
 * on that restaurant and arms the countdown. complete clears that binding, so it needs a slot
 * bound by a prior start. saveState and loadState carry only the runtime fields, in the same
 * order.
 */
package app.restaurant;

import app.calc.MathUtil;
import app.data.GameState;
import app.shop.RestaurantScreen;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.ScreenUtil;
import ralrarex.android.util.TextUtils;

public final class StoreEvent extends ItemBase
{

    public int[][] requirements;

    /**
     * Holds the data value times 10000, and is compared against state.progress.amounts[0] before
     * spending.
     */
    public int cost;

    public String title;

    public String description;

    public int durationDays;

    /**
     * Scales the countdown: bindSlot sets remainingTicks to durationFactor * 15 * 30, so a factor
     * of 2 gives 900 ticks.
     */
    public int durationFactor;

    public int type;

    public int costRate;

    public int targetIndex;

    public int priority;

    public int stage;

    public int nextState;

    public int limit;

    public int[] rewardIds;


    /**
     * A null value is saved as a count of -1 so that loadState can restore it as null rather than
     * as an empty array.
     */
    public int[] ids;

    /**
     * Starts at 0, becomes 4 while running on a slot, and complete sets 2 and then nextState or 5.
     */
    public int state;

    public boolean rewardPending;

    public int remainingTicks;

    /**
     * Is -1 whenever no restaurant slot is bound.
     */
    public int slotIndex;

    public int extra;

    public StoreEvent() {
    }

    // Parses one tab-separated data row.
    public StoreEvent(final java.lang.String line) {
        // The row needs at least 16 fields, and every numeric field must parse, or this
        // constructor throws.
        String[] parts = TextUtils.split(line, "\t", true, false);
        itemId = java.lang.Integer.parseInt(parts[0]);
        title = parts[1];
        durationDays = java.lang.Integer.parseInt(parts[2]);
        type = java.lang.Integer.parseInt(parts[3]);
        stage = java.lang.Integer.parseInt(parts[4]);
        targetIndex = java.lang.Integer.parseInt(parts[5]);
        priority = java.lang.Integer.parseInt(parts[6]);
        requirements = Recipe.parseGroups(parts[7]);
        costRate = java.lang.Integer.parseInt(parts[8]);
        durationFactor = java.lang.Integer.parseInt(parts[9]);
        // A data value of 3 becomes a cost of 30000.
        cost = java.lang.Integer.parseInt(parts[10]) * 10000;
        description = parts[11];
        nextState = java.lang.Integer.parseInt(parts[12]);
        limit = java.lang.Integer.parseInt(parts[13]);
        rewardIds = TextUtils.splitInts(parts[14], ",");
        flags = java.lang.Integer.parseInt(parts[15]);
        // The markup tag is added only on small screens, and only once, because rows that already
        // contain it are skipped.
        if (ScreenUtil.isSmallScreen() && description.indexOf("<po=") == -1)
        {
            description = "<po=cm>" + description;
        }
    }

    /**
     * Writes this itemId into the restaurant so the slot is marked as occupied; complete later
     * resets that mark to -1.
     */
    private void bindSlot(int slot) {
        state = 4;
        remainingTicks = durationFactor * 15 * 30;
        slotIndex = slot;
        RestaurantGame.getInstance().restaurants[slot].actingLeaderInstructId = itemId;
    }

    /**
     * state is cleared to 0 before the flag check so that setState(1) sees the 0-to-1 transition
     * and sets rewardPending.
     */
    public final void reset() {
        slotIndex = -1;
        remainingTicks = 0;
        ids = null;
        state = 0;
        rewardPending = false;
        extra = 0;
        if (BitFlags.has(flags, 1)) {
            setState(1);
        }
    }

    /**
     * Reads the fields in exactly the order saveState writes them. stage is included because type
     * 5 completion re-rolls it.
     */
    public final void loadState(java.io.InputStream in) throws java.io.IOException {
        slotIndex = DataIo.readInt(in);
        remainingTicks = DataIo.readInt(in);
        int count = DataIo.readInt(in);
        if (count == -1) {
            ids = null;
        } else {
            ids = new int[count];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = DataIo.readInt(in);
            }
        }
        stage = DataIo.readInt(in);
        state = DataIo.readInt(in);
        rewardPending = DataIo.readBoolean(in);
    }

    public final void saveState(java.io.OutputStream out) throws java.io.IOException {
        DataIo.writeInt(out, slotIndex);
        DataIo.writeInt(out, remainingTicks);
        if (ids == null) {
            DataIo.writeInt(out, -1);
        } else {
            DataIo.writeInt(out, ids.length);
            for (int i = 0; i < ids.length; i++) {
                DataIo.writeInt(out, ids[i]);
            }
        }
        DataIo.writeInt(out, stage);
        DataIo.writeInt(out, state);
        DataIo.writeBoolean(out, rewardPending);
    }

    public static final java.lang.String[] EVENT_NAMES = {"店员募集", "宣传活动", "翻新", "开新店", "店铺的转移", "招待客", "食材探索", "购入桌子", "获得店员", "其它", "服务扩充", "南瓜商会", "扩建"};

    /**
     * Starts a scenario where needed and returns the screen to show. Types 0, 1 and 5 to 10 return
     * null. Type 2 passes stage + 1 as text, so stage 0 sends "1".
     */
    public final RestaurantScreen createAction() {
        RestaurantScreen screen = null;
        if (type != 0 && type != 1) {
            if (type == 2) {
                GameState.getInstance().startScenario(40, "" + (stage + 1), null);
                screen = new RestaurantScreen(62);
            } else if (type == 3) {
                GameState.getInstance().startScenario(63, null, null);
                screen = new RestaurantScreen(52);
            } else if (type == 4) {
                screen = new RestaurantScreen(52);
            } else if (type == 12) {
                GameState.getInstance().startScenario(177, null, null);
                screen = new RestaurantScreen(52);
            } else if (type != 5 && type != 6 && type != 7 && type != 8 && type != 9 && type != 10 && type == 11) {
                screen = new RestaurantScreen(80);
            }
        }
        return screen;
    }

    /**
     * Only the 0-to-1 transition raises rewardPending, and no path here clears it except reset.
     */
    public final void setState(int newState) {
        if (state == 0 && newState == 1) {
            rewardPending = true;
        }
        state = newState;
    }

    // Returns 1 when the event started, 2 when funds are short, 0 when it cannot start.
    public final int tryStart(int slot) {
        // Keeps 2 when a paid type cannot afford its cost. Types 2, 3, 4 and 12 start without any
        // charge.
        int result = 2;
        RestaurantGame game = RestaurantGame.getInstance();
        GameState state = GameState.getInstance();
        if (this.type == 0) {
            if (cost <= state.progress.amounts[0]) {
                state.spendMoney(cost, 3);
                bindSlot(slot);
                result = 1;
            }
        } else if (this.type == 1) {
            if (cost <= state.progress.amounts[0]) {
                state.spendMoney(cost, 3);
                bindSlot(slot);
                result = 1;
            }
        } else if (this.type == 2) {
            bindSlot(slot);
            result = 1;
        } else if (this.type == 3) {
            bindSlot(slot);
            result = 1;
        } else if (this.type == 4) {
            bindSlot(slot);
            result = 1;
        } else if (this.type == 12) {
            bindSlot(slot);
            result = 1;
        } else if (this.type == 5) {
            // While another type-5 action is pending, the code plays a scenario naming the pending
            // event's guest type and refuses to start by returning 0.
            if (game.pendingAction != 0) {
                // pendingInstruction is used as an index into leaderInstructions, so it has to be
                // an itemId that is valid there.
                StoreEvent event = state.leaderInstructions[game.pendingInstruction];
                BuildingData job = state.guestTypes[event.targetIndex];
                GameState.getInstance().startScenario(57, job.name, null);
                result = 0;
            } else if (cost <= state.progress.amounts[0]) {
                state.spendMoney(cost, 3);
                bindSlot(slot);
                // The pending instruction is set to this event's itemId, which complete() later
                // uses through state.leaderInstructions for type 5.
                game.pendingInstruction = itemId;
                game.setPendingAction(1);
                result = 1;
            }
        } else {
            // Types 6, 7 and 9, and any type not listed, end with result 0.
            if (this.type != 6 && this.type != 7) {
                if (this.type == 8) {
                    if (cost <= state.progress.amounts[0]) {
                        state.spendMoney(cost, 3);
                        bindSlot(slot);
                        result = 1;
                    }
                    return result;
                }
                if (this.type != 9 && this.type == 10) {
                    if (cost <= state.progress.amounts[0]) {
                        state.spendMoney(cost, 3);
                        bindSlot(slot);
                        result = 1;
                    }
                    return result;
                }
            }
            result = 0;
        }
        return result;
    }

    public final void complete() {
        GameState state = GameState.getInstance();
        RestaurantGame game = RestaurantGame.getInstance();
        // Because state is 4 here, this setState(2) never raises rewardPending before the final
        // state is set.
        setState(2);
        // slotIndex must still hold the bound slot at this point; after this line it is -1, so a
        // second call would index restaurants with -1.
        game.restaurants[slotIndex].actingLeaderInstructId = -1;
        slotIndex = -1;
        if (type == 0) {
            RestaurantScreen screen = new RestaurantScreen(78);
            screen.dishes = itemId;
            GameState.pushScreen(screen);
            setState(nextState);
        } else if (type == 1) {
            state.startScenario(34, null, null);
            setState(nextState);
        } else if (type == 2) {
            state.startScenario(179, title, null);
            setState(5);
        } else if (type == 3) {
            state.startScenario(27, null, null);
            RestaurantScreen screen2 = new RestaurantScreen(73);
            screen2.dishes = itemId;
            GameState.pushScreen(screen2);
            setState(nextState);
        } else if (type == 4) {
            state.startScenario(179, title, null);
            setState(5);
        } else if (type == 12) {
            state.startScenario(179, title, null);
            setState(5);
        } else if (type == 5) {
            // Type 5 does not call setState again, so its state stays at 2 while the pending
            // action moves to 2.
            state.startScenario(56, state.guestTypes[targetIndex].name, null);
            game.setPendingAction(2);
            // Re-rolls stage from the current open restaurant count, and saveState persists the
            // new value.
            stage = MathUtil.randomIndex(game.openRestaurantCount);
        } else if (type != 6 && type != 7) {
            if (type == 8) {
                RestaurantScreen screen = new RestaurantScreen(78);
                screen.dishes = itemId;
                GameState.pushScreen(screen);
                setState(nextState);
            } else if (type != 9 && type == 10) {
                // For type 10, the parsed requirements groups are run as a script with
                // targetIndex.
                state.runScript(requirements, null, null, 0, targetIndex);
                setState(nextState);
            }
        }
    }

    /**
     * Returns true once the countdown reaches or passes zero. For example, 900 ticks consumed 30
     * at a time finish on the 30th call.
     */
    public final boolean tick(int ticks) {
        remainingTicks -= ticks;
        return remainingTicks <= 0;
    }
}
