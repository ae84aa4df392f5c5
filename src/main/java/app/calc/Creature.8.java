/*
 * Creature holds one unit's position, movement state and flags, and runQueue carries out that
 * unit's script: a queue of int[] commands read from the front, where element 0 picks the action
 * and the remaining elements are its arguments. Instant commands remove themselves and `continue`
 * to the next one in the same call. Movement and wait commands take one step and `break`, leaving
 * themselves at the head to resume on a later call. All creatures share the static gameState and
 * the static scratch vector `distance`. Movement commands copy the position into commandBuffer
 * before stepping, so overshoot of the target can be detected afterwards.
 */
package app.calc;

import app.data.GameState;
import app.restaurant.RestaurantGame;
import java.util.Vector;
import ralrarex.android.math.Vector3;
import ralrarex.android.util.BitFlags;

public final class Creature {

    /**
     * Shared by every creature; runQueue reaches the seat manager, viewport, overlay, markers and
     * sound through it.
     */
    private static GameState gameState;
    public static int baseCount = 4;
    /**
     * Index 2 (18) is the count that command 22 waits for; childCount climbs by one per call until
     * it reaches this value.
     */
    public static int[] waitFrames = { 0, 12, 18 };
    /**
     * Index 2 (12) is the count that command 23 waits for, using the same childCount counter as
     * command 22.
     */
    public static int[] altWaitFrames = { 0, 12, 12 };
    public static int[][] thresholds = { { 14, 28, 36, 44, 50, 58, 58 } };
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
     */
    public static final int[][] slotOffsets = { { 0 }, { -20, 20 }, { -30, 0, 30 } };
    /**
     * Used instead of slotOffsets when the creature has flag 64 set; it has the same shape, so the
     * indexing stays valid.
     */
    public static final int[][] altSlotOffsets = { { 0 }, { 5, -15 }, { -5, 30, -25 } };
    /**
     * Command 18 reads 0 or 1 here: 0 counts candidates from this creature and compares against
     * crop group 3, 1 counts from the crop's unit and compares against group 1.
     */
    public int side;
    /**
     * Command 44 only affects garrison members whose variant is 2.
     */
    public int variant;
    /**
     * The crop that commands 18 and 20 walk to; command 18 also reads its equipment, position
     * array and groups.
     */
    public Crop currentSeat;
    /**
     * Compared by id against the crop groups in command 18, and used as the walk destination by
     * command 20.
     */
    public ConfigTable target;
    /**
     * cellA has no use in runQueue.
     */
    public int cellA;
    public int seatFacing;
    public int cellB;
    public int damageBase;
    /**
     * Command 7 with kit 5 uses frame % 3 to spread creatures over x offsets of -200, 0 and +200;
     * command 5 passes the leader's value to canEnter.
     */
    public int frame;
    /**
     * Reset to 0 by command 29 together with childCount.
     */
    public int bonusCounter;
    /**
     * Index into GameState.getArmies() and into the seat manager's per-group unit, group, buff and
     * garrison lists.
     */
    public int groupIndex;
    /**
     * Written by command 29 from command[1]; runQueue does not read it back.
     */
    private int actionCode;
    private int actionArg;
    /**
     * Counter for waits 22 and 23; it is never reset by those commands, only by 29 (to 0) or 37
     * (to any value), so a wait measures from the last reset.
     */
    public int childCount;
    public int stateIndex;
    public int facing2;
    /**
     * Quarter-turn facing 0–3; command 5 reads the leader's value to rotate formation offsets, and
     * command 30 writes it.
     */
    public int facing;
    public int formation;
    /**
     * Null when the creature is not in a group; commands 3, 4, 5, 16, 19 and 21 all check for that
     * case before touching members or the leader.
     */
    public Group parent;
    /**
     * Place within the parent group: members[facingOffset - 2] is two places ahead, slots and
     * formation entries use facingOffset - 1, and command 18 uses facingOffset / 2 as the slot
     * column.
     */
    public int facingOffset;
    public int baseStat;
    /**
     * Bit flags set and cleared through BitFlags; flag 2 marks route following, flag 64 selects
     * altSlotOffsets, flag 1 is set by command 17, and commands 32–34 overwrite, set or clear them
     * directly.
     */
    public int flags;
    public int action;
    /**
     * Stage of the two-axis walks in commands 18 (z, then x) and 20 (mark, then x, then z); those
     * commands only move it forward, so it must be 0 when one of them starts.
     */
    public int movePhase;
    public int animTick;
    public int moveCount;
    public int actionCount;
    /**
     * Pending commands as int[]; some commands keep their progress by writing into their own array
     * (9 decrements command[1], 52 adds to command[3]), so the same array must stay at the head
     * between calls.
     */
    public Vector actionQueue2 = new Vector<>();
    /**
     * World position: x and z lie on the ground plane, and y is moved only by commands 49 and 52.
     */
    public Vector3 position2 = new Vector3();
    /**
     * Copy of position2 taken before a step; the crossing tests multiply (before - target) by
     * (after - target) and treat a product of zero or less as having reached or passed the target.
     */
    public Vector3 commandBuffer = new Vector3();
    public Vector3 targetPos = new Vector3();
    public Vector3 velocity = new Vector3();
    /**
     * Screen coordinates cached by command 30, copied from pos3 after worldToScreen fills it.
     */
    public int[] gridPos = new int[2];
    public int[] pos3 = new int[2];
    /**
     * Cleared by command 9 when its command[2] is 1.
     */
    public boolean waiting = false;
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
     * Filled by countCandidates in command 18 and indexed by facing; its value minus one picks the
     * slotOffsets row.
     */
    int[] cellPos = new int[2];
    public ConfigTable anchor;
    public ConfigTable currentTarget;
    /**
     * Set to 1 while a command runs and to -1 after it, through the finally block, including when
     * a command breaks, continues or returns.
     */
    private int insertIndex;

    /**
     * Returns true only after command 16 has removed the group, and false when the queue runs
     * empty or the head command must wait. Instant commands chain within one call; a command that
     * breaks stays queued and is resumed the next time this is called.
     */
    public final boolean runQueue() {
        Creature creature = this;
        // Fetched once per call and shared by commands 2, 8, 19 and 35–43; some movement commands
        // fetch the same army again under another name.
        Army army = GameState.getArmies()[creature.groupIndex];
        while (creature.actionQueue2.size() > 0) {
            creature.insertIndex = 1;

            try {
                int[] command = null;
                if (creature.actionQueue2.size() != 0)
                    command = (int[]) creature.actionQueue2.firstElement();
                // command cannot be null here, because the while condition already guarantees at
                // least one element.
                int cmd = command[0];

                if (cmd == 0) {
                    // PUSH_SEAT
                    if (creature.tryAssignSeat(command[1], 0)) {
                        creature.actionQueue2.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 1) {
                    // PUSH_SEAT_AND_MOVE
                    if (creature.tryAssignSeat(command[1], command[2])) {
                        creature.actionQueue2.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 2) {
                    // ENGAGE_AND_MOVE — move toward the table, then engage
                    ActionResolver.tryMove(army, creature, army.tables[command[1]], command[2]);
                    Creature.gameState.seatManager.engage(army, creature);
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 3) {
                    // WALK_TO_TARGET — walk to the table, or to the group slot when the member two places ahead is in action 13
                    int tableIndex = command[1];

                    Army army2 = GameState.getArmies()[creature.groupIndex];
                    // The position before this step is saved for the arrival test inside
                    // stepTowardTarget and setTarget.
                    creature.commandBuffer.set(creature.position2);
                    ConfigTable cr = army2.tables[tableIndex];

                    boolean behindGroupMember;
                    // facingOffset >= 2 keeps the index facingOffset - 2 in range before members
                    // is read.
                    if (creature.parent != null && creature.facingOffset >= 2 && creature.parent.members[creature.facingOffset - 2].action == 13) {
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
                        Vector3 p3Raw = creature.parent.slots[creature.facingOffset - 1];
                        creature.targetPos.x = p3Raw.x;
                        creature.targetPos.z = p3Raw.z;
                        creature.stepTowardTarget(walkSpeed);

                    } else {
                        creature.targetPos.x = cr.location.x;
                        creature.targetPos.z = cr.location.z;
                        reachedTarget = creature.stepTowardTarget(walkSpeed);

                        // setTarget is called on every step, with the arrival result, not only
                        // once the target is reached.
                        creature.setTarget(cr, reachedTarget);
                    }

                    if (reachedTarget) {
                        creature.actionQueue2.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 4) {
                    // WAIT_GROUP
                    boolean reachedMove = false;
                    // Finishes at once when there is no group; otherwise it waits until the
                    // leader's action is 7.
                    if (creature.parent == null || creature.parent.leader.action == 7) {
                        reachedMove = true;
                    }

                    if (reachedMove) {
                        creature.actionQueue2.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 5) {
                    // FOLLOW_GROUP
                    if (creature.parent != null) {
                        creature.commandBuffer.set(creature.position2);
                        Army army2A = GameState.getArmies()[creature.groupIndex];
                        // -1 means the leader is not in the army's line, so the member follows the
                        // leader in formation; otherwise its place in the line is worked out from
                        // the leader's.
                        int lineIndex = army2A.lineUp.indexOf(creature.parent.leader);
                        if (lineIndex == -1) {
                            creature.targetPos.x = creature.parent.leader.position2.x;
                            creature.targetPos.z = creature.parent.leader.position2.z;
                            float offsetX = 0.0F;
                            float offsetZ = 0.0F;

                            // rotate the formation offset by the leader's facing
                            if (creature.parent.leader.facing2 == 0) {
                                // Each facing turns the stored offset by a quarter turn: (x, z),
                                // (z, -x), (-x, -z), (-z, x). Example: offset (10, 30) with facing
                                // 1 becomes (30, -10).
                                offsetX = Group.formations[creature.parent.formationType][creature.parent.formationSize][creature.facingOffset - 1].x;
                                offsetZ = Group.formations[creature.parent.formationType][creature.parent.formationSize][creature.facingOffset - 1].z;
                            } else if (creature.parent.leader.facing2 == 1) {
                                offsetX = Group.formations[creature.parent.formationType][creature.parent.formationSize][creature.facingOffset - 1].z;
                                offsetZ = -Group.formations[creature.parent.formationType][creature.parent.formationSize][creature.facingOffset - 1].x;
                            } else if (creature.parent.leader.facing2 == 2) {
                                offsetX = -Group.formations[creature.parent.formationType][creature.parent.formationSize][creature.facingOffset - 1].x;
                                offsetZ = -Group.formations[creature.parent.formationType][creature.parent.formationSize][creature.facingOffset - 1].z;
                            } else if (creature.parent.leader.facing2 == 3) {
                                offsetX = -Group.formations[creature.parent.formationType][creature.parent.formationSize][creature.facingOffset - 1].z;
                                offsetZ = Group.formations[creature.parent.formationType][creature.parent.formationSize][creature.facingOffset - 1].x;
                            }

                            creature.goalPos.x = offsetX + creature.targetPos.x;
                            creature.goalPos.z = offsetZ + creature.targetPos.z;
                            distance.x = Math.abs(creature.goalPos.x - creature.position2.x);
                            distance.z = Math.abs(creature.goalPos.z - creature.position2.z);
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
                            if (creature.goalPos.x < creature.position2.x) {
                                creature.velocity.x *= -1.0F;
                            }

                            if (creature.goalPos.z < creature.position2.z) {
                                creature.velocity.z *= -1.0F;
                            }

                            // The position moves directly instead of through stepTowardTarget, and
                            // command 5 never removes itself: it stays at the head and repeats on
                            // every call.
                            creature.position2.x += creature.velocity.x;
                            creature.position2.z += creature.velocity.z;
                            break;
                        }

                        // The leader heads the line and the army accepts entry for the leader's
                        // frame, so the follower marks flag 2 and restarts its route instead of
                        // moving.
                        if (lineIndex == 0 && army2A.canEnter(creature.parent.leader.frame)) {
                            creature.flags = BitFlags.set(creature.flags, 2);
                            creature.restartRoute();
                            break;
                        }

                        int segment = 0;
                        // The place is the leader's line index plus this member's offset plus 4.
                        // Example: a leader at index 2 with facingOffset 1 gives place 7.
                        lineIndex += creature.facingOffset + 4;

                        // find the line segment that holds this place
                        for (int s = 0; s < army2A.segments.size() - 1; ++s) {
                            int seg = ((int[]) army2A.segments.elementAt(s))[0];
                            if (lineIndex > seg) {
                                ++segment;
                                lineIndex -= seg;
                            }
                        }

                        Vector3[] p1Array = (Vector3[]) army2A.segmentPoints.elementAt(segment);
                        // Entry 0 of the segment's points is its start and entry 2 is the
                        // per-place step. Example: start (100, 0), step (40, 0) and place 2 give
                        // target (180, 0).
                        creature.targetPos.x = p1Array[0].x + (float) lineIndex * p1Array[2].x;
                        creature.targetPos.z = p1Array[0].z + (float) lineIndex * p1Array[2].z;
                        creature.flags = BitFlags.set(creature.flags, 2);

                        boolean reachedFollow = creature.stepTowardTarget(walkSpeed);

                        int[] o = (int[]) army2A.segments.elementAt(segment);
                        // On arrival the creature faces along the segment from table o[1] to table
                        // o[2], and flag 2 is cleared to mark it as standing in line.
                        if (reachedFollow) {
                            updateFacing(creature, army2A.tables[o[1]].cell, army2A.tables[o[2]].cell);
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

                    Army army2B = GameState.getArmies()[creature.groupIndex];
                    boolean reachedKit = false;
                    int indexMin = 0;
                    float nearestDistance = Float.MAX_VALUE;
                    // An empty position list logs the kit id and leaves the command at the head,
                    // so it logs and retries on every call.
                    if (army2B.kitPositions[kitA].size() == 0) {
                        System.out.println("■Human.java proc_moveKitAnimePos 設定ミス、位置座標が存在しません   kitAnime_id = " + kitA);
                        reachedKit = false;
                    } else {
                        // Kit 5 always uses its first position; the other kits use the position
                        // with the smallest |dx| + |dz| from the creature.
                        if (kitA == 5) {
                            indexMin = 0;
                        } else {
                            for (int idx = 0; idx < army2B.kitPositions[kitA].size(); ++idx) {
                                Vector3 candidate = (Vector3) army2B.kitPositions[kitA].elementAt(idx);
                                float dist = Math.abs(candidate.x - creature.position2.x) + Math.abs(candidate.z - creature.position2.z);
                                if (nearestDistance > dist) {
                                    indexMin = idx;
                                    nearestDistance = dist;
                                }
                            }
                        }
                        Vector3 aTile = (Vector3) army2B.kitPositions[kitA].elementAt(indexMin);
                        creature.targetPos.x = aTile.x;
                        creature.targetPos.z = aTile.z;
                        creature.kitOffset[0] = Army.kitOffsets[kitA][0];
                        creature.kitOffset[1] = Army.kitOffsets[kitA][1];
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
                        reachedKit = creature.stepTowardTarget(kitA == 5 ? creature.getSpeed(0) : creature.getSpeed(1));
                    }
                    if (reachedKit) {
                        creature.actionQueue2.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 8) {
                    // SNAP_TO_TARGET
                    ConfigTable cr2 = army.tables[command[1]];
                    // Places the creature on the table at once, then reports it as arrived through
                    // setTarget(..., true).
                    creature.position2.x = cr2.location.x;
                    creature.position2.z = cr2.location.z;
                    creature.setTarget(cr2, true);
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 9) {
                    // ANIM_WAIT
                    if (command[2] == 1) {
                        creature.waiting = false;
                    }
                    --command[1];
                    if (command[1] <= 0) {
                        creature.actionQueue2.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 10) {
                    // WAIT_FRAME
                    if (Creature.gameState.viewport.getTick() >= command[1]) {
                        creature.actionQueue2.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 11) {
                    // SET_ORDER
                    int i6 = command[1];
                    creature.setOrder(i6);
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 12) {
                    // SET_PHASE
                    RestaurantGame.setPhase(command[1]);
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 13) {
                    // NEXT_STEP
                    creature.advanceSequence();
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 14) {
                    // RESTART_UNIT
                    Creature creatureTg = Creature.gameState.seatManager.findUnit(creature.groupIndex, command[1]);
                    creatureTg.clearQueue();
                    creatureTg.advanceSequence();
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 15) {
                    // WAIT_STATE
                    boolean done;
                    // processState runs on every call until it reports completion.
                    if (creature.processState()) {
                        done = true;
                    } else {
                        done = false;
                    }

                    if (done) {
                        creature.actionQueue2.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 16) {
                    // REMOVE_GROUP
                    creature.actionQueue2.removeElementAt(0);
                    Vector vPlayerCreature1 = Creature.gameState.seatManager.getUnits(creature.groupIndex);
                    if (creature.parent != null) {
                        for (int offset = 0; offset < creature.parent.members.length; ++offset) {
                            vPlayerCreature1.removeElement(creature.parent.members[offset]);
                        }

                        Creature.gameState.seatManager.getGroups(creature.groupIndex).removeElement(creature.parent);
                    }

                    return true;
                }

                if (cmd == 17) {
                    // SET_FLAG_1
                    creature.actionQueue2.removeElementAt(0);
                    creature.flags = BitFlags.set(creature.flags, 1);
                    break;
                }

                if (cmd == 18) {
                    // TARGET_CROP — walk to the crop slot, z first, then x
                    creature.commandBuffer.set(creature.position2);
                    Crop crop = creature.currentSeat;
                    boolean arrived = false;
                    // Without equipment nothing moves and arrived stays false, so the command
                    // stays at the head.
                    if (crop.equipment != null) {
                        int[] kit = crop.equipment.layout;
                        int animId = crop.position[5];
                        // The crop's grid cell gives the base world point; the kit and slot
                        // offsets are added to it below.
                        IsoCamera.gridToWorld(creature.groupIndex, crop.position[2],crop.position[3],crop.position[4],this.targetPos);
                        // The facing chooses both the cellPos entry and the kit offset pair at
                        // layout[6 + dir * 2] (x) and layout[7 + dir * 2] (z).
                        int dir = creature.getFacing();
                        if (creature.side == 0){
                            creature.countCandidates(creature,creature.cellPos);
                        } else if (creature.side == 1) {
                            creature.countCandidates(crop.getUnit(),creature.cellPos);
                        }
                        int frameId = creature.facingOffset / 2;
                        int mirror = 1;
                        // When crop.position[5] > 0 and this creature's target id matches the crop
                        // group for its side, the slot offset is negated so that the two sides
                        // stand mirrored.
                        if (crop.position[5] > 0) {
                            if (creature.side == 0 && (crop.groups[3].ids[ConfigTable.idIndex] == creature.target.ids[ConfigTable.idIndex])) {
                                    mirror = -1;
                            }
                            if (creature.side == 1 && (crop.groups[1].ids[ConfigTable.idIndex] == creature.target.ids[ConfigTable.idIndex])) {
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
                        int dirIdx = creature.cellPos[dir] - 1;
                        if (BitFlags.has(crop.equipment.flags, 256)){
                            dirIdx = 1;
                        }
                        int offsetX = kit[6 + dir * 2] + offsets[dirIdx][frameId] * mirror;
                        // Both offsets are passed through interpolateClamped with a 0–100 range
                        // and a span of the cell size times the crop's size for position[5].
                        this.targetPos.x += MathUtil.interpolateClamped(offsetX, 0, 100, 0, Army.cellWidth * Crop.sizes[animId][0], true);
                        this.targetPos.z += MathUtil.interpolateClamped(kit[6 + dir * 2 + 1], 0, 100, 0, Army.cellHeight * Crop.sizes[animId][1], true);
                        distance.x = Math.abs(this.targetPos.x - this.position2.x);
                        distance.z = Math.abs(this.targetPos.z - this.position2.z) * 1.0F;
                        this.velocity.x = stepSpeed;
                        this.velocity.z = stepSpeed;

                        if (this.targetPos.x < this.position2.x) {
                            this.velocity.x *= -1.0F;
                        }

                        if (this.targetPos.z < this.position2.z) {
                            this.velocity.z *= -1.0F;
                        }

                        // z is walked first, then x. Example: z moves from 400 to 300 toward 320;
                        // (400 - 320)(300 - 320) < 0, so z snaps to 320 and phase 1 begins.
                        if (this.movePhase == 0) {
                            this.position2.z += this.velocity.z;
                            if ((this.commandBuffer.z - this.targetPos.z) * (this.position2.z - this.targetPos.z) <= 0.0F) {
                                this.position2.z = this.targetPos.z;
                                this.movePhase = 1;
                            }
                        } else if (this.movePhase == 1) {
                            this.position2.x += this.velocity.x;
                            if ((this.commandBuffer.x - this.targetPos.x) * (this.position2.x - this.targetPos.x) <= 0.0F) {
                                this.position2.x = this.targetPos.x;
                                this.movePhase = 2;
                                // On arrival the crop is marked with seatFacing, and movePhase
                                // stays at 2.
                                crop.markPhase(this.seatFacing);
                                arrived = true;
                            }
                        }
                    }

                    if (arrived) {
                        this.actionQueue2.removeElementAt(0);
                    }
                    // The loop breaks even after arrival, so the next command starts on the
                    // following call.
                    break;
                }

                if (cmd == 19) {
                    // SEND_GROUP_TO_SPOT
                    if (creature.parent != null) {
                        for (int i3 = 0; i3 < creature.parent.members.length; ++i3) {
                            // Sends every group member, this creature included, to the spot at
                            // index command[1]; the command is removed once and the call then
                            // ends.
                            creature.sendToTable(creature.parent.members[i3], (ConfigTable) army.spots.elementAt(command[1]));
                        }
                    }

                    creature.actionQueue2.removeElementAt(0);
                    break;
                }

                if (cmd == 20) {
                    // TARGET_SEAT — mark the seat, then walk x first and z after
                    creature.commandBuffer.set(creature.position2);
                    Crop seat = creature.currentSeat;
                    ConfigTable gBase = creature.target;
                    creature.targetPos.x = gBase.location.x;
                    creature.targetPos.z = gBase.location.z;
                    distance.x = Math.abs(creature.targetPos.x - creature.position2.x);
                    distance.z = Math.abs(creature.targetPos.z - creature.position2.z) * 1.0F;
                    creature.velocity.x = stepSpeed;
                    creature.velocity.z = stepSpeed;

                    if (creature.targetPos.x < creature.position2.x) {
                        creature.velocity.x *= -1.0F;
                    }

                    if (creature.targetPos.z < creature.position2.z) {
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
                        creature.position2.x += creature.velocity.x;

                        if ((creature.commandBuffer.x - creature.targetPos.x) * (creature.position2.x - creature.targetPos.x) <= 0.0F) {
                            creature.position2.x = creature.targetPos.x;
                            creature.movePhase = 2;
                        }

                    } else if (creature.movePhase == 2) {
                        creature.position2.z += creature.velocity.z;
                        if ((creature.commandBuffer.z - creature.targetPos.z) * (creature.position2.z - creature.targetPos.z) <= 0.0F) {
                            creature.position2.z = creature.targetPos.z;
                            creature.movePhase = 2;
                            arrived = true;
                        }

                    }
                    if (arrived) {
                        creature.actionQueue2.removeElementAt(0);
                        continue;
                    }
                    break;
                }

                if (cmd == 21) {
                    // ENTER_GROUP_MEMBERS
                    if (creature.parent != null) {
                        for (int i2 = 0; i2 < creature.parent.members.length; ++i2) {
                            // Applies enterBattle to every member of the group, this creature
                            // included, then ends the call.
                            creature.enterBattle(creature.parent.members[i2]);
                        }
                    }

                    creature.actionQueue2.removeElementAt(0);
                    break;
                }

                if (cmd == 22) {
                    // WAIT
                    ++creature.childCount;
                    boolean done;
                    if (creature.childCount >= Creature.waitFrames[2]) {
                        done = true;
                    } else {
                        done = false;
                    }

                    if (done) {
                        creature.actionQueue2.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 25) {
                    // SET_ACTION
                    creature.setAction(command[1]);
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 26) {
                    // WAIT_INCOME
                    if (creature.checkIncome(command[1])) {
                        creature.actionQueue2.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 27) {
                    // PROD_CHARACTER
                    creature.takeTurn(command[1]);
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 28) {
                    // TRIGGER_EVENT
                    creature.rollEvent(command[1]);
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 23) {
                    // WAIT_SHORT
                    ++creature.childCount;
                    boolean useHere;
                    if (creature.childCount >= Creature.altWaitFrames[2]) {
                        useHere = true;
                    } else {
                        useHere = false;
                    }

                    if (useHere) {
                        creature.actionQueue2.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 24) {
                    // ADD_EVENT
                    creature.addEvent(command[1]);
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 29) {
                    // SET_ACTION_PARAMS — store the parameters and reset the counters
                    creature.actionCode = command[1];
                    creature.actionArg = command[2];
                    creature.childCount = 0;
                    creature.bonusCounter = 0;
                    creature.flags = BitFlags.set(creature.flags, 2);
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 30) {
                    // SET_FACING — set facing and cache the screen position
                    creature.facing2 = command[1];
                    // Screen coordinates are computed into pos3 and then copied into gridPos, so
                    // both hold the same point.
                    IsoCamera.worldToScreen(creature.position2, creature.pos3);
                    creature.gridPos[0] = creature.pos3[0];
                    creature.gridPos[1] = creature.pos3[1];
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 31) {
                    // SET_BUFF — update the matching entry of the group's buff list
                    Vector vFloor = Creature.gameState.seatManager.getBuffs(creature.groupIndex);

                    // Only the first buff whose id matches command[1] is updated, and its third
                    // field is reset to 0; with no match nothing changes, yet the command is still
                    // removed.
                    for (int i1 = 0; i1 < vFloor.size(); ++i1) {
                        int[] bf = (int[]) vFloor.elementAt(i1);
                        if (bf[0] == command[1]) {
                            bf[1] = command[2];
                            bf[2] = 0;
                            break;
                        }
                    }

                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 32) {
                    // SET_FLAGS — overwrite all creature flags
                    creature.flags = command[1];
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 33) {
                    // ADD_FLAG
                    creature.flags = BitFlags.set(creature.flags, command[1]);
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 34) {
                    // REMOVE_FLAG
                    creature.flags = BitFlags.clear(creature.flags, command[1]);
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 35) {
                    // ADD_GROUP_FLAG
                    army.flags = BitFlags.set(army.flags, command[1]);
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 36) {
                    // REMOVE_GROUP_FLAG — clearing flag 4 also plays the sound and song and refreshes the view
                    army.flags = BitFlags.clear(army.flags, command[1]);

                    // Clearing army flag 4 refreshes the viewport for any group, but plays the
                    // sound and the song only when this creature's group is the active slot.
                    if (command[1] == 4) {
                        if (creature.groupIndex == Creature.gameState.getActiveSlot()) {
                            Creature.gameState.playSoundEffect(5);
                            Creature.gameState.playSong(RestaurantGame.getInstance().wageRate);
                        }

                        Creature.gameState.viewport.refresh();
                    }

                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 37) {
                    // SET_COUNTER
                    creature.childCount = command[1];
                    creature.actionQueue2.removeElementAt(0);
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

                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 39) {
                    // FLASH_TEXT
                    if (command[4] == 0) {
                        Creature.gameState.flashText(command[1], command[2], command[3]);
                    } else {
                        Creature.gameState.flashText2(command[1], command[2], command[3]);
                    }

                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 40) {
                    // PROCESS_COMMAND
                    creature.checkCollisions();
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 41) {
                    // SET_CROP_STATE
                    army.crops[command[1]].setState(command[2]);
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 42) {
                    // SET_CROP_SLOT — only when the crop exists
                    Crop crop = army.crops[command[8]];
                    if (crop != null) {
                        crop.setSlot(command[1], command[2], command[3], command[4], command[5], command[6], command[7]);
                    }

                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 43) {
                    // ATTACK_AT
                    creature.attackAt(command[1], command[2], command[3]);
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 44) {
                    // RANDOM_ATTACK_AMOUNT
                    Vector vCharacter = Creature.gameState.seatManager.getGarrison(command[4]);

                    for (int i1 = 0; i1 < vCharacter.size(); ++i1) {
                        Creature cr = (Creature) vCharacter.elementAt(i1);
                        // Per-mille chance: for each garrison member of group command[4] with
                        // variant 2, the attack happens when randomIndex(1000) falls below
                        // command[5], for example 250 for roughly one in four.
                        if (cr.variant == 2 && MathUtil.randomIndex(1000) < command[5]) {
                            cr.attackAt(command[1], command[2], command[3]);
                        }
                    }

                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 45) {
                    // MOVE_KIT_ANIME
                    creature.moveKitAnime(command[1], command[2]);
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 46) {
                    // RANDOM_ACTION_AMOUNT
                    Vector vCharacter2 = Creature.gameState.seatManager.getGarrison(command[4]);

                    for (int i1 = 0; i1 < vCharacter2.size(); ++i1) {
                        Creature character2 = (Creature) vCharacter2.elementAt(i1);
                        // The same per-mille roll as command 44, but without the variant filter,
                        // so every garrison member of group command[4] can act.
                        if (MathUtil.randomIndex(1000) < command[5]) {
                            character2.attackAt(command[1], command[2], command[3]);
                        }
                    }

                    creature.actionQueue2.removeElementAt(0);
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
                    creature.sendEvent9(MathUtil.randomIndex(third) + 2);
                    int rate = Creature.gameState.overlay.getRate(0);
                    int kind = 2;
                    if (MathUtil.randomIndex(100) < rate) {
                        kind = 1;
                    }

                    creature.queueSetTarget(kind, total);
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                if (cmd == 48) {
                    // MOVE_HORIZONTAL — walk until position.x crosses the limit
                    int targetX = command[1];
                    int stepX = command[2];
                    float previousX = creature.position2.x;
                    boolean arrived = false;
                    creature.position2.x += stepX;

                    // The integer step is added and the crossing test snaps to the limit. Example:
                    // x 0, target 250, step 100 gives 100, 200, then 300, which snaps to 250 on
                    // the third call.
                    if ((previousX - targetX) * (creature.position2.x - targetX) <= 0.0F) {
                        creature.position2.x = targetX;
                        arrived = true;
                    }

                    if (arrived) {
                        creature.actionQueue2.removeElementAt(0);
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
                    float previous = creature.position2.x;
                    creature.position2.x += stepX;

                    // x and y are each stepped and snapped on their own; the command finishes only
                    // when both equal their targets, so the slower axis decides when it ends.
                    if ((previous - targetX) * (creature.position2.x - targetX) <= 0.0F) {
                        creature.position2.x = targetX;
                    }

                    previous = creature.position2.y;
                    creature.position2.y += stepY;

                    if ((previous - targetY) * (creature.position2.y - targetY) <= 0.0F) {
                        creature.position2.y = targetY;
                    }

                    boolean arrived = false;

                    if (creature.position2.x == targetX && creature.position2.y == targetY) {
                        arrived = true;
                    }

                    if (arrived) {
                        creature.actionQueue2.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 50) {
                    // PREP_DISH
                    creature.actionQueue2.removeElementAt(0);
                    RestaurantGame x = RestaurantGame.getInstance();
                    x.setupRecipeClerk(creature);
                    continue;
                }

                if (cmd == 51) {
                    // SHOW_BUBBLE
                    creature.actionQueue2.removeElementAt(0);
                    RestaurantGame.getInstance().startTip(command[1]);
                    continue;
                }

                if (cmd == 52) {
                    // MOVE_HORIZONTAL_ACCELERATE — move along x while the y speed grows each frame
                    command[3] += command[4];
                    int targetX = command[1];
                    int stepX = command[2];
                    int stepY = command[3];
                    creature.position2.y += stepY;
                    float previousX = creature.position2.x;
                    boolean arrived = false;
                    creature.position2.x += stepX;

                    if ((previousX - targetX) * (creature.position2.x - targetX) <= 0.0F) {
                        creature.position2.x = targetX;
                        arrived = true;
                    }

                    if (arrived) {
                        creature.actionQueue2.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 53) {
                    // WAIT_BREAK_FORM
                    if (checkFormation(command[1], command[2], command[3])) {
                        creature.actionQueue2.removeElementAt(0);
                        continue;
                    }

                    break;
                }

                if (cmd == 54) {
                    // APPLY_BUFF
                    int bonusId = command[1];
                    RestaurantGame x = RestaurantGame.getInstance();
                    x.applyBonus(bonusId, creature);
                    creature.actionQueue2.removeElementAt(0);
                    continue;
                }

                // Any code not handled above stops the call and stays at the head, so every later
                // call stops at it as well.
                if (cmd != 55) {
                    break;
                }

                // PLAY_EFFECT
                creature.actionQueue2.removeElementAt(0);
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
}
