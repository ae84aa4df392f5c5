/*
 * Holds the per-creature animation and movement state and turns it into draw parameters.
 * layoutFrame picks an image, frame, direction and pixel offset for one pose, based on the pose
 * number, this creature's facing, flags and counters, and the shared static tables. Every result
 * is written into the reusable frameData array, which the caller reads by index after each call.
 * The small sendCode helpers and checkCollisions queue event arrays through enqueue.
 * checkCollisions also seats the creature through the static gameData's seat manager.
 */
package app.calc;

import app.data.GameState;
import app.restaurant.RestaurantGame;
import java.util.Vector;
import ralrarex.android.util.Bits;

public final class Creature {
    /**
     * Shared by all instances. checkCollisions reads its seatManager, so it must be set before
     * that method runs.
     */
    private static GameState gameData;
    /**
     * Despite its name, layoutFrame uses this as the number of ticks each frame of pose 0 lasts
     * when side is not 1.
     */
    public static int maxLevel = 4;
    /**
     * Ticks per frame for pose 0 when side is 1.
     */
    public static int altCellSize = 4;
    /**
     * Pose 9 timing: [2] is the cycle length and [1] is the tick where the second frame starts;
     * [0] bounds an empty window while it stays 0.
     */
    public static int[] phaseDelays = {0, 12, 18};
    /**
     * Pose 10 timing: the phase is taken modulo [2], and the window from [0] up to [1] picks
     * column 1 of pairTable. With {0, 12, 12}, that window covers the whole cycle.
     */
    public static int[] longFrames = {0, 12, 12};
    /**
     * Tick lengths of the four pose-11 sub-frames; their sum times 3 gives the full cycle length.
     */
    public static int[] idleFrames = {7, 5, 7, 5};
    public static int basePriority = 4;

    /**
     * One {x, y} row per pose 0 to 18; layoutFrame adds it to the matching baseOffsets row to get
     * the draw offset. A new pose needs a row here and in baseOffsets.
     */
    public static int[][] dropOffsets = {
            {0, 0},
            {1, 0},
            {-2, 1},
            {0, 0},
            {1, 0},
            {0, 0},
            {-2, 1},
            {-2, 1},
            {-2, 1},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, -2},
            {0, 0},
            {0, 0},
            {0, 2}
    };

    /**
     * One {x, y} base position per pose 0 to 18, copied into frameData[5] and frameData[6] and
     * also folded into the draw offset.
     */
    public static int[][] baseOffsets = {
            {0, 0},
            {2, -3},
            {-3, -1},
            {3, -3},
            {2, -3},
            {3, -3},
            {-3, -1},
            {-3, -1},
            {-3, -1},
            {0, 0},
            {0, 0},
            {0, 0},
            {3, -3},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0}
    };

    /**
     * Indexed by facing2 (0 to 3) and a column. Column 1 maps facings 0 and 1 to direction 4 and
     * facings 2 and 3 to direction 5. A facing outside 0 to 3 throws here.
     */
    public static final int[][] pairTable = {{0, 4}, {1, 4}, {2, 5}, {3, 5}};

    /**
     * Output of layoutFrame: [0] and [1] draw offset, [2] priority, [3] screenX, [4] direction,
     * [5] and [6] base position, [7] image, [8] screenY, [9] frame, [10] layer. It is overwritten
     * on every call, so read it before the next call.
     */
    public int[] frameData = new int[11];
    public int variant;
    public int groupIndex;
    public int facing2;
    public int action;
    public int moveCount;
    public int childCount;
    public int bonusCounter;
    public int actionCount3;
    public int cooldown2;
    public int blinkTimer;
    public int idleTimer;
    public int flags;

    /**
     * In pose 0, 1 selects altCellSize as the frame length; it is also passed to collectTargets.
     */
    public int side;

    /**
     * Selects the animation speed of poses 1 and 2 and the branch used in poses 15 and 16.
     */
    private int flagB;

    /**
     * Queues a two-element event whose first element is the code 26 and whose second is the value.
     */
    private void sendCode26(int value) {
        int[] event = new int[]{26, value};
        this.enqueue(event);
    }

    /**
     * Every target that accepts the move is engaged, so several can be seated in one pass. The
     * result is always true.
     */
    private boolean checkCollisions() {
        Army army = GameState.getWaiters()[this.groupIndex];
        // The second argument is a random index from MathUtil.randomIndex(2).
        Vector targets = gameData.seatManager.collectTargets(army, MathUtil.randomIndex(2), side);

        for (int index = 0; index < targets.size(); ++index) {
            ConfigTable target = (ConfigTable) targets.elementAt(index);
            // On success the creature is engaged with the army, its event-9 value is set to a
            // random number from randomIndex(30) + 30, and code 40 is queued.
            if (SeatManager.tryMove(army, this, target, ConfigTable.defaultValue)) {
                gameData.seatManager.engage(army, this);
                this.sendEvent9(MathUtil.randomIndex(30) + 30);
                this.enqueue(new int[]{40});
            }
        }

        return true;
    }

    /**
     * Same two-element form as sendCode26, with code 27.
     */
    private void sendCode27(int value) {
        int[] event = new int[]{27, value};
        this.enqueue(event);
    }

    /**
     * Same two-element form as sendCode26, with code 37.
     */
    private void sendCode37(int value) {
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
        if (!Bits.isSet(flags, 2)) {
            counter = 0;
        }
        // Stays 1 unless a pose clears it. The return value turns it into 0 for front or 1 for
        // behind.
        int front = 1;
        int direction;
        if (pose == 0) {
            int frameLength = maxLevel;
            if (side == 1) {
                frameLength = altCellSize;
            }
            image = facing2 + 0;
            // Cycles through frames 0 to 3, each lasting frameLength ticks. For example, counter 9
            // with frameLength 4 gives 9 % 16 = 9, then 9 / 4 = 2.
            frame = counter % (frameLength * 4) / frameLength;
            baseX = baseOffsets[pose][0];
            baseY = baseOffsets[pose][1];
            priority = 4;
            direction = facing2;
            offsetX = baseX + dropOffsets[pose][0];
            // Adds a one-pixel bob that alternates every frameLength ticks. Counter 9 with length
            // 4 gives 9 % 8 / 4 = 1.
            offsetY = dropOffsets[pose][1] + baseY + counter % (frameLength * 2) / frameLength;
            if (side == 1 && action == 21) {
                image = facing2 + 0;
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
                        image = variant == 1 ? facing2 + 31 : facing2 + 8;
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
                        direction = facing2;
                        offsetX = baseX + dropOffsets[pose][0];
                        offsetY = dropOffsets[pose][1] + baseY;
                        // Frame 1 shifts the sprite by one pixel in a direction that depends on
                        // facing.
                        if (frame == 1) {
                            if (facing2 == 0) {
                                offsetX++;
                                offsetY++;
                                baseX += 0;
                            } else if (facing2 == 1) {
                                offsetX++;
                            } else if (facing2 == 2) {
                                offsetX--;
                            } else if (facing2 == 3) {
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
                        if (facing2 == 3) {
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
                        direction = pairTable[facing2][column];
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
                        frame = facing2;
                        baseX = baseOffsets[pose][0];
                        baseY = baseOffsets[pose][1];
                        priority = 4;
                        int facing = facing2;
                        // During action 17, a nonzero bonusCounter rotates the facing. The +4
                        // keeps the sum positive for values down to -4; for example, facing 0 with
                        // bonusCounter -1 gives (0 - 1 + 4) % 4 = 3.
                        direction = bonusCounter != 0 && action == 17 ? (facing + bonusCounter + 4) % 4 : facing;
                        offsetX = baseX + dropOffsets[pose][0];
                        offsetY = dropOffsets[pose][1] + baseY;
                    } else if (pose == 14) {
                        image = 22;
                        frame = 0;
                        if (facing2 == 3) {
                            frame = 1;
                        }
                        baseX = baseOffsets[pose][0];
                        baseY = baseOffsets[pose][1];
                        priority = 4;
                        direction = facing2;
                        offsetX = baseX + dropOffsets[pose][0];
                        offsetY = dropOffsets[pose][1] + baseY;
                        // Applies a one-shot turn to the pairTable direction, with a
                        // facing-specific nudge.
                        if (bonusCounter == 1 && action == 19) {
                            direction = pairTable[facing2][1];
                            if (facing2 == 1) {
                                offsetX += 2;
                                offsetY += 2;
                            } else if (facing2 == 3) {
                                offsetX -= 4;
                                offsetY++;
                            }
                            // The reset means only the first layout after bonusCounter becomes 1
                            // shows the turn. Later calls fall back to plain facing2.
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
                            int step = Army.stepFrame(0, counter);
                            frame = step % 2 + 1;
                            offsetX = dropOffsets[pose][0] + baseX - 1;
                            int rowY = dropOffsets[pose][1] + baseY;
                            offsetY = step % 2 + rowY + 3;
                        } else if (flagB == 4) {
                            int step = Army.stepFrame(1, counter);
                            frame = step % 2 + 1;
                            offsetX = dropOffsets[pose][0] + baseX - 1;
                            int rowY = dropOffsets[pose][1] + baseY;
                            offsetY = step % 2 + rowY + 3;
                        } else if (flagB == 5) {
                            int step = Army.stepFrame(2, counter);
                            frame = step % 2 + 1;
                            offsetX = dropOffsets[pose][0] + baseX - 1;
                            int rowY = dropOffsets[pose][1] + baseY;
                            offsetY = step % 2 + rowY + 3;
                        } else if (flagB == 6) {
                            int step = Army.stepFrame(3, counter);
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
                            frame = Army.stepFrame(4, counter) % 2;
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
                        if (facing2 == 2) {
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
                        direction = facing2;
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
                    direction = facing2;
                }
                offsetX = baseX + dropOffsets[pose][0];
                offsetY = dropOffsets[pose][1] + baseY;
                front = 0;
            }
        } else {
            // Pose 3 follows the facing and gets a one-pixel right shift when facing2 is 1. Pose 4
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
                direction = facing2;
            }
            offsetX = baseX + dropOffsets[pose][0];
            offsetY = dropOffsets[pose][1] + baseY;
            if (pose == 3 && facing2 == 1) {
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
}
