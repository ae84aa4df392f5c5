/*
 * Holds one board actor's placement, animation counters, state flags, queues and links to seats,
 * walkers and graph nodes, and turns that state into draw commands each paint pass. init (or
 * activate) resets the actor for a group and side, attackAt queues a burst effect and starts a
 * cooldown, and paint projects the world position to the screen and queues the body sprite plus
 * overlays chosen by side, flags, action codes and childCount. writeState and readState save and
 * load every field in one fixed order. After loading, linkReferences must run to turn the saved
 * indices back into object references. gameData and battleState are static, so every actor shares
 * them.
 */
package app.calc;

import app.data.GameState;
import ralrarex.android.math.Vector3;
import ralrarex.android.ui.Canvas;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.ScreenUtil;
import restaurant.BattleState;
import app.restaurant.BuildingData;
import restaurant.GameRegistry;
import app.shop.GameForm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * An actor placed on the isometric board. Stores its world and screen
 * positions, state flags, queues, sprite selection and references to
 * board objects, and can save and load that state.
 */
public final class Creature {

    /** Shared game data and draw queue. */
    private static GameState gameData;

    /** Shared registry of battle states. */
    private static GameRegistry battleState;

    /** Frames per bob step of the body overlay. */
    public static int altCellSize = 4;

    /** Frame window bounds for the hand overlay. */
    public static int[] phaseDelays = { 0, 12, 18 };

    /** Overlay offsets for directions 0 and 1. */
    public static int[][] headOffsets = {
        { -9, -17, 16 },
        { -1, -23, 2 }
    };

    /** Body overlay X/Y offsets per facing direction. */
    public static int[][] bodyOffsets = {
        { 3, -20 },
        { -9, -18 },
        { -14, -21 },
        { -2, -22 }
    };

    /** Hand overlay X/Y offsets per facing direction. */
    public static int[][] handOffsets = {
        { 6, -20 },
        { 3, -16 },
        { -14, -16 },
        { -16, -21 }
    };

    /** Overlay offset {dx, dy, depth offset}. */
    public static int[] staffOffsets = { 3, -20, -1 };

    /** Overlay offset {dx, dy, depth offset}. */
    public static int[] orbOffsets = { 10, -3, -1 };

    /** Overlay offset {dx, dy, depth offset}. */
    public static int[] sideOffsets = { 4, -16, -1 };

    /** Overlay offset {dx, dy, depth offset}. */
    public static int[] fallbackOffsets = { 4, -20, 1 };

    /** Overlay offset {dx, dy, depth offset}. */
    public static int[] crestOffsets = { -6, 1, 10 };

    /**
     * Selects the paint branch: side 0 draws the seat and blink overlays, side 1 draws the status
     * and action overlays and switches the base sprite to palette 2.
     */
    public int side;
    public int variant;
    /**
     * Read as the equipment holder for the seat overlay in paint; saved as its spriteId and
     * restored through stageMap.cells.
     */
    public Combatant currentSeat;
    /**
     * Saved as the node's IDX_ID and restored with stageMap.nodeById.
     */
    public GraphNode target;
    public int facing;
    public int side2;
    public int delayTicks;
    public int damageRoll;
    public int damageBase;
    public int actionCount;
    /**
     * Passed as the second argument of every draw command; attackAt also passes it to the burst
     * effect.
     */
    public int frame;
    public int yShift;                 // extra Y offset for the next paint pass, reset after use
    public int groupIndex;
    /**
     * writeState fills this from currentSeat.spriteId (or -1), and linkReferences uses it as an
     * index into stageMap.cells.
     */
    private int linkIndexA;             // saved index of currentSeat
    /**
     * Restored by linkReferences through stageMap.nodeById; -1 means no target.
     */
    private int linkIndexB;             // saved id of target
    public boolean cooldownActive;      // set together with cooldown by attackAt
    public int cooldown;
    private int actionCode;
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
     */
    public int childCount;
    public int flashTicks;
    public int facing2;                 // facing direction (0..3)
    public int formation;
    public int targetId;
    public int baseStat;
    public int itemRef;
    public Walker parent;
    public int facingOffset;
    public int cachedIndex;
    /**
     * Bits read by paint: 1 hides the actor, 2 enables the bob, 8 the seat overlay, 32 makes the
     * flip follow the viewport lock, 128 the action 19 overlay, 256, 512 and 1024 the status
     * sprites, and 2048 the blink overlay.
     */
    public int flags;                   // state bitmask
    public int action;
    public int cooldown2;
    public int animTick;
    public int moveCount;
    public int blinkTimer;
    public int actionCount3;
    /**
     * Saved with each pair element cut to a short; init empties it.
     */
    public Vector actionQueue = new Vector<>(); // queue of int[2] pairs
    public Vector3 position2         = new Vector3();
    public Vector3 commandBuffer    = new Vector3();
    public Vector3 targetPos = new Vector3();
    /**
     * Saved with a length prefix per entry, so entries of different lengths load back intact.
     */
    public Vector actionQueue2 = new Vector<>(); // queue of variable-length int[] entries
    /**
     * Holds Integer values; in paint, its size picks the flag 256 status sprite, and it is saved
     * as shorts.
     */
    public Vector argList  = new Vector<>();
    public int[] position = new int[2];          // screen position of the last paint pass
    /**
     * Index 0 and index 6 give the X and Y offsets of the blink overlay in paint.
     */
    public int[] frameData = new int[11];
    public int[] cell = new int[2];              // screen position computed after loading
    /**
     * Zeroed by init and not part of the saved state.
     */
    public int[] cooldownTimers = new int[6];
    /**
     * Saved as the node's IDX_ID, or -1 when null, and looked up again with stageMap.nodeById.
     */
    public GraphNode lastTarget;
    public GraphNode currentTarget;

    /** Queues the actor's sprite and overlays for drawing on the given layer. */
    public final void paint(int layer) {
        // Flag bit 1 hides the actor, so nothing is projected or queued.
        if (BitUtil.isBitSet(flags, 1)) return;

        // Writes the screen coordinates into position, which the later steps read.
        IsoCamera.projectWithOffset(position2, position);
        // Culls against the view: the test box is 16 wide and 28 tall, centred on x and rising
        // from the foot point. For example, a foot at (100, 200) tests the rectangle from (92,
        // 172).
        if (!MathUtil.overlaps(position[0] - 8, position[1] - 28, 16, 28,
                            GameForm.leftBarWidth, GameForm.topBarHeight, GameForm.viewWidth, GameForm.viewHeight, false)) {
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
        int effectiveFlags = parent != null && parent.target.frame != this.frame ? parent.target.flags : flags;
        // With bit 32 set, an unlocked viewport flips unless bit 1 of the group's modeFlags is
        // set, and a locked viewport never flips. Without bit 32, the sprite flips whenever the
        // viewport is not reversed.
        boolean flip;
        if (BitUtil.isBitSet(effectiveFlags, 32)) {
            if (!gameData.viewport.isLocked()) {
                flip = !BitUtil.isBitSet(GameState.getGroupStates()[groupIndex].modeFlags, 1);
            } else {
                flip = false;
            }
        } else {
            flip = !gameData.viewport.isReversed();
        }

        // The result becomes the palette argument of the base sprite and of most overlays below.
        int paletteIndex = computeDamage(actionCode);
        gameData.queueDrawCommand(tilePalette, layer, drawY, 0, 0, 0, cellX, cellY, flip, paletteIndex);

        if (side == 0) {
            if (BitUtil.isBitSet(flags, 8)) {
                // When flag 8 is set, currentSeat is read without a null check, so it must be
                // present.
                int seatIndex = getSeatIndex2();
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
                        int group = BitUtil.isBitSet(seat.equipment.flags, 0x100) ? 1 : sideIndex;
                        int yOffset = Combatant.pickTable(1, dir, seat.position[5])[group][seatIndex][0];
                        if (dir == 0) {
                            gameData.addTimedEffect(13, frame, drawY + yOffset,
                                0, 0, 1, cellX + headOffsets[dir][0], cellY + headOffsets[dir][1], false);
                        } else if (dir == 1) {
                            gameData.addTimedEffect(13, frame, drawY + yOffset,
                                0, 0, 0, cellX + headOffsets[dir][0], cellY + headOffsets[dir][1], false);
                        }
                    }
                }
            }
            // Blink overlay, flag 0x800.
            if (blinkTimer > 0 && BitUtil.isBitSet(flags, 2048)) {
                // Steps through 0, 1 and 2, changing every 4 frames; childCount 17 gives 17 % 12 =
                // 5, and 5 / 4 = 1.
                int animFrame = childCount % 12 / 4;
                gameData.addTimedEffect(6, frame, drawY - 1, 38, 24, animFrame, cellX + frameData[0], cellY + frameData[6], false);
            }
        } else if (side == 1) {
            if (BitUtil.isBitSet(flags, 256)
                    || BitUtil.isBitSet(flags, 512)
                    || BitUtil.isBitSet(flags, 1024)) {
                // Bit 512 wins over 1024, and both win over 256. Under 256 alone, one argList
                // entry gives sprite 0, and n entries otherwise give sprite n + 2, so 3 entries
                // give sprite 5.
                int sprite = 0;
                if (BitUtil.isBitSet(flags, 512)) {
                    sprite = 1;
                } else if (BitUtil.isBitSet(flags, 1024)) {
                    sprite = 2;
                } else if (BitUtil.isBitSet(flags, 256)) {
                    int size = argList.size();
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
                int bobOffset = BitUtil.isBitSet(flags, 2) && actionCode != 13 ? bob : 0;
                // Facing 3 puts the overlay one unit behind the body in draw order; other facings
                // put it one unit in front.
                int yDelta = facing2 == 3 ? -1 : 1;
                gameData.queueDrawCommand(13, frame, drawY + yDelta, 20, 2, sprite,
                    cellX + bodyOffsets[facing2][0], bobOffset + cellY + bodyOffsets[facing2][1], false, paletteIndex);
            } else {
                if (action == 19) {
                    {
                        // Draws the action 19 overlay only when flag bit 128 is set. The facing
                        // picks the sprite, and facings 0 and 3 sort it behind the body.
                        if (BitUtil.isBitSet(flags, 128)) {
                            int yDelta = facing2 == 0 || facing2 == 3 ? -1 : 1;
                            gameData.queueDrawCommand(2 + 11, frame, drawY + yDelta,
                                21, 7, facing2, cellX, cellY, false, 1);
                        }
                    }
                } else if (action == 22 && actionCode == 9
                           && childCount >= phaseDelays[0] && childCount < phaseDelays[1]) {
                    // Drawn only while childCount is in the half-open window from phaseDelays[0]
                    // to phaseDelays[1], which is frames 0 to 11 with the defaults. Facings 0 and
                    // 3 sort behind the body, the others in front.
                    int yDelta = facing2 == 0 || facing2 == 3 ? -4 : 11;
                    gameData.queueDrawCommand(2 + 11, frame, drawY + yDelta,
                        20, 2, 0, cellX + handOffsets[facing2][0], cellY + handOffsets[facing2][1], false, paletteIndex);
                } else if (action == 20 && actionCode == 9
                           && childCount >= phaseDelays[0] && childCount < phaseDelays[1]) {
                    {
                        // Same window and offsets as action 22, but with sprite 2 instead of 0.
                        int yDelta = facing2 == 0 || facing2 == 3 ? -4 : 11;
                        gameData.queueDrawCommand(2 + 11, frame, drawY + yDelta,
                            20, 2, 2, cellX + handOffsets[facing2][0], cellY + handOffsets[facing2][1], false, paletteIndex);
                    }
                } else if (actionCode == 15) {
                    if (flagB == 3) {
                        // The odd or even slot picks the staff sprite and a one-pixel bob. Slots 4
                        // to 7 add two more sprites, the second lifted by the per-slot offset:
                        // slot 5 raises it 8 pixels.
                        int slot = StageMap.timeSlot(0, childCount);
                        int bobOffset = slot % 2;
                        gameData.queueDrawCommand(2 + 4, frame, drawY + staffOffsets[2],
                            57, 44, (slot % 2) + 1, cellX + staffOffsets[0], cellY + staffOffsets[1] + bobOffset, false, paletteIndex);
                        if (slot >= 4 && slot <= 7) {
                            gameData.queueDrawCommand(2 + 4, frame, drawY + staffOffsets[2],
                                57, 44, 4, cellX + staffOffsets[0] + 7, cellY + staffOffsets[1] + 2 + bobOffset, false, paletteIndex);
                            int offset = 0;
                            switch (slot) {
                                case 4: offset = -4; break;
                                case 5: offset = -8; break;
                                case 6: offset = -6; break;
                                case 7: offset = -2; break;
                            }
                            gameData.queueDrawCommand(2 + 4, frame, drawY + staffOffsets[2],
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
                            gameData.queueDrawCommand(2 + 4, frame, drawY + orbOffsets[2] - 3,
                                61, 48, tier,
                                cellX + staffOffsets[0] + 10, staffOffsets[1] + cellY + -4 * tier + -9 + 11, false, paletteIndex);
                        }
                    } else if (flagB == 4) {
                        // The orb sprite alternates between 2 and 3. Slots 0 to 2 also draw a
                        // sprite that rises 4 pixels per slot.
                        int slot = StageMap.timeSlot(1, childCount);
                        gameData.queueDrawCommand(2 + 4, frame, drawY + orbOffsets[2],
                            58, 45, (slot % 2) + 2, cellX + orbOffsets[0], cellY + orbOffsets[1], false, paletteIndex);
                        if (slot >= 0 && slot <= 2) {
                            gameData.queueDrawCommand(2 + 4, frame, drawY + orbOffsets[2] - 3,
                                61, 48, slot,
                                cellX + orbOffsets[0], orbOffsets[1] + cellY + -4 * slot + -9, false, paletteIndex);
                        }
                    } else if (flagB == 5) {
                        // Flags 5 and 6 each alternate between two frames of their own sprite set
                        // at their own offsets.
                        int slot = StageMap.timeSlot(2, childCount);
                        gameData.queueDrawCommand(2 + 4, frame, drawY + sideOffsets[2],
                            59, 46, slot % 2, cellX + sideOffsets[0], cellY + sideOffsets[1], false, paletteIndex);
                    } else if (flagB == 6) {
                        int slot = StageMap.timeSlot(3, childCount);
                        gameData.queueDrawCommand(2 + 4, frame, drawY + fallbackOffsets[2],
                            60, 47, slot % 2, cellX + fallbackOffsets[0], cellY + fallbackOffsets[1], false, paletteIndex);
                    }
                } else if (actionCode == 16 && flagB == 7) {
                    // The hundreds digit of childCount is the crest sprite, but slots 6 and 7
                    // force sprite 4. For example, childCount 250 gives phase 2, with the slot
                    // taken from 50.
                    int slot = StageMap.timeSlot(4, childCount % 100);
                    int phase = childCount / 100;
                    int tierValue = (slot == 6 || slot == 7) ? 4 : phase;
                    gameData.queueDrawCommand(2 + 4, frame, drawY + crestOffsets[2],
                        63, 50, tierValue, cellX + crestOffsets[0] + -10, cellY + crestOffsets[1] + -6, false, paletteIndex);
                }
            }
        }
    }


    /**
     * Passes side 0, variant 0 and formation -1, so init picks the formation with pickTarget and
     * rolls baseStat and itemRef.
     */
    public final void activate(int frame, int groupIndex) {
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
            if (parent.target.cooldownActive) {
                return;
            }
            for (int j = 0; j < parent.path.length; j++) {
                if (parent.path[j].cooldownActive) {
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
            value = gameData.boardScreen.tables[71].lookup(highResBurstFrames[kind][index],0)[4];
        } else {
            if(index >= lowResBurstFrames[kind].length){
                index = lowResBurstFrames[kind].length - 1;
            }
            value = gameData.boardScreen.tables[71].lookup(lowResBurstFrames[kind][index],0)[4];
        }
        // Kind 5 uses a lower height.
        int yPos = kind == 5 ? 12 : 40;
        gameData.addBurstEffect(groupIndex, slot, yPos, side, kind, index, value, frame);
        cooldown = 40;
        cooldownActive = true;
    }

    /** Resets the actor for the given frame, group and side. */
    public final void init(int frame, int groupIndex, int side, int variant, int formation) {
        // Refreshed here from the registry, so the static reference always matches the current
        // instance.
        battleState = GameRegistry.getInstance();
        BattleState battle = battleState.battleStates[groupIndex];

        // Only side 0 resolves a formation of -1, and it must end up a valid index into
        // gameData.jobs. Other sides keep -1.
        if (formation == -1 && side == 0) {
            formation = pickTarget(battle);
        }

        this.targetId = -1;
        this.frame = frame;
        this.groupIndex = groupIndex;
        this.side = side;
        this.variant = variant;
        this.formation = formation;

        moveCount = 0;
        // Side 0 picks random values from the job's lists.
        if (side == 0) {
            // Each call rolls fresh values from the job's cost and gain lists. Other sides keep
            // whatever baseStat and itemRef held before.
            BuildingData building = gameData.jobs[formation];
            baseStat = building.costs[MathUtil.randomIndex(building.costs.length)];
            itemRef = building.gains[MathUtil.randomIndex(building.gains.length)];
        }

        actionCount3 = 0;
        if(actionQueue.size() > 0){
            actionQueue.removeAllElements();
        }
        for (int i = 0; i < cooldownTimers.length; i++) {
            cooldownTimers[i] = 0;
        }
        // Takes its starting value from entry 2 of the runtime data.
        actionCount = gameData.runtimeData.values[2];
    }

    /** Queues a command with code 38 and the given parameters. */
    public final void sendCommand(int code, int p1, int p2, int p3, int p4, int p5) {
        // Builds a seven-element array, with 38 first, then the code and the five parameters.
        enqueue(new int[]{38, code, p1, p2, p3, p4, p5});
    }

    /** Loads the actor's saved state. */
    public final void readState(InputStream stream) throws IOException {
        // Must read the fields in exactly the order and widths that writeState writes them. The
        // loaded entries are appended to actionQueue2, actionQueue and argList, so those should be
        // empty before the call.
        frame = DataIo.readShort(stream);
        groupIndex = DataIo.readShort(stream);
        childCount = DataIo.readInt(stream);
        flashTicks = DataIo.readInt(stream);
        facing2 = DataIo.readShort(stream);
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
            actionQueue2.addElement(values);
        }
        // These replace the existing Vector3 objects rather than filling them.
        position2 = DataIo.readVector3(stream);
        commandBuffer = DataIo.readVector3(stream);
        targetPos  = DataIo.readVector3(stream);
        // The parent, seat and target links are only indices at this point; they stay unresolved
        // until linkReferences runs.
        parentIndex = DataIo.readInt(stream);
        facingOffset = DataIo.readInt(stream);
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
            actionQueue.addElement(new int[]{DataIo.readShort(stream), DataIo.readShort(stream)});
        }
        // flagB appears a second time in the stream, and this later value is the one kept.
        flagB = DataIo.readShort(stream);
        side     = DataIo.readShort(stream);
        variant = DataIo.readShort(stream);
        linkIndexA   = DataIo.readShort(stream);
        linkIndexB   = DataIo.readShort(stream);
        facing = DataIo.readShort(stream);
        side2     = DataIo.readShort(stream);
        short holderCount = DataIo.readShort(stream);
        for (int i = 0; i < holderCount; i++) {
            argList.addElement(new Integer(DataIo.readShort(stream)));
        }
        delayTicks   = DataIo.readShort(stream);
        damageRoll   = DataIo.readInt(stream);
        damageBase   = DataIo.readInt(stream);
        actionCount  = DataIo.readInt(stream);

        // cell is recomputed from the loaded world position here, not stored in the stream.
        IsoCamera.worldToScreen(position2, cell);
    }

    /** Saves the actor's state. */
    public final void writeState(OutputStream stream) throws IOException {
        // Values written as shorts keep only their low 16 bits, so anything outside -32768 to
        // 32767 loads back changed.
        DataIo.writeShort(stream, (short) frame);
        DataIo.writeShort(stream, (short) groupIndex);
        DataIo.writeInt(stream, childCount);
        DataIo.writeInt(stream, flashTicks);
        DataIo.writeShort(stream, (short) facing2);
        DataIo.writeShort(stream, (short) actionCode);
        DataIo.writeShort(stream, (short) flagB);
        DataIo.writeShort(stream, (short) formation);
        DataIo.writeShort(stream, (short) targetId);
        DataIo.writeShort(stream, (short) baseStat);
        DataIo.writeShort(stream, (short) itemRef);
        DataIo.writeInt(stream, actionQueue2.size());
        for (int i = 0; i < actionQueue2.size(); i++) {
            int[] values = (int[]) actionQueue2.elementAt(i);
            DataIo.writeInt(stream, values.length);
            for (int j = 0; j < values.length; j++) {
                DataIo.writeInt(stream, values[j]);
            }
        }
        DataIo.writeVector3(stream, position2);
        DataIo.writeVector3(stream, commandBuffer);
        DataIo.writeVector3(stream, targetPos);
        // The parent is stored as its position in the group's seat list, or -1 when absent or not
        // found.
        if (parent == null) {
            DataIo.writeInt(stream, -1);
        } else {
            DataIo.writeInt(stream, gameData.seatManager.getSeats(groupIndex).indexOf(parent));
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
        DataIo.writeShort(stream, (short) actionQueue.size());
        for (int i = 0; i < actionQueue.size(); i++) {
            int[] pair = (int[]) actionQueue.elementAt(i);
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
        DataIo.writeShort(stream, (short) side2);
        DataIo.writeShort(stream, (short) argList.size());
        for (int i = 0; i < argList.size(); i++) {
            DataIo.writeShort(stream, (short) ((Integer) argList.elementAt(i)).intValue());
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
        battleState = GameRegistry.getInstance();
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

        if (linkIndexA == -1) {
            currentSeat = null;
        } else {
            currentSeat = stageMap.cells[linkIndexA];
        }

        if (linkIndexB == -1) {
            target = null;
        } else {
            target = stageMap.nodeById(linkIndexB);
        }
    }

    /**
     * Delegates to the five-argument overload with false as the last argument.
     */
    public final void draw(Canvas canvas, int x, int y, int layer) {
        draw(canvas, x, y, layer, false);
    }

}
