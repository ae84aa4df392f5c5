/*
 * Runs a unit's turn by pushing integer-array commands onto its action queue, and moves the unit a
 * step at a time toward a target point. takeTurn and takeIdleTurn roll a random number against
 * cumulative threshold tables to pick an outcome, then queue waits, charges, spawns and
 * animations. applyMove, beginAction, resetUnit and prepareUnit rebuild the queues of a unit and
 * its party members. Every command goes through enqueue, which appends or inserts at insertIndex.
 * gameData, battleState and the scratch vector delta are static, so all units share them.
 */
package app.calc;

import app.data.GameState;
import app.restaurant.BuildingData;
import app.restaurant.Dish;
import app.restaurant.Farm;
import app.restaurant.Food;
import app.restaurant.RestaurantGame;
import app.restaurant.Skill;
import app.restaurant.StageData;
import app.restaurant.StoreEvent;
import app.shop.Screen;
import java.util.Vector;
import ralrarex.android.math.Vector3;
import ralrarex.android.util.BitFlags;

// One part of the Creature class: queuing unit commands, choosing targets and
// stepping a unit toward its target position. The remaining members live in the other parts.
public final class Creature {
    private static GameState gameData;

    private static RestaurantGame battleState;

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
    public static int maxSlots = 4;
    public static int basePriority = 4;
    /**
     * Chance of each indexed event out of 2000, always tested as randomIndex(2000) < value. For
     * example, entry 12 (100) fires on 100 of the 2000 possible rolls.
     */
    public static final int[] eventChances = {
        10, 2000, 10, 2, 2, 10, 2, 300, 20, 20,
        20, 20, 100, 100, 100, 100, 2000, 0, 0, 0,
        2000, 2000, 2000, 0, 2, 2000, 2, 2000, 2000, 2000,
        2000, 2, 1000, 2000
    };

    /**
     * Scratch vector that every unit's stepTowardTarget overwrites; it is created in the static
     * initializer.
     */
    private static Vector3 delta;

    public int side;
    public Crop currentSeat;
    public ConfigTable target;
    public int state;
    public int side2;
    public int delayTicks;
    public int frame;
    public int groupIndex;
    public int kind;
    public int facing2;
    public Party parent;
    public int facingOffset;
    public int flags;
    public int counter;
    public int cooldown2;
    public int timer;
    public int level;
    public int score;
    /**
     * Commands as int arrays whose first element is an opcode: 29 wait, 31 step, 41 begin action,
     * 42 motion, 43 event, 45 animation, plus the bare 20 and 3 commands.
     */
    public Vector actionQueue2 = new Vector<>();
    public Vector3 position2 = new Vector3();
    /**
     * stepTowardTarget reads this as the starting point of the current move when it tests for
     * overshoot.
     */
    public Vector3 commandBuffer = new Vector3();
    public Vector3 targetPos = new Vector3();
    public Vector3 velocity = new Vector3();
    public ConfigTable pendingTarget;
    public ConfigTable lastTarget;
    public ConfigTable currentTarget;
    /**
     * -1 makes enqueue append. Any other value is the slot for the next command, and it moves
     * forward after each insert so successive commands keep their order.
     */
    private int insertIndex;

    /**
     * Stores p0 in delayTicks, so p0 selects the rewardThresholds row. After a short pause it
     * rolls an outcome. Outcome 0 only pauses. Outcomes 1 to 7 each try the first listed target
     * with a given flag bit: 1, 2, 64, 128, 256, 512 or 1024. Outcomes 3 to 7 add follow-up
     * commands only when a move succeeded. Any rolled index with no branch queues nothing extra.
     * Always returns true.
     */
    private boolean takeTurn(int p0) {
        delayTicks = p0;
        RestaurantGame.getInstance().processClerkLevelUp(this);
        sendEvent9(10 + MathUtil.randomIndex(10));
        // The roll is bounded by the last threshold. The loop below counts how many bounds the
        // roll reaches or exceeds, and that count becomes the outcome index.
        int v0 = MathUtil.randomIndex(rewardThresholds[p0][rewardThresholds[p0].length - 1]);
        int v1 = 0;
        while (v1 < rewardThresholds[p0].length && v0 >= rewardThresholds[p0][v1]) {
            v1 += 1;
        }

        if (v1 == 0) {
            sendEvent9(20 + MathUtil.randomIndex(30));
        } else if (v1 == 1) {
            Army v2 = Creature.gameData.getWaiters()[this.groupIndex];
            Vector v3 = v2.listTargets(ConfigTable.queryKind, true);
            v3.size();
            v0 = 0;
            while (v0 < v3.size()) {
                ConfigTable v5 = (ConfigTable)v3.elementAt(v0);
                if (BitFlags.hasFlag(v5.flags, 1)) {
                    // The break stops at the first target that accepts the move, so a turn
                    // resolves combat at most once.
                    if (ActionResolver.tryMove(v2, this, v5, ConfigTable.moveKind)) {
                        Creature.gameData.seatManager.resolveCombat(v2, this, 1);
                        break;
                    }
                }

                v0 += 1;
            }
        } else if (v1 == 2) {
            Army v2 = Creature.gameData.getWaiters()[this.groupIndex];
            Vector v3 = v2.listTargets(ConfigTable.queryKind, true);
            v3.size();
            v0 = 0;
            while (v0 < v3.size()) {
                ConfigTable v5 = (ConfigTable)v3.elementAt(v0);
                if (BitFlags.hasFlag(v5.flags, 2)) {
                    if (ActionResolver.tryMove(v2, this, v5, ConfigTable.moveKind)) {
                        Creature.gameData.seatManager.resolveCombat(v2, this, 1);
                        break;
                    }
                }

                v0 += 1;
            }
        } else if (v1 == 3) {
            Army v2 = Creature.gameData.getWaiters()[this.groupIndex];
            Vector v3 = v2.listTargets(ConfigTable.queryKind, true);
            if (v3.size() == 0) {
            }

            boolean v6 = false;
            v0 = 0;
            while (v0 < v3.size()) {
                ConfigTable v5 = (ConfigTable)v3.elementAt(v0);
                if (BitFlags.hasFlag(v5.flags, 64)) {
                    if (ActionResolver.tryMove(v2, this, v5, ConfigTable.moveKind)) {
                        v6 = true;
                        Creature.gameData.seatManager.resolveCombat(v2, this, 1);
                        break;
                    }
                }

                v0 += 1;
            }

            // Each flag outcome passes its own index (0–4) to sendEvent7 and its own phase (3–7)
            // to the first wait.
            if (v6) {
                sendEvent7(0);
                queueWait(15, 3);
                sendEvent9(120 + MathUtil.randomIndex(60));
                queueWait(0, 0);
            }
        } else if (v1 == 4) {
            Army v2 = Creature.gameData.getWaiters()[this.groupIndex];
            Vector v3 = v2.listTargets(ConfigTable.queryKind, true);
            if (v3.size() == 0) {
            }

            boolean v6 = false;
            v0 = 0;
            while (v0 < v3.size()) {
                ConfigTable v5 = (ConfigTable)v3.elementAt(v0);
                if (BitFlags.hasFlag(v5.flags, 128)) {
                    if (ActionResolver.tryMove(v2, this, v5, ConfigTable.moveKind)) {
                        v6 = true;
                        Creature.gameData.seatManager.resolveCombat(v2, this, 1);
                        break;
                    }
                }

                v0 += 1;
            }

            if (v6) {
                sendEvent7(1);
                queueWait(15, 4);
                sendEvent9(120 + MathUtil.randomIndex(60));
                queueAnimation(1, 0);
                queueWait(0, 0);
            }
        } else if (v1 == 5) {
            Army v2 = Creature.gameData.getWaiters()[this.groupIndex];
            Vector v3 = v2.listTargets(ConfigTable.queryKind, true);
            if (v3.size() == 0) {
            }

            boolean v6 = false;
            v0 = 0;
            while (v0 < v3.size()) {
                ConfigTable v5 = (ConfigTable)v3.elementAt(v0);
                if (BitFlags.hasFlag(v5.flags, 256)) {
                    if (ActionResolver.tryMove(v2, this, v5, ConfigTable.moveKind)) {
                        v6 = true;
                        Creature.gameData.seatManager.resolveCombat(v2, this, 1);
                        break;
                    }
                }

                v0 += 1;
            }

            if (v6) {
                sendEvent7(2);
                queueWait(15, 5);
                sendEvent9(120 + MathUtil.randomIndex(60));
                queueWait(0, 0);
            }
        } else if (v1 == 6) {
            Army v2 = Creature.gameData.getWaiters()[this.groupIndex];
            Vector v3 = v2.listTargets(ConfigTable.queryKind, true);
            if (v3.size() == 0) {
            }

            boolean v6 = false;
            v0 = 0;
            while (v0 < v3.size()) {
                ConfigTable v5 = (ConfigTable)v3.elementAt(v0);
                if (BitFlags.hasFlag(v5.flags, 512)) {
                    if (ActionResolver.tryMove(v2, this, v5, ConfigTable.moveKind)) {
                        v6 = true;
                        Creature.gameData.seatManager.resolveCombat(v2, this, 1);
                        break;
                    }
                }

                v0 += 1;
            }

            if (v6) {
                sendEvent7(3);
                queueWait(15, 6);
                sendEvent9(120 + MathUtil.randomIndex(60));
                queueWait(0, 0);
            }
        } else if (v1 == 7) {
            Army v2 = Creature.gameData.getWaiters()[this.groupIndex];
            Vector v3 = v2.listTargets(ConfigTable.queryKind, true);
            if (v3.size() == 0) {
            }

            boolean v6 = false;
            v0 = 0;
            while (v0 < v3.size()) {
                ConfigTable v5 = (ConfigTable)v3.elementAt(v0);
                if (BitFlags.hasFlag(v5.flags, 1024)) {
                    if (ActionResolver.tryMove(v2, this, v5, ConfigTable.moveKind)) {
                        v6 = true;
                        Creature.gameData.seatManager.resolveCombat(v2, this, 1);
                        break;
                    }
                }

                v0 += 1;
            }

            if (v6) {
                sendEvent7(4);
                queueWait(16, 7);
                queueAnimation(4, 3);
                queueAnimation(4, 2);
                int v8 = 0;
                // v8 starts at 0 and the test is v8 <= 0, so the body runs exactly once.
                while (v8 <= 0) {
                    int v9 = MathUtil.randomIndex(100);
                    // Of the 100 possible rolls, 0–59 send 0, 60–89 send 100, 90–94 send 200 and
                    // 95–99 send 300.
                    if (v9 < 60) {
                        sendCode37(0);
                    } else if (v9 < 90) {
                        sendCode37(100);
                    } else if (v9 < 95) {
                        sendCode37(200);
                    } else {
                        sendCode37(300);
                    }

                    v0 = 0;
                    // Queues four pause-and-animation pairs after the chosen code.
                    while (v0 < 4) {
                        sendEvent9(20);
                        queueAnimation(4, 0);
                        v0 += 1;
                    }

                    v8 += 1;
                }

                queueWait(0, 0);
            }
        }

        // Runs for every outcome, including 0 and outcomes that found no target.
        sendCode27(p0);
        return true;
    }

    /**
     * Clears lastChoice first, so only outcomes 2 to 4 leave a choice behind. Outcomes 0 and 1
     * turn, pause and spawn. Outcome 5 walks to one of five fixed x positions. Outcomes 2 to 4
     * pick a sub-choice from a manager stat. Any other outcome queues only the final timed
     * command. Always returns true.
     */
    private boolean takeIdleTurn(int p0) {
        RestaurantGame v0 = RestaurantGame.getInstance();
        v0.lastChoice = -1;
        int v1 = MathUtil.randomIndex(costThresholds[p0][costThresholds[p0].length - 1]);
        int v2 = 0;
        while (v2 < costThresholds[p0].length && v1 >= costThresholds[p0][v2]) {
            v2 += 1;
        }

        // Outcomes 0, 1 and 3 can show message 17 before their own commands run, so outcome 3 can
        // show two messages in one turn.
        if ((v2 == 0 || v2 == 1 || v2 == 3) && MathUtil.randomIndex(2000) < eventChances[17]) {
            RestaurantGame.messageBox.show(0, 17, MathUtil.randomIndex(eventTexts[17].length));
        }

        if (v2 == 0) {
            queueRetreat(2);
            queueCharge(2);
            sendEvent9(4 + MathUtil.randomIndex(8));
            queueSpawn(2);
        } else if (v2 == 1) {
            queueRetreat(2);
            queueCharge(1);
            sendEvent9(4 + MathUtil.randomIndex(8));
            queueSpawn(2);
        } else if (v2 != 2 && v2 != 3 && v2 != 4) {
            if (v2 == 5) {
                queueWait(0, 0);
                int v3 = MathUtil.randomIndex(5);
                int v4;
                if (v3 == 0) {
                    // Fixed destination x values, one per roll of 0 to 4.
                    v4 = 31000;
                } else if (v3 == 1) {
                    v4 = 44000;
                } else if (v3 == 2) {
                    v4 = 56000;
                } else if (v3 == 3) {
                    v4 = 66000;
                } else {
                    v4 = 81000;
                }

                // walk step toward the chosen x position
                int v5 = 1000;
                // The step sign and charge direction follow the side the destination is on. At
                // exactly the destination x, the step stays +1000 and no charge is queued.
                if (this.position2.x < v4) {
                    queueCharge(1);
                } else if (this.position2.x > v4) {
                    v5 = -1000;
                    queueCharge(2);
                }

                queueWalkTo(v4, v5);
                // Only the farthest destination, roll 4, adds a second charge before the retreat.
                if (v3 == 4) {
                    queueCharge(2);
                }

                queueRetreat(2);
            }
        } else {
            // Threshold from stats[3], built with scaleChance using bounds 0..100 and 50..20.
            // Example: with a threshold of 40, rolls below 40 give 2, rolls 40–69 give 3 and
            // higher rolls give 4.
            int v3 = MathUtil.scaleChance(RestaurantGame.manager.stats[3], 0, 100, 50, 20, true);
            int v4 = MathUtil.randomIndex(100);
            int v5;
            if (v4 < v3) {
                v5 = 2;
            } else {
                v3 += 30;
                if (v4 < v3) {
                    v5 = 3;
                } else {
                    v5 = 4;
                }
            }

            if (v5 == 2) {
                if (MathUtil.randomIndex(2000) < eventChances[17]) {
                    RestaurantGame.messageBox.show(0, 17, MathUtil.randomIndex(eventTexts[17].length));
                }
            } else if (v5 == 3) {
                if (MathUtil.randomIndex(2000) < eventChances[18]) {
                    RestaurantGame.messageBox.show(0, 18, MathUtil.randomIndex(eventTexts[18].length));
                }
            } else if (v5 == 4 && MathUtil.randomIndex(2000) < eventChances[19]) {
                RestaurantGame.messageBox.show(0, 19, MathUtil.randomIndex(eventTexts[19].length));
            }

            // Shifts the 2..4 choice to 0..2 before storing it in lastChoice.
            v5 -= 2;
            v0.lastChoice = v5;
            queueSpawn(8192);
            queueRetreat(2);
            queueWait(17, 0);
            queueSpawn(2);
            sendEvent9(22 + MathUtil.randomIndex(22));
            queueWait(0, 0);
            queueRetreat(8192);
        }

        queueTimed(p0);
        return true;
    }

    /**
     * Each weights entry is {kind, cumulative bound}. A roll past every bound falls back to kind
     * 0. Only buildings with a non-zero amount count as owned. Returns 0 when no owned building of
     * the chosen kind is found.
     */
    public static int pickBuildingIndex(StoreEvent event) {
        // weighted pick of a building kind, then a random owned building of that kind
        int v0 = MathUtil.randomIndex(event.totalWeight);
        int v1 = 0;
        int v2;
        while (true) {
            if (v1 >= event.weights.size()) {
                v2 = 0;
                break;
            }

            int[] v3 = (int[])event.weights.elementAt(v1);
            if (v0 < v3[1]) {
                v2 = v3[0];
                break;
            }

            v1 += 1;
        }

        // The first pass counts matching buildings. The second pass returns the v7-th match, so
        // every owned building of that kind has the same chance.
        int v4 = 0;
        for (int v5 = 0; v5 < gameData.buildings.length; v5++) {
            BuildingData v6 = gameData.buildings[v5];
            if (v6.kind == v2 && v6.amount != 0) {
                v4 += 1;
            }
        }

        int v7 = MathUtil.randomIndex(v4);
        for (int v5 = 0; v5 < gameData.buildings.length; v5++) {
            BuildingData v6 = gameData.buildings[v5];
            if (v6.kind == v2 && v6.amount != 0) {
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
    private void queueMotion(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7) {
        this.enqueue(new int[]{
            42, p0, p1, p2, p3, p4, p5, p6, p7
        });
    }

    /**
     * Adds to the unit's existing queue without clearing it, unlike prepareUnit. The guard command
     * is added only for a party member whose frame differs from its leader's frame.
     */
    public static void resetUnit(Creature creature) {
        creature.cooldown2 = 0;
        if (MathUtil.randomIndex(2000) < eventChances[14]) {
            creature.queueEvent(14, MathUtil.randomIndex(eventTexts[14].length));
        }

        creature.queueRetreat(64);
        creature.queueWait(0, 0);
        creature.repositionTo(2);
        creature.enqueue(new int[]{
            20
        });
        if (creature.parent != null) {
            Creature v0 = creature.parent.leader;
            if (creature.frame != v0.frame) {
                creature.queueGuard(12);
            }
        }
    }

    /**
     * Gives a unit the move described by target's parameter. A party member out of frame with its
     * leader has its queue replaced by guard 13, a type-3 command and guard 14, except when this
     * unit's side is 1. In every other case the move is sent directly. Facings other than 0 or 1
     * get no charge and no wait. Event 12 is queued on this unit, not on creature.
     */
    private void applyMove(Creature creature, ConfigTable target) {
        creature.cooldown2 = 0;
        int v0 = creature.getFacing();
        boolean v1 = false;
        if (creature.parent != null) {
            Creature v2 = creature.parent.leader;
            v1 = creature.frame != v2.frame;
        }

        if (v1 && this.side != 1) {
            creature.clearQueue();
            creature.queueGuard(13);
            creature.enqueue(new int[]{
                3, target.params[ConfigTable.paramIndex]
            });
            creature.queueGuard(14);
        } else {
            creature.sendEvent0(target.params[ConfigTable.paramIndex]);
        }

        creature.sendEvent18();
        if (v0 == 0) {
            creature.queueCharge(2);
        } else if (v0 == 1) {
            creature.queueCharge(0);
        }

        // Moves to a point two units inside the far edge of one Crop width plus padding on both
        // sides.
        creature.repositionTo(Crop.padding + Crop.width + Crop.padding - 2);
        if (creature.side == 1) {
            creature.queueWait(12, 0);
        } else {
            if (v0 == 0) {
                creature.queueWait(3, 0);
            } else if (v0 == 1) {
                creature.queueWait(6, 0);
            }

            if (MathUtil.randomIndex(2000) < eventChances[12]) {
                queueEvent(12, MathUtil.randomIndex(eventTexts[12].length));
            }
        }
    }

    /**
     * Fills p1 with how many units face each of the two sides, so p1 needs at least two slots and
     * every facing must be 0 or 1. Example: leader side2 0 with three members gives {2,2}. The
     * leader's side gets 1, and the members then add to sides 1, 0, 1 in turn.
     */
    private void countCandidates(Creature creature, int[] p1) {
        p1[0] = 0;
        p1[1] = 0;
        int v1 = creature.getFacing();
        if (creature.parent == null) {
            int v2 = p1[v1];
            p1[v1] = v2 + 1;
        } else {
            int v1_0 = creature.parent.leader.side2;
            int v2 = p1[v1_0];
            p1[v1_0] = v2 + 1;
            int v3 = 1 - v1_0;
            int v4 = 0;
            while (v4 < creature.parent.members.length) {
                v2 = p1[v3];
                p1[v3] = v2 + 1;
                v3 = 1 - v3;
                v4 += 1;
            }
        }

        // Flag 64 on this unit, which beginAction sets, adds one more to side 0.
        if (BitFlags.hasFlag(this.flags, 64)) {
            p1[0] = p1[0] + 1;
        }
    }

    /**
     * Sets facing2 to a quadrant from the difference p1 minus p2: (+,+) gives 0, (+,-) gives 1,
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
                    if (creature.facing2 == 1) {
                        creature.facing2 = 0;
                    }

                    if (creature.facing2 == 2) {
                        creature.facing2 = 3;
                    }
                } else if (v1 < 0) {
                    if (creature.facing2 == 0) {
                        creature.facing2 = 1;
                    }

                    if (creature.facing2 == 3) {
                        creature.facing2 = 2;
                    }
                }
            }

            if (v1 == 0) {
                if (v0 > 0) {
                    if (creature.facing2 == 3) {
                        creature.facing2 = 0;
                    }

                    if (creature.facing2 == 2) {
                        creature.facing2 = 1;
                    }
                } else if (v0 < 0) {
                    if (creature.facing2 == 0) {
                        creature.facing2 = 3;
                    }

                    if (creature.facing2 == 1) {
                        creature.facing2 = 2;
                    }
                }
            }

        } else if (v0 > 0 && v1 > 0) {
            creature.facing2 = 0;
        } else if (v0 > 0 && v1 < 0) {
            creature.facing2 = 1;
        } else if (v0 < 0 && v1 < 0) {
            creature.facing2 = 2;
        } else if (v0 < 0 && v1 > 0) {
            creature.facing2 = 3;
        }
    }

    /**
     * With p1 true, the target is also saved as lastTarget, which a later call with p1 false
     * leaves unchanged.
     */
    private void setTarget(ConfigTable newTarget, boolean p1) {
        if (p1) {
            this.lastTarget = newTarget;
        }

        this.currentTarget = newTarget;
    }

    private void enqueue(int[] item) {
        if (this.insertIndex == -1) {
            this.actionQueue2.addElement(item);
            return;
        }

        this.actionQueue2.insertElementAt(item, this.insertIndex);
        this.insertIndex += 1;
    }

    /**
     * Splits speed p0 between the axes by distance, using ratio and complementRatio, then points
     * each component toward the target. An axis snaps to the target once the start point
     * (commandBuffer) and the new position lie on opposite sides of it or on it. Example: start x
     * 0, target 1000, new x 1200 gives -1000*200, which is at most 0, so x snaps to 1000. Returns
     * true only when both axes have arrived.
     */
    private boolean stepTowardTarget(float p0) {
        Creature.delta.x = Math.abs(this.targetPos.x - this.position2.x);
        Creature.delta.z = Math.abs(this.targetPos.z - this.position2.z) * 1.0F;
        this.velocity.x = MathUtil.ratio(Creature.delta.x, Creature.delta.z, p0);
        this.velocity.z = MathUtil.complementRatio(Creature.delta.x, Creature.delta.z, p0);
        if (this.targetPos.x < this.position2.x) {
            this.velocity.x *= -1.0F;
        }

        if (this.targetPos.z < this.position2.z) {
            this.velocity.z *= -1.0F;
        }

        this.position2.x += this.velocity.x;
        this.position2.z += this.velocity.z;
        if ((this.commandBuffer.x - this.targetPos.x) * (this.position2.x - this.targetPos.x) <= 0.0F) {
            this.position2.x = this.targetPos.x;
        }

        if ((this.commandBuffer.z - this.targetPos.z) * (this.position2.z - this.targetPos.z) <= 0.0F) {
            this.position2.z = this.targetPos.z;
        }

        return this.position2.x == this.targetPos.x && this.position2.z == this.targetPos.z;
    }

    /**
     * Replaces this unit's queue with the begin sequence for crop, between action phases 8 and 9.
     * facingOffset counts the seated unit plus any party members. side2 is set to 0 before
     * applyMove and the facing checks, so only units facing side 0 are reset through prepareUnit.
     * Always returns true.
     */
    private boolean beginAction(Crop crop) {
        this.clearQueue();
        this.queueBeginAction(crop.spriteId, 8);
        Creature v0_1 = crop.getUnit();
        this.facingOffset = v0_1.parent != null ? v0_1.parent.members.length + 1 : 1;
        this.side2 = 0;
        this.currentSeat = crop;
        this.queueEvent(1, 0);
        this.flags = BitFlags.setFlag(this.flags, 64);
        this.applyMove(this, this.target);
        if (v0_1.getFacing() == this.side2) {
            prepareUnit(v0_1);
        }

        if (v0_1.parent != null) {
            int v1 = 0;
            while (v1 < v0_1.parent.members.length) {
                Creature v2 = v0_1.parent.members[v1];
                if (v2.getFacing() == this.side2) {
                    prepareUnit(v2);
                }

                v1 += 1;
            }
        }

        this.queueBeginAction(crop.spriteId, 9);
        this.queueGuard(25);
        return true;
    }

    /**
     * Clears the unit's queue, then spawns and waits. Facing 0 charges 2 and waits 3; any other
     * facing charges 0 and waits 6.
     */
    private static void prepareUnit(Creature creature) {
        creature.cooldown2 = 0;
        creature.clearQueue();
        creature.queueSpawn(64);
        creature.queueWait(0, 0);
        int v0 = creature.getFacing();
        creature.sendEvent18();
        if (v0 == 0) {
            creature.queueCharge(2);
            creature.queueWait(3, 0);
        } else {
            creature.queueCharge(0);
            creature.queueWait(6, 0);
        }
    }

    /**
     * Refreshes battleState on every call. A negative slot does nothing and returns false;
     * otherwise slot is not used. p5 picks the effect applied to the cook at index actor. 0 resets
     * that cook's clerk progress slot. 1 collects the reward entry at the cook's extraC. 2 and 3
     * fill the speech bubbles. Any other p5 does nothing and returns true.
     */
    private static boolean applyEffect(int p5, int slot, int actor) {
        Creature.battleState = RestaurantGame.getInstance();
        boolean result = true;
        if (slot < 0) {
            result = false;
        } else if (p5 == 0) {
            Farm v1 = gameData.cooks[actor];
            Creature.battleState.clerkProgressD[v1.extraB] = -16;
            // Both values come from the same offset (-4000) and count (5), which keeps the two
            // arrays consistent for this slot.
            Creature.battleState.clerkProgressB[v1.extraB] = (int)MathUtil.spacing(-4000.0F, 5);
            Creature.battleState.clerkProgressC[v1.extraB] = (int)MathUtil.secondDifference(-4000.0F, 5);
            v1.extraA = BitFlags.setFlag(v1.extraA, 1);
        } else if (p5 == 1) {
            RestaurantGame v0 = RestaurantGame.getInstance();
            StageData v1_0 = gameData.workers[v0.currentLevel];
            Farm v2 = gameData.cooks[actor];
            int v3 = (int)MathUtil.spacing(-15000.0F, 6);
            int v4 = (int)MathUtil.secondDifference(-15000.0F, 6);
            int[] v5 = (int[])v0.actionQueue.elementAt(v2.extraC);
            gameData.addPopupText(RestaurantGame.priceSteps[3], v3, v4, v5[0], v5[1]);
            int v6 = RestaurantGame.routeLimit;
            // Skill level 1, 2 or 3 adds 50, 100 or 200 to the base gain. Example: level 2 gives
            // routeLimit + 100.
            int v0_1 = Skill.calcSkillBonus(3, v2);
            if (v0_1 > 0) {
                if (v0_1 == 1) {
                    v6 += 50;
                } else if (v0_1 == 2) {
                    v6 += 100;
                } else if (v0_1 == 3) {
                    v6 += 200;
                }
            }

            // Progress is capped at bonusIndex through GameState.min.
            v1_0.unlockFlags[v0.selectedRow][1] = GameState.min(v6 + v1_0.unlockFlags[v0.selectedRow][1], v1_0.bonusIndex);
            // The dialog opens only when progress first hits the cap, no dialog is busy and the
            // row's state is not 2. busy then blocks a second opening.
            if (!v0.busy && v1_0.unlockFlags[v0.selectedRow][1] == v1_0.bonusIndex && v1_0.unlockFlags[v0.selectedRow][0] != 2) {
                v0.busy = true;
                v0.dialogState = 1;
                v0.pauseTimer = 0;
                v0.activeSlot = v2.extraB;
                int v4_1 = 42000 / RestaurantGame.bonusTable[1];
                gameData.addDriftingIcon(RestaurantGame.bonusTable[0], RestaurantGame.bonusTable[1], RestaurantGame.bonusTable[2], RestaurantGame.priceSteps[3] - 5, v4_1);
            }

            // Entry types 0 and 1 each add one to their counter; type 2 adds its amount v5[1].
            if (v5[0] == 0) {
                int[] v6_1 = v0.actionCounts;
                v6_1[0] += 1;
            } else if (v5[0] == 1) {
                int[] v6_2 = v0.actionCounts;
                v6_2[1] += 1;
            } else if (v5[0] == 2) {
                int[] v6_3 = v0.actionCounts;
                v6_3[2] += v5[1];
            }

            gameData.playSoundEffect(13);
        } else if (p5 == 2) {
            Farm v6_0 = gameData.cooks[actor];
            // Bubble 0 shows the cook's name and bubble 1 is cleared, with both timers reset.
            Creature.battleState.bubbleTexts[0] = Screen.format("<0>\u2026", v6_0.name);
            Creature.battleState.bubbleTimers[0] = 0;
            Creature.battleState.bubbleTexts[1] = "";
            Creature.battleState.bubbleTimers[1] = 0;
        } else if (p5 == 3) {
            Farm v0_2 = gameData.cooks[actor];
            int[] v1_1 = (int[])Creature.battleState.actionQueue.elementAt(v0_2.extraC);
            // The entry type picks the message: a food label for 0, a dish label for 1 and a
            // formatted amount for 2.
            if (v1_1[0] == 0) {
                Food v2_1 = gameData.guests[v1_1[1]];
                Creature.battleState.bubbleTexts[1] = Screen.format("\u53d1\u73b0\u98df\u6750 <co=0064FF><0></co>!!", v2_1.label);
            } else if (v1_1[0] == 1) {
                Dish v2 = gameData.counters[v1_1[1]];
                Creature.battleState.bubbleTexts[1] = Screen.format("\u53d1\u73b0\u83dc\u5355 <co=0064FF><0></co>!!", v2.label);
            } else if (v1_1[0] == 2) {
                Creature.battleState.bubbleTexts[1] = Screen.format("\u53d1\u73b0\u8d44\u91d1 <co=0064FF><0></co>!!", Screen.formatAmount("\u5143", (long)v1_1[1]));
            }

            // Bubble 1 starts at a negative timer value, unlike the zero used for the name bubble.
            Creature.battleState.bubbleTimers[1] = -4;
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

    private void queueBeginAction(int actionId, int phase) {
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
}
