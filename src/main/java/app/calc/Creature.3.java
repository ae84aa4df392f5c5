/*
 * Drives one restaurant visitor, alone or leading a group, on the stage map that
 * GameState.getWaiters()[groupIndex] returns. It walks straight to graph nodes, or joins the
 * seating line (mainEntities) or the exit line (subEntities) at a slot computed from path
 * segments. It picks and claims a seat and counts the sale, leaves the lines toward bar nodes, and
 * updates kit animation events. Actions are queued as int arrays whose first element is the event
 * code. Members of parent.path copy the leader's line slots, seat and queued actions. The static
 * state and session objects and the StageMap vectors are shared by every instance, so creatures of
 * one group index see each other's line changes at once.
 */
package app.calc;

import app.data.GameState;
import app.restaurant.Dish;
import app.restaurant.RestaurantGame;
import app.restaurant.StoreState;
import java.util.Vector;
import ralrarex.android.math.Vector3;
import ralrarex.android.util.BitFlags;

public final class Creature {
    public GraphNode currentTarget;
    public int side;
    public Combatant currentSeat;
    public int variant;
    public GraphNode lastTarget;
    public GraphNode target;
    public int cooldown2;
    public int blinkTimer;
    public int actionCount3;
    public int animTick;
    public int moveCount;
    public int actionCount;
    public GraphNode anchor;
    public int damageRoll;
    public int damageBase;
    public int facing;
    public int side2;
    public int facing2;
    public int formation;
    public int flags;
    public int action;
    public int frame;
    public int baseStat;
    public int childCount;
    public int flashTicks;
    public int targetId;
    public int groupIndex;
    public Walker parent;
    public int facingOffset;
    private static RestaurantGame state;
    private static GameState session;
    public static int altCellSize = 4;
    public static int[] phaseDelays = {0, 12, 18};
    public static int[][] seatRanges = {{0, 0, 12, 16, 18}, {2, 4, 18, 22, 24}};
    public Vector actionQueue2 = new Vector<>();
    public static final int[][] kitSlots = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 15}};
    public static int maxLevel = 4;
    /**
     * Value from 0 to 100 that places the creature between a bar or cashier node and its parent;
     * -1 means it has not been drawn yet, and once drawn it is reused on every later tick.
     */
    public int cachedIndex;
    public Vector3 position2 = new Vector3();
    /**
     * Step distance for group followers; the direct-follow case allows up to 112% of it, which is
     * 201.6 with the default 180.
     */
    public static float moveRange = 180.0F;
    /**
     * 0 or 1 forces the facing chosen at seating; any other value keeps the random pick.
     */
    public static int facingMode = 2;
    /**
     * 0 or 1 forces side2 at seating for creatures with a parent; a creature without a parent
     * always gets a fresh random side2.
     */
    public static int sideMode = 1;
    /**
     * Receives a copy of position2 just before each move, so it holds the position from before the
     * step.
     */
    public Vector3 commandBuffer = new Vector3();
    public static int[][] handOffsets = {{6, -20}, {3, -16}, {-14, -16}, {-16, -21}};
    public static int basePriority = 4;
    /**
     * Destination written just before each stepTowardTarget call.
     */
    public Vector3 targetPos = new Vector3();
    public Vector3 velocity = new Vector3();
    /**
     * Static scratch vector, shared by every instance, that holds the per-axis distances in the
     * direct-follow step.
     */
    private static Vector3 delta = new Vector3();
    /**
     * Distance subtracted from the gap to the leader's target, so a direct follower stops short of
     * it instead of stepping onto it.
     */
    public static int searchRadius = 900;
    /**
     * Filled by countCandidates and indexed by facing in computeSeatSlot.
     */
    int[] cellPos = new int[2];

    /**
     * Returns true when this tick finished the creature's move or led to a new queued action:
     * arriving at a direct target, being refused by a full line, claiming or failing to get a
     * seat, or releasing an exit waiter. Returns false while the creature is still walking or
     * waiting in line.
     */
    private boolean tryAssignSeat(int seatIdx, int waiterIdx) {
        int nextState = -1;
        StageMap stageMap = GameState.getWaiters()[groupIndex];
        commandBuffer.set(position2);
        GraphNode node = stageMap.nodes[seatIdx];

        // 0: waits in the seating line, 1: waits in the exit line, -1: walks straight to the node
        if (moveCount == 0 && action == 1 && node.data[GraphNode.IDX_LINK] == GraphNode.KIND_SEAT) {
            nextState = 0;
        } else if (moveCount == 0 && action == 7 && node.data[GraphNode.IDX_LINK] == GraphNode.KIND_EXIT) {
            nextState = 1;
        }

        if (nextState == -1 || action == 10) {
            // Bar and cashier nodes are spread targets: the creature aims at a point between the
            // node and its parent, chosen by mapping cachedIndex from the 0..100 range onto the
            // two nodes' coordinates, so several creatures do not stack on one spot.
            if (node.data[GraphNode.IDX_LINK] == GraphNode.KIND_BAR || node.data[GraphNode.IDX_LINK] == GraphNode.KIND_CASHIER) {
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

            boolean reached = stepTowardTarget(distanceFor(waiterIdx));
            setTarget(node, reached);

            // Arriving at a staff, seat or cashier node in action 9 or 10 clears flag 32 and
            // restarts every group member's queue at action 11, so the whole group changes state
            // in the same tick.
            if (reached && (action == 9 || action == 10) && (node.data[GraphNode.IDX_LINK] == GraphNode.KIND_STAFF || node.data[GraphNode.IDX_LINK] == GraphNode.KIND_SEAT || node.data[GraphNode.IDX_LINK] == GraphNode.KIND_CASHIER)) {
                flags = BitFlags.removeFlag(flags, 32);
                if (parent != null) {
                    for (int i = 0; i < parent.path.length; i++) {
                        Creature member = parent.path[i];
                        member.clearQueue();
                        member.queueGuard(11);
                    }
                }
            }

            // Arriving in action 2 sets flag 32 instead.
            if (reached && action == 2 && (node.data[GraphNode.IDX_LINK] == GraphNode.KIND_STAFF || node.data[GraphNode.IDX_LINK] == GraphNode.KIND_SEAT)) {
                flags = BitFlags.addFlag(flags, 32);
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
                    queueGuard(9);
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
                if (parent.path.length + 1 + entityList.size() >= StageMap.offsetY) {
                    queueGuard(9);
                    return true;
                }
                entityList.addElement(this);
                entityPos = entityList.size() - 1;
                for (int i = 0; i < parent.path.length; i++) {
                    entityList.addElement(parent.path[i]);
                }
            }
        }

        // Once a creature stands fifth or further back in the seating line and slot 203 is not
        // unlocked, scenario 203 starts, labelled with the menu dish that has the highest
        // scoreSecond; 99 marks an empty menu entry.
        if (entityPos >= 5 && nextState != 1 && !session.isSlotUnlocked(203)) {
            StoreState storeState = state.restaurants[groupIndex];
            int bestId = 99;
            int bestScore = 0;
            for (int i = 0; i < storeState.menuSet.length; i++) {
                if (storeState.menuSet[i] != 99) {
                    Dish dish = session.counters[storeState.menuSet[i]];
                    if (bestScore < dish.scoreSecond) {
                        bestScore = dish.scoreSecond;
                        bestId = dish.dishIndex;
                    }
                }
            }
            if (bestId != 99) {
                session.startScenario(203, session.counters[bestId].label, null);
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
        flags = BitFlags.addFlag(flags, 2);
        boolean reached = stepTowardTarget(distanceFor(waiterIdx));

        if (reached) {
            GraphNode pathNode = stageMap.nodes[segment[1]];
            GraphNode nextNode = stageMap.nodes[segment[2]];
            updateFacing(this, pathNode.position, nextNode.position);
            flags = BitFlags.removeFlag(flags, 2);
        }

        if (!reached) {
            return false;
        }

        // A seat is sought only when this creature's frame is one of the stage's three
        // bestEntityIds; other creatures keep waiting and the method returns false.
        if (nextState == 0) {
            if (frame == stageMap.bestEntityIds[0] || frame == stageMap.bestEntityIds[1] || frame == stageMap.bestEntityIds[2]) {
                if (parent != null) {
                    Creature[] members = parent.path;
                }
                StageMap strongestStage = GameState.getWaiters()[groupIndex];
                side2 = MathUtil.randomIndex(2);
                if (sideMode == 0) {
                    side2 = 0;
                } else if (sideMode == 1) {
                    side2 = 1;
                }
                if (parent == null) {
                    side2 = MathUtil.randomIndex(2);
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
                if (session.viewport.isEnabled()) {
                    Vector targets = session.seatManager.collectTargets(strongestStage, facingChoice, side);
                    if (targets.size() != 0) {
                        GraphNode selected = null;
                        Combatant seat = null;
                        int width = parent == null ? 1 : parent.path.length + 1;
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
                            if (seat.groupIndex == 0 && width <= seat.equipment.width && width >= seat.equipment.height) {
                                // On a successful move the seating actions are queued in this
                                // order: action 2, seat step 1, engage, event 19 with the node id,
                                // attaching to the node, seat step 2, then startActions.
                                assigned = SeatManager.tryMove(strongestStage, this, selected, GraphNode.STATE_DONE);
                                if (assigned) {
                                    if (seat.equipment.width == 1) {
                                        side2 = 1;
                                    }
                                    queueGuard(2);
                                    queueSeatStep(seat.slotId, 1);
                                    session.seatManager.engage(strongestStage, this);
                                    enqueue(new int[]{19, selected.data[GraphNode.IDX_ID]});
                                    attachToNode(this, selected);
                                    queueSeatStep(seat.slotId, 2);
                                    startActions();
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
                            currentSeat.setUnit(this);
                            facing = facingChoice;
                            flags = BitFlags.addFlag(flags, 32);
                            if (parent != null) {
                                for (int j = 0; j < parent.path.length; j++) {
                                    parent.path[j].target = selected;
                                    parent.path[j].currentSeat = seat;
                                }
                            }
                            strongestStage.mainEntities.removeElement(this);
                            flags = BitFlags.addFlag(flags, 2);
                            if (parent != null) {
                                for (int j = 0; j < parent.path.length; j++) {
                                    strongestStage.mainEntities.removeElement(parent.path[j]);
                                    parent.path[j].flags = BitFlags.addFlag(parent.path[j].flags, 2);
                                    parent.path[j].clearQueue();
                                    parent.path[j].queueGuard(12);
                                }
                            }
                            state.ingredientGrid[groupIndex][session.runtimeData.values[2]]++;
                            state.saleCount++;
                            if (parent != null) {
                                for (int j = 0; j < parent.path.length; j++) {
                                    state.ingredientGrid[groupIndex][session.runtimeData.values[2]]++;
                                    state.saleCount++;
                                }
                            }
                            assigned = true;
                        } else {
                            // No seat fits: a lone creature with a targetId starts scenario 207,
                            // and in every case action 10 is queued.
                            if (targetId != -1 && width == 1) {
                                session.startScenario(207, null, null);
                            }
                            queueGuard(10);
                            return true;
                        }
                    } else {
                        queueGuard(10);
                        return true;
                    }
                }

                if (assigned) {
                    return true;
                }
            }
        } else if (nextState == 1 && entityPos == 0) {
            Vector waiters = session.seatManager.getGarrison(groupIndex);
            for (int i = 0; i < waiters.size(); i++) {
                Creature myself = (Creature) waiters.elementAt(i);
                if (myself.action == 27) {
                    myself.clearQueue();
                    myself.queueGuard(28);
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
        StageMap stageMap = GameState.getWaiters()[groupIndex];
        // An empty point cache logs a message and changes nothing.
        if (stageMap.pointCaches[kitId].size() == 0) {
            System.out.println("■Human.java proc_moveKitAnimePos 设定失误，位置坐标不存在   kitAnime_id = " + kitId);
        } else {
            int i = 0;
            float minDist = Float.MAX_VALUE;
            for (; i < stageMap.pointCaches[kitId].size(); ++i) {
                Vector3 cachePoint = (Vector3) stageMap.pointCaches[kitId].elementAt(i);
                float dx = Math.abs(cachePoint.x - position2.x);
                float dz = Math.abs(cachePoint.z - position2.z);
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
                            --i;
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
    private void sendEvent15() {
        int[] event = new int[]{15};
        enqueue(event);
    }

    private void sendEvent17() {
        enqueue(new int[]{17});
    }

    private void sendEvent18() {
        enqueue(new int[]{18});
    }

    private void sendEvent23() {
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
            commandBuffer.set(position2);
            StageMap stageMap = GameState.getWaiters()[groupIndex];
            int seatIndex = stageMap.subEntities.indexOf(parent.target);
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
                flags = BitFlags.addFlag(flags, 2);
                boolean reached = stepTowardTarget(moveRange);
                int[] segmentEntry = (int[]) stageMap.alternateSteps.elementAt(step);

                if (reached) {
                    GraphNode from = stageMap.nodes[segmentEntry[1]];
                    GraphNode to = stageMap.nodes[segmentEntry[2]];
                    updateFacing(this, from.position, to.position);
                    flags = BitFlags.removeFlag(flags, 2);
                }
            } else if (facingOffset > 0) {
                Vector3 leaderPoint = parent.points[facingOffset - 1];
                targetPos.x = leaderPoint.x;
                targetPos.z = leaderPoint.z;
                stepTowardTarget(moveRange);
            } else {
                targetPos.x = parent.target.position2.x;
                targetPos.z = parent.target.position2.z;
                int safeRange = searchRadius;

                // The gap on each axis is reduced by searchRadius, split between the axes by
                // MathUtil.ratio and complementRatio, and clamped at 0, so the follower stops
                // short of the target and never reverses.
                delta.x = Math.abs(targetPos.x - position2.x);
                delta.z = Math.abs(targetPos.z - position2.z) * 1.0f;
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

                if (targetPos.x < position2.x) {
                    velocity.x *= -1.0f;
                }
                if (targetPos.z < position2.z) {
                    velocity.z *= -1.0f;
                }

                position2.x += velocity.x;
                position2.z += velocity.z;
            }
        }
    }

    /**
     * countCandidates fills cellPos; the entry for the current facing minus 1 is returned, so
     * cellPos {3, 2} with facing 0 gives 2.
     */
    private int computeSeatSlot() {
        countCandidates(this, cellPos);
        return cellPos[getFacing()] - 1;
    }

    /**
     * Usually returns half of facingOffset. When the seat has a group (position[5] > 0) whose
     * groups[3] node has the same id as target, the index is mirrored as slot minus half. A corner
     * seat (item flag 256) forces slot 1, so facingOffset 3 gives 1 - 1 = 0.
     */
    private int getSeatIndex2() {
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
        boolean cornerSeat = BitFlags.hasFlag(seat.equipment.items, 256);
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

    private void sendEvent0(int nodeId) {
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
        StageMap stageMap = GameState.getWaiters()[groupIndex];
        flags = BitFlags.addFlag(flags, 2);
        stageMap.mainEntities.removeElement(this);
        stageMap.subEntities.removeElement(this);

        if (parent != null) {
            for (int i = 0; i < parent.path.length; i++) {
                parent.path[i].flags = BitFlags.addFlag(parent.path[i].flags, 2);
                stageMap.mainEntities.removeElement(parent.path[i]);
                stageMap.subEntities.removeElement(parent.path[i]);
            }
        }

        int barState = 0;
        if (lastTarget.data[GraphNode.IDX_LINK] == GraphNode.KIND_BAR) {
            barState = 1;
        } else if (currentTarget.data[GraphNode.IDX_LINK] == GraphNode.KIND_BAR) {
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

            sendEvent0(sourceNode.data[GraphNode.IDX_ID]);
            queueFire();
            return;
        }

        Vector bars = stageMap.nodesOfKind(GraphNode.KIND_BAR, true);
        while (idx < bars.size()) {
            GraphNode candidate = (GraphNode) bars.elementAt(idx);
            // Each bar node that accepts the blocked-state move is engaged and gets a fire action
            // queued.
            if (candidate.id != 1 && SeatManager.tryMove(stageMap, this, candidate, GraphNode.STATE_BLOCKED)) {
                session.seatManager.engage(stageMap, this);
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
        StageMap stageMap = GameState.getWaiters()[groupIndex];
        flags = BitFlags.addFlag(flags, 2);
        stageMap.mainEntities.removeElement(this);
        stageMap.subEntities.removeElement(this);

        if (parent != null) {
            for (int i = 0; i < parent.path.length; i++) {
                parent.path[i].flags = BitFlags.addFlag(parent.path[i].flags, 2);
                stageMap.mainEntities.removeElement(parent.path[i]);
                stageMap.subEntities.removeElement(parent.path[i]);
            }
        }

        if (lastTarget == null) {
            System.out.println("■Human.java proc_forceReturn() moveNode_p1==null");
        }
        if (currentTarget == null) {
            System.out.println("■Human.java proc_forceReturn() moveNode_p2==null");
        }

        int barState;
        if (lastTarget.data[GraphNode.IDX_LINK] == GraphNode.KIND_BAR) {
            barState = 1;
        } else if (currentTarget.data[GraphNode.IDX_LINK] == GraphNode.KIND_BAR) {
            barState = 2;
        } else {
            barState = 0;
        }

        if (barState == 0) {
            Vector bars = stageMap.nodesOfKind(GraphNode.KIND_BAR, true);
            for (; idx < bars.size(); idx++) {
                GraphNode candidate = (GraphNode) bars.elementAt(idx);
                if (candidate.id != 1) {
                    if (!SeatManager.tryMove(stageMap, this, candidate, GraphNode.STATE_BLOCKED)) {
                        sendEvent0(candidate.data[GraphNode.IDX_ID]);
                        queueFire();
                        return;
                    }
                    session.seatManager.engage(stageMap, this);
                    queueFire();
                    return;
                }
            }
            return;
        }

        // lastTarget wins when both targets are bar nodes, because barState 1 is tested first.
        GraphNode sourceNode = barState == 1 ? lastTarget : null;
        sendEvent0((barState == 2 ? currentTarget : sourceNode).data[GraphNode.IDX_ID]);
        queueFire();
    }

    /**
     * Three-element event whose last element is always 0.
     */
    private void sendEvent9(int value) {
        int[] event = new int[3];
        event[0] = 9;
        event[1] = value;
        event[2] = 0;
        enqueue(event);
    }

    private void sendEvent24(int value) {
        int[] event = new int[2];
        event[0] = 24;
        event[1] = value;
        enqueue(event);
    }
}
