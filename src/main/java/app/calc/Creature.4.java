/*
 * Runs a per-creature state machine for a store simulation. stepState reads the numeric state,
 * applies that state's steps, and moves on with setState. The party leader passes the same steps
 * to its group members. The states cover customers (ordering, eating, paying and leaving), staff
 * (serving, cooking and using facilities) and stage performances. The static tables hold shared
 * delays, talk chances and the menu weight table, so they apply to every creature at once. Staff
 * branches work through facilityQueue from its head. Most of them exit early while isBusy() is
 * true, so the caller can keep calling stepState until the branch can finish.
 */
package app.calc;

import app.core.Game;
import app.data.CustomerProfile;
import app.data.CustomerType;
import app.restaurant.Dish;
import app.data.Patron;
import app.data.Stats;
import app.data.StoreRecord;
import app.event.GameEvent;
import ralrarex.android.graphics.anim.Animator;
import ralrarex.android.util.BitFlags;
import java.util.Vector;

/**
 * Holds one actor's store, position, animation, party, orders and facility queue, together with
 * the shared tuning values that stepState reads.
 */
public final class Creature {
    /**
     * Shared game instance. stepState reads dishes, customer types, patrons, profiles, news and
     * the navigator through it.
     */
    private static Game game;
    /**
     * Shared statistics whose records are indexed by storeIndex.
     */
    private static Stats stats;
    public static int baseSpeed = 4;
    /**
     * Wait lengths. State 22 uses waitTimes[1] / 2 before and after each serve effect, so with 12
     * each pause is 6 and the pair adds up to 12.
     */
    public static int[] waitTimes = {0, 12, 18};
    public static float moveRate = 50.0F;
    // 0: 항상 왼쪽, 1: 항상 오른쪽, 그 외: 무작위
    public static int sideMode = 2;
    public static int[][] iconOffsets = {{-8, -1, 16}, {7, -11, 2}};
    public static int[][] handOffsets = {{6, -20}, {3, -16}, {-14, -16}, {-16, -21}};
    public static int[] shadowOffset = {4, -20, 1};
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
    // 대사 번호별 발생 확률 (2000 기준)
    public static final int[] talkChances = {10, 2000, 10, 2, 2, 10, 2, 300, 20, 20, 20, 20, 100, 100, 100, 100, 2000, 0, 0, 0,
            2000, 2000, 2000, 0, 2, 2000, 2, 2000, 2000, 2000, 2000, 2, 1000, 2000};
    // 메뉴 선택용 누적 가중치 테이블 {메뉴 슬롯, 누적 가중치}
    private static Vector weightTable = new Vector<>();
    /**
     * Passed to store.getSpots when states 18 and 21 pick candidate spots.
     */
    public int routeMode;
    /**
     * In state 30, a value of 2 calls perform(0) and 3 calls perform(1). Any other value does
     * nothing there.
     */
    public int actType;
    /**
     * Facility the creature is tied to. State 3 returns false while this is null. State 10 calls
     * leave on it when it is set.
     */
    public Facility facility;
    /**
     * Spot reached by the last successful route in states 18, 21 or 23. side holds the approach (0
     * or 1) that worked, and later steps use it to choose turn(1) or turn(3).
     */
    public Spot targetSpot;
    public int side;
    public int score;
    /**
     * Set on a seated customer in state 19 from profile trait 1, mapped from 0..100 to 0..1000.
     * mealRate keeps the raw trait.
     */
    public int mealTime;
    public int mealRate;
    public int id;
    /**
     * Index into Game.getStores() and into the Stats records for the store this creature belongs
     * to.
     */
    public int storeIndex;
    private int animFrame;
    private int animTimer;
    public int baseX;
    public int baseY;
    public int variant;
    /**
     * Indexes game.customerTypes. Its value modulo 8 gives the rank used for order size, so 13
     * gives rank 5.
     */
    public int typeIndex;
    /**
     * A value of -1 marks an ordinary customer. Any other value indexes game.patrons and sends
     * states 5 and 10 down their patron paths.
     */
    public int patronIndex;
    public int level;
    /**
     * Party led by this creature. Its members get the same steps, so party size is members.length
     * + 1.
     */
    public Group group;
    public int spriteId;
    public int moveSpeed;
    /**
     * Bit set changed through BitFlags, setFlag and clearFlag. Values such as 8, 16, 256, 512,
     * 1024 and the mask 2076 are used as they stand.
     */
    public int flags;
    public int state;
    public int direction;
    public int frame;
    public int timer;
    /**
     * In state 7, a positive value sends the creature to the first exit spot. Zero sends it
     * straight to state 10.
     */
    public int revisits;
    public int waitTime;
    /**
     * List of int[] actions. State 4 removes each member's first entry that starts with {25, 0}.
     */
    public Vector actions = new Vector<>();
    public Animator animator = new Animator();
    /**
     * Each entry is {dishId, amount}. State 8 bills every entry whose dish id is not -1.
     */
    public Vector orders = new Vector<>();
    /**
     * Integer facility indices. States 18 to 25, 31 and 32 work on the head element. States 17 and
     * 30 empty the list.
     */
    public Vector facilityQueue = new Vector<>();
    /**
     * Current x and y. They are used to place the income popup and the state 28 effect.
     */
    public int[] position = new int[2];
    public Spot homeSpot;
    public Spot lastSpot;

    /**
     * Applies one step for the current state. It returns false only when state 3 has no facility.
     * Every other path, including states with no branch, returns true.
     */
    private boolean stepState() {
        // Resolves the store once, because path finding, spot lookup and facility access below all
        // need it.
        Store store = Game.getStores()[storeIndex];
        if (state == 0) {
            setPose(0, 0);
        } else if (state == 3) {
            // Without a facility nothing is recorded and the caller gets false.
            if (facility == null) {
                return false;
            }
            // Records event 0 for the leader, then sets step 0 on the leader and on each member.
            Stats.record(0, this);
            setStep(0);
            if (group != null) {
                for (int i = 0; i < group.members.length; i++) {
                    group.members[i].setStep(0);
                }
            }
        } else if (state == 4) {
            // Clears flag 8 and sets step 1 for the leader first, then does the same for each
            // member below.
            flags = BitFlags.clear(flags, 8);
            setStep(1);
            if (group != null) {
                for (int i = 0; i < group.members.length; i++) {
                    Creature member = group.members[i];
                    // Removes only the first {25, 0} action of each member. The break stops after
                    // one removal, which also avoids skipping an element after the list shifts.
                    for (int k = 0; k < member.actions.size(); k++) {
                        int[] action = (int[]) member.actions.elementAt(k);
                        if (action[0] == 25 && action[1] == 0) {
                            member.actions.removeElementAt(k);
                            break;
                        }
                    }
                    group.members[i].flags = BitFlags.clear(group.members[i].flags, 8);
                    group.members[i].setStep(1);
                }
            }
        } else if (state == 5) {
            // An ordinary customer picks a dish by weighted roll and places an order. A patron
            // instead posts news and event 79 and places no order.
            if (patronIndex == -1) {
                StoreRecord record = Stats.getInstance().records[storeIndex];
                // weightTable is static and shared by every creature, so it must be emptied before
                // each rebuild.
                if (weightTable.size() > 0) {
                    weightTable.removeAllElements();
                }
                int total = 0;
                for (int i = 0; i < record.menu.length; i++) {
                    // Menu slots holding 99 are skipped and get no entry.
                    if (record.menu[i] != 99) {
                        Dish dish = game.dishes[record.menu[i]];
                        int base = dish.popularity / 1000;
                        // The weight is popularity / 1000 scaled up by a category-level bonus of 0
                        // to 50 percent. For popularity 5000 and a mapped bonus of 20, (20 + 100)
                        // * 5 / 100 = 6.
                        int weight = (MathUtil.map(record.categoryLevels[dish.category], 0, 10, 0, 50, true) + 100) * base / 100;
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
                    int roll = MathUtil.random(total);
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
                    halt();
                    clearFlag(28);
                    clearRoute(this);
                    setPose(0, 0);
                    setState(10);
                    if (group != null) {
                        for (int i = 0; i < group.members.length; i++) {
                            Creature member = group.members[i];
                            member.halt();
                            member.clearFlag(28);
                            clearRoute(member);
                            member.setPose(0, 0);
                            member.setState(12);
                        }
                    }
                    return true;
                }
                int amount;
                if (picked == -1) {
                    amount = 0;
                } else {
                    StoreRecord stockRecord = Stats.getInstance().records[storeIndex];
                    CustomerType type = game.customerTypes[typeIndex];
                    // The leader counts as one, so a leader with two members is a party of 3.
                    int partySize = 1;
                    if (group != null) {
                        partySize = group.members.length + 1;
                    }
                    // Rank cycles through 0..7 with typeIndex, so 9 and 1 share rank 1.
                    int rank = typeIndex % 8;
                    int sizeRate = MathUtil.map(partySize, 1, 4, 0, 100, true);
                    int rankRate = MathUtil.map(rank, 0, 7, 0, 100, true);
                    // Blends appetite (weight 40), party size (weight 40) and rank (weight 20),
                    // each on a 0..100 scale, adds random(20) - 10 as jitter, and maps the result
                    // to 2..32. For appetite 50, a party of 1 and rank 0, the blend before jitter
                    // is 50 * 40 / 100 = 20.
                    amount = MathUtil.map((MathUtil.map(type.appetite, 0, 100, 0, 100, true) * 40 + (sizeRate * 40 + rankRate * 20)) / 100 + MathUtil.random(20) - 10,
                            0, 100, 2, 32, true);
                    // At least two units per person, so a party of 3 orders no fewer than 6.
                    if (amount < partySize * 2) {
                        amount = partySize * 2;
                    }
                    // Stock drops by the amount but never goes below 0.
                    stockRecord.stock[picked] = Game.max(stockRecord.stock[picked] - amount, 0);
                }
                Dish dish = game.dishes[stats.records[storeIndex].menu[picked]];
                // Each member gets an identical {dishId, amount} entry, so every diner's order
                // shows the full party amount.
                orders.addElement(new int[]{dish.id, amount});
                if (group != null) {
                    for (int i = 0; i < group.members.length; i++) {
                        group.members[i].orders.addElement(new int[]{dish.id, amount});
                    }
                }
                // Registers the order with the navigator under this store and facility.
                game.navigator.registerOrder(storeIndex, facility.id, dish.id);
                Stats.record(1, this);
            } else {
                Patron patron = game.patrons[patronIndex];
                CustomerType type = game.customerTypes[patron.typeIndex];
                // A patron posts news 59 carrying the type id and news 60 carrying the type name,
                // then event 79 with the store and creature id.
                game.addNews(59, null, null).value = type.id;
                game.addNews(60, type.name, null);
                GameEvent event = new GameEvent(79);
                event.storeIndex = storeIndex;
                event.customerId = id;
                Game.post(event);
            }
            // Both the order path and the patron path end here. Each creature halts, gets flag 16,
            // keeps its current facing and moves to step 2.
            halt();
            setFlag(16);
            setFacing(getFacing());
            setStep(2);
            if (group != null) {
                for (int i = 0; i < group.members.length; i++) {
                    Creature member = group.members[i];
                    member.halt();
                    member.setFlag(16);
                    member.setFacing(member.getFacing());
                    member.setStep(2);
                }
            }
        } else if (state == 6) {
            // Clears flag 24 and starts eating for the leader and each member.
            clearFlag(24);
            startEating(0);
            if (group != null) {
                for (int i = 0; i < group.members.length; i++) {
                    Creature member = group.members[i];
                    member.clearFlag(24);
                    member.startEating(0);
                }
            }
        } else if (state == 7) {
            // Leaving after the meal. Facing 0 picks pose 3 and any other facing picks pose 6,
            // followed by pause(10) before the route is cleared.
            halt();
            clearFlag(28);
            if (getFacing() == 0) {
                setPose(3, 0);
            } else {
                setPose(6, 0);
            }
            pause(10);
            clearRoute(this);
            setPose(0, 0);
            if (group != null) {
                for (int i = 0; i < group.members.length; i++) {
                    Creature member = group.members[i];
                    member.halt();
                    member.clearFlag(28);
                    if (member.getFacing() == 0) {
                        member.setPose(3, 0);
                    } else {
                        member.setPose(6, 0);
                    }
                    member.pause(10);
                    clearRoute(member);
                    member.setPose(0, 0);
                }
            }
            // A creature with revisits walks to the first exit spot and resumes. If no exit
            // exists, it stays put without a state change.
            if (revisits > 0) {
                Vector exits = store.findSpots(Spot.EXIT, false);
                if (exits.size() > 0) {
                    Spot exit = (Spot) exits.elementAt(0);
                    Navigator.findPath(store, this, exit, Spot.ROUTE_NORMAL);
                    game.navigator.startRoute(store, this);
                    resume();
                }
            } else {
                setState(10);
            }
        } else if (state == 8) {
            // Payment. Records event 3, bills all orders and shows the income at the creature's
            // position.
            Stats.record(3, this);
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
                    Dish dish = game.dishes[order[0]];
                    dishName = "" + dish.name;
                    total = dish.getPrice() * order[1] + total;
                    count += order[1];
                    dish.sold = order[1] + dish.sold;
                    lastDishId = dish.id;
                }
            }
            stats.records[storeIndex].addSale(lastDishId, dishName, count);
            game.showIncome(storeIndex, position[0], position[1] + Game.popupOffsetY, total);
            turn(3);
            delay(4);
            setPose(9, 0);
            // Action 39 carries the bill total and store index.
            pushAction(new int[]{39, total, storeIndex, -1, 0});
            refreshPose(true);
            // Facility mark 0 is set after the payment pose and before the final pose reset.
            markFacility(facility.id, 0);
            setPose(0, 0);
            delay(4);
            resume();
        } else if (state == 9) {
            // Clears the bits in mask 2076 on the leader and every member before exitStore.
            flags = BitFlags.clear(flags, 2076);
            if (group != null) {
                for (int i = 0; i < group.members.length; i++) {
                    group.members[i].flags = BitFlags.clear(group.members[i].flags, 2076);
                }
            }
            exitStore();
        } else if (state == 10) {
            // Final leave. The facility is released first, patron bookkeeping follows, and despawn
            // comes last.
            clearFlag(2076);
            if (facility != null) {
                facility.leave(storeIndex);
            }
            if (patronIndex != -1) {
                GameEvent event = game.addNews(67, null, null);
                Patron patron = game.patrons[patronIndex];
                event.value = patron.typeIndex;
                CustomerType type = game.customerTypes[patron.typeIndex];
                // News 184 is added only if it does not exist yet, so only the first patron's name
                // is used.
                if (!game.hasNews(184)) {
                    game.addNews(184, type.name, null);
                }
                Stats.getInstance().update(0);
                // The patron is levelled up at its current level, and then the game is refreshed.
                patron.levelUp(patron.level);
                game.refresh(1);
            }
            despawn();
        } else if (state == 11) {
            // States 11 and 12 push a single-value action, 5 or 6. State 12 is what party members
            // get when no dish could be picked.
            pushAction(new int[]{5});
        } else if (state == 12) {
            pushAction(new int[]{6});
        } else if (state == 17) {
            // Staff idle state. Empties the queue before calling findFacility(0).
            if (facilityQueue.size() > 0) {
                facilityQueue.removeAllElements();
            }
            findFacility(0);
        } else if (state == 18) {
            // Approach side 0 or 1 is random unless sideMode pins it.
            int approach = MathUtil.random(2);
            if (sideMode == 0) {
                approach = 0;
            } else if (sideMode == 1) {
                approach = 1;
            }
            // Waits here while busy and retries on the next call.
            if (isBusy()) {
                return true;
            }
            int index = (Integer) facilityQueue.elementAt(0);
            facility = store.facilities[index];
            Spot[] spots = store.getSpots(facility, approach, routeMode);
            int i = 0;
            boolean found = false;
            // Tries the candidate spots in order and flips the approach after each failure. A spot
            // with no routes counts as a failure without a path search.
            while (i < spots.length) {
                Spot spot = spots[i];
                if (spot.routes.size() == 0) {
                    found = false;
                } else {
                    found = Navigator.findPath(store, this, spot, Spot.ROUTE_NORMAL);
                }
                if (!found) {
                    approach = 1 - approach;
                    i++;
                    continue;
                }
                // Flag 512 is set while walking to the facility and cleared again in state 19.
                setFlag(512);
                game.navigator.startRoute(store, this);
                if (approach == 0) {
                    turn(1);
                } else if (approach == 1) {
                    turn(3);
                }
                setState(19);
                targetSpot = spot;
                side = approach;
                break;
            }
            if (found) {
                // Chances are out of 2000. Entry 29 is 2000, while entry 13 is 100, which is 5
                // percent.
                if (MathUtil.random(2000) < talkChances[29]) {
                    talk(0, 29, MathUtil.random(talkLines[29].length));
                }
                return true;
            }
            // No reachable spot means a pause(60) and giveUp.
            pause(60);
            giveUp();
            return true;
        } else if (state == 19) {
            if (isBusy()) {
                return true;
            }
            int index = (Integer) facilityQueue.elementAt(0);
            Facility target = store.facilities[index];
            // Revalidates the target before serving. It needs an item and facility state 2,
            // otherwise the creature goes back to state 17.
            if (target.item == null) {
                setState(17);
                return true;
            }
            if (target.state != 2) {
                setState(17);
                return true;
            }
            markFacility(target.id, 3);
            Vector customers = game.navigator.getCustomers(storeIndex);
            Creature customer = null;
            int i = 0;
            // Only the first customer in state 3 at this facility is served. customer stays set to
            // the last one examined even when none matches.
            while (i < customers.size()) {
                customer = (Creature) customers.elementAt(i);
                if (customer.state != 3 || customer.facility.id != target.id) {
                    i++;
                    continue;
                }
                customer.halt();
                customer.resume();
                CustomerProfile profile = game.profiles[typeIndex];
                customer.mealTime = MathUtil.map(profile.getTraits()[1], 0, 100, 0, 1000, true);
                customer.mealRate = profile.getTraits()[1];
                break;
            }
            if (side == 0) {
                turn(1);
            } else if (side == 1) {
                turn(3);
            }
            clearFlag(512);
            markFacility(target.id, 4);
            int offset = 0;
            if (customer != null) {
                int portion = customer.getPortion();
                // Item flag 256 forces a portion of 1 for every diner.
                int served = BitFlags.has(target.item.flags, 256) ? 1 : portion;
                addServeEffect(2, -1, customer.spriteId, customer.getFacing(), served, customer.getEatTime(), 0, index);
                // The leader's effect starts at 0. Each member then adds memberDelay. With 4 and
                // two members the members start at 4 and 8, and the final delay is 12.
                offset = memberDelay + 0;
                if (customer.group != null) {
                    for (int k = 0; k < customer.group.members.length; k++) {
                        Creature member = customer.group.members[k];
                        int memberPortion = member.getPortion();
                        if (BitFlags.has(target.item.flags, 256)) {
                            memberPortion = 1;
                        }
                        addServeEffect(2, -1, member.spriteId, member.getFacing(), memberPortion, member.getEatTime(), offset, index);
                        offset += memberDelay;
                    }
                }
            }
            // The delay lets the staggered effects play out before the serve pose.
            delay(offset);
            setPose(14, 0);
            pause(serveWait);
            delay(serveDelay);
            setPose(10, 0);
            emote();
            setPose(0, 0);
            delay(finishDelay);
            // Serving pays reward 1 and raises statuses 1 and 4 by one, then the creature returns
            // to state 17.
            reward(1);
            changeStatus(1, 1);
            changeStatus(4, 1);
            setState(17);
            return true;
        } else if (state == 20) {
            // Walks to the first counter spot. If there is none, the state stays 20 and the branch
            // runs again on the next call.
            Vector counters = store.findSpots(Spot.COUNTER, false);
            if (counters.size() > 0) {
                Spot counter = (Spot) counters.elementAt(0);
                if (!Navigator.findPath(store, this, counter, Spot.ROUTE_NORMAL)) {
                    pause(60);
                    giveUp();
                    return true;
                }
                setFlag(1024);
                game.navigator.startRoute(store, this);
                turn(3);
                delay(4);
                clearFlag(1024);
                setPose(9, 0);
                refreshPose(false);
                setPose(0, 0);
                setState(21);
            }
        } else if (state == 21) {
            // Before cooking, the target must have an item and facility state 4.
            if (isBusy()) {
                return true;
            }
            int index = (Integer) facilityQueue.elementAt(0);
            Facility target = store.facilities[index];
            if (target.item == null) {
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
                game.navigator.setFacilityState(storeIndex, queued, 6);
            }
            int approach = MathUtil.random(2);
            if (sideMode == 0) {
                approach = 0;
            } else if (sideMode == 1) {
                approach = 1;
            }
            Spot[] spots = store.getSpots(target, approach, routeMode);
            boolean found = false;
            int i = 0;
            while (i < spots.length) {
                Spot spot = spots[i];
                if (spot.routes.size() == 0) {
                    found = false;
                } else {
                    found = Navigator.findPath(store, this, spot, Spot.ROUTE_NORMAL);
                }
                if (!found) {
                    approach = 1 - approach;
                    i++;
                    continue;
                }
                // Flag 256 covers only the walk and the delay(10) that follows.
                setFlag(256);
                game.navigator.startRoute(store, this);
                if (approach == 0) {
                    turn(1);
                } else if (approach == 1) {
                    turn(3);
                }
                delay(10);
                clearFlag(256);
                setState(22);
                targetSpot = spot;
                side = approach;
                break;
            }
            // Failure is handled only after all spots have been tried.
            if (!found) {
                pause(60);
                giveUp();
            }
            return true;
        } else if (state == 22) {
            // The target is checked again on arrival, because it can change while the creature
            // walks.
            if (isBusy()) {
                return true;
            }
            int index = (Integer) facilityQueue.elementAt(0);
            Facility target = store.facilities[index];
            if (target.item == null) {
                setState(17);
                return true;
            }
            if (target.state != 4) {
                setState(17);
                return true;
            }
            if (MathUtil.random(2000) < talkChances[30]) {
                talk(0, 30, MathUtil.random(talkLines[30].length));
            }
            // Releases the facility and drops the queue head, so the next state 21 works on the
            // following entry.
            game.navigator.releaseFacility(storeIndex, target.id);
            if (facilityQueue.size() > 0) {
                facilityQueue.removeElementAt(0);
            }
            Vector customers = game.navigator.getCustomers(storeIndex);
            int offset = 0;
            // Serves every customer in state 5 at this facility. One offset is shared across all
            // of them and their members, so the effects keep staggering through the whole batch.
            for (int i = 0; i < customers.size(); i++) {
                Creature customer = (Creature) customers.elementAt(i);
                if (customer.state == 5 && customer.facility.id == target.id) {
                    customer.halt();
                    // Two half waits bracket the effect, and flag 4 is set after the second one.
                    customer.pause(waitTimes[1] / 2);
                    customer.markFacility(customer.facility.id, 5);
                    int portion = customer.getPortion();
                    if (BitFlags.has(target.item.flags, 256)) {
                        portion = 1;
                    }
                    // The dish comes from the customer's last order, and members get the same dish
                    // id.
                    int[] order = (int[]) customer.orders.lastElement();
                    Dish dish = game.dishes[order[0]];
                    customer.addServeEffect(0, dish.id, customer.spriteId, customer.getFacing(), portion, customer.getEatTime(), offset, index);
                    offset += memberDelay;
                    customer.pause(waitTimes[1] / 2);
                    customer.setFlag(4);
                    if (MathUtil.random(2000) < talkChances[13]) {
                        speak(13, MathUtil.random(talkLines[13].length));
                    }
                    customer.resume();
                    if (customer.group != null) {
                        for (int k = 0; k < customer.group.members.length; k++) {
                            Creature member = customer.group.members[k];
                            member.halt();
                            member.pause(waitTimes[1] / 2);
                            int memberPortion = member.getPortion();
                            if (BitFlags.has(target.item.flags, 256)) {
                                memberPortion = 1;
                            }
                            member.addServeEffect(0, dish.id, member.spriteId, member.getFacing(), memberPortion, member.getEatTime(), offset, index);
                            offset += memberDelay;
                            member.pause(waitTimes[1] / 2);
                            member.setFlag(4);
                            if (MathUtil.random(2000) < talkChances[13]) {
                                member.speak(13, MathUtil.random(talkLines[13].length));
                            }
                        }
                    }
                }
            }
            setPose(9, 0);
            refreshPose(false);
            if (side == 0) {
                turn(1);
            } else if (side == 1) {
                turn(3);
            }
            // Cooking time is extended by the total stagger so that it outlasts every serve
            // effect.
            delay(cookDelay + offset);
            setPose(10, 0);
            emote();
            setPose(0, 0);
            delay(afterCookDelay);
            reward(2);
            // With facilities still queued the creature cooks again from state 21. Otherwise it
            // goes back to state 17.
            if (facilityQueue.size() > 0) {
                setPose(0, 0);
                setState(21);
            } else {
                setState(17);
            }
        } else if (state == 23) {
            if (isBusy()) {
                return true;
            }
            int index = (Integer) facilityQueue.elementAt(0);
            Facility target = store.facilities[index];
            if (target.item == null) {
                setState(17);
                return true;
            }
            // Needs facility state 7 and starts on the side the current user approached from.
            if (target.state != 7) {
                setState(17);
                return true;
            }
            Creature user = target.getUser();
            int approach = user.side;
            boolean found = false;
            // Makes up to two attempts and switches side after a routed spot fails.
            for (int i = 0; i < 2; i++) {
                Spot spot = user.facility.spots[approach];
                if (spot.routes.size() != 0) {
                    found = Navigator.findPath(store, this, spot, Spot.ROUTE_NORMAL);
                    if (found) {
                        game.navigator.startRoute(store, this);
                        if (approach == 0) {
                            turn(1);
                        } else if (approach == 1) {
                            turn(3);
                        }
                        markFacility(index, 8);
                        setState(24);
                        targetSpot = spot;
                        side = approach;
                        break;
                    }
                    approach = 1 - approach;
                }
            }
            // If no side works, the creature halts, returns to state 17 and resets the target.
            if (!found) {
                halt();
                setState(17);
                target.reset();
                return true;
            }
            return true;
        } else if (state == 24) {
            if (isBusy()) {
                return true;
            }
            int index = (Integer) facilityQueue.elementAt(0);
            Facility target = store.facilities[index];
            if (target.item == null) {
                setState(17);
                return true;
            }
            // Uses the facility only while its state is 8, the mark set in state 23.
            if (target.state != 8) {
                setState(17);
                return true;
            }
            useFacility(target);
        } else if (state == 25) {
            if (isBusy()) {
                return true;
            }
            int index = (Integer) facilityQueue.elementAt(0);
            Facility target = store.facilities[index];
            if (target.item == null) {
                setState(17);
                return true;
            }
            if (target.state != 9) {
                setState(17);
                return true;
            }
            // After pause(100), sets mark 10, clears the route and pays reward 4.
            pause(100);
            markFacility(target.id, 10);
            clearRoute(this);
            reward(4);
            setState(17);
        } else if (state == 26) {
            // Assumes at least one entrance spot and walks to the first one, then waits in state
            // 27.
            Spot entrance = (Spot) store.findSpots(Spot.ENTRANCE, false).elementAt(0);
            halt();
            setPose(0, 0);
            Navigator.findPath(store, this, entrance, Spot.ROUTE_NORMAL);
            game.navigator.startRoute(store, this);
            turn(1);
            setState(27);
        } else if (state == 27) {
            delay(30);
            setState(17);
        } else if (state == 28) {
            // The sound plays only for the player's store, but the effect and reward happen for
            // every store.
            if (storeIndex == game.getPlayerIndex()) {
                game.playSound(8);
            }
            showEffect(15, storeIndex, 12, Stats.iconFrame, position[0] + 28, position[1] - 13);
            pause(7);
            setPose(9, 0);
            refreshPose(false);
            setPose(10, 0);
            emote();
            setPose(0, 0);
            reward(3);
            setState(27);
        } else if (state == 30) {
            if (facilityQueue.size() > 0) {
                facilityQueue.removeAllElements();
            }
            // Resets the queue, then starts a performance chosen by actType.
            if (actType == 2) {
                perform(0);
            } else if (actType == 3) {
                perform(1);
            }
        } else if (state == 31) {
            Vector stageSpots = store.findSpots(Spot.STAGE, false);
            Spot start = null;
            Spot end = null;
            // 플래그 16: 시작 위치, 플래그 32: 도착 위치 (마지막으로 찾은 것 사용)
            for (int i = 0; i < stageSpots.size(); i++) {
                Spot spot = (Spot) stageSpots.elementAt(i);
                if (BitFlags.has(spot.flags, 16)) {
                    start = spot;
                } else if (BitFlags.has(spot.flags, 32)) {
                    end = spot;
                }
            }
            int index = (Integer) facilityQueue.elementAt(0);
            halt();
            pause(3);
            setPose(0, 0);
            Navigator.findPath(store, this, start, Spot.ROUTE_NORMAL);
            game.navigator.startRoute(store, this);
            turn(0);
            setPose(9, 0);
            refreshPose(false);
            setPose(0, 0);
            // Facility phase 4 marks the walk from start to end, and phase 5 marks completion.
            setFacilityPhase(index, 4);
            moveTo(end.targets[Spot.TARGET], Spot.ROUTE_NORMAL);
            turn(1);
            setPose(9, 0);
            refreshPose(false);
            setPose(0, 0);
            if (MathUtil.random(2000) < talkChances[33]) {
                speak(33, MathUtil.random(talkLines[33].length));
            }
            reward(0);
            // Phase 5 and the return to state 30 happen only when the creature is not busy at this
            // point.
            if (isBusy()) {
                return true;
            }
            setFacilityPhase(index, 5);
            setState(30);
        } else if (state == 32) {
            Vector stageSpots = store.findSpots(Spot.STAGE, false);
            Spot stage = null;
            // 플래그 2048 을 가진 마지막 위치 사용
            for (int i = 0; i < stageSpots.size(); i++) {
                Spot spot = (Spot) stageSpots.elementAt(i);
                if (BitFlags.has(spot.flags, 2048)) {
                    stage = spot;
                }
            }
            int index = (Integer) facilityQueue.elementAt(0);
            halt();
            pause(3);
            setPose(0, 0);
            Navigator.findPath(store, this, stage, Spot.ROUTE_NORMAL);
            game.navigator.startRoute(store, this);
            setEmotion(5);
            if (MathUtil.random(2000) < talkChances[32]) {
                speak(32, MathUtil.random(talkLines[32].length));
            }
            // Lowers status 4 by one when the performance begins.
            changeStatus(4, -1);
            turn(2);
            setPose(9, 0);
            pause(10);
            setFacilityPhase(index, 2);
            // Action 38 carries 14, the store index, 5 and the current Stats.iconValue.
            pushAction(new int[]{38, 14, storeIndex, 5, Stats.iconValue});
            pause(50);
            refreshPose(false);
            setPose(0, 0);
            if (isBusy()) {
                return true;
            }
            // Phase 3 is set only when the creature is free. Otherwise the branch returns and the
            // state stays 32.
            setFacilityPhase(index, 3);
            setState(30);
        }
        return true;
    }
}
