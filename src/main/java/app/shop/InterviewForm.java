/*
 * Runs a timed recruiting negotiation in which the player (sprite 0) throws proposals at a
 * candidate cook (sprite 1). The cook's world x stands for how the talks are going, and either
 * random pressure or a rival (sprite 2) pushes back. init builds the sprites, tier-scaled tuning
 * and starting pressures. update then moves through state 0 (walk-in intro), state 1 (500 ticks of
 * play) and state 2 (result and hand-off), while paint draws the same fields each frame. Proposals
 * live as int[11] records in events; hits change quotas (tension) and packageState (balance push),
 * which updatePosition turns into the target x the cook walks toward.
 */
package app.shop;

import app.restaurant.Farm;
import app.restaurant.RestaurantGame;
import app.restaurant.StoreEvent;
import app.calc.BattleAi;
import app.calc.Creature;
import app.calc.MathUtil;
import app.data.GameState;
import app.overlay.ButtonRenderer;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.input.ImageCache;
import ralrarex.android.input.InputEvent;
import ralrarex.android.input.UiElement;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.KeyInput;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.TextMetrics;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.ScreenUtil;

public final class InterviewForm extends Screen {
    /**
     * Pixel widths of every PROPOSAL_TEXT_WORDS entry, measured with the canvas font in init and
     * indexed [group][word]. showReply hands one to addBlinkEffect. Being static, the table is
     * rebuilt on each init.
     */
    public static int[][]    replyTextIds;
    /**
     * World-x bounds of the cook's travel, set in init from screen columns 52 and 188, which are
     * the ends of the satisfaction bar paint draws (52 + 136 = 188). update clamps sprite 1
     * between them, and updatePosition maps balance into them.
     */
    public static int        MIN_SALARY;
    public static int        MAX_SALARY;
    /**
     * Pixels per world unit, set in init: 216 screen pixels span 20000 world x units (216 / 20000
     * = 0.0108), and 100 pixels span 12000 world y units (100 / 12000 ≈ 0.00833). drawHitBox
     * scales box sizes with them; the ARENA pair holds the inverses, 92.59 and 120.
     */
    public static float      SPRITE_SCALE_X;
    public static float      SPRITE_SCALE_Y;
    public static float      ARENA_SCALE_X;
    public static float      ARENA_SCALE_Y;

    /**
     * Tick marks by row: [0][1] = 100 ends the intro, [1][0] = 5 starts the walk-in, and row 2 (50
     * to 90) is the intro window over which paint fills the timer bar.
     */
    public static final int[][] STATE_DURATIONS         = { { 0, 100 }, { 5, 35 }, { 50, 90 } };
    /**
     * Each row belongs to one state. Its two entries are indices into GameState.uiLabels, which
     * enterState passes to setProgressRange.
     */
    private static final int[][] STATE_TOOLTIPS         = { { 0, 2 }, { 0, 2 }, { 0, 0 } };
    /**
     * Rows of {image index, balance amount, tension amount, flags}. On a hit, column 1 scaled by
     * throw strength goes to packageState and column 2 to quotas. Flag bit 1 in column 3 makes
     * spawnEvent launch a lob. Row 3 is only offered when rivalMode is 1.
     */
    private static final int[][] PROPOSAL_DEFS          = {
        { 1, 2000, 2000, 0 },
        { 2, 50,   100,  0 },
        { 3, 200,  2000, 0 },
        { 4, 50,   50,   1 },
    };
    /**
     * One row per proposal and one column per tierIndex (0 to 4); paint shows the entry for the
     * current tier beside each option.
     */
    private static String[][] PROPOSAL_LABEL_WORDS      = {
        { "月薪上升", "月薪上升", "月薪上升", "月薪上升", "月薪上升" },
        { "得到冰淇淋", "得到大碗券", "得到牛排", "赠送花束", "得到电影券" },
        { "手工制作的料理", "宴会招待", "赠送金枪鱼", "自助餐招待", "午餐招待" },
        { "妨害", "妨害", "妨害", "妨害", "妨害" },
    };
    /**
     * Cost per proposal and tierIndex. Row 0 is added to the offer in salaries; the other rows are
     * paid through spendMoney when the player throws them.
     */
    private static int[][]   PROPOSAL_COST_TABLE        = {
        { 10000, 10000, 10000, 10000, 20000 },
        { 5000,  10000, 30000, 80000, 100000 },
        { 50000, 100000, 200000, 250000, 500000 },
        { 50000, 50000, 50000, 50000, 50000 },
    };

    /**
     * Bounds of a straight throw's horizontal speed; spawnEvent interpolates between them at input
     * 100 of a 0..100 range.
     */
    private static int MIN_PRESSURE_SPAWN_TIME = 200;
    private static int MAX_PRESSURE_SPAWN_TIME = 400;
    /**
     * Vertical speed given to a proposal that bounces off the cook; positive world y draws higher,
     * so the proposal rises as it flies back.
     */
    private static int SHIELD_RUN_DURATION     = 500;
    /**
     * Height above the thrower's world y at which a proposal starts.
     */
    private static int PROGRESS_BASE_UI_Y      = 1400;
    /**
     * Icon size of a proposal in pixels; times 100 it also gives the 1200-unit event hit box.
     */
    private static int PROGRESS_BASE_UI_W      = 12;

    /**
     * Sprite hit box (x offset, y offset, width, height) in world units, used both for collisions
     * and for the debug outline.
     */
    public static final int[] COOK_HIT_RANGES   = { -800, 3200, 1600, 3200 };
    /** World-space hit box offset (x, y, w, h) for event sprites. */
    public static final int[] EVENT_HIT_OFFSETS = {
        -PROGRESS_BASE_UI_W * 100 / 2, PROGRESS_BASE_UI_W * 100 / 2, PROGRESS_BASE_UI_W * 100,
        PROGRESS_BASE_UI_W * 100,
    };

    /**
     * Tuning values for tierIndex 0 (first row) and tier 4 (second row), interpolated into
     * timeDelays. [0] to [1] is the per-mille chance range of a tension push and [2] to [3] its
     * size range. [4] is the per-mille chance of a balance push and [5] its size.
     */
    private static final int[][] SWEEP_TIME_RANGE = { { 15, 30, 200, 2500, 10, 500 },
            { 45, 90, 600, 7500, 20, 1000 } };
    /**
     * Low and high rows for the opponent's starting packageState[1] (column 0) and quotas[1]
     * (column 1), picked in init by defaultPackageId.
     */
    private static final int[][] PENDING_DELAY_RANGE = { { -10000, -5000 }, { 10000, 5000 } };

    /**
     * When 1, paint adds hit boxes, sweep and tension bars over the cook, and the balance and
     * target markers.
     */
    public static int DEBUG_MODE = 0;

    /**
     * Index into game.cooks of the candidate; paint draws that cook and a win recruits it.
     */
    public  int        cook;
    /**
     * Index into game.leaderInstructions. Its costRate sets tierIndex, and its state is closed out
     * on failure or on giving up.
     */
    public  int        questIndex;
    public  int        tierIndex;
    /**
     * The PROPOSAL_DEFS rows the player can pick, in display order; selectedId indexes it.
     */
    private Vector     availableOptions;
    /**
     * Ticks of play in state 1; the round ends when it reaches maxTimerSeconds.
     */
    private int        timerSeconds;
    /**
     * Cook phase: 0 means standing and turning while sweepPos counts down from 10000, and 1 means
     * walking while sweepPos counts up from 0. changePhase switches it, and sweepStep is the
     * per-tick change of sweepPos.
     */
    private int        sweepPhaseTime;
    private int        sweepPos;
    private int        sweepStep;
    public  int        state;
    private int        frameCounter;
    /**
     * Length of the current phase in ticks, set by changePhase; sweepStep is derived from it.
     */
    private int        sweepRate;
    /**
     * Position of the satisfaction line on a 0..100 bar. The player wins when the cook's x ends at
     * or left of the world x under this line.
     */
    private int        satisfactionPercent;
    /**
     * Opponent start values from PENDING_DELAY_RANGE; deltas[0] seeds packageState[1] and
     * deltas[1] seeds quotas[1].
     */
    private int[]      deltas;
    /**
     * Per-tier random pressure tuning, laid out like a row of SWEEP_TIME_RANGE.
     */
    private int[]      timeDelays;
    /**
     * Ticks since the last message. paint shows stateHint while it is below stateHintDuration, and
     * update posts a status message whenever it is a multiple of 100.
     */
    private int        hintTicks;
    private int        hintPriority;
    /**
     * Quit-confirmation dialog passed to controller.show. update reads its choiceResult on the
     * following tick and then drops it.
     */
    private RestaurantScreen wareInfoDialog;
    /**
     * 0 when the cook ended at or left of the satisfaction line (success), 1 otherwise.
     */
    private int        result;
    public  int        stateTicks;
    int[][]            lineCount;
    /**
     * Throw charge from 0 to progressUiY. A throw resets it to 0, each play tick adds
     * progressStep, and its value at throw time sets the throw's strength.
     */
    public  int        progress;
    private final int  level;
    /**
     * Home world positions of player, cook and rival; their x values are -8500, 0 and 8500.
     */
    final int[][]      trackPoints;
    private int        selectedId;
    /**
     * Live proposals as int[11]: [0] owner sprite, [1] proposal index, [2] and [3] world x and y,
     * [4] and [5] x and y speed, [7] y-speed change per tick, [8] image, [9] charge at throw, [10]
     * hit flags.
     */
    Vector             events;
    private final int  progressMax;
    /**
     * Index 0 is the player, 1 the cook and 2 the rival; paint skips the rival while rivalMode is
     * 0.
     */
    private Creature[] sprites;
    public  int        maxTimerSeconds;
    /**
     * Balance push per side: [0] from the player and [1] from the opponent. Their difference sets
     * the cook's base position through computeBalance.
     */
    private int[]      packageState;
    /**
     * Tension per side, 0 to 10000. It decays every play tick, decides which way target is shifted
     * and sets how fast the cook turns.
     */
    private int[]      quotas;
    /**
     * World x the cook walks toward: balance plus a tension shift of up to ±3000, clamped to
     * ±10000.
     */
    public  int        target;
    /**
     * Base world x from computeBalance, placed between MIN_SALARY and MAX_SALARY.
     */
    public  int        balance;
    /**
     * One-step nudge added to balance in update; it is cleared once velocity and acceleration no
     * longer have opposite signs.
     */
    public  int        velocity;
    public  int        acceleration;
    /**
     * Row 0 is the player's offer and row 1 the rival's. [0] starts at 10000 and grows by the
     * row-0 cost; paint shows salaries[0][0] / 10000, and a win stores salaries[0][0] as the
     * recruited cook's level.
     */
    private int[][]    salaries;
    /**
     * Inputs on a 0..99 scale: defaultPackageId picks the opponent's starting pushes, and
     * defaultPackageState sets satisfactionPercent.
     */
    public  int        defaultPackageId;
    public  int        defaultPackageState;
    public  int        depth;
    /**
     * 0 means no rival, so random pressure acts instead. 1 means the rival throws proposals and a
     * fourth option is offered. init sets it to 0.
     */
    private int        rivalMode;
    /**
     * Full charge is 10000. With progressDivisor 20, progressStep is 10000 / 20 = 500, so an empty
     * charge refills in 20 ticks.
     */
    public  int        progressUiY;
    public  int        progressDivisor;
    public  int        progressStep;
    /**
     * 8500 - (-8500) = 17000 world units; a lob crosses it in spawnInterval ticks.
     */
    private final int  trackWidth;
    private final int  launchPower;
    public  int        spawnInterval;
    /**
     * Text drawn on the hint line, set by showMessage.
     */
    private String     stateHint;
    private int        stateHintDuration;
    /**
     * Cook reaction levels, ordered 0 to 3. A hit can raise the level, and the level decides
     * turning, walking and whether the proposal bounces.
     */
    private int        reactionNone;
    private int        reactionWeak;
    private int        reactionStrong;
    private int        reactionFull;
    /**
     * Scratch screen position reused by drawEvent and drawMarker.
     */
    private int[]      posA;
    /**
     * Reply words by group; the reply* constants name the groups, and showReply picks one word by
     * [group][word].
     */
    private final String[][] PROPOSAL_TEXT_WORDS;
    private final int  replyUnderstood;
    private final int  replyCurious;
    private final int  replyThinking;
    private final int  replyHesitant;
    private final int  replyStepByStep;
    private final int  replyConvinced;
    private final int  replyShaken;
    private final int  replyNoticed;
    private final int  sidePlayer;
    private final int  sideTarget;
    private final int  sideRival;

    /**
     * Sets fixed tuning and the default inputs; per-round state is reset in init, which must run
     * before update or paint.
     */
    public InterviewForm() {
        super(6);

        level = 80;

        trackPoints = new int[][]{ { -8500, 0 }, { 0, 0 }, { 8500, 0 } };

        selectedId = 0;

        events = new Vector();

        progressMax = 6000;

        sprites = new Creature[3];

        maxTimerSeconds = 500;

        packageState = new int[2];
        quotas = new int[2];

        target = 0;
        balance = 0;
        velocity = 0;
        acceleration = 0;

        salaries = new int[2][2];
        defaultPackageId = 71;
        defaultPackageState = 30;
        depth = 0;

        rivalMode = 0;

        progressUiY = 10000;
        progressDivisor = 20;
        progressStep = progressUiY / progressDivisor;
        trackWidth = trackPoints[2][0] - trackPoints[0][0];
        launchPower = 6000;
        spawnInterval = 70;
        stateHint = "";
        stateHintDuration = 30;

        reactionNone = 0;
        reactionWeak = 1;
        reactionStrong = 2;
        reactionFull = 3;

        posA = new int[2];

        PROPOSAL_TEXT_WORDS = new String[][]{
            { "原来如此!" },
            { "嗯?", "开了", "嗯?" },
            { "唔...", "这里", "果然", "怎么办", "是这样啊!", "原来如此", "但是" },
            { "唔..." },
            { "一步步" },
            { "是那个", "是么", "果然!" },
            { "这里", "…", "什么人啊" },
            { "晕了", "唔…", "果然", "困扰啊", "唔唔唔" },
        };

        replyUnderstood = 0;
        replyCurious = 1;
        replyThinking = 2;
        replyHesitant = 3;
        replyStepByStep = 4;
        replyConvinced = 5;
        replyShaken = 6;
        replyNoticed = 7;

        sidePlayer = 0;
        sideTarget = 1;
        sideRival = 2;
    }

    /**
     * Draws inside a 240x240 area centred on larger screens: top bar, panel, timer bar, offer
     * digits, satisfaction line, the sprites and proposals under a clip, the option list in state
     * 1, debug marks and the hint line.
     */
    @Override
    public final void paint( Canvas c ) {
        int offX = 0, offY = 0;
        ButtonRenderer renderer = ButtonRenderer.getInstance();
        // On a 480x320 screen the offset is (480 - 240) / 2 = 120 by (320 - 240) / 2 = 40.
        if (renderer.getScreenWidth() > 240 || renderer.getScreenHeight() > 240) {
            offX = ( renderer.getScreenWidth() - 240 ) / 2;
            offY = ( renderer.getScreenHeight() - 240 ) / 2;
            offX += 0;
            offY += 0;
        }
        c.translate(offX, offY);
        try {
			// The top bar image is rebuilt when the screen width changed. Subtracting the
			// translation then draws it at the untranslated origin.
			if (ButtonRenderer.getInstance().getScreenWidth() != game.buttonImage.getWidth())
				game.viewport.rebuildTopBar();
            game.viewport.setVisible( false );
            c.drawRegion( game.buttonImage, 0 - c.getTranslateX(), 0 - c.getTranslateY(), 0, 0,
                    game.buttonImage.getWidth(), GameForm.topBarHeight );
            game.drawNamedPanel(c, 228, 205, 0, "店员招募交渉", 0);
            game.drawPanelBox( c, 9, 38, 231, 221 );
            c.drawImage( game.toolScreen.images[10], 12, 58 );
            int iWidth;
            // In state 0 the bar fills from 0 to 216 pixels over intro ticks 50 to 89. Afterwards
            // it drains from 216 to 0 as timerSeconds runs from 0 to 499.
            if (state == 0) {
                iWidth = MathUtil.interpolateClampedInt( stateTicks - STATE_DURATIONS[2][0],
                        0, STATE_DURATIONS[2][1] - STATE_DURATIONS[2][0] - 1, 0, 216, true );
            } else {
                iWidth = MathUtil.interpolateClampedInt( timerSeconds, 0, maxTimerSeconds - 1, 216,
                        0, true );
            }
            c.drawRegion( game.toolScreen.images[13], 12, 53, 0, 0, 216, 9 );
            c.drawRegion( game.toolScreen.images[13], 12, 54, 0, 9, iWidth, 7 );
            c.drawImage( game.toolScreen.images[11], 62, 63 );
            if (ScreenUtil.isEnglish()) {
                // Shows the offer in units of 10000, so the starting 10000 shows as 1.
                game.drawDigits( c, 6, salaries[0][0] / 10000, 145, 64, 0, 4 );
            } else {
                game.drawDigits( c, 6, salaries[0][0] / 10000, 145, 64, 0, 4 );
            }

            // Screen x of the satisfaction line on a bar 136 pixels wide that starts at 52; a
            // satisfactionPercent of 30 gives 30 * 136 / 100 + 52 = 92.
            int lineX = ( ( satisfactionPercent ) * ( 144 - 8 ) ) / 100 + 52;
            c.setColor( Canvas.rgb( 186, 72, 60 ) );
            c.drawLine( lineX, 107, lineX, 128 );
            c.setColor( Canvas.rgb( 248, 179, 111 ) );
            c.drawLine( lineX - 1, 107, lineX - 1, 128 );
            c.drawLine( lineX + 1, 107, lineX + 1, 128 );
            c.setColor( Canvas.rgb( 186, 72, 60 ) );
            c.drawLine( lineX - 1, 107, lineX + 1, 107 );
            c.drawLine( lineX - 1, 128, lineX + 1, 128 );
            // World x under that line. The marker switches to its second 45-pixel frame once the
            // cook stands right of it, which is the same test update uses for the result.
            int minSalaryUI = MathUtil.interpolateClampedInt( satisfactionPercent, 0, 100,
                    MIN_SALARY, MAX_SALARY, true );
            if (sprites[1].worldPosition.x <= minSalaryUI) {
                c.drawRegion( game.toolScreen.images[12], lineX - 22, 91, 0, 0, 45, 16 );
            } else {
                c.drawRegion( game.toolScreen.images[12], lineX - 22, 91, 45, 0, 45, 16 );
            }

            // Sprites and proposals are clipped to the arena.
            c.clipRect( 13, 53, 216, 85 );
            for (int i = 0; i < sprites.length; i++) {
                if (i == 2 && rivalMode == 0) {
                    continue;
                }
                // World x from -10000 to 10000 goes to screen 12..228, and world y from 11200 to
                // -800 goes to 40..140, so a larger y draws higher.
                int posX = MathUtil.interpolateClampedInt( (int)sprites[i].worldPosition.x, -10000, 10000,
                        12, 228, true );
                int posY = MathUtil.interpolateClampedInt( (int)sprites[i].worldPosition.y, 11200,
                        -800, 40, 140, true );

                if (i == 0) {

                    int worldPart = 1;
                    int currentFrame = sprites[i].getFrame();
                    if (currentFrame == 9) {

                        // Inside motion 9 the frame is folded into one blink cycle. Only the span
                        // between phaseDelays[0] and phaseDelays[1] uses part 5.
                        int localFrame = sprites[i].frame % Creature.phaseDelays[2];
                        if (localFrame >= 0 && localFrame < Creature.phaseDelays[0]) {

                            worldPart = 1;
                        } else if (localFrame < Creature.phaseDelays[0]) {

                            worldPart = 1;
                        } else if (localFrame < Creature.phaseDelays[1]) {

                            worldPart = 5;
                        } else {

                            worldPart = 1;
                        }
                    } else {
                        worldPart = 1;
                    }
                    GameState.drawSprite( c, posX, posY, game.boardScreen.frames[62],
                            game.boardScreen.images[199], worldPart );
                } else if (i == 1) {
                    // The cook is drawn with the item, post, job and stage of its game.cooks
                    // entry.
                    Farm pr = game.cooks[cook];
                    BattleAi.drawUnitFrameScaled( c, sprites[i], posX, posY, pr.itemId,
                            sprites[i].getFrame(), sprites[i].facing, pr.workPost, true, pr.currentJob,
                            pr.stage );
                } else {
                    BattleAi.drawUnit( c, sprites[i], posX, posY );
                }
                if (DEBUG_MODE == 1) {
                    drawHitBox( c, (int)sprites[i].worldPosition.x, (int)sprites[i].worldPosition.y, COOK_HIT_RANGES );
                }

                if (DEBUG_MODE == 1 && i == 1) {

                    // Debug bars around the cook: sweep progress underneath, player tension in red
                    // to the left and opponent tension in blue to the right. Above them the
                    // computeBalance value, held in a local that shadows the balance field,
                    // extends left above 50 and right below it.
                    int iW = MathUtil.interpolateClampedInt( sweepPos, 0, 9999, 0, 2 * 6 + 2, true );
                    c.setColor( Canvas.rgb( 120, 120, 120 ) );
                    c.fillRect( posX - 6 - 1, posY + 5 - 1, iW, 2 );
                    c.setColor( Canvas.rgb( 0, 0, 0 ) );
                    c.fillRect( posX - 6 - 1 + iW, posY + 5 - 1, 2 * 6 + 2 - iW, 2 );

                    c.setColor( Canvas.rgb( 255, 255, 255 ) );
                    c.drawRect( ( posX - 6 - 1 ) - 1, ( posY + 5 - 1 ) - 1, 2 * 6 + 2 + 1, 2 + 1 );

                    int tenseNow = MathUtil.interpolateClampedInt( quotas[0], 0, 10000, 0, 20, true );
                    c.setColor( Canvas.rgb( 255, 0, 0 ) );
                    c.setColor( Canvas.rgb( 155, 0, 0 ) );
                    c.fillRect( posX - tenseNow, posY - 34 + 2, tenseNow, 2 );

                    int tenseOp = MathUtil.interpolateClampedInt( quotas[1], 0, 10000, 0, 20, true );
                    c.setColor( Canvas.rgb( 0, 0, 255 ) );
                    c.setColor( Canvas.rgb( 0, 0, 155 ) );
                    c.fillRect( posX, posY - 34 + 2, tenseOp, 2 );

                    int balance = computeBalance();
                    if (balance >= 50) {
                        int maxTens = MathUtil.interpolateClampedInt( balance, 50, 100, 0, 20, true );
                        c.fillRect( posX - maxTens, posY - 34, maxTens, 2 );
                    } else {
                        c.fillRect( posX, posY - 34,
                                MathUtil.interpolateClampedInt( balance, 50, 0, 0, 20, true ), 2 );
                    }
                }

                // Charge bar over the player, 1 to 26 pixels wide for progress 0 to progressUiY.
                if (i == 0 && !BitFlags.has( sprites[i].flags, 1 )) {
                    c.drawRegion( game.toolScreen.images[14], posX - 13, posY - 33, 0, 0,
                            27, 5 );
                    int iW = MathUtil.interpolateClampedInt( progress, 0, progressUiY, 1, 26, true );
                    c.drawRegion( game.toolScreen.images[14], posX - 13, posY - 33, 0, 5,
                            iW, 3 );
                }
            }

            for (int i = 0; i < events.size(); i++) {
                int[] ev = (int[])events.elementAt( i );
                int posX = MathUtil.interpolateClampedInt( ev[2], -10000, 10000, 12, 228, true );
                int posY = MathUtil.interpolateClampedInt( ev[3], 11200, -800, 40, 140, true );
                // Icons are centred by subtracting half their 12-pixel size.
                c.drawImage( game.toolScreen.images[ev[8]], posX - PROGRESS_BASE_UI_W / 2,
                        posY - PROGRESS_BASE_UI_W / 2 );

                if (DEBUG_MODE == 1) {
                    drawHitBox( c, ev[2], ev[3], EVENT_HIT_OFFSETS );
                }
            }
            c.resetClip();

            if (state == 1) {
                for (int i = 0; i < availableOptions.size(); i++) {
                    int[] opt = (int[])availableOptions.elementAt( i );

                    // Option rows sit 23 pixels apart, starting at y 144.
                    int y = 144 + i * 23;

                    if (i == 3 && rivalMode == 0) {
                        continue;
                    }

                    if (i == selectedId) {
                        c.setColor( Canvas.rgb( 216, 144, 158 ) );
                        c.drawRect( 25, y - 2, 188, 15 );
                        c.setColor( Canvas.rgb( 238, 42, 0 ) );
                        c.fillRect( 25 + 1, y - 2 + 1, 188 - 1, 15 - 1 );

                        game.boardScreen.frames[31].drawRow( c, ( 25 - 6 ), y + 22 / 3,
                                game.boardScreen.images, 0 );
                        game.boardScreen.frames[30].drawRow( c, 221, y + 22 / 3,
                                game.boardScreen.images, 0 );
                    }

                    // The touch id carries 0xf0 in its upper bits and the row in its low 16 bits;
                    // getFocus and setFocus match on the upper part.
                    ButtonRenderer.addButton( c, 11, -24, y - 2 + 1, 287, 14, 0xf0
                            << 16 | i, ImageCache.standard() );

                    c.drawImage( game.toolScreen.images[opt[0]], 33, y );

                    if (i == selectedId) {
                        c.setColor( Canvas.rgb( 255, 255, 255 ) );
                    } else {
                        c.setColor( Canvas.rgb( 72, 38, 10 ) );
                    }
                    c.drawString( ScreenUtil.convert( PROPOSAL_LABEL_WORDS[i][tierIndex] ),
                            53, y );

                    // The first option raises the salary, so its cost is shown with a plus sign.
                    if (i == 0) {
                        c.drawAligned( "+" + formatMoney( "元", (long)PROPOSAL_COST_TABLE[i][tierIndex] ),
                                206, y, 4 );
                    } else {
                        c.drawAligned( formatMoney( "元", (long)PROPOSAL_COST_TABLE[i][tierIndex] ), 206, y,
                                4 );
                    }
                }
            }

            c.setColor( Canvas.rgb( 217, 214, 207 ) );
            c.drawRect( 12, 208, 215, 21 );
            c.drawRegion( game.boardScreen.images[200], 210, 209, 0, 0, 16, 21 );

            if (DEBUG_MODE == 1) {

                c.setColor( Canvas.rgb( 0, 0, 255 ) );
                // Debug line for balance with marks at ±3000 (the largest tension shift) and a
                // green mark at target.
                c.drawLine( MathUtil.interpolateClampedInt( balance - 3000, -10000, 10000, 12, 228, true ),
                        152,
                        MathUtil.interpolateClampedInt( balance + 3000, -10000, 10000, 12, 228, true ),
                        152 );

                c.setColor( Canvas.rgb( 0, 0, 255 ) );
                c.fillRect(
                        MathUtil.interpolateClampedInt( balance, -10000, 10000, 12, 228, true ) - 5,
                        142, 10, 10 );
                c.setColor( Canvas.rgb( 0, 0, 255 ) );
                c.fillRect( MathUtil.interpolateClampedInt( balance - 3000, -10000, 10000, 12, 228, true )
                        - 2, 142, 4, 10 );
                c.fillRect( MathUtil.interpolateClampedInt( balance + 3000, -10000, 10000, 12, 228, true )
                        - 2, 142, 4, 10 );

                c.setColor( Canvas.rgb( 0, 255, 0 ) );
                c.fillRect( MathUtil.interpolateClampedInt( target, -10000, 10000, 12, 228, true )
                        - 2, 142, 4, 10 );
            }

            game.drawFlags( c, 0x3000 );

            // The hint appears only after the intro, and only for stateHintDuration ticks after
            // showMessage.
            if (state != 0 && hintTicks < stateHintDuration) {
                c.setColor( Canvas.rgb( 0, 0, 0 ) );
                c.drawString( stateHint, 30, 213 );
            }

        } finally {
            c.translate( 0, 0 );
        }
    }

    /**
     * Draws a speech-bubble record: [1] < 0 hides it, [6] is the sprite it sits over, [5] its
     * width, and [3] and [4] its reply group and word. A bubble of up to 60 pixels is one cut from
     * the image; wider ones are tiled, with a tail at the centre, then end caps and centred text
     * are added.
     */
    public final void drawEvent( Canvas c, int[] ev ) {
        if (ev[1] < 0) {
            return;
        }
        Creature sp = sprites[ev[6]];
        posA[0] = MathUtil.interpolateClampedInt( (int)sp.worldPosition.x, -10000, 10000, 12, 228, true );
        posA[1] = MathUtil.interpolateClampedInt( (int)sp.worldPosition.y, 11200, -800, 40, 140, true );

        posA[1] -= GameState.bubbleOffsetY;

        int barW = ev[5];

        if (barW <= 60) {
            // A 40-pixel bubble takes the source cut starting at 36 - 20 = 16.
            c.drawRegion( game.boardScreen.images[37], posA[0] - barW / 2,
                    posA[1], 36 - barW / 2, 0, barW, 21 );
        } else {
            int Ux = posA[0] - barW / 2;
            int remaining = barW;
            // A 70-pixel bubble is drawn as pieces of 27, 27 and 16 pixels.
            do {
                int segW = GameState.min( 27, remaining );
                c.drawRegion( game.boardScreen.images[37], Ux, posA[1],
                        6, 0, segW, 21 );
                Ux += segW;
                remaining -= segW;
            } while (remaining > 0);

            c.drawRegion( game.boardScreen.images[37], posA[0] - 2,
                    posA[1], 15 + 15 + 3, 0, 5, 21 );
        }

        GameState.drawSprite( c, posA[0] - barW / 2 - 6, posA[1],
                game.boardScreen.frames[23],
                game.boardScreen.images[37], 0 );
        GameState.drawSprite( c, posA[0] + barW / 2, posA[1],
                game.boardScreen.frames[23],
                game.boardScreen.images[37], 1 );
        c.setColor( Canvas.rgb( 0, 0, 0 ) );
        c.drawAligned( "" + PROPOSAL_TEXT_WORDS[ev[3]][ev[4]], posA[0], posA[1] + 3,
                2 );
    }

    /**
     * Draws an icon over sprite ev[4]. It is offset by entry ev[1] of layout table 13 (clamped to
     * the last entry) plus ev[5] / 10000 pixels in x; ev[3] picks the image.
     */
    public final void drawMarker( Canvas c, int[] ev ) {
        if (ev[1] < 0) {
            return;
        }
        Creature sp = sprites[ev[4]];
        posA[0] = MathUtil.interpolateClampedInt( (int)sp.worldPosition.x, -10000, 10000,
                12, 228, true );
        posA[1] = MathUtil.interpolateClampedInt( (int)sp.worldPosition.y, 11200, -800, 40, 140,
                true );

        int index = ev[1];
        if (index >= GameState.layouts[13].length) {
            index = GameState.layouts[13].length - 1;
        }
        int progH = ev[5];
        posA[0] += GameState.layouts[13][index][0] + progH / 10000;
        posA[1] += GameState.layouts[13][index][1];

        c.drawImage( game.toolScreen.images[ev[3]], posA[0] - PROGRESS_BASE_UI_W / 2,
                posA[1] - PROGRESS_BASE_UI_W / 2 - GameState.markerOffsetY );
    }

    /**
     * Prepares a round. update and paint read the sprites, options, timeDelays, deltas and
     * replyTextIds created here, so it must run first.
     */
    @Override
    public final boolean init() {
        game = GameState.getInstance();
        keys = KeyInput.getInstance();
        controller = InputState.getInstance();
        game.negotiation = this;

        keys.clear();

        // costRate 1 to 5 becomes tierIndex 0 to 4; values outside are clamped.
        tierIndex = GameState.clamp( game.leaderInstructions[questIndex].costRate - 1, 0, 4 );

        sprites = new Creature[3];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Creature();
        }
        enterState( 0 );
        lineCount = new int[3][1];
        for (int i = 0; i < lineCount.length; i++) {
            for (int j = 0; j < lineCount[i].length; j++) {
                lineCount[i][j] = 0;
            }
        }

        for (int i = 0; i < sprites.length; i++) {
            sprites[i].reset();
        }
        // The player starts at its home x, the cook at the right edge (10000) so it can walk in,
        // and the rival at its home.
        sprites[0].worldPosition.x = trackPoints[0][0];
        sprites[1].worldPosition.x = 10000;
        sprites[2].worldPosition.x = trackPoints[2][0];

        // Facing 1 goes with positive x speed and facing 2 with negative, as applyPhaseMotion
        // pairs them.
        sprites[0].facing = 1;
        sprites[1].facing = 2;
        sprites[2].facing = 2;

        sprites[0].flags = BitFlags.set( sprites[1].flags,
                3 );
        sprites[1].flags = BitFlags.set( sprites[1].flags,
                3 );
        sprites[2].flags = BitFlags.set( sprites[1].flags,
                3 );

        sprites[1].drawMode = 1;
        sprites[1].shadowMode = 1;

        SPRITE_SCALE_X = 0.0108F;
        SPRITE_SCALE_Y = 0.008333334F;
        ARENA_SCALE_X = 92.59259F;
        ARENA_SCALE_Y = 120.0F;

        // Converts the bar ends, screen columns 52 and 188, back into world x.
        MIN_SALARY = MathUtil.interpolateClampedInt( 52, 12, 228, -10000, 10000, true );
        MAX_SALARY = MathUtil.interpolateClampedInt( 188, 12, 228, -10000, 10000, true );

        rivalMode = 0;

        availableOptions = new Vector();
        availableOptions.addElement( PROPOSAL_DEFS[0] );
        availableOptions.addElement( PROPOSAL_DEFS[1] );
        availableOptions.addElement( PROPOSAL_DEFS[2] );
        // With rivalMode just set to 0, only three options are added, so selectedId stays within 0
        // to 2.
        if (rivalMode == 1) {
            availableOptions.addElement( PROPOSAL_DEFS[3] );
        }

        timerSeconds = 0;

        satisfactionPercent = MathUtil.interpolateClampedInt( defaultPackageState, 0, 99, 0, 100, true );

        // Both opponent start values slide between the PENDING_DELAY_RANGE rows as
        // defaultPackageId goes from 0 to 99.
        deltas = new int[PENDING_DELAY_RANGE[0].length];
        for (int i = 0; i < PENDING_DELAY_RANGE.length; i++) {
            deltas[i] = MathUtil.interpolateClampedInt( defaultPackageId, 0, 99,
                    PENDING_DELAY_RANGE[0][i], PENDING_DELAY_RANGE[1][i], true );
        }

        timeDelays = new int[SWEEP_TIME_RANGE[0].length];
        for (int i = 0; i < timeDelays.length; i++) {
            // Each tuning value slides from the tier-0 row toward the tier-4 row as tierIndex
            // grows.
            timeDelays[i] = MathUtil.interpolateClampedInt( tierIndex, 0, 4,
                    SWEEP_TIME_RANGE[0][i], SWEEP_TIME_RANGE[1][i], true );
        }

        for (int i = 0; i < quotas.length; i++) {
            quotas[i] = 0;
        }
        for (int i = 0; i < packageState.length; i++) {
            packageState[i] = 0;
        }

        // The opponent starts with a balance push and tension, while the player's side stays at
        // zero.
        packageState[1] = deltas[0];
        quotas[1] = deltas[1];

        // Sets balance and target before the intro, which slides the cook to target.
        updatePosition();

        for (int i = 0; i < salaries.length; i++) {
            salaries[i][0] = 10000;
            salaries[i][1] = 0;
        }

        // Clears proposals and 0x3000 effects left over from an earlier round.
        if (events.size() > 0) {
            events.removeAllElements();
        }

        game.removeEffectsOfType( 0x3000 );

        // The player starts fully charged.
        progress = progressUiY;

        // Starting at stateHintDuration keeps the hint line hidden until the first message.
        hintTicks = stateHintDuration;

        stateHint = "";

        game.viewport.setVisible( true );

        // Starts the cook in the turning phase, keeping its current facing.
        changePhase( 0, -1 );

        TextMetrics m_tm = game.canvas.getFont();
        replyTextIds = new int[PROPOSAL_TEXT_WORDS.length][];
        for (int i = 0; i < PROPOSAL_TEXT_WORDS.length; i++) {
            replyTextIds[i] = new int[PROPOSAL_TEXT_WORDS[i].length];
            for (int j = 0; j < PROPOSAL_TEXT_WORDS[i].length; j++) {
                int id = m_tm.measureWidth( PROPOSAL_TEXT_WORDS[i][j] );
                replyTextIds[i][j] = id;
            }
        }

        SoundPlayer.getInstance().playSong( 3 );

        return true;
    }

    /**
     * Switches state, restarts stateTicks and applies the state's tooltip pair; a null row would
     * skip the tooltip.
     */
    private void enterState( int newState ) {
        int[] tooltip = STATE_TOOLTIPS[newState];
        if (tooltip != null) {
            setProgressRange( GameState.uiLabels[tooltip[0]], GameState.uiLabels[tooltip[1]] );
        }
        state = newState;
        stateTicks = 0;
    }

    /**
     * A computeBalance of 100 (player far ahead) puts balance at MIN_SALARY and 0 puts it at
     * MAX_SALARY. The side with more tension then shifts target: player tension moves it left by
     * up to 3000, opponent tension right by up to 3000, and a tie counts as the opponent's.
     */
    private void updatePosition() {
        balance = MathUtil.interpolateClampedInt( computeBalance(), 100, 0, MIN_SALARY,
                MAX_SALARY, true );
        target = balance;

        if (quotas[0] > quotas[1]) {

            int p = getTension( 0 );
            target += MathUtil.interpolateClampedInt( p, 0, 100, 0, -3000, true );
        } else {

            int p = getTension( 1 );
            target += MathUtil.interpolateClampedInt( p, 0, 100, 0, 3000, true );
        }

        if (target < -10000) {
            target = -10000;
        }
        if (target > 10000) {
            target = 10000;
        }
    }

    /**
     * action is the owner of the proposal that caused the switch (0 player, 2 rival), or -1 for a
     * timed switch when sweepPos runs out.
     */
    private void changePhase( int phase, int action ) {
        // Leaving the walking phase stops the cook.
        if (sweepPhaseTime == 1) {
            sprites[1].velocity.x = 0;
        }
        sweepPhaseTime = phase;

        // In the turning phase, sweepPos counts down from 10000 over sweepRate ticks. Higher
        // tension on playerSide shortens the phase from 100 ticks at tension 0 to 4 at tension
        // 100, with random jitter added; a sweepRate of 50 gives a sweepStep of -200.
        if (sweepPhaseTime == 0) {
            sweepPos = 10000;

            int playerSide;
            // A player hit (0) gives side 0, which turns the cook to facing 2, toward the player.
            // A rival hit gives side 1, and a timed switch keeps the current facing.
            if (action == 0 || action == 2) {
                playerSide = ( action == 0 ? 0 : 1 );
            } else {
                playerSide = ( ( sprites[1].facing == 1 ) ? 1 : 0 );
            }
            sweepRate = MathUtil.interpolateClampedInt(
                    getTension( playerSide ) + ( MathUtil.randomIndex( 20 ) - 10 ), 0, 100, 100, 4,
                    true );
            sweepStep = -( sweepPos / sweepRate );

            applyPhaseMotion( playerSide, sweepRate );
        } else if (sweepPhaseTime == 1) {
            sweepPos = 0;

            int movingRight;
            int playerSide = 0;
            // A player hit sets the cook's speed to -60 and a rival hit to +60; a timed walk heads
            // toward target.
            if (action == 0 || action == 2) {
                playerSide = 1;
                movingRight = ( action == 0 ? 1 : 0 );
            } else {
                movingRight = ( !( sprites[1].worldPosition.x < target ) ? 1 : 0 );
            }
            if (movingRight == 0 && MathUtil.randomIndex( 100 ) < 100) {
                showReply( 2, MathUtil.randomIndex( PROPOSAL_TEXT_WORDS[2].length ) );
            }

            int posDelta;
            if (movingRight == 0) {
                posDelta = MathUtil.interpolateClampedInt( target - (int)sprites[1].worldPosition.x,
                        0, 3000, 0, 100, true );
            } else {
                posDelta = MathUtil.interpolateClampedInt( (int)sprites[1].worldPosition.x - target,
                        0, 3000, 0, 100, true );
            }
            if (playerSide != 0) {
                posDelta = posDelta * 120 / 100;
            }

            sweepRate = MathUtil.interpolateClampedInt(
                    posDelta + ( MathUtil.randomIndex( 20 ) - 10 ), 0, 100, 10, 90, true );
            // A sweepRate of 40 gives a sweepStep of 10000 / 40 = 250.
            sweepStep = 10000 / sweepRate;

            applyPhaseMotion( movingRight, sweepRate );
        }
    }

    /**
     * Sets the cook's pose, facing and motion for the phase changePhase just chose; startingFrame
     * receives sweepRate.
     */
    private void applyPhaseMotion( int side, int startingFrame ) {
        if (sweepPhaseTime == 0) {
            sprites[1].reset();
            sprites[1].setPose( 13 );
            if (side == 0) {
                sprites[1].facing = 2;
            } else if (side == 1) {
                sprites[1].facing = 1;
            }
            sprites[1].turn( sprites[1].facing, startingFrame );
        } else if (sweepPhaseTime == 1) {
            sprites[1].reset();
            sprites[1].setMode( 4096 );
            sprites[1].setPose( 0 );

            if (side == 0) {
                sprites[1].facing = 1;
                // The target walks 60 world units per tick. update adds this to worldPosition.x and clamps
                // it to the salary range.
                sprites[1].velocity.x = 60;
            } else {
                sprites[1].facing = 2;
                sprites[1].velocity.x = 0 - 60;
            }
            sprites[1].setPose( 0 );
        }
    }

    /**
     * Maps the difference of the two balance pushes from -5000..5000 to 0..100, so equal pushes
     * give 50.
     */
    private int computeBalance() {
        return MathUtil.interpolateClampedInt( packageState[0] - packageState[1], -5000, 5000,
                0, 100, true );
    }

    /**
     * Tension of one side on a 0..100 scale.
     */
    public final int getTension( int idx ) {
        return MathUtil.interpolateClampedInt( quotas[idx], 0, 10000, 0, 100, true );
    }

    /**
     * Debug outline of a world box. The corner goes through the screen mapping and the size
     * through the SPRITE_SCALE factors, so a 1200-unit event box comes out 12 pixels wide.
     */
    private static void drawHitBox( Canvas c, int x, int y, int[] hit ) {
        int scrX = MathUtil.interpolateClampedInt( x + hit[0], -10000, 10000, 12,
                228, true );
        int scrY = MathUtil.interpolateClampedInt( y + hit[1], 11200, -800, 40, 140,
                true );
        int scrW = (int)( hit[2] * SPRITE_SCALE_X );
        int scrH = (int)( hit[3] * SPRITE_SCALE_Y );

        c.setColor( Canvas.rgb( 255, 255, 0 ) );
        c.drawRect( scrX, scrY, scrW, scrH );
    }

    /**
     * Advances one tick: resolves a pending quit dialog, refreshes the status message, then runs
     * the current state. States 0 and 1 fall through to the quit checks at the end, while state 2
     * and the end of play return early.
     */
    @Override
    public final boolean update() throws IOException, InterruptedException {
        super.update();

        frameCounter = ( frameCounter + 1 ) % Integer.MAX_VALUE;

        RestaurantScreen interviewDialog = wareInfoDialog;
        if (interviewDialog != null) {
            // A choiceResult of 0 confirms giving up, which closes the quest and ends the screen;
            // any other answer only drops the dialog.
            if (interviewDialog.choiceResult == 0) {
                wareInfoDialog = null;
                controller.finish();
                this.game.startScenario(3, null, null);
                StoreEvent quest = game.leaderInstructions[questIndex];
                quest.setState( quest.limit );
                return true;
            }
            wareInfoDialog = null;
        }

        hintTicks = ( hintTicks + 1 ) % Integer.MAX_VALUE;
        if (hintTicks == stateHintDuration) {
            hintPriority = 0;
        }
        // Rates the position with an unclamped mapping in which MAX_SALARY becomes 0 and
        // MIN_SALARY 100. A negative target value means target lies right of MAX_SALARY; otherwise
        // the cook's own x is graded in quarters.
        if (hintTicks % 100 == 0) {
            int salaryUIx = MathUtil.interpolateClampedInt( target, MAX_SALARY,
                    MIN_SALARY, 0, 100, false );
            int spriteUIx = MathUtil.interpolateClampedInt( (int)sprites[1].worldPosition.x,
                    MAX_SALARY, MIN_SALARY, 0, 100, false );
            int oldSatisfactionPercent = satisfactionPercent;

            if (salaryUIx < 0) {
                showMessage( "月薪不足了!", 0 );
            } else if (spriteUIx < 25) {

                showMessage( "状况很严峻", 0 );
            } else if (spriteUIx < 50) {

                showMessage( "状况有点严峻", 0 );
            } else if (spriteUIx < 75) {

                showMessage( "挺顺利的", 0 );
            } else {

                showMessage( "已经和胜利差不多了", 0 );
            }
        }

        if (state == 0) {

            // At intro tick 5 the sprites are reset and start sliding at 200 units per tick.
            if (stateTicks == STATE_DURATIONS[1][0]) {
                for (int i = 0; i < sprites.length; i++) {
                    sprites[i].reset();
                    sprites[i].setPose( 0 );

                    float tx = trackPoints[i][0];
                    // The cook slides to target, with balance synced to it; the other two slide to
                    // their home x after a delay of 15.
                    if (i == 1) {
                        balance = target;
                        tx = target;
                    }

                    int vx = 200;
                    sprites[i].facing = 1;
                    if (i == 2 || i == 1) {
                        vx = -200;
                        sprites[i].facing = 2;
                    }
                    if (i != 1) {
                        sprites[i].delay( 15 );
                    }
                    sprites[i].setMode( 1 );
                    sprites[i].slideTo( (int)tx, vx );
                    sprites[i].setMode( 2 );
                }
            }

            for (int i = 0; i < sprites.length; i++) {
                sprites[i].frame = ( sprites[i].frame + 1 ) % Integer.MAX_VALUE;
                sprites[i].update();
            }

            stateTicks++;
            // At tick 100 the tutorial scenario runs if not yet seen, and play begins. Because the
            // state 1 block below is a separate if, play also runs in this same tick.
            if (stateTicks == STATE_DURATIONS[0][1]) {
                if (!game.hasSeen( 141 )) {
                    game.startScenario( 141, null, null );
                }
                enterState( 1 );
            }

        }

        if (state == 1) {

            progress = GameState.min( progress + progressStep, progressUiY );

            if (keys.isRepeat( 0x00020000 )) {
                // Adding the size before the modulo keeps the index non-negative when stepping
                // back from 0 to the last option.
                selectedId = ( selectedId - 1 + availableOptions.size() )
                        % availableOptions.size();
            }
            if (keys.isRepeat( 0x00080000 )) {
                selectedId = ( selectedId + 1 + availableOptions.size() )
                        % availableOptions.size();
            }

            // A throw uses the current charge, then empties it.
            if (keys.isPressed( 0x00100000 )) {
                spawnEvent( 0, selectedId );
                progress = 0;
            }

            for (int i = 0; i < sprites.length; i++) {
                sprites[i].frame = ( sprites[i].frame + 1 ) % Integer.MAX_VALUE;
                sprites[i].update();

                // Sprites also move by their own x speed each tick; only the cook is clamped to
                // the salary range.
                sprites[i].worldPosition.x += sprites[i].velocity.x;

                if (i == 1) {
                    if (sprites[i].worldPosition.x < MIN_SALARY) {

                        sprites[i].worldPosition.x = MIN_SALARY;
                    } else if (sprites[i].worldPosition.x > MAX_SALARY) {

                        sprites[i].worldPosition.x = MAX_SALARY;
                    }
                }
            }

            // Flips between turning and walking whenever sweepPos leaves the 0..10000 range.
            if (sweepPhaseTime == 0) {

                sweepPos += sweepStep;
                if (sweepPos < 0) {
                    changePhase( 1, -1 );
                }
            } else if (sweepPhaseTime == 1) {
                sweepPos += sweepStep;
                if (sweepPos >= 10000) {
                    changePhase( 0, -1 );
                }
            }

            if (rivalMode == 0) {

                // With no rival, each tick has a per-mille chance between timeDelays[0] and [1] of
                // a random tension push for the opponent. It also has a timeDelays[4] per-mille
                // chance of adding timeDelays[5] to the opponent's balance push. At tier 0 these
                // are 15 to 30 per mille with pushes of 200 to 2500, and 10 per mille adding 500.
                int timeBLimit = MathUtil.interpolateClampedInt( MathUtil.randomIndex( 100 + 1 ), 0,
                        100, timeDelays[0], timeDelays[1], true );

                if (MathUtil.randomIndex( 1000 ) < timeBLimit) {

                    int pb = MathUtil.interpolateClampedInt( MathUtil.randomIndex( 100 + 1 ), 0,
                            100, timeDelays[2], timeDelays[3], true );
                    applyPressure( 1, pb, 0 );
                }

                if (MathUtil.randomIndex( 1000 ) < timeDelays[4]) {
                    applyPressure( 1, 0, timeDelays[5] );
                }
            } else {

                // With a rival, the same chance makes the rival throw a random option from 0 to 3.
                int timeCLimit = MathUtil.interpolateClampedInt( MathUtil.randomIndex( 100 + 1 ), 0,
                        100, timeDelays[0], timeDelays[1], true );
                if (MathUtil.randomIndex( 1000 ) < timeCLimit) {
                    int sideC = MathUtil.randomIndex( 4 );
                    spawnEvent( 2, sideC );
                }
            }

            // Tension decays by 10 per tick when empty, rising to 100 per tick when full, and is
            // clamped at 0.
            int p = MathUtil.interpolateClampedInt( quotas[0], 0, 10000, 10, 100, true );
            quotas[0] -= p;
            if (quotas[0] < 0) {
                quotas[0] = 0;
            }

            p = MathUtil.interpolateClampedInt( quotas[1], 0, 10000, 10, 100, true );
            quotas[1] -= p;
            if (quotas[1] < 0) {
                quotas[1] = 0;
            }

            // Proposals move before the hit tests.
            updateEvents();

            boolean destroyed = false;
            int[] ev;
            for (int i = 0; i < events.size(); i++) {
                ev = (int[])events.elementAt( i );

                for (int j = 0; j < sprites.length; j++) {
                    // Only sprites whose bit 1 << j is set in ev[10] can be hit. A player throw
                    // carries mask 6 (sprites 1 and 2) and a rival throw mask 3 (sprites 0 and 1).
                    if (!BitFlags.has( ev[10], 1 << j )) {
                        continue;
                    }
                    Creature sp = sprites[j];
                    destroyed = MathUtil.overlaps(
                            ev[2] + EVENT_HIT_OFFSETS[0], ev[3] + EVENT_HIT_OFFSETS[1], EVENT_HIT_OFFSETS[2],
                            EVENT_HIT_OFFSETS[3], (int)sp.worldPosition.x + COOK_HIT_RANGES[0],
                            (int)sp.worldPosition.y + COOK_HIT_RANGES[1], COOK_HIT_RANGES[2],
                            COOK_HIT_RANGES[3], true );

                    if (!destroyed) {
                        continue;
                    }
                    // side 1 marks a player throw and side 2 a rival throw.
                    int side = ( ev[0] == 0 ? 1 : ( ev[0] == 2 ? 2 : 0 ) );
                    // Strength runs from 30 to 100 percent of the charge at throw time; a full
                    // charge gives 100 and an instant re-throw gives 30.
                    int prog = MathUtil.interpolateClampedInt( ev[9], 0, progressUiY, 30, 100,
                            true );
                    boolean remove;
                    // Lobs (flag 8) are removed on contact without any effect.
                    if (!BitFlags.has( ev[10], 8 )) {
                        int oldSpeed;
                        // A throw that meets the cook's face starts at Strong while turning or
                        // Full while walking; any other throw starts at Weak while turning or None
                        // while walking.
                        if (side == 1 && sp.facing == 2
                                || side == 2 && sp.facing == 1) {

                            if (sweepPhaseTime == 0) {
                                oldSpeed = reactionStrong;
                            } else {
                                oldSpeed = reactionFull;
                            }
                        } else {
                            if (sweepPhaseTime == 0) {
                                oldSpeed = reactionWeak;
                            } else {
                                oldSpeed = reactionNone;
                            }
                        }

                        // Proposal weight from its tension amount: 2000 gives 100, and the second
                        // row's 100 gives 5.
                        int proposalPt = MathUtil.interpolateClampedInt( PROPOSAL_DEFS[ev[1]][2], 0,
                                2000, 0, 100, true );

                        // Closeness to target: 100 at target, falling to 0 at 3000 units or more
                        // away.
                        int timePt;
                        if ((int)sprites[1].worldPosition.x < target) {
                            timePt = MathUtil.interpolateClampedInt( target - (int)sprites[1].worldPosition.x,
                                    0, 3000, 0, 100, false );
                        } else {
                            timePt = MathUtil.interpolateClampedInt( (int)sprites[1].worldPosition.x - target,
                                    0, 3000, 0, 100, false );
                        }
                        timePt = 100 - GameState.clamp( timePt, 0, 100 );

                        // Progress through either phase on a 0..100 scale.
                        int sweepPt;
                        if (sweepPhaseTime == 1) {
                            sweepPt = MathUtil.interpolateClampedInt( sweepPos, 0, 10000,
                                    0, 100, true );
                        } else {
                            sweepPt = MathUtil.interpolateClampedInt( sweepPos, 10000, 0,
                                    0, 100, true );
                        }
                        // An equal-weight average; sweepPt 60, proposalPt 100 and timePt 50 give
                        // (1800 + 3000 + 1500) / 90 = 70.
                        int percent = ( sweepPt * 30 + ( proposalPt * 30 + timePt * 30 ) ) / 90;

                        // A hit raises the level by at most one step. None needs over 30 for Weak
                        // or over 80 for Strong; Weak and Strong need over 50 to rise, and Full
                        // stays where it is.
                        int newSpeed = oldSpeed;
                        if (oldSpeed == reactionNone) {

                            if (percent > 80) {
                                newSpeed = reactionStrong;
                            } else if (percent > 30) {
                                newSpeed = reactionWeak;
                            }
                        } else if (oldSpeed == reactionWeak) {

                            if (percent > 50) {
                                newSpeed = reactionStrong;
                            }
                        } else if (oldSpeed == reactionStrong) {

                            if (percent > 50) {
                                newSpeed = reactionFull;
                            }
                        }
                        // A new level reruns changePhase: Full walks, Strong turns toward the
                        // thrower, and Weak turns toward the other side (2 - owner).
                        if (oldSpeed != newSpeed) {
                            if (newSpeed == reactionFull) {
                                changePhase( 1, ev[0] );
                            } else if (newSpeed == reactionStrong) {
                                changePhase( 0, ev[0] );
                            } else if (newSpeed == reactionWeak) {
                                changePhase( 0, 2 - ev[0] );
                            }
                        }

                        // A counter effect marks any level change or a Strong or Full hit, with
                        // its direction set by the thrower; player throws also play a sound.
                        if (oldSpeed != newSpeed || newSpeed == reactionStrong
                                || newSpeed == reactionFull) {

                            int aniIndex = 1;
                            if (ev[0] == 0) {
                                aniIndex = -1;
                            }
                            if (ev[0] == 2) {
                                aniIndex = 1;
                            }
                            game.addCounterEffect( GameState.markerImage, aniIndex );
                            if (ev[0] == 0) {
                                SoundPlayer.getInstance().playSoundEffect( 13 );
                            }
                        }
                        // A level change has a 20 percent chance of a reply from the group
                        // matching the new level.
                        if (oldSpeed != newSpeed
                                && MathUtil.randomIndex( 100 ) < 20) {
                            if (newSpeed == reactionFull) {
                                showReply( 5, MathUtil.randomIndex( PROPOSAL_TEXT_WORDS[5].length ) );
                            } else if (newSpeed == reactionStrong) {
                                showReply( 6, MathUtil.randomIndex( PROPOSAL_TEXT_WORDS[6].length ) );
                            } else if (newSpeed == reactionWeak) {
                                showReply( 7, MathUtil.randomIndex( PROPOSAL_TEXT_WORDS[7].length ) );
                            }
                        }

                        // Every level applies the same amounts, scaled by strength; a fully
                        // charged first option adds 2000 tension and 2000 balance push to the
                        // thrower's side.
                        int deltaq = 0;
                        int deltap = 0;
                        if (newSpeed == reactionNone) {
                            deltaq = PROPOSAL_DEFS[ev[1]][2] * prog / 100;
                            deltap = PROPOSAL_DEFS[ev[1]][1] * prog / 100;
                        } else if (newSpeed == reactionWeak) {
                            deltaq = PROPOSAL_DEFS[ev[1]][2] * prog / 100;
                            deltap = PROPOSAL_DEFS[ev[1]][1] * prog / 100;
                        } else if (newSpeed == reactionStrong) {
                            deltaq = PROPOSAL_DEFS[ev[1]][2] * prog / 100;
                            deltap = PROPOSAL_DEFS[ev[1]][1] * prog / 100;
                        } else if (newSpeed == reactionFull) {
                            deltaq = PROPOSAL_DEFS[ev[1]][2] * prog / 100;
                            deltap = PROPOSAL_DEFS[ev[1]][1] * prog / 100;
                        }

                        // applyPressure folds owner 2 into the opponent slot 1.
                        applyPressure( ev[0], deltaq, deltap );

                        // The proposal bounces only when the level stayed at None or Weak;
                        // otherwise it is used up.
                        remove = !( oldSpeed == newSpeed
                                && ( newSpeed == reactionNone || newSpeed == reactionWeak ) );

                        if (!remove) {
                            // bounced off: reverse and fly back
                            ev[4] = -ev[4];
                            ev[5] = SHIELD_RUN_DURATION;
                            ev[10] = BitFlags.clear( ev[10], 1 << 1 );
                            if (ev[0] == 0) {
                                if (MathUtil.randomIndex( 100 ) < 40) {
                                    showMessage( "好似后背中枪了", 1 );
                                }
                                SoundPlayer.getInstance().playSoundEffect( 14 );
                            }
                        }
                    } else {

                        remove = true;
                    }
                    // Removal shifts later entries down, so i is stepped back and the sprite loop
                    // is left.
                    if (remove) {
                        events.removeElement( ev );
                        i--;
                        break;
                    }
                }
                // A proposal that hit no sprite can collide with another proposal whose owner bit
                // it carries. Both are removed, and i is stepped back once for ev and once more if
                // the other entry sat before it.
                if (!destroyed) {
                    for (int j = 0; j < events.size(); j++) {
                        int[] otherEvent = (int[])events.elementAt( j );
                        int owner = otherEvent[0];

                        if (!BitFlags.has( ev[10], 1 << owner )) {
                            continue;
                        }
                        destroyed = MathUtil.overlaps( ev[2]
                                + EVENT_HIT_OFFSETS[0], ev[3] + EVENT_HIT_OFFSETS[1],
                                EVENT_HIT_OFFSETS[2], EVENT_HIT_OFFSETS[3], otherEvent[2]
                                + EVENT_HIT_OFFSETS[0], otherEvent[3] + EVENT_HIT_OFFSETS[1],
                                EVENT_HIT_OFFSETS[2], EVENT_HIT_OFFSETS[3], true );
                        if (destroyed) {
                            events.removeElement( otherEvent );
                            events.removeElement( ev );
                            i--;
                            // With ev at index 3 and the other at 1, i ends at 1, so the next pass
                            // reads the entry that was at 4.
                            if (j <= i) {
                                i--;
                            }
                            break;
                        }
                    }
                }
            }
            game.updateEffects( 0x3000 );

            // Target is refreshed after the hits changed quotas and packageState.
            updatePosition();
            // The nudge ends as soon as velocity and acceleration no longer point opposite ways,
            // which includes both being 0.
            velocity += acceleration;
            balance += velocity;
            if (velocity * acceleration >= 0) {
                velocity = 0;
                acceleration = 0;
            }
            if (balance < -10000) {
                balance = -10000;
            } else if (balance > 10000) {
                balance = 10000;
            }

            timerSeconds++;
            if (timerSeconds >= maxTimerSeconds) {
                int minSalaryUI = MathUtil.interpolateClampedInt( satisfactionPercent, 0, 100,
                        MIN_SALARY, MAX_SALARY, true );
                // This is the same line test paint uses for its marker: at or left of the line
                // means success.
                if (sprites[1].worldPosition.x <= minSalaryUI) {
                    result = 0;
                } else {
                    result = 1;
                }
                enterState( 2 );
                return true;
            }

        } else if (state == 2) {

            // Sprites, proposals and effects keep running while the result is shown.
            stateTicks++;

            progress = GameState.min( progress + progressStep, progressUiY );

            for (int i = 0; i < sprites.length; i++) {
                sprites[i].frame = ( sprites[i].frame + 1 ) % Integer.MAX_VALUE;
                sprites[i].update();
            }

            updateEvents();
            game.updateEffects( 0x3000 );

            // Messages appear at tick 2 and at tick 2 + stateHintDuration + 5 = 37; success also
            // pushes a RestaurantScreen at the second one.
            if (stateTicks >= 2) {
                int elapsed = stateTicks - 2;
                if (elapsed == 0) {
                    showMessage( "招募交渉结束!", 2 );
                } else if (elapsed == stateHintDuration + 5) {
                    if (result == 0) {
                        showMessage( "招募成功!", 2 );
                        GameState.pushScreen( new RestaurantScreen( 86, 12 ) );
                    } else {
                        showMessage( "招募失败…", 2 );
                    }
                }
            }

            // The result stays on screen until tick 80.
            if (stateTicks < 80) {
                return true;
            }

            controller.finish();
            SoundPlayer.getInstance().playSong( 1 );

            // On success the quest script runs with the cook's name, and the cook is added and
            // recruited as a clerk.
            if (result == 0) {
                Farm pr = game.cooks[cook];
                StoreEvent quest = game.leaderInstructions[questIndex];
                this.game.runScript( quest.requirements, pr.name, null, 0, quest.targetIndex + 1000 );

                this.game.startScenario(1, null, null);
                RestaurantGame
                        .getInstance()
                        .addClerk( pr.itemId );
                RestaurantGame
                        .getInstance().recruitClerk( pr );
                // The recruited cook's level is set to the agreed offer.
                pr.level = salaries[0][0];
            } else {
                this.game.startScenario(2, null, null);
                StoreEvent quest = game.leaderInstructions[questIndex];
                quest.setState( quest.limit );
            }

            return true;
        }

        // Global actions, reached in states 0 and 1: action 12 ends the screen, and action 2 asks
        // whether to give up, with the answer read in the next update.
        boolean ret = true;
        if (GameState.isActionRaised( 12 )) {
            ret = controller.finish();
        } else if (GameState.isActionRaised( 2 )) {
            wareInfoDialog = RestaurantScreen.forPair(
                            format( "对<0>的招募要<br>放弃吗",
                            game.cooks[cook].name ), "是\t否" );
            ret = controller.show( null, wareInfoDialog );
        }
        return ret;
    }

    /**
     * Moves each proposal: x by ev[4], then the y speed by ev[7], then y by the new speed. A
     * proposal that leaves x -10000..10000 or y -800..11200 is removed, with i stepped back so the
     * next entry is not skipped.
     */
    private void updateEvents() {
        for (int i = 0; i < events.size(); i++) {
            int[] ev = (int[])events.elementAt( i );

            ev[2] += ev[4];
            ev[5] += ev[7];
            ev[3] += ev[5];

            if (ev[2] < 0 - 10000 || ev[2] > 10000 || ev[3] > 3600 + 7600
                    || ev[3] < -800) {
                events.removeElement( ev );
                i--;
            }
        }
    }

    /**
     * The low 16 bits of an id carry the option row; ids whose upper part is 0xf0 << 16 report
     * selectedId, and all others go to Screen.
     */
    @Override
    public final int getFocus( int aid, int iValue ) {
        int masked = ~0xffff & aid;
        int r;
        switch (masked) {
        case 0xf0 << 16:
            r = selectedId;
            break;
        default:
            r = super.getFocus( masked, iValue );
            break;
        }
        return r;
    }

    /**
     * Ids whose upper part is 0xf0 << 16 set selectedId from v; all others go to Screen.
     */
    @Override
    public final void setFocus( int aid, int v ) {
        int masked = ~0xffff & aid;
        switch (masked) {
        case 0xf0 << 16:
            selectedId = v;
            break;
        default:
            super.setFocus( masked, v );
            break;
        }
    }

    /**
     * Returns true for every input event without acting on it; keys are read in update instead.
     */
    @Override
    public final boolean onEvent( InputEvent e ) {
        UiElement source = e.target;
        return true;
    }

    /**
     * Restores the top bar and the main song, then returns true.
     */
    @Override
    public final boolean onBack() {
        game.viewport.setVisible( true );
        SoundPlayer.getInstance().playSong( 1 );
        return true;
    }

    @Override
    public final String toString() {
        return "MiniGameForm:" + state;
    }

    /**
     * Skips msg when priority is below hintPriority. Resetting hintTicks to 0 makes paint show it
     * for stateHintDuration ticks and also restarts the 100-tick count for status messages.
     */
    private void showMessage( String msg, int priority ) {
        if (priority < hintPriority) {
            return;
        }
        hintTicks = 0;
        stateHint = msg;
    }

    /**
     * Adds q to a side's tension, capped at 10000, and p to its balance push. Type 0 is the
     * player, and types 1 and 2 both mean the opponent.
     */
    private void applyPressure( int type, int q, int p ) {

        if (type == 2) {
            type = 1;
        }
        quotas[type] = GameState.min( quotas[type] + q, 10000 );

        packageState[type] += p;
    }

    /**
     * Removes the first effect with e[0] 12 and e[6] 1, then adds a reply from group t, word c,
     * passing the word's measured width.
     */
    private void showReply( int t, int c ) {

        for (int i = 0; i < game.effects.size(); i++) {
            int[] e = (int[])game.effects.elementAt( i );
            if (e[0] == 12 && e[6] == 1) {
                game.effects.removeElement( e );
                break;
            }
        }
        int strId = replyTextIds[t][c];

        game.addBlinkEffect( t, c, strId );
    }

    /**
     * Launches option side from sprite owner (0 player, 2 rival), replays the thrower's pose and
     * charges the option's cost.
     */
    private void spawnEvent( int owner, int side ) {
        Creature sp = sprites[owner];
        int[] opt = (int[])availableOptions.elementAt( side );
        int[] ev = new int[11];

        ev[2] = (int)sp.worldPosition.x;
        ev[3] = (int)sp.worldPosition.y + PROGRESS_BASE_UI_Y;
        ev[8] = opt[0];
        ev[1] = side;    // proposal type index
        ev[0] = owner;

        // A player throw can hit the cook and the rival and carries the current charge. A rival
        // throw can hit the player and the cook and counts as charge 50 of 10000, close to the 30
        // percent strength floor.
        if (owner == 0) {
            ev[10] = BitFlags.set( ev[10], 6 );
            ev[9] = progress;

        } else if (owner == 2) {
            ev[10] = BitFlags.set( ev[10], 3 );
            ev[9] = 50;

        }

        // For a lob, ev[4] = 17000 / 70 = 242 units per tick; the vertical start speed and
        // per-tick change come from a height of 6000 over 35 ticks.
        if (BitFlags.has( opt[3], 1 )) {
            ev[5] = (int)MathUtil.spacing( 6000.0F, spawnInterval / 2 );
            ev[7] = (int)MathUtil.secondDifference( 6000.0F, spawnInterval / 2 );

            ev[4] = trackWidth / spawnInterval;
            if (owner != 0) {
                ev[4] *= -1;
            }
            ev[10] = BitFlags.set( ev[10], 8 );
            ev[10] = BitFlags.clear( ev[10], 2 );
        } else {
            int v = MathUtil.interpolateClampedInt( 100, 0, 100, MIN_PRESSURE_SPAWN_TIME,
                    MAX_PRESSURE_SPAWN_TIME, true );
            // A straight throw flies right when thrown by the player and left otherwise.
            ev[4] = ( owner != 0 ? -v : v );
        }

        events.addElement( ev );

        // Plays the thrower's pose 9 once, then returns it to pose 0.
        sp.reset();
        sp.setPose( 9 );
        sp.refreshPose( false );
        sp.setPose( 0 );
        sp.setMode( 2 );

        // A salary-raise option adds its tier cost to the thrower's offer.
        if (owner == 0 && side == 0) {
            salaries[0][0] += PROPOSAL_COST_TABLE[0][tierIndex];
            salaries[0][1] += PROPOSAL_COST_TABLE[0][tierIndex];
        } else if (owner == 2 && side == 0) {
            salaries[1][0] += PROPOSAL_COST_TABLE[0][tierIndex];
            salaries[1][1] += PROPOSAL_COST_TABLE[0][tierIndex];
        }

        // The player pays for any other option; no payment is made for rival throws.
        if (owner == 0 && side != 0) {
            this.game.spendMoney( PROPOSAL_COST_TABLE[side][tierIndex], 4 );
        }
    }

}
