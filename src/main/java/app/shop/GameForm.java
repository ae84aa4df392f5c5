/*
 * Runs the main restaurant map screen. update() advances the game clock in ticks (10800 per day,
 * 450 per hour, grouped into 144 ten-minute periods) and fires the daily, monthly and yearly
 * hooks, and each wrap of the 10800-tick day moves the month in progress.values[2] on. paint()
 * draws the zoomable stage through two off-screen layers: a background layer that is scrolled and
 * patched at its edges when the camera moves, and a map layer that receives a copy of it plus the
 * moving objects before being drawn to the screen at zoomLevel. The top bar lives in its own
 * buffer, built by rebuildTopBar and repainted piece by piece by drawHud from last-drawn values
 * cached in the game object. onEvent turns map touches into camera drags, entity picks and wheel
 * zoom, and init must run first because it sets cityState, which paint and update read.
 */
package app.shop;

import app.calc.Combatant;
import app.calc.Creature;
import app.calc.IsoCamera;
import app.calc.MathUtil;
import app.calc.Popularity;
import app.calc.SceneData;
import app.calc.StageMap;
import app.data.GameState;
import app.overlay.ButtonRenderer;
import app.overlay.EffectManager;
import app.restaurant.Dish;
import app.restaurant.Equipment;
import app.restaurant.Farm;
import app.restaurant.BuildingData;
import app.restaurant.RestaurantGame;
import app.restaurant.StoreEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import ralrarex.android.input.ImageCache;
import ralrarex.android.input.InputEvent;
import ralrarex.android.input.UiElement;
import ralrarex.android.math.Vector3;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.TextMetrics;
import ralrarex.android.ui.Transform;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.PointHistory;
import ralrarex.android.util.SaveParser;
import ralrarex.android.util.ScreenUtil;

public final class GameForm
extends Screen {
    /**
     * Pairs of indices into GameState.cameraAnchors; only row 0 is read, by init, to place the
     * camera at anchors 10 and 4 as its x and y.
     */
    private static final int[][] sectionSpans = new int[][]{{10, 4}, {6, 2}, {6, 2}, {6, 2}, {6, 2}, {6, 2}};
    /**
     * Source rectangles {x, y, width, height} in images[115] for drawEdgeBar: a 4-pixel left cap,
     * a 232-pixel middle piece that is tiled, and a 4-pixel right cap, all 25 pixels tall.
     */
    public static final int[][] edgeSlices = new int[][]{{0, 0, 4, 25}, {4, 0, 232, 25}, {236, 0, 4, 25}};
    /**
     * Sum of the three slice widths, 4 + 232 + 4 = 240; drawEdgeBar draws the strip whole for bars
     * up to this width.
     */
    public static final int edgeWidthTotal = GameForm.edgeSlices[0][2] + GameForm.edgeSlices[1][2] + GameForm.edgeSlices[2][2];
    /**
     * Top bar zones as {source x, width} in images[25]. Each zone starts where the previous one
     * ends (0 + 1 = 1, 1 + 36 = 37, 37 + 23 = 60, ...), so the seven zones cover source x 0 to
     * 240.
     */
    public static final int[][] zoneTable = new int[][]{{0, 1}, {1, 36}, {37, 23}, {60, 39}, {99, 1}, {100, 139}, {239, 1}};
    /**
     * Maps each top bar section to its zoneTable row; it is the identity, so section i draws zone
     * i.
     */
    public static final int[] zoneOrder = new int[]{0, 1, 2, 3, 4, 5, 6};
    /**
     * Percent shares of the screen width beyond 240 pixels that sectionOffset adds before sections
     * 1, 5 and 7; they sum to 100.
     */
    public static final int[] zoneWeights = new int[]{10, 80, 10};
    /**
     * Layout shared through public statics: the map view starts at originX and below the top bar,
     * and viewWidth and viewHeight are rewritten by paint and update.
     */
    public static int originX = 0;
    public static int topBarHeight = 25;
    public static int bottomBarHeight = 0;
    public static int viewWidth = 240;
    /**
     * Starts as 240 - 25 - 0 = 215; update recomputes it by the same formula at the end of each
     * frame, and paint replaces it with the display height minus the top bar.
     */
    public static int viewHeight = 240 - topBarHeight - bottomBarHeight;
    private int cachedIndex = -1;
    private String cachedLabel = "";
    /**
     * Money value last formatted into cachedMoneyText by drawHud, so GameState.formatNumber runs
     * only when money changes.
     */
    private long cachedMoney = 0L;
    private String cachedMoneyText = "0";
    /**
     * Steps the clock has been held at the 21:00 crossing in update's time step.
     */
    private int eveningHoldSteps = 0;
    /**
     * Per-side strip widths reused by paint every frame instead of allocating a new array.
     */
    private int[] uncoveredStrips = new int[4];
    /**
     * phase is 1 while update runs, 2 while paint runs and -1 after either finishes; subPhase is
     * set to 0 at each start. Both are read only by toString.
     */
    private int phase;
    private int subPhase;
    /**
     * The restaurant game singleton, set in init; paint and update read it without a null check.
     */
    private RestaurantGame cityState;
    /**
     * Screen pushed when action 4 is raised during update; built once in init and reused.
     */
    private RestaurantScreen timeSlider;
    private int frameCounter;
    public int pendingCount;
    public Vector eventQueue;
    public long spareTimeA;
    public long spareTimeB;
    /**
     * Two off-screen layers of the same size: backgroundLayer keeps the stage picture that is
     * scrolled between frames, and mapLayer receives a copy of it plus the moving objects each
     * frame before going to the screen.
     */
    private Image backgroundLayer;
    private Canvas backgroundCanvas;
    private Image mapLayer;
    private Canvas mapCanvas;
    /**
     * Height of the footer touch region registered at the bottom of the map view in paint.
     */
    public static int footerHeight = 25;
    public int selectedSlot;
    public int lastTouchX;
    public int lastTouchY;
    public int pointerId;
    public long lastTapTime;
    /**
     * zoomLevel is the map scale in percent, 100 meaning one map pixel per screen pixel;
     * targetZoom accumulates wheel input and onEvent turns it into zoomLevel.
     */
    public int zoomLevel;
    public int targetZoom;
    public boolean dragging;
    /**
     * Screen position of the last touch-down; while tapPending is set, moves within 3 pixels of it
     * in both axes are not treated as drags.
     */
    public int dragStartX;
    public int dragStartY;
    public boolean tapPending;
    public int dragAxis;
    public boolean dragMoved;
    private int moveCountdown;
    /**
     * While popupActive is set, the stock chart slides out as popupTimer counts from windowSpanB
     * down to 0, one per clock step; both are reset when the clock crosses windowStart.
     */
    private boolean popupActive;
    private int popupTimer;
    /**
     * Milliseconds spent in the last update, and in the drawing part of the last paint.
     */
    public long frameTimeMillis;
    public long drawTimeMillis;
    /**
     * gestureActive lets move events drag the camera; a touch-down sets it and a wheel zoom clears
     * it.
     */
    public boolean gestureActive;
    public boolean gestureCancelled;
    /**
     * Current ten-minute period of the day, 0 to 144, derived from the tick in progress.values[4]
     * and mirrored into values[6].
     */
    public int periodIndex;
    /**
     * Whether the active stage had flag bit 2 set on the last step; kept in progress.values[7].
     */
    public boolean wasEvening;
    /**
     * Makes the next paint redraw the whole background layer and makes drawHud repaint every part
     * of the top bar.
     */
    private boolean needsRedraw;
    /** Whether the game screen paints (setVisible). */
    private boolean visible = true;
    /**
     * 0 while play goes on; any other value limits update to one clock step per frame and stops
     * paint registering the top bar and footer touch regions.
     */
    public int gameOverState;
    private int spareLimit = 60;
    private int spareIndex = 0;
    private long spareTime1 = 0L;
    private long spareTime2 = 0L;
    private long spareTime3 = 0L;
    public Vector pendingCommands = new Vector();
    private int[] pointBuf = new int[2];
    /**
     * Map-layer touch point and camera focus at touch-down; a drag moves the camera by the
     * finger's offset from touchOrigin, starting at cameraOrigin.
     */
    private static int[] touchOrigin = new int[2];
    private static int[] cameraOrigin = new int[2];
    /**
     * 255 in the lit light bands (07:00 to 18:59 by periodBounds), otherwise midAlpha; drawHud
     * shows a different icon for each case and isActive tests for 255.
     */
    private int overlayAlpha = 255;
    /**
     * Hours at which the open day and the evening begin; the period constants below count
     * ten-minute periods, so 8 * 6 = 48 is 08:00.
     */
    public static int dayStartHour = 10;
    public static int nightStartHour = 21;
    public static int morningStart = 8 * 6;
    public static int morningEnd = 16 * 6;
    /**
     * 19 * 6 + 2 = 116, which is 19:20.
     */
    public static int middayEnd = 19 * 6 + 2;
    public static int nightStart = 0;
    public static int nightEnd = 60;
    public static int afternoonStart = 8 * 6;
    public static int afternoonEnd = 24 * 6;
    /** The most periods (ten minutes each) a customer stays at a table before being sent off. */
    public static int maxStayPeriods = 12;
    /** The period from which seated customers are done for the day (the evening, 21:00). */
    public static int closingPeriod = nightStartHour * 6;
    /**
     * Stock chart window in periods (3 is 00:30, 30 is 05:00) and its slide-in and slide-out times
     * in minutes; 20 minutes become 20 * 450 / 60 = 150 ticks.
     */
    public static int windowStart = 3;
    public static int windowEnd = 30;
    public static int windowSpanA = 20;
    public static int windowSpanB = 20;
    /**
     * When 0, any camera movement redraws the whole background instead of scrolling it.
     */
    public static int fullRedraw = 1;
    /**
     * RGBA of the tint laid over the map while a dimmed RestaurantScreen is current.
     */
    public static int[] highlightColors = new int[]{175, 230, 255, 128};
    /**
     * When 0, update's time step is 0 ticks, so the clock stands still.
     */
    public static int cycleEnabled = 1;
    public static int optionFlag = 1;
    public static int optionMode = 0;
    public static int optionLevel = 1;
    public static int counterTotal = 0;
    public static int counterDaily = 0;
    public static int counterWeekly = 0;
    public static int counterMonthly = 0;
    public static int[] counterHistory = new int[10];
    /**
     * Period 10 * 6 - 4 = 56 (09:20), from which update fades the music down until 10:00.
     */
    public static int soundStart = dayStartHour * 6 - 4;
    /**
     * Minute of the day (620 is 10:20) at which the fade back up ends; the fade starts ten minutes
     * earlier.
     */
    public static int soundTime = 620;
    /**
     * midAlpha is overlayAlpha outside the lit bands; getOverlayAlpha returns highAlpha or
     * lowAlpha for some stage states.
     */
    public static int midAlpha = 90;
    public static int lowAlpha = 70;
    public static int highAlpha = 160;
    private static int[] spareA = new int[2];
    private static int[] spareB = new int[2];
    private static int[] spareC = new int[2];
    private static int[] spareD = new int[2];
    /**
     * Start periods of the light bands searched in update: 00:00, 07:00, 10:00, 10:00, 19:00,
     * 21:00 and the day's end at 144. The hour statics are copied when the screen is constructed,
     * so later changes to them do not reach this table.
     */
    private final int[] periodBounds = new int[]{0, 7 * 6, dayStartHour * 6, dayStartHour * 6, 19 * 6, nightStartHour * 6, 144};
    /**
     * Light band found on the previous step, -1 before the first; a change forces a full redraw.
     */
    private int lastPeriodIndex = -1;
    private int[] tempBuf = new int[2];
    /**
     * camPosition receives the last drag delta when a touch is released, and camTarget is zeroed
     * then.
     */
    public Vector3 camPosition = new Vector3();
    public Vector3 camTarget = new Vector3();
    /**
     * Recent drag samples in map units, the newest stored at index 0.
     */
    public PointHistory touchHistory = new PointHistory();

    public GameForm() {
        super(2);
    }

    /**
     * Draws a clock hand of length handLength from the centre (n, 12) at angle n2 in degrees. Screen y
     * grows downward, so the sine term is subtracted.
     */
    private static void drawHand(Canvas canvas, int n, double handLength, int n2) {
        // ceil rounds each offset up, so angle 0 with length 7 ends at (n + 7, 12), and angle 90
        // ends at (n + 1, 5) because the double cosine of 90 degrees is a tiny positive value that
        // rounds up to 1.
        double radians = Math.toRadians(n2);
        double cosAngle = Math.cos(radians);
        double sinAngle = Math.sin(radians);
        float f = (float)((double)n + Math.ceil(cosAngle * handLength));
        float f2 = (float)(12.0 - Math.ceil(sinAngle * handLength));
        canvas.setColor(Canvas.rgb(0, 0, 0));
        canvas.drawLine(n, 12, (int) f, (int) f2);
    }

    /**
     * Returns the left x of top bar section n (0 to 7) in a bar as wide as the screen. Each
     * section starts after the fixed widths before it, and the width beyond 240 is shared by
     * zoneWeights: 10 % before section 1, 80 % before section 5, and 10 % plus 10 pixels before
     * section 7. On a 320-pixel screen the extra is 80, so section 1 starts at 1 + 8 = 9 and
     * section 5 at 9 + 36 + 23 + 39 + 64 = 171.
     */
    private static int sectionOffset(int n) {
        // On a screen narrower than 240, n9 is negative and the shares pull the later sections
        // left instead.
        int n9 = ButtonRenderer.getScreen().getWidth() - 240;
        int n6 = 0;
        if (n != 0) {
            n6 = 0 + zoneTable[0][1] + zoneWeights[0] * n9 / 100;
            if (n != 1) {
                n6 += zoneTable[1][1];
                if (n != 2) {
                    n6 += zoneTable[2][1];
                    if (n != 3) {
                        n6 += zoneTable[3][1];
                        if (n != 4) {
                            n6 += zoneWeights[1] * n9 / 100;
                            if (n != 5) {
                                n6 += zoneTable[5][1];
                                if (n != 6) {
                                    n6 += zoneTable[6][1] + n9 * zoneWeights[2] / 100 + 10;
                                }
                            }
                        }
                    }
                }
            }
        }
        return n6;
    }

    /**
     * Moves the camera point rather than the focus and lets projection.clampCamera keep it on the
     * stage; onEvent also uses it to put the cursor on the touched world point before picking.
     */
    private void setCameraPosition(int n, int n2) {
        IsoCamera.camera.x = n;
        IsoCamera.camera.y = n2;
        this.game.projection.clampCamera();
    }

    private void updateTimeMarker() {
        // Maps the tick of the day, 0 to 10800, linearly onto periods 0 to 144: 4500 ticks, ten
        // hours at 450 per hour, give period 60. The copy in values[6] is what init reads back.
        int dayPeriod = MathUtil.interpolateClampedInt(this.game.progress.values[4], 0, 10800, 0, 144, true);
        this.periodIndex = dayPeriod;
        this.game.progress.values[6] = this.periodIndex;
    }

    /**
     * Width of map area visible at the current zoom: the view width times 100 / zoomLevel. At zoom
     * 120 a 240-pixel view shows 240 * 100 / 120 = 200 map pixels; at zoom 60 it shows 400.
     */
    private int zoomedWidth() {
        return (this.display.getWidth() - originX) * 100 / this.zoomLevel;
    }

    /**
     * Same as zoomedWidth for the height below the top bar.
     */
    private int zoomedHeight() {
        return (this.display.getHeight() - topBarHeight) * 100 / this.zoomLevel;
    }

    /**
     * Lowest zoom percent allowed: 75 on screens wider than 240, else 60. paint sizes its layers
     * for 60, the lowest value either branch gives.
     */
    private int zoomLimit() {
        int n = this.display.getWidth();
        if (n > 240) {
            return 75;
        }
        return 60;
    }

    private void applyZoom(int n) {
        // Clamps the requested zoom to zoomLimit()..200 and flags a full redraw only when the
        // level actually changes, since the scrolled background holds the map at one scale only.
        this.tempBuf[0] = this.zoomLimit();
        this.tempBuf[1] = 200;
        int n2 = GameState.clamp(n, this.tempBuf[0], this.tempBuf[1]);
        if (n2 != this.zoomLevel) {
            this.zoomedWidth();
            this.zoomedHeight();
            this.zoomLevel = n2;
            this.needsRedraw = true;
        }
    }

    @Override
    public final int getPriority(int n, int n2) {
        return super.getPriority(n, n2);
    }

    /**
     * Draws one frame: the top bar copied from its buffer, then the map through the two layers,
     * the touch regions, the stock chart in the early-morning window, the panels, and a tint when
     * a dimmed RestaurantScreen is on top. It reads the clock and world that update advanced, and
     * changes only the camera offset, zoom fitting, layers and layout statics.
     */
    @Override
    public final void paint(Canvas canvas) {
        if (!this.visible) {
            // The screen over it shows the top bar itself: only the bar's buffer is kept up.
            this.drawHud(false);
            return;
        }
        // The statics are first set to the screen-sized view; inside the map block they are
        // swapped to the zoomed size and restored in finally.
        GameForm.viewWidth = this.display.getWidth() - originX;
        GameForm.viewHeight = this.display.getHeight() - topBarHeight;
        this.phase = 2;
        this.subPhase = 0;
        // Brings a zoom below the current limit back into range, for example when the screen
        // becomes wider than 240 and the limit rises from 60 to 75.
        int fittedZoom = GameState.clamp(this.zoomLevel, this.zoomLimit(), 240);
        if (fittedZoom != this.zoomLevel) {
            this.applyZoom(fittedZoom);
        }
        try {
            long paintStart = System.currentTimeMillis();
            IsoCamera.setViewport(originX, topBarHeight, viewWidth, viewHeight);
            // Layers are sized for zoom 60, where the view shows the most map: a 240-pixel screen
            // gives 240 * 100 / 60 + 1 = 401 pixels. They are rebuilt, with a forced full redraw,
            // only when the display size changes.
            int n4 = this.display.getWidth() * 100 / 60 + 1;
            int n5 = this.display.getHeight() * 100 / 60 + 1;
            if (this.mapLayer == null || this.mapLayer.getWidth() != n4 || this.mapLayer.getHeight() != n5) {
                // Both layers are created together, so a null mapLayer means neither exists yet;
                // old layers are released before being replaced.
                if (this.mapLayer != null) {
                    this.mapCanvas.release();
                    this.mapLayer.dispose();
                    this.backgroundCanvas.release();
                    this.backgroundLayer.dispose();
                }
                this.mapLayer = Image.createLayer(n4, n5);
                this.mapCanvas = this.mapLayer.getCanvas();
                this.mapCanvas.clear(0, 0, 0);
                this.mapCanvas.fillRect(0.0f, 0.0f, n4, n5);
                this.backgroundLayer = Image.createLayer(n4, n5);
                this.backgroundCanvas = this.backgroundLayer.getCanvas();
                this.backgroundCanvas.clear(0, 0, 0);
                this.backgroundCanvas.fillRect(0.0f, 0.0f, n4, n5);
                this.needsRedraw = true;
            }
            // The top bar buffer is exactly as wide as the screen, so a width change rebuilds it.
            if (this.display.getWidth() != this.game.buttonImage.getWidth()) {
                this.rebuildTopBar();
            }
            // The buffer is brought up to date before being copied, so the bar shows this frame's
            // date, time and money.
            this.drawHud(false);
            canvas.drawRegion(this.game.buttonImage, 0.0f, 0.0f, 0, 0, this.game.buttonImage.getWidth(), topBarHeight);
            int savedViewWidth = viewWidth;
            int savedViewHeight = viewHeight;
            Canvas lockedMap = canvas;
            try {
                lockedMap = this.mapCanvas.lock();
                viewWidth = this.zoomedWidth();
                viewHeight = this.zoomedHeight();
                IsoCamera.setViewport(originX, topBarHeight, viewWidth, viewHeight);
                // redrawMode is 0 when the focus has not moved since the last drawn offset, 1 when
                // it moved and the background can be scrolled, and 2 when the whole background
                // must be redrawn (movement with fullRedraw 0, or needsRedraw set). Modes 0 and 1
                // share the scrolling path, where mode 0 scrolls by zero.
                int redrawMode = 0;
                if (IsoCamera.offset.x != IsoCamera.focus.x || IsoCamera.offset.y != IsoCamera.focus.y) {
                    redrawMode = 1;
                    if (fullRedraw == 0) {
                        redrawMode = 2;
                    }
                }
                if (this.needsRedraw) {
                    this.needsRedraw = false;
                    redrawMode = 2;
                }
                Canvas lockedBackground = this.backgroundCanvas.lock();
                // The viewport is set to the zoomed size again here; mapViewWidth and
                // mapViewHeight hold the same values for restoring after the background pass.
                int mapViewWidth = viewWidth;
                int mapViewHeight = viewHeight;
                viewWidth = this.zoomedWidth();
                viewHeight = this.zoomedHeight();
                lockedBackground.setViewport(originX, topBarHeight, viewWidth, viewHeight);
                Transform.begin();
                this.game.prepareDraw();
                StageMap stageMap = GameState.getStageMaps()[this.game.getActiveSlot()];
                int n11 = Canvas.rgb(128, 210, 255);
                // Full redraw: fill with sky blue, render the whole stage, and take the focus as
                // the new offset so later frames scroll from this point.
                if (redrawMode == 2) {
                    lockedBackground.setColor(n11);
                    lockedBackground.fillRect(originX, topBarHeight, viewWidth, viewHeight);
                    stageMap.render(lockedBackground);
                    IsoCamera.offset.x = IsoCamera.focus.x;
                    IsoCamera.offset.y = IsoCamera.focus.y;
                } else {
                    // Scroll amounts in background pixels. The x sign is flipped because a camera
                    // moving right shifts the picture left; world y grows upward, so a camera
                    // moving up shifts the picture down. For example, focus.x going from 100 to
                    // 103 gives scrollX -3 and a 3-pixel strip uncovered on the right.
                    int scrollX = -(int)(IsoCamera.focus.x - IsoCamera.offset.x);
                    int scrollY = (int)(IsoCamera.focus.y - IsoCamera.offset.y);
                    IsoCamera.offset.x = IsoCamera.focus.x;
                    IsoCamera.offset.y = IsoCamera.focus.y;
                    if (scrollX != 0 || scrollY != 0) {
                        lockedBackground.scroll(originX, topBarHeight, viewWidth, viewHeight, scrollX, scrollY);
                    }
                    // uncoveredStrips holds the width of the uncovered strip on each side, in the order
                    // top, right, bottom, left. stageMap.drawEdges draws only those strips.
                    for (int edgeSide = 0; edgeSide < this.uncoveredStrips.length; ++edgeSide) {
                        this.uncoveredStrips[edgeSide] = 0;
                    }
                    if (scrollX > 0) {
                        this.uncoveredStrips[3] = scrollX;
                    } else {
                        this.uncoveredStrips[1] = -scrollX;
                    }
                    if (scrollY > 0) {
                        this.uncoveredStrips[0] = scrollY;
                    } else {
                        this.uncoveredStrips[2] = -scrollY;
                    }
                    // Uncovered strips are filled with sky blue in the lit bands and dark grey
                    // otherwise before renderHighlight receives their widths.
                    int edgeColor = this.isActive() ? Canvas.rgb(128, 210, 255) : Canvas.rgb(60, 60, 60);
                    if (this.uncoveredStrips[0] > 0) {
                        lockedBackground.setColor(edgeColor);
                        lockedBackground.fillRect(0.0f, topBarHeight, viewWidth, this.uncoveredStrips[0]);
                    }
                    if (this.uncoveredStrips[1] > 0) {
                        lockedBackground.setColor(edgeColor);
                        lockedBackground.fillRect(viewWidth - this.uncoveredStrips[1], topBarHeight, this.uncoveredStrips[1], viewHeight);
                    }
                    if (this.uncoveredStrips[2] > 0) {
                        lockedBackground.setColor(edgeColor);
                        lockedBackground.fillRect(0.0f, topBarHeight + viewHeight - this.uncoveredStrips[2], viewWidth, this.uncoveredStrips[2]);
                    }
                    if (this.uncoveredStrips[3] > 0) {
                        lockedBackground.setColor(edgeColor);
                        lockedBackground.fillRect(originX, topBarHeight, this.uncoveredStrips[3], viewHeight);
                    }
                    stageMap.renderHighlight(this.uncoveredStrips);
                }
                // The background layer gets the layer pass with true; the map layer later gets the
                // same call with false.
                this.game.drawLayers(lockedBackground, true);
                Transform.end();
                lockedBackground.restore();
                lockedBackground.unlock();
                // The view statics go back to the zoomed size used for the map layer before the
                // background is copied into it.
                viewWidth = mapViewWidth;
                viewHeight = mapViewHeight;
                // Copying the background and clipping to the view gives the objects a fresh copy
                // to draw on each frame, so they never mark the scrolled background itself.
                lockedMap.drawRegion(this.backgroundLayer, originX, topBarHeight, originX, topBarHeight, viewWidth, viewHeight);
                lockedMap.clipRect((float)originX, (float)topBarHeight, (float)viewWidth, (float)viewHeight);
                Transform.begin();
                stageMap = GameState.getStageMaps()[this.game.getActiveSlot()];
                this.game.prepareDraw();
                // Objects go on top: stage objects, cell updates, seat reindexing and the second
                // layer pass. Cursor and health bar are left out while the current screen has type
                // 4.
                stageMap.renderObjects();
                stageMap.updateCells();
                this.game.seatManager.reindex();
                this.game.drawLayers(lockedMap, false);
                if (this.controller.current().getType() != 4) {
                    this.game.projection.drawCursor(lockedMap);
                    this.game.projection.drawHealthBar(lockedMap);
                }
                this.game.drawFlags(lockedMap, 245887);
                Transform.end();
                lockedMap.resetClip();
            }
            finally {
                // Runs even if drawing fails: unlocks the map canvas, restores the screen-sized
                // view statics and viewport, and draws the map layer onto the screen, pairing the
                // view rectangle with the zoomed-size rectangle so the map appears at zoomLevel
                // percent.
                lockedMap.unlock();
                viewWidth = savedViewWidth;
                viewHeight = savedViewHeight;
                IsoCamera.setViewport(originX, topBarHeight, viewWidth, viewHeight);
                canvas.drawImage(this.mapLayer, originX, topBarHeight, viewWidth, viewHeight, originX, topBarHeight, this.zoomedWidth(), this.zoomedHeight());
            }
            // Registers the map touch region (kind 17). While it is pressed the region grows to
            // cover -1000..1000 in both directions, so a drag that leaves the view still reaches
            // onEvent as a map event.
            if (ButtonRenderer.isPressed(17)) {
                ButtonRenderer.addButton(canvas, 17, -1000, -1000, 2000, 2000, 0, ImageCache.standard().withAlpha(40));
            } else {
                ButtonRenderer.addButton(canvas, 17, originX, topBarHeight, viewWidth, viewHeight, 0, ImageCache.standard());
            }
            // The top bar region, reaching 200 pixels above the screen and 10 below the bar, and
            // the footer region are registered only while gameOverState is 0; the footer is also
            // left out while a popup is open. onEvent recognises the footer by the high 16 bits of
            // its id 1245185.
            if (this.gameOverState == 0) {
                ButtonRenderer.addButton(canvas, 4, originX, -200, viewWidth, topBarHeight + 200 + 10, 22, ImageCache.withFlags(32));
            }
            if (this.gameOverState == 0) {
                RestaurantGame.getInstance();
                if (!RestaurantGame.isPopupOpen()) {
                    ButtonRenderer.addButton(canvas, 23, originX, topBarHeight + viewHeight - footerHeight, viewWidth, footerHeight, 1245185, ImageCache.standard().inset(0, 0, 11, -8));
                }
            }
            this.game.projection.drawCameraPath(canvas);
            canvas.clipRect((float)originX, (float)topBarHeight, (float)viewWidth, (float)viewHeight);
            Transform.begin();
            // Stock chart, shown while values[11] is 0, the chart is enabled and periodIndex is in
            // [windowStart, windowEnd), 00:30 to 05:00. chartX is the chart's left edge: -166 is
            // fully off screen and 0 fully shown.
            if (this.game.progress.values[11] == 0 && this.cityState.chartEnabled) {
                int chartPeriod = this.periodIndex;
                if (chartPeriod >= windowStart && chartPeriod < windowEnd) {
                    int chartX = 0;
                    // Slide-in over the first hour: windowStart 3 gives start tick 0 + 3 * 450 / 6
                    // = 225, so chartX moves from -166 at tick 225 to 0 at tick 375 (00:50). From
                    // period 10 to 23 neither branch runs and chartX stays 0.
                    if (chartPeriod >= windowStart && chartPeriod <= windowStart + 6) {
                        int windowHourTick = windowStart / 6 * 450;
                        int windowStartTick = windowStart % 6 * 450 / 6 + windowHourTick;
                        chartX = MathUtil.interpolateClampedInt(this.game.progress.values[4], windowStartTick, windowSpanA * 450 / 60 + windowStartTick, -166, 0, true);
                    } else if (chartPeriod >= windowEnd - 6 && chartPeriod <= windowEnd) {
                        int windowEndTick = windowEnd / 6 * 450 + windowEnd % 6 * 450 / 6;
                        chartX = MathUtil.interpolateClampedInt(this.game.progress.values[4], windowEndTick - windowSpanB * 450 / 60, windowEndTick, 0, -166, true);
                    }
                    // A dismissed chart overrides both: as popupTimer counts from 20 to 0, chartX
                    // goes from 0 to -166.
                    if (this.popupActive) {
                        chartX = MathUtil.interpolateClampedInt(this.popupTimer, windowSpanB, 0, 0, -166, true);
                    }
                    // One row per existing restaurant, 53 pixels apart from y 27; the store number
                    // and a label frame swap order between the English and other layouts.
                    if (chartX > -166) {
                        for (int chartStore = 0; chartStore < 3; ++chartStore) {
                            if (this.cityState.restaurants[chartStore] == null) continue;
                            int chartRowY = chartStore * 53 + 27;
                            canvas.drawImage(this.game.graphics.images[46], chartX + 2, chartRowY);
                            if (ScreenUtil.isEnglish()) {
                                this.game.graphics.frames[52].draw(canvas, chartX + 2 + 7, chartRowY + 12, this.game.graphics.images[65], chartStore);
                                this.game.graphics.frames[52].draw(canvas, chartX + 2 + 21, chartRowY + 12, this.game.graphics.images[65], 3);
                            } else {
                                this.game.graphics.frames[52].draw(canvas, chartX + 2 + 16, chartRowY + 12 + 1, this.game.graphics.images[65], 3);
                                this.game.graphics.frames[52].draw(canvas, chartX + 2 + 33, chartRowY + 12, this.game.graphics.images[65], chartStore);
                            }
                            // Each month's magnitude is mapped from minRatio..maxRatio to
                            // minBarHeight..26 pixels, growing up from rowY + 39; non-negative
                            // values use the left 9-pixel half of images[65] and negative ones the
                            // right half. With minRatio non-zero, a value at minRatio still gets a
                            // 2-pixel bar.
                            int minBarHeight = this.cityState.minRatio != 0 ? 2 : 0;
                            for (int monthColumn = 0; monthColumn < this.cityState.stockHistory[chartStore][0].length; ++monthColumn) {
                                int columnX = monthColumn * 12 + 20 + chartX;
                                int barBaseY = chartRowY + 39;
                                if (this.game.progress.values[2] != 0) {
                                    int barHeight = MathUtil.interpolateClampedInt(Math.abs(this.cityState.stockHistory[chartStore][0][monthColumn]), this.cityState.minRatio, this.cityState.maxRatio, minBarHeight, 26, true);
                                    if (this.cityState.stockHistory[chartStore][0][monthColumn] >= 0) {
                                        canvas.drawRegion(this.game.graphics.images[65], columnX, barBaseY - barHeight, 0, 0, 9, barHeight);
                                    } else {
                                        canvas.drawRegion(this.game.graphics.images[65], columnX, barBaseY - barHeight, 9, 0, 9, barHeight);
                                    }
                                } else {
                                    int barHeight = MathUtil.interpolateClampedInt(Math.abs(this.cityState.stockHistory[chartStore][0][monthColumn]), this.cityState.minRatio, this.cityState.maxRatio, minBarHeight, 26, true);
                                    if (this.cityState.stockHistory[chartStore][0][monthColumn] >= 0) {
                                        canvas.drawRegion(this.game.graphics.images[65], columnX, barBaseY - barHeight, 0, 0, 9, barHeight);
                                    } else {
                                        canvas.drawRegion(this.game.graphics.images[65], columnX, barBaseY - barHeight, 9, 0, 9, barHeight);
                                    }
                                }
                                // During the first half of the window (interpolated progress below
                                // 50) the previous month's column is circled; (values[2] - 1 + 12)
                                // % 12 keeps the index in range, so month 0 marks column 11.
                                if (MathUtil.interpolateClampedInt(chartPeriod, windowStart, windowEnd, 0, 100, true) < 50 && monthColumn == (this.game.progress.values[2] - 1 + 12) % 12) {
                                    canvas.setColor(Canvas.rgb(98, 120, 255));
                                    canvas.fillEllipse(columnX - 2, chartRowY + 12, 12.0f, 37.0f);
                                    canvas.setColor(Canvas.rgb(167, 180, 255));
                                    canvas.fillEllipse(columnX - 2 + 1, chartRowY + 12 + 1, 10.0f, 35.0f);
                                }
                            }
                            // The previous month's figure is drawn as digits, a negative one by
                            // its magnitude; the English layout adds a frame row after it.
                            int monthColumn = (this.game.progress.values[2] - 1 + 12) % 12;
                            int lastMonthValue = this.cityState.stockHistory[chartStore][0][monthColumn];
                            if (lastMonthValue >= 0) {
                                if (ScreenUtil.isEnglish()) {
                                    this.game.drawDigits(canvas, 6, lastMonthValue, chartX + 2 + 151, chartRowY + 4, 0, 4);
                                    this.game.graphics.frames[6].drawRow(canvas, chartX + 2 + 151 + 2, chartRowY + 4, this.game.graphics.images, 12);
                                } else {
                                    this.game.drawDigits(canvas, 6, lastMonthValue, chartX + 2 + 151 + 2 + 8, chartRowY + 4, 0, 4);
                                }
                            } else if (ScreenUtil.isEnglish()) {
                                this.game.drawDigits(canvas, 6, -lastMonthValue, chartX + 2 + 151, chartRowY + 4, 0, 4);
                                this.game.graphics.frames[6].drawRow(canvas, chartX + 2 + 151 + 2, chartRowY + 4, this.game.graphics.images, 12);
                            } else {
                                this.game.drawDigits(canvas, 6, -lastMonthValue, chartX + 2 + 151 + 2 + 8, chartRowY + 4, 0, 4);
                            }
                        }
                    }
                }
            }
            // Store panels are drawn only while no popup is open.
            if (!RestaurantGame.isPopupOpen()) {
                this.cityState.drawPanel(canvas);
            }
            // Bottom bar height: 54 once the panel in state 2 has finished animating (the
            // interpolated height reaches 0), otherwise 25 for menu states other than 0, 6 and 7,
            // else 0. update applies the same rule.
            if (this.controller.current().getType() == 2) {
                bottomBarHeight = 0;
                if (RestaurantGame.panelState == 2 && MathUtil.interpolateClampedInt(RestaurantGame.panelTimer, 0, RestaurantGame.panelDuration, 54, 0, true) == 0) {
                    bottomBarHeight = 54;
                }
                if (bottomBarHeight == 0 && this.cityState.menuState != 7 && this.cityState.menuState != 6 && this.cityState.menuState != 0) {
                    bottomBarHeight = 25;
                }
                // The bottom bar is drawn inside a viewport that ends at its top edge, and the
                // viewport is restored afterwards.
                int bottomBarTop = ButtonRenderer.getScreen().getHeight() - bottomBarHeight;
                canvas.setViewport(originX, topBarHeight, viewWidth, bottomBarTop - topBarHeight);
                this.game.drawBottomBar(canvas, bottomBarTop);
                canvas.restore();
            }
            this.cityState.draw(canvas);
            this.game.drawFlags(canvas, 3968);
            Screen activeScreen = this.controller.current();
            // Tints the whole view, bottom bar included, with highlightColors while the current
            // screen is a dimmed RestaurantScreen; the cast requires every type-4 screen to be a
            // RestaurantScreen.
            if (activeScreen.getType() == 4 && ((RestaurantScreen)activeScreen).isDimmed()) {
                canvas.setColor(Canvas.rgba(highlightColors[0], highlightColors[1], highlightColors[2], highlightColors[3]));
                canvas.fillRect(originX, topBarHeight, viewWidth, viewHeight + bottomBarHeight);
                canvas.setColor(Canvas.rgb(0, 0, 0));
            }
            this.drawTimeMillis = System.currentTimeMillis() - paintStart;
            Transform.end();
            canvas.resetClip();
        }
        catch (Exception exception) {
            exception.printStackTrace();
            throw exception;
        }
        this.phase = -1;
    }

    /**
     * Draws a 25-pixel-high bar of width n3 at (n, n2) from images[115]. Up to 240 pixels it draws
     * the whole 240-pixel strip. Wider bars get the 4-pixel left cap, middle pieces of at most 232
     * pixels, then the right cap: for width 500 the middle 492 pixels take pieces of 232, 232 and
     * 28, and the right cap lands at n + 496.
     */
    public final void drawEdgeBar(Canvas canvas, int n, int n2, int n3) {
        if (n3 <= edgeWidthTotal) {
            canvas.drawRegion(this.game.graphics.images[115], n, n2, GameForm.edgeSlices[0][0], GameForm.edgeSlices[0][1], edgeWidthTotal, GameForm.edgeSlices[0][3]);
            return;
        }
        canvas.drawRegion(this.game.graphics.images[115], n, n2, GameForm.edgeSlices[0][0], GameForm.edgeSlices[0][1], GameForm.edgeSlices[0][2], GameForm.edgeSlices[0][3]);
        int n4 = n3 - (GameForm.edgeSlices[0][2] + GameForm.edgeSlices[2][2]);
        int n5 = GameForm.edgeSlices[0][2];
        while (n4 > 0) {
            int n6 = GameState.clamp(n4, 1, GameForm.edgeSlices[1][2]);
            canvas.drawRegion(this.game.graphics.images[115], n + n5, n2, GameForm.edgeSlices[1][0], GameForm.edgeSlices[1][1], n6, GameForm.edgeSlices[1][3]);
            n4 -= n6;
            n5 += n6;
        }
        canvas.drawRegion(this.game.graphics.images[115], n + n5, n2, GameForm.edgeSlices[2][0], GameForm.edgeSlices[2][1], GameForm.edgeSlices[2][2], GameForm.edgeSlices[2][3]);
    }

    /**
     * Repaints the changed parts of the top bar into its off-screen buffer (game.canvas over
     * game.buttonImage), which paint then copies to the screen. Each part is compared with the
     * value last drawn, held in the game object; forceRedraw or needsRedraw first sets those to -1
     * so every part is repainted.
     */
    public final void drawHud(boolean forceRedraw) {
        Canvas canvas = this.game.canvas;
        TextMetrics textMetrics = canvas.getFont();
        if (this.needsRedraw || forceRedraw) {
            this.game.lastYear = -1;
            this.game.lastMonth = -1;
            this.game.lastHour = -1;
            this.game.lastMinute = -1;
            this.game.lastMoney = -1L;
            this.game.lastRating = -1;
        }
        // Year and month are stored 0-based and shown counting from 1.
        if (this.game.lastYear != this.game.progress.values[1] + 1) {
            int dateLeft = GameForm.sectionOffset(1);
            this.game.lastYear = this.game.progress.values[1] + 1;
            canvas.drawRegion(this.game.graphics.images[25], dateLeft, 1.0f, 1, 1, 36, 10);
            this.game.drawDigits(canvas, 4, this.game.lastYear, dateLeft + 22, 0, 0, 4);
            this.game.graphics.frames[4].draw(canvas, dateLeft + 25, 1, this.game.graphics.images[11], 10);
        }
        if (this.game.lastMonth != this.game.progress.values[2] + 1) {
            int dateLeft = GameForm.sectionOffset(1);
            this.game.lastMonth = this.game.progress.values[2] + 1;
            canvas.drawRegion(this.game.graphics.images[25], dateLeft, 11.0f, 1, 11, 36, 12);
            this.game.drawDigits(canvas, 3, this.game.lastMonth, dateLeft + 22, 11, 0, 4);
            this.game.graphics.frames[16].draw(canvas, dateLeft + 24, 12, this.game.graphics.images[26], 0);
        }
        // 10800 ticks map to 24 hours or 1440 minutes, so tick 6000 is minute 800 of the day,
        // 13:20.
        int clockHour = MathUtil.interpolateClampedInt(this.game.progress.values[4], 0, 10800, 0, 24, true);
        int minuteOfDay = MathUtil.interpolateClampedInt(this.game.progress.values[4], 0, 10800, 0, 1440, true);
        int minuteOfHour = minuteOfDay % 60;
        // minutes rounded to the nearest ten
        int roundedMinute = minuteOfHour % 10 <= 4 ? minuteOfHour - minuteOfHour % 10 : minuteOfHour - minuteOfHour % 10 + 10;
        // Rounding 55 to 59 gives 60, which carries into the next hour: 13:57 shows as 14:00 and
        // 23:57 as 00:00.
        if (roundedMinute >= 60) {
            clockHour = (clockHour + 1) % 24;
            roundedMinute = 0;
        }
        // The hands use exact minutes, so the dial background is repainted on every call while the
        // digits change only with the rounded time.
        int handMinute = minuteOfDay % 60;
        int tenMinuteStep = minuteOfDay / 10;
        int sectionLeft = GameForm.sectionOffset(3);
        // Clock digits are the hour, then the tens of the rounded minute and a fixed 0. An hour
        // change repaints the whole clock area; a minute change repaints only the minute part.
        if (this.game.lastHour != clockHour) {
            canvas.drawRegion(this.game.graphics.images[25], sectionLeft + 2, 7.0f, 62, 7, 36, 11);
            this.game.drawDigits(canvas, 5, clockHour, sectionLeft + 18, 8, 0, 4);
            this.game.graphics.frames[5].draw(canvas, sectionLeft + 18, 8, this.game.graphics.images[12], 10);
            this.game.drawDigits(canvas, 5, roundedMinute / 10, sectionLeft + 30, 8, 0, 4);
            this.game.drawDigits(canvas, 5, 0L, sectionLeft + 37, 8, 0, 4);
            this.game.lastHour = clockHour;
            this.game.lastMinute = roundedMinute;
        } else if (this.game.lastMinute != roundedMinute) {
            canvas.drawRegion(this.game.graphics.images[25], sectionLeft + 22, 7.0f, 82, 7, 17, 11);
            this.game.drawDigits(canvas, 5, roundedMinute / 10, sectionLeft + 30, 8, 0, 4);
            this.game.drawDigits(canvas, 5, 0L, sectionLeft + 37, 8, 0, 4);
            this.game.lastMinute = roundedMinute;
        }
        int partX = GameForm.sectionOffset(2);
        int dialCenterX = partX + 11;
        // Angles are counter-clockwise from 3 o'clock, as drawHand expects: minute m gives 90 -
        // 6m, so 15 minutes gives 0 and points right. The hour hand uses 72 ten-minute steps per
        // 12 hours, so 03:00 (step 18) also gives 0.
        int minuteAngle = (handMinute * -360 / 60 + 90 + 360) % 360;
        int hourAngle = (tenMinuteStep % 72 * -360 / 72 + 90 + 360) % 360;
        canvas.drawRegion(this.game.graphics.images[25], partX + 1, 2.0f, 38, 2, 22, 20);
        GameForm.drawHand(canvas, dialCenterX, 7.0, minuteAngle);
        GameForm.drawHand(canvas, dialCenterX, 5.0, hourAngle);
        if (this.cachedMoney != this.game.progress.amounts[0]) {
            this.cachedMoneyText = GameState.formatNumber(this.game.progress.amounts[0]);
            this.cachedMoney = this.game.progress.amounts[0];
        }
        // The money background is copied 93 pixels wide from the bar image and extended by a
        // second copy when the space between sections 5 and 6 is wider. The text is right-aligned
        // 5 pixels left of section 6 and drawn red when money is negative.
        if (this.game.lastMoney != this.game.progress.amounts[0]) {
            this.game.lastMoney = this.game.progress.amounts[0];
            sectionLeft = GameForm.sectionOffset(5);
            partX = GameForm.sectionOffset(6) - 5 - 24 - sectionLeft;
            if (partX <= 93) {
                canvas.drawRegion(this.game.graphics.images[25], sectionLeft + 24, 3.0f, 124, 3, 93, 15);
            } else {
                canvas.drawRegion(this.game.graphics.images[25], sectionLeft + 24, 3.0f, 124, 3, 93, 15);
                canvas.drawRegion(this.game.graphics.images[25], sectionLeft + 24 + 93, 3.0f, 124, 3, partX - 93, 15);
            }
            if (this.game.progress.amounts[0] >= 0L) {
                canvas.setColor(Canvas.rgb(20, 29, 49));
            } else {
                canvas.setColor(Canvas.rgb(255, 0, 0));
            }
            int moneyRight = GameForm.sectionOffset(6);
            String string = this.formatMoney("\u5143", this.game.progress.amounts[0]);
            canvas.drawString(string, moneyRight + 1 - 6 - textMetrics.measureWidth(string), 6.0f);
        }
        // The icon at section 5 follows overlayAlpha, one image at 255 and another otherwise;
        // lastRating remembers which one is shown.
        if (this.game.lastRating != this.overlayAlpha) {
            partX = GameForm.sectionOffset(5);
            this.game.lastRating = this.overlayAlpha;
            if (this.game.lastRating == 255) {
                canvas.drawRegion(this.game.graphics.images[25], partX + 1, 3.0f, 101, 3, 18, 18);
            } else {
                canvas.drawImage(this.game.graphics.images[113], partX + 1, 3.0f);
            }
        }
    }

    /**
     * Prepares the screen: cityState, the reusable time screen, zoom 100 with targetZoom 120
     * (which onEvent's wheel rule also maps to 100), the top bar buffer, and the camera at anchors
     * 10 and 4. It restores periodIndex and wasEvening from progress values 6 and 7, recomputes
     * the period from the tick, and resets touch, popup and cache state before returning true.
     */
    @Override
    public final boolean init() throws IOException {
        super.init();
        this.cityState = RestaurantGame.getInstance();
        this.timeSlider = new RestaurantScreen(3, 1, 24);
        this.keys.clear();
        this.zoomLevel = 100;
        this.targetZoom = 120;
        this.rebuildTopBar();
        this.eventQueue = new Vector();
        // Registers this screen as the game's viewport; canExit clears it again.
        this.game.viewport = this;
        SoundPlayer.getInstance().playSong(1);
        int[] nArray = sectionSpans[0];
        if (nArray != null) {
            this.setCameraPosition(GameState.cameraAnchors[nArray[0]], GameState.cameraAnchors[nArray[1]]);
        }
        this.gameOverState = 0;
        this.needsRedraw = true;
        Combatant.initSway();
        this.periodIndex = this.game.progress.values[6];
        this.wasEvening = this.game.progress.values[7] == 1;
        this.updateTimeMarker();
        TextMetrics textMetrics = this.game.canvas.getFont();
        // Creature.damageTable is rebuilt in the same shape as Creature.textTable, one pixel width
        // per string in the top bar canvas font; that canvas exists here because rebuildTopBar ran
        // above.
        Creature.damageTable = new int[Creature.textTable.length][];
        for (int i = 0; i < Creature.textTable.length; ++i) {
            Creature.damageTable[i] = new int[Creature.textTable[i].length];
            for (int j = 0; j < Creature.textTable[i].length; ++j) {
                int n = textMetrics.measureWidth(Creature.textTable[i][j]);
                Creature.damageTable[i][j] = n;
            }
        }
        this.frameCounter = 0;
        this.pendingCount = 0;
        this.eventQueue = new Vector();
        this.selectedSlot = -1;
        this.lastTouchX = -1;
        this.lastTouchY = -1;
        this.lastTapTime = -1L;
        this.pointerId = -1;
        this.popupActive = false;
        this.popupTimer = 0;
        this.cachedIndex = -1;
        this.cachedLabel = "";
        this.cachedMoney = 0L;
        this.cachedMoneyText = "0";
        this.lastPeriodIndex = -1;
        // Applies the option value stored in saveData.values[13].
        Preferences.apply(this.game.saveData.values[13]);
        return true;
    }

    /**
     * Tests whether dayPeriod was crossed by the last step, meaning it lies in (values[5],
     * values[4]]. Period hooks in update() use this so each one fires once per day instead of on
     * every frame inside the period.
     */
    public final boolean isTimeInWindow(int dayPeriod) {
        // period index (10-minute steps) to time ticks, 450 ticks per hour
        int n2 = dayPeriod / 6 * 450 + dayPeriod % 6 * 450 / 6;
        // No time passed this step (a held or disabled clock): true only if the target is exactly
        // the current tick.
        if (this.game.progress.values[5] == this.game.progress.values[4]) {
            if (n2 == this.game.progress.values[4]) {
                return true;
            }
        } else if (this.game.progress.values[5] < this.game.progress.values[4]) {
            if (this.game.progress.values[5] < n2 && this.game.progress.values[4] >= n2) {
                return true;
            }
        } else {
            int n3 = this.game.progress.values[4] + 10800;
            if (n2 < this.game.progress.values[5]) {
                n2 += 10800;
            }
            if (this.game.progress.values[5] < n2 && n3 >= n2) {
                return true;
            }
        }
        return false;
    }

    /**
     * For equipment with flag 32 or 64 the result is false when bl is false, true when bl3 is
     * true, and otherwise false in the lit bands (overlayAlpha 255) and equal to bl2 outside them.
     * Other equipment gives false in the lit bands and true outside them.
     */
    public final boolean checkHighlight(Equipment equipment, boolean bl, boolean bl2, boolean bl3) {
        boolean bl4 = true;
        if (equipment.hasFlag(32) || equipment.hasFlag(64)) {
            if (!bl) {
                bl4 = false;
            } else if (!bl3) {
                if (this.overlayAlpha == 255 && !bl3) {
                    bl4 = false;
                } else if (!bl2) {
                    bl4 = false;
                }
            }
        } else if (this.overlayAlpha == 255) {
            bl4 = false;
        }
        return bl4;
    }

    /**
     * Handles the footer release and the map region (kind 17); it returns true for every other
     * target, including footer events that are not a release with gameOverState 0.
     */
    @Override
    public final boolean onEvent(InputEvent event) {
        int chartTappable = 1;
        boolean leaveToDefault = false;
        UiElement touched = event.target;
        // Footer release: the mask keeps the high 16 bits, which match the footer id 1245185. It
        // spawns an effect on the registered footer button, presses display key 2 and drops the
        // current target, hover item and projection mode.
        if (this.gameOverState == 0 && touched.kind == 23 && (touched.elementId & 0xFFFF0000) == 1245184 && event.action == 1) {
            UiElement footerButton = ButtonRenderer.findElement(23, 1245185);
            if (footerButton != null) {
                EffectManager.getInstance().spawn(ButtonRenderer.getInstance(), 4, footerButton.x, footerButton.y, null, footerButton);
                this.display.press(2);
            }
            this.game.projection.currentTarget = null;
            this.game.projection.setMode(0);
            this.game.projection.hoverItem = null;
            return leaveToDefault;
        }
        if (event.target.kind == 17) {
            int touchAction = event.action;
            // Touch values are scaled by 100 / zoomLevel: mapDrag and touchMap are in map-layer
            // pixels, and worldX and worldY are world coordinates around the focus at the screen
            // centre, with world y growing upward. At zoom 200, a touch 40 pixels right of centre
            // lies 20 units right of the focus.
            float mapDragX = event.dragX * 100 / this.zoomLevel;
            float mapDragY = event.dragY * 100 / this.zoomLevel;
            int worldX = (int)(IsoCamera.focus.x + (event.x - this.display.getWidth() / 2) * 100 / this.zoomLevel);
            int worldY = (int)(IsoCamera.focus.y - (event.y - this.display.getHeight() / 2) * 100 / this.zoomLevel);
            int touchMapX = event.x * 100 / this.zoomLevel;
            int touchMapY = (event.y - topBarHeight) * 100 / this.zoomLevel;
            switch (touchAction) {
                // Touch down: clears drag history and the stored delta, arms tap detection and
                // dragging, records the drag start in screen, map and camera terms, and moves the
                // camera point to the touched spot so findEntitiesUnderCursor tests there. An
                // effect marks a picked target.
                case 0: {
                    this.touchHistory.clear();
                    this.camPosition.set(0.0f, 0.0f, 0.0f);
                    this.gestureActive = true;
                    this.gestureCancelled = false;
                    this.moveCountdown = 40;
                    this.dragStartX = event.x;
                    this.dragStartY = event.y;
                    this.dragging = false;
                    this.tapPending = true;
                    this.dragAxis = 0;
                    GameForm.touchOrigin[0] = touchMapX;
                    GameForm.touchOrigin[1] = touchMapY;
                    GameForm.cameraOrigin[0] = (int)IsoCamera.focus.x;
                    GameForm.cameraOrigin[1] = (int)IsoCamera.focus.y;
                    this.setCameraPosition(worldX, worldY);
                    this.game.projection.autoFollow = false;
                    if (this.game.projection.currentTarget != null) {
                        this.game.projection.currentTarget = null;
                        this.game.projection.setMode(0);
                    }
                    this.game.projection.findEntitiesUnderCursor();
                    if (this.game.projection.currentTarget == null) break;
                    EffectManager.getInstance().spawn(ButtonRenderer.getInstance(), 2, 0, 0, null, this.game.projection.currentTarget);
                    break;
                }
                // Release: auto-follow resumes and the idle countdown restarts. If a drag left
                // samples, camPosition takes the difference between the final drag and the newest
                // sample, as x and z in map units.
                case 1: {
                    this.game.projection.autoFollow = true;
                    this.game.projection.queuedAction = 0;
                    this.game.projection.idleCountdown = IsoCamera.idleTicks;
                    if (this.touchHistory.count <= 0 || !this.gestureActive) break;
                    int[] dragSample = (int[])this.touchHistory.items[0];
                    this.camPosition.set((int)mapDragX - dragSample[0], 0.0f, (int)mapDragY - dragSample[1]);
                    this.camTarget.set(0.0f, 0.0f, 0.0f);
                    break;
                }
                // Tap, acted on only when no drag samples were recorded: clears selection, moves
                // the camera point to the tap and picks again. KEY_SELECT is pressed when
                // something was picked or the chart is up and tappable (values[11] 0, not
                // dismissed, period in the window); update reads that key to dismiss the chart.
                case 5: {
                    this.game.projection.autoFollow = true;
                    if (this.touchHistory.count != 0) break;
                    this.game.projection.currentTarget = null;
                    this.game.projection.setMode(0);
                    this.game.projection.hoverItem = null;
                    this.setCameraPosition(worldX, worldY);
                    this.game.projection.findEntitiesUnderCursor();
                    int somethingPicked = this.game.projection.currentTarget != null ? 1 : (this.game.projection.hoverItem != null ? 1 : 0);
                    int n4;
                    if (this.game.progress.values[11] != 0 || this.popupActive || (n4 = this.periodIndex) < windowStart || n4 >= windowEnd) {
                        chartTappable = 0;
                    }
                    if (somethingPicked == 0 && chartTappable == 0) break;
                    this.display.press(UiManager.KEY_SELECT);
                    break;
                }
                // Move: while tapPending, moves under 4 pixels from the start in both axes are
                // ignored, so (100,100) to (103,102) stays a tap and (104,100) starts a drag. A
                // drag clears selection and, while gestureActive, sets camera and focus to
                // cameraOrigin minus the finger's x offset and plus its y offset, in map units.
                case 8: {
                    if (this.tapPending && Math.abs(this.dragStartX - event.x) < 4 && Math.abs(this.dragStartY - event.y) < 4) break;
                    this.tapPending = false;
                    this.game.projection.currentTarget = null;
                    this.game.projection.hoverItem = null;
                    this.game.projection.setMode(0);
                    if (this.gestureActive) {
                        // 625 is 25 squared, so dragMoved is set once the drag vector is longer
                        // than 25 map units.
                        if (mapDragX * mapDragX + mapDragY * mapDragY > 625.0f) {
                            this.dragMoved = true;
                        }
                        this.moveCountdown = 0;
                        int n4 = GameForm.cameraOrigin[0] - (touchMapX - GameForm.touchOrigin[0]);
                        int n3 = GameForm.cameraOrigin[1] + (touchMapY - GameForm.touchOrigin[1]);
                        IsoCamera.camera.x = n4;
                        IsoCamera.camera.y = n3;
                        IsoCamera.focus.set(IsoCamera.camera);
                        this.game.projection.clampCamera();
                    }
                    int[] dragSample;
                    // Below five samples a new array is made; otherwise the array from take() is
                    // reused and the count lowered before put, so samples are recycled rather than
                    // allocated. put at index 0 keeps the newest first.
                    if (this.touchHistory.count < 5) {
                        dragSample = new int[]{(int)mapDragX, (int)mapDragY};
                    } else {
                        dragSample = (int[])this.touchHistory.take();
                        dragSample[0] = (int)mapDragX;
                        dragSample[1] = (int)mapDragY;
                        this.touchHistory.setCount(this.touchHistory.count - 1);
                    }
                    this.touchHistory.put(dragSample, 0);
                    break;
                }
                // Wheel: targetZoom moves by the wheel amount within zoomLimit()..240, and above
                // 100 it is lowered by 40 but not below 100, so targets 100 to 140 all give zoom
                // 100 and 240 gives 200, applyZoom's cap. Clearing gestureActive stops an ongoing
                // drag from moving the camera.
                case 12: {
                    this.gestureCancelled = false;
                    this.targetZoom = GameState.clamp(this.targetZoom + event.wheel, this.zoomLimit(), 240);
                    int n4 = this.targetZoom;
                    if (n4 > 100) {
                        n4 -= 40;
                        n4 = GameState.max(n4, 100);
                    }
                    this.applyZoom(n4);
                    this.gestureActive = false;
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            leaveToDefault = true;
        }
        return leaveToDefault;
    }

    @Override
    public final void onPointerDrag(int n, int n2) {
        super.onPointerDrag(n, n2);
    }

    /**
     * Advances the game one frame: chart dismissal and camera placement once, then one clock step,
     * or two when values[13] is 1 and gameOverState is 0. A step ends early after starting a
     * scenario, a scheduled scene or a pushed screen, and then the clock does not move. Otherwise
     * the world updates, the clock advances by n7 ticks and the day, month and year hooks fire.
     * Returns true.
     */
    @Override
    public final boolean update() throws IOException, InterruptedException {
        super.update();
        long l = System.currentTimeMillis();
        // The remainder keeps the counter non-negative: MAX_VALUE - 1 plus one gives MAX_VALUE,
        // which becomes 0 before it can overflow.
        this.frameCounter = (this.frameCounter + 1) % Integer.MAX_VALUE;
        int fastModeSteps = this.game.progress.values[13] == 1 ? 2 : 1;
        int stepsPerFrame = this.gameOverState != 0 ? 1 : fastModeSteps;
        // Pressing select while the chart is fully shown (chartX 0) dismisses it: popupActive
        // starts popupTimer at windowSpanB, which each step lowers and paint turns into the
        // slide-out. The chartX formula repeats the one in paint.
        if (this.game.progress.values[11] == 0 && !this.popupActive) {
            int n2 = this.periodIndex;
            if (n2 >= windowStart && n2 < windowEnd && this.keys.isPressed(UiManager.KEY_SELECT)) {
                int n4 = 0;
                if (n2 >= windowStart && n2 <= windowStart + 6) {
                    int n3 = windowStart / 6 * 450;
                    int n7 = windowStart % 6 * 450 / 6 + n3;
                    n4 = MathUtil.interpolateClampedInt(this.game.progress.values[4], n7, windowSpanA * 450 / 60 + n7, -166, 0, true);
                } else if (n2 >= windowEnd - 6 && n2 <= windowEnd) {
                    int n3 = windowEnd / 6 * 450 + windowEnd % 6 * 450 / 6;
                    n4 = MathUtil.interpolateClampedInt(this.game.progress.values[4], n3 - windowSpanB * 450 / 60, n3, 0, -166, true);
                }
                if (n4 == 0) {
                    this.popupActive = true;
                    this.popupTimer = windowSpanB;
                }
            }
        }
        // Camera x follows cachedTier: with tier 1 and x at anchor 10 it moves to anchor 0, and
        // with tier 2 or more it is put on anchor 10; y is kept.
        if (this.cityState.cachedTier == 1 && (int)IsoCamera.camera.x == GameState.cameraAnchors[10]) {
            this.setCameraPosition(GameState.cameraAnchors[0], (int)IsoCamera.camera.y);
        } else if (this.cityState.cachedTier >= 2 && (int)IsoCamera.camera.x != GameState.cameraAnchors[10]) {
            this.setCameraPosition(GameState.cameraAnchors[10], (int)IsoCamera.camera.y);
        }
        this.phase = 1;
        this.subPhase = 0;
        // projection.update runs once here, and again after the steps while the projection follows
        // a target (mode 1).
        this.game.projection.update();
        for (int step = 0; step < stepsPerFrame; ++step) {
            // Scenario 206 starts the first time money goes negative.
            if (this.game.progress.amounts[0] < 0L && !this.game.hasSeen(206)) {
                this.game.startScenario(206, null, null);
            }
            // Starts the first unseen scenario whose ingredient condition holds and skips the rest
            // of the step, so at most one starts per step and the clock waits for it.
            int n3 = 0;
            while (n3 < this.game.scenarios.length && (this.game.scenarios[n3] == null || this.game.hasSeen(this.game.scenarios[n3].itemId) || !this.game.checkCondition(this.game.scenarios[n3].ingredientGroups))) {
                ++n3;
            }
            if (n3 < this.game.scenarios.length) {
                this.game.startScenario(this.game.scenarios[n3].itemId, null, null);
                continue;
            }
            // Scheduled scenes count linkId down once per step; the first to reach 0 is removed
            // and run, with values[9] taking its groupId. Only one runs per step, and entries
            // after it are not counted down on that step.
            boolean sceneStarted = false;
            int n4 = 0;
            while (n4 < this.game.scheduledEvents.size()) {
                SceneData sceneData = (SceneData)this.game.scheduledEvents.elementAt(n4);
                --sceneData.linkId;
                if (sceneData.linkId <= 0) {
                    this.game.scheduledEvents.removeElementAt(n4);
                    this.game.progress.values[9] = sceneData.groupId;
                    this.game.runScene(this.game.findScene(sceneData.id), sceneData.tileX, sceneData.tileY, sceneData.label);
                    sceneStarted = true;
                    break;
                }
                ++n4;
            }
            // A step that started a scene, or any step while Popularity.state is 1, skips the
            // world update and leaves the clock still.
            if (sceneStarted || Popularity.state == 1) {
                continue;
            }
            // Flag bit 2 of the active stage; a change from set to clear forces a full redraw.
            boolean bl = BitFlags.has(GameState.getStageMaps()[this.game.getActiveSlot()].flags, 2);
            if (!bl && this.wasEvening) {
                this.needsRedraw = true;
            }
            this.wasEvening = bl;
            this.game.progress.values[7] = this.wasEvening ? 1 : 0;
            // Light band: the last periodBounds index whose start the period has reached. Period
            // 50 is band 1 (07:00 to 10:00), period 60 skips the empty band 2 and lands in band 3,
            // period 130 is band 5. Bands 1 to 3 give overlayAlpha 255, others midAlpha; if no
            // bound above the period exists, the band is 0.
            int lightBand = 1;
            while (true) {
                if (lightBand >= this.periodBounds.length) {
                    lightBand = 0;
                    break;
                }
                if (this.periodIndex < this.periodBounds[lightBand]) {
                    --lightBand;
                    break;
                }
                ++lightBand;
            }
            if (lightBand != this.lastPeriodIndex) {
                this.needsRedraw = true;
            }
            this.lastPeriodIndex = lightBand;
            if (lightBand > 0 && lightBand <= 3) {
                this.overlayAlpha = 255;
            } else {
                this.overlayAlpha = midAlpha;
            }
            // spareTimeB holds how long seatManager.update took, in milliseconds.
            this.spareTimeA = System.currentTimeMillis();
            this.game.seatManager.update();
            this.spareTimeB = System.currentTimeMillis() - this.spareTimeA;
            // Every stage is updated each step, not only the active one, before the restaurant
            // game and the world.
            StageMap[] stageMaps = GameState.getStageMaps();
            for (n4 = 0; n4 < stageMaps.length; ++n4) {
                if (stageMaps[n4] != null) {
                    stageMaps[n4].update();
                }
            }
            this.cityState.prepareFrame();
            this.game.updateWorld();
            this.cityState.updateFrame();
            this.game.updateEffects(249855);
            // A raised action pushes its screen and ends the step early, so the clock does not
            // move on that step.
            if (GameState.isActionRaised(4)) {
                GameState.pushScreen(this.timeSlider);
                continue;
            }
            if (GameState.isActionRaised(10)) {
                GameState.pushScreen(new RestaurantScreen(23));
                continue;
            }
            // n7 is this step's clock advance in ticks. The speed is picked by hour: daySpeed from
            // 10:00 to 20:59, eveningSpeed from 21:00, nightSpeed from 00:00 to 05:59,
            // morningSpeed from 06:00 to 09:59. nextStepPeriod is where that speed would land, so
            // a daytime step that would reach 21:00 takes the evening branch and its hold.
            int n7;
            computeStep: {
                if (cycleEnabled == 0) {
                    n7 = 0;
                } else {
                    int currentStepPeriod = this.periodIndex;
                    int currentStepHour = currentStepPeriod / 6;
                    int nextStepPeriod = MathUtil.interpolateClampedInt((this.isDaytime() ? GameState.daySpeed : (currentStepHour >= nightStartHour && currentStepHour < 24 ? GameState.eveningSpeed : (currentStepHour >= 0 && currentStepHour < 6 ? GameState.nightSpeed : GameState.morningSpeed))) + this.game.progress.values[4], 0, 10800, 0, 144, true);
                    int nextStepHour = nextStepPeriod / 6;
                    if (this.isDaytime() && nextStepHour < nightStartHour) {
                        n7 = GameState.daySpeed;
                    } else if (nextStepHour >= nightStartHour && currentStepHour < 24) {
                        // On the step that would cross nightStartHour, the clock is held at zero
                        // speed while any open restaurant's stage has flag bit 1 set.
                        // eveningHoldSteps limits this hold to 600 steps, after which the clock moves
                        // on regardless.
                        if (currentStepPeriod < nightStartHour * 6 && nextStepPeriod >= nightStartHour * 6 && this.eveningHoldSteps < 600) {
                            int n16 = 0;
                            for (int n17 = 0; n17 < this.cityState.restaurants.length; ++n17) {
                                if (this.cityState.restaurants[n17] != null && this.cityState.restaurants[n17].storeNumGameOlder > n16) {
                                    n16 = this.cityState.restaurants[n17].storeNumGameOlder;
                                }
                            }
                            if (this.eveningHoldSteps < 600) {
                                ++this.eveningHoldSteps;
                                for (int n17 = 0; n17 < this.cityState.restaurants.length; ++n17) {
                                    if (this.cityState.restaurants[n17] != null && BitFlags.has(GameState.getStageMaps()[n17].flags, 1)) {
                                        n7 = 0;
                                        break computeStep;
                                    }
                                }
                            }
                        }
                        // Reached once the hold ends or no longer applies. Resetting eveningHoldSteps
                        // lets the next evening's crossing get a fresh 600-step allowance.
                        this.eveningHoldSteps = 0;
                        n7 = GameState.eveningSpeed;
                    } else if (currentStepHour >= 0 && currentStepHour < 6) {
                        n7 = GameState.nightSpeed;
                    } else {
                        n7 = GameState.morningSpeed;
                    }
                }
            }
            // Year and month before the step, used below to detect rollovers.
            int yearBefore = this.game.progress.values[1];
            int monthBefore = this.game.progress.values[2];
            // values[5] keeps the previous tick for isTimeInWindow and hasReached.
            this.game.progress.values[5] = this.game.progress.values[4];
            this.game.progress.values[4] += n7;
            int hourBefore = this.periodIndex / 6;
            int hourAfter = MathUtil.interpolateClampedInt(this.game.progress.values[4], 0, 10800, 0, 144, true) / 6;
            // Autosaves when the step reaches the day's end or crosses 12:00 or 18:00. The save is
            // taken with the previous tick put back, so it never records a tick of 10800 or more:
            // a step from 10790 to 10810 is saved as 10790 and then restored.
            if (this.game.progress.values[4] >= 10800 || hourBefore < 12 && hourAfter >= 12 || hourBefore < 18 && hourAfter >= 18) {
                int n = this.game.progress.values[4];
                this.game.progress.values[4] = this.game.progress.values[5];
                this.game.autoSave(true);
                this.game.progress.values[4] = n;
            }
            // periodIndex is recomputed before the wrap below, so on the step that reaches 10800
            // it comes from the unwrapped tick.
            this.updateTimeMarker();
            // Each full 10800-tick day moves values[2] on by one, and values[2] wraps from 11 to 0
            // into the next values[1].
            while (this.game.progress.values[4] >= 10800) {
                this.game.progress.values[2]++;
                this.game.progress.values[4] -= 10800;
                if (this.game.progress.values[2] >= 12) {
                    this.game.progress.values[2] = 0;
                    this.game.progress.values[1]++;
                }
            }
            // Year rollover. The summed column-0 counts from the finished year raise
            // cityState.bestYearSales if they are larger. Each usage table then shifts its current-year
            // slot [0] into last-year slot [1], and slot [0] is cleared. The ingredient grid is
            // zeroed.
            if (yearBefore != this.game.progress.values[1]) {
                int n20 = 0;
                for (n4 = 0; n4 < this.cityState.restaurants.length; ++n4) {
                    if (this.cityState.restaurants[n4] == null) continue;
                    for (int n21 = 0; n21 < 12; ++n21) {
                        n20 = this.cityState.dishUsage[n4][0][n21][0] + n20;
                    }
                }
                if (n20 > this.cityState.bestYearSales) {
                    this.cityState.bestYearSales = n20;
                }
                for (n4 = 0; n4 < this.cityState.dishUsage.length; ++n4) {
                    for (n3 = 0; n3 < this.cityState.dishUsage[n4][0].length; ++n3) {
                        this.cityState.dishUsage[n4][1][n3][0] = this.cityState.dishUsage[n4][0][n3][0];
                        this.cityState.dishUsage[n4][0][n3][0] = 0;
                        this.cityState.dishUsage[n4][1][n3][1] = this.cityState.dishUsage[n4][0][n3][1];
                        this.cityState.dishUsage[n4][0][n3][1] = 0;
                    }
                }
                for (n4 = 0; n4 < this.cityState.dishUsageAlt.length; ++n4) {
                    for (n3 = 0; n3 < this.cityState.dishUsageAlt[n4][0].length; ++n3) {
                        this.cityState.dishUsageAlt[n4][1][n3][0] = this.cityState.dishUsageAlt[n4][0][n3][0];
                        this.cityState.dishUsageAlt[n4][0][n3][0] = 0;
                        this.cityState.dishUsageAlt[n4][1][n3][1] = this.cityState.dishUsageAlt[n4][0][n3][1];
                        this.cityState.dishUsageAlt[n4][0][n3][1] = 0;
                    }
                }
                for (n4 = 0; n4 < this.cityState.seatedCustomers.length; ++n4) {
                    for (n3 = 0; n3 < this.cityState.seatedCustomers[n4].length; ++n3) {
                        this.cityState.seatedCustomers[n4][n3] = 0;
                    }
                }
            }
            // Month change: System.gc() is requested, then the month hooks run: one-off scenarios,
            // the clear at year index 15, instruction rewards, income, menu restocking, attraction
            // decay and the pending quest action.
            if (monthBefore != this.game.progress.values[2]) {
                System.gc();
                if (this.game.progress.values[2] == 4 && !this.game.hasSeen(198)) {
                    this.game.startScenario(198, null, null);
                    this.game.postNews(12, null);
                }
                // Clear at year index 15, month index 3: scenario 19, screen 17 and the clear
                // flags, then saveData blobs 0 to 3 are merged with the current cooks and dishes,
                // each entry keeping the larger of saved and current; a saved 40 against a current
                // 35 stays 40.
                if (this.game.progress.values[1] == 15 && this.game.progress.values[2] == 3) {
                    this.game.startScenario(19, "15", null);
                    GameState.pushScreen(new RestaurantScreen(17));
                    this.game.progress.values[14] = 1;
                    this.game.saveData.values[9] = 1;
                    try {
                        SaveParser saveParser = this.game.saveData;
                        // Blob 0 holds one byte per cook and clerk job at cook * clerkJobs.length
                        // + job; levels are clamped to 0..100, which fits a signed byte. Any
                        // exception in this block is swallowed.
                        if (saveParser.blobs[0].length == 0) {
                            saveParser.blobs[0] = new byte[this.game.cooks.length * this.game.clerkJobs.length];
                        }
                        for (n4 = 0; n4 < this.game.cooks.length; ++n4) {
                            Farm farm = this.game.cooks[n4];
                            for (int n11 = 0; n11 < farm.jobLevels.length; ++n11) {
                                int n12 = this.game.clerkJobs.length * n4 + n11;
                                byte savedJobLevel = saveParser.blobs[0][n12];
                                int n = GameState.clamp(farm.jobLevels[n11], 0, 100);
                                if (n >= savedJobLevel) {
                                    saveParser.blobs[0][n12] = (byte)n;
                                } else {
                                    saveParser.blobs[0][n12] = savedJobLevel;
                                }
                            }
                        }
                    }
                    catch (Exception exception) {
                        // best-effort record update
                    }
                    // Blob 1: one int per cook with the best level; an empty blob makes every
                    // saved value count as 0.
                    int[] bestCookLevels = new int[this.game.cooks.length];
                    if (this.game.saveData.blobs[1].length > 0) {
                        ByteArrayInputStream in = null;
                        try {
                            in = new ByteArrayInputStream(this.game.saveData.blobs[1]);
                            for (n4 = 0; n4 < this.game.cooks.length; ++n4) {
                                bestCookLevels[n4] = DataIo.readInt(in);
                            }
                        }
                        finally {
                            if (in != null) {
                                in.close();
                            }
                        }
                    }
                    ByteArrayOutputStream out = null;
                    try {
                        out = new ByteArrayOutputStream();
                        for (n4 = 0; n4 < this.game.cooks.length; ++n4) {
                            n3 = this.game.cooks[n4].level;
                            if (n3 >= bestCookLevels[n4]) {
                                DataIo.writeInt(out, n3);
                            } else {
                                DataIo.writeInt(out, bestCookLevels[n4]);
                            }
                        }
                        this.game.saveData.blobs[1] = out.toByteArray();
                    }
                    finally {
                        if (out != null) {
                            out.close();
                        }
                    }
                    // Blob 2: four shorts per cook with the best itemBonus values, each cast to
                    // short before comparing.
                    int[][] bestItemBonus = new int[this.game.cooks.length][4];
                    if (this.game.saveData.blobs[2].length > 0) {
                        ByteArrayInputStream in = null;
                        try {
                            in = new ByteArrayInputStream(this.game.saveData.blobs[2]);
                            for (n4 = 0; n4 < this.game.cooks.length; ++n4) {
                                for (n3 = 0; n3 < 4; ++n3) {
                                    bestItemBonus[n4][n3] = DataIo.readShort(in);
                                }
                            }
                        }
                        finally {
                            if (in != null) {
                                in.close();
                            }
                        }
                    }
                    out = null;
                    try {
                        out = new ByteArrayOutputStream();
                        for (n4 = 0; n4 < this.game.cooks.length; ++n4) {
                            for (n3 = 0; n3 < 4; ++n3) {
                                short cookBonus = (short)this.game.cooks[n4].itemBonus[n3];
                                if (cookBonus >= bestItemBonus[n4][n3]) {
                                    DataIo.writeShort(out, cookBonus);
                                    continue;
                                }
                                DataIo.writeShort(out, (short)bestItemBonus[n4][n3]);
                            }
                        }
                        this.game.saveData.blobs[2] = out.toByteArray();
                    }
                    finally {
                        if (out != null) {
                            out.close();
                        }
                    }
                    // Blob 3: per dish two ints (scoreFirst, scoreSecond) then one short per
                    // level. A read failure is printed, and the saved values not yet read stay 0.
                    int[] bestScoreFirst = new int[this.game.menuDishes.length];
                    int[] bestScoreSecond = new int[this.game.menuDishes.length];
                    int[][] bestDishLevels = new int[this.game.menuDishes.length][this.game.menuDishes[0].levels.length];
                    if (this.game.saveData.blobs[3].length > 0) {
                        ByteArrayInputStream in = null;
                        try {
                            in = new ByteArrayInputStream(this.game.saveData.blobs[3]);
                            for (n4 = 0; n4 < this.game.menuDishes.length; ++n4) {
                                Dish dish = this.game.menuDishes[n4];
                                bestScoreFirst[n4] = DataIo.readInt(in);
                                bestScoreSecond[n4] = DataIo.readInt(in);
                                for (int n = 0; n < dish.levels.length; ++n) {
                                    bestDishLevels[n4][n] = DataIo.readShort(in);
                                }
                            }
                        }
                        catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        finally {
                            if (in != null) {
                                in.close();
                            }
                        }
                    }
                    out = null;
                    try {
                        out = new ByteArrayOutputStream();
                        for (n4 = 0; n4 < this.game.menuDishes.length; ++n4) {
                            Dish dish = this.game.menuDishes[n4];
                            n3 = dish.scoreFirst;
                            int n11 = dish.scoreSecond;
                            if (n3 >= bestScoreFirst[n4]) {
                                DataIo.writeInt(out, n3);
                            } else {
                                DataIo.writeInt(out, bestScoreFirst[n4]);
                            }
                            if (n11 >= bestScoreSecond[n4]) {
                                DataIo.writeInt(out, n11);
                            } else {
                                DataIo.writeInt(out, bestScoreSecond[n4]);
                            }
                            for (int n13 = 0; n13 < dish.levels.length; ++n13) {
                                int n = dish.levels[n13];
                                if (n >= bestDishLevels[n4][n13]) {
                                    DataIo.writeShort(out, (short)n);
                                } else {
                                    DataIo.writeShort(out, (short)bestDishLevels[n4][n13]);
                                }
                            }
                        }
                        this.game.saveData.blobs[3] = out.toByteArray();
                    }
                    finally {
                        if (out != null) {
                            out.close();
                        }
                    }
                    this.game.recordClear();
                    this.game.save();
                }
                // Leader instructions in state 3 whose rewardIds contain the new month, counted
                // from 1, move to state 1 with a news item.
                n4 = this.game.progress.values[2] + 1;
                for (int n11 = 0; n11 < this.game.leaderInstructions.length; ++n11) {
                    StoreEvent storeEvent = this.game.leaderInstructions[n11];
                    if (storeEvent.state != 3) continue;
                    for (int n13 = 0; n13 < storeEvent.rewardIds.length; ++n13) {
                        if (n4 == storeEvent.rewardIds[n13]) {
                            storeEvent.setState(1);
                            this.game.postNews(5, storeEvent.title);
                            break;
                        }
                    }
                }
                // Each restaurant's income comes from the month just finished. In month 0 that is
                // index 11 of last year, read from slot 1 because the year rollover above has
                // already moved it there.
                for (int n11 = 0; n11 < this.cityState.restaurants.length; ++n11) {
                    if (this.cityState.restaurants[n11] == null) continue;
                    int n13 = this.game.progress.values[2] == 0 ? this.cityState.dishUsage[n11][1][11][0] : this.cityState.dishUsage[n11][0][this.game.progress.values[2] - 1][0];
                    this.cityState.restaurants[n11].applyIncome(n13);
                }
                // Restocks each menu slot (99 means empty): cookTime is reset, and a slot below
                // the dish's priceStep is filled up to it, adding dish.calcRent() once to that
                // store's expense. The total over all stores is posted as news.
                int n22 = 0;
                for (int n11 = 0; n11 < this.cityState.restaurants.length; ++n11) {
                    if (this.cityState.restaurants[n11] == null) continue;
                    int n23 = 0;
                    for (int n13 = 0; n13 < this.cityState.restaurants[n11].menuSet.length; ++n13) {
                        int n14 = this.cityState.restaurants[n11].menuSet[n13];
                        if (n14 != 99) {
                            Dish dish = this.game.menuDishes[n14];
                            dish.cookTime = 0;
                            if (this.cityState.restaurants[n11].menuSetCount[n13] < dish.priceStep) {
                                this.cityState.restaurants[n11].menuSetCount[n13] = dish.priceStep;
                                n23 += dish.calcRent();
                            }
                        }
                    }
                    this.game.addExpense(n23, n11, -1);
                    n22 += n23;
                }
                this.game.postNews(6, this.formatMoney("\u5143", (long)n22));
                int anyBusyStore = 0;
                for (n4 = 0; n4 < this.cityState.restaurants.length; ++n4) {
                    if (this.cityState.restaurants[n4] == null) continue;
                    // Halves each restaurant's rawStats every month and drops anything under 10 to
                    // zero. For example, 40 becomes 20, then 10, then 0. If no restaurant stays at
                    // 25 or more, the music falls back to song 1.
                    this.cityState.restaurants[n4].evaStoreAttract /= 2;
                    if (this.cityState.restaurants[n4].evaStoreAttract < 10) {
                        this.cityState.restaurants[n4].evaStoreAttract = 0;
                    }
                    if (this.cityState.restaurants[n4].evaStoreAttract >= 25) {
                        anyBusyStore = 1;
                    }
                }
                if (anyBusyStore == 0) {
                    SoundPlayer.getInstance().playSong(1);
                }
                // A quest from pending action 3 moves its instruction to its limit state and
                // clears the pending action.
                if (this.cityState.pendingAction == 3 && this.cityState.pendingInstruction != -1) {
                    StoreEvent storeEvent = this.game.leaderInstructions[this.cityState.pendingInstruction];
                    storeEvent.setState(storeEvent.limit);
                    this.cityState.setPendingAction(0);
                }
                if (this.game.progress.values[1] == 0 && this.game.progress.values[2] == 10 && !this.game.hasSeen(125)) {
                    this.game.startScenario(125, null, null);
                    this.game.postNews(7, null);
                }
            }
            // Period 18 (03:00): each restaurant is checked for a hall clerk, a kitchen clerk (-1
            // means unassigned) and a menu dish (99 means none). Each missing kind posts its news
            // every day but starts its scenario only the first time; the store number shown counts
            // from 1.
            if (this.isTimeInWindow(18)) {
                for (int n11 = 0; n11 < this.cityState.restaurants.length; ++n11) {
                    if (this.cityState.restaurants[n11] == null) continue;
                    boolean hasAnyAssigned = false;
                    for (n4 = 0; n4 < this.cityState.restaurants[n11].clerkHall.length; ++n4) {
                        if (this.cityState.restaurants[n11].clerkHall[n4] == -1) continue;
                        hasAnyAssigned = true;
                        break;
                    }
                    if (!hasAnyAssigned) {
                        if (!this.game.hasSeen(200)) {
                            this.game.startScenario(200, "" + (n11 + 1), null);
                        }
                        this.game.postNews(8, null);
                    }
                    hasAnyAssigned = false;
                    for (n4 = 0; n4 < this.cityState.restaurants[n11].clerkKitchen.length; ++n4) {
                        if (this.cityState.restaurants[n11].clerkKitchen[n4] == -1) continue;
                        hasAnyAssigned = true;
                        break;
                    }
                    if (!hasAnyAssigned) {
                        if (!this.game.hasSeen(199)) {
                            this.game.startScenario(199, "" + (n11 + 1), null);
                        }
                        this.game.postNews(9, null);
                    }
                    hasAnyAssigned = false;
                    for (n4 = 0; n4 < this.cityState.restaurants[n11].menuSet.length; ++n4) {
                        if (this.cityState.restaurants[n11].menuSet[n4] == 99) continue;
                        hasAnyAssigned = true;
                        break;
                    }
                    if (hasAnyAssigned) continue;
                    if (!this.game.hasSeen(201)) {
                        this.game.startScenario(201, "" + (n11 + 1), null);
                    }
                    this.game.postNews(10, null);
                }
            }
            // Month index 3 at period 1 (00:10): from the third year on, scenario 13 and screen 54
            // show the year's income; before that scenario 78 shows it and clerk progress is
            // reset.
            if (this.game.progress.values[2] == 3 && this.isTimeInWindow(1)) {
                int yearIncome = this.cityState.totalIncome();
                if (this.game.progress.values[1] + 1 >= 3) {
                    this.game.startScenario(13, null, null);
                    RestaurantScreen restaurantScreen = new RestaurantScreen(54);
                    restaurantScreen.amount = yearIncome;
                    GameState.pushScreen(restaurantScreen);
                } else {
                    if (ScreenUtil.isEnglish()) {
                        this.game.startScenario(78, GameState.formatNumber(yearIncome), null);
                    } else {
                        this.game.startScenario(78, this.formatMoney("\u5143", yearIncome), null);
                    }
                    this.cityState.resetClerkProgress();
                }
            }
            // Months 2, 5, 8 and 11 at 07:00 from the second year on: menu items are rolled and
            // news posted.
            if ((this.game.progress.values[2] == 2 || this.game.progress.values[2] == 5 || this.game.progress.values[2] == 8 || this.game.progress.values[2] == 11) && this.isTimeInWindow(42) && this.game.progress.values[1] > 0) {
                this.cityState.rollMenuItems();
                this.game.postNews(11, null);
            }
            // Months 0, 3, 6 and 9 at 15:00 push screen 56, except month 3 of the first year.
            if ((this.game.progress.values[2] == 0 || this.game.progress.values[2] == 3 || this.game.progress.values[2] == 6 || this.game.progress.values[2] == 9) && (this.game.progress.values[2] != 3 || this.game.progress.values[1] != 0) && this.isTimeInWindow(90)) {
                GameState.pushScreen(new RestaurantScreen(56));
            }
            // Period 9 (01:30): each restaurant puts its creatures into state 28 with timer 10,
            // skipping those in action 999 or 10 and party members that are not the leader; its
            // units are removed from every cell and its buffs cleared.
            if (this.isTimeInWindow(9)) {
                for (int n11 = 0; n11 < this.cityState.restaurants.length; ++n11) {
                    if (this.cityState.restaurants[n11] == null) continue;
                    Vector storeCreatures = this.game.seatManager.getCreatures(n11);
                    for (n4 = 0; n4 < storeCreatures.size(); ++n4) {
                        Creature creature = (Creature)storeCreatures.elementAt(n4);
                        if (creature.action == 999 || creature.action == 10 || creature.parent != null && creature.parent.partyLeader.id != creature.id) continue;
                        creature.clearQueue();
                        creature.setState(28);
                        creature.setPriority(0);
                        creature.setTimer(10);
                    }
                    StageMap stageMap = GameState.getStageMaps()[n11];
                    for (n4 = 0; n4 < stageMap.cells.length; ++n4) {
                        stageMap.cells[n4].removeUnit(n11);
                    }
                    Vector storeBuffs = this.game.seatManager.getBuffs(n11);
                    if (storeBuffs.size() <= 0) continue;
                    storeBuffs.removeAllElements();
                }
            }
            // Period 54 (09:00) with pending action 2: the action becomes 3 and a creature set up
            // from the guest type joins the instruction's store; the view switches to that store
            // and follows the creature with song 3.
            if (this.cityState.pendingAction == 2 && this.isTimeInWindow(54)) {
                this.cityState.setPendingAction(3);
                StoreEvent storeEvent = this.game.leaderInstructions[this.cityState.pendingInstruction];
                BuildingData job = this.game.guestTypes[storeEvent.targetIndex];
                int questStore = storeEvent.stage;
                this.game.startScenario(58, job.name, null);
                Vector storeCreatures = this.game.seatManager.getCreatures(questStore);
                StageMap stageMap = GameState.getStageMaps()[questStore];
                n4 = this.game.seatManager.nextFreeSlot(questStore);
                Creature creature = new Creature();
                creature.setup(n4, questStore);
                storeCreatures.addElement(creature);
                this.game.seatManager.startTurn(stageMap, creature);
                creature.targetId = storeEvent.itemId;
                creature.formation = job.itemId;
                creature.baseStat = job.costs[0];
                creature.itemRef = job.gains[0];
                this.game.setActiveSlot(questStore);
                this.needsRedraw = true;
                this.game.projection.currentTarget = creature;
                this.game.projection.setMode(1);
                SoundPlayer.getInstance().playSong(3);
            }
            // Period 42 (07:00): only the first instruction in state 5 is handled each day, by
            // type 2, 4 or 12; the break at the end of the loop body stops the search even when
            // its type is none of these.
            if (this.isTimeInWindow(42)) {
                for (int n11 = 0; n11 < this.game.leaderInstructions.length; ++n11) {
                    if (this.game.leaderInstructions[n11].state != 5) continue;
                    StoreEvent storeEvent = this.game.leaderInstructions[n11];
                    if (storeEvent.type == 2) {
                        // Type 2 pushes screen 86 with ids[3] only when ids has at least four
                        // entries.
                        if (storeEvent.ids.length >= 4) {
                            GameState.pushScreen(new RestaurantScreen(86, storeEvent.ids[3]));
                        }
                        this.game.startScenario(25, null, null);
                        RestaurantScreen restaurantScreen = new RestaurantScreen(72);
                        restaurantScreen.dishes = storeEvent.itemId;
                        GameState.pushScreen(restaurantScreen);
                        this.game.startScenario(26, null, null);
                        storeEvent.setState(storeEvent.nextState);
                        break;
                    }
                    if (storeEvent.type == 4) {
                        this.game.startScenario(42, null, null);
                        RestaurantScreen restaurantScreen = new RestaurantScreen(74);
                        restaurantScreen.dishes = storeEvent.itemId;
                        GameState.pushScreen(restaurantScreen);
                        storeEvent.setState(storeEvent.nextState);
                        break;
                    }
                    if (storeEvent.type == 12) {
                        this.game.startScenario(82, "" + (storeEvent.stage + 1), null);
                        RestaurantScreen restaurantScreen = new RestaurantScreen(75);
                        restaurantScreen.dishes = storeEvent.itemId;
                        GameState.pushScreen(restaurantScreen);
                        storeEvent.setState(storeEvent.nextState);
                    }
                    break;
                }
            }
            // Crossing windowStart refreshes the stats for the chart and undoes a dismissal, so
            // the chart can show again that night.
            if (this.isTimeInWindow(windowStart)) {
                this.cityState.updateStatsSummary();
                this.popupActive = false;
                this.popupTimer = 0;
            }
            if (this.popupActive && this.popupTimer > 0) {
                --this.popupTimer;
            }
            // Instructions in state 4 are ticked by the same n7 as the clock, so a held clock
            // holds them too; complete() runs when tick reports true.
            for (int n11 = 0; n11 < this.game.leaderInstructions.length; ++n11) {
                if (this.game.leaderInstructions[n11].state != 4 || !this.game.leaderInstructions[n11].tick(n7)) continue;
                this.game.leaderInstructions[n11].complete();
            }
            // Music fade: from period 56 to 60 (09:20 to 10:00) volume falls from full to 30 %,
            // and from minute 610 to 620 (10:10 to 10:20) it rises back. Full is
            // saveData.values[3] * 51, so level 5 gives 255 and a low of 76.
            if (this.periodIndex >= soundStart && this.periodIndex < dayStartHour * 6) {
                SoundPlayer soundPlayer = SoundPlayer.getInstance();
                int fullVolume = this.game.saveData.values[3] * 51;
                int lowVolume = fullVolume * 3 / 10;
                soundPlayer.setVolume(0, MathUtil.interpolateClampedInt(this.periodIndex, soundStart, dayStartHour * 6, fullVolume, lowVolume, true));
            }
            n4 = MathUtil.interpolateClampedInt(this.game.progress.values[4], 0, 10800, 0, 1440, true);
            if (n4 >= soundTime - 10 && n4 <= soundTime) {
                SoundPlayer soundPlayer = SoundPlayer.getInstance();
                int fullVolume = this.game.saveData.values[3] * 51;
                int lowVolume = fullVolume * 3 / 10;
                soundPlayer.setVolume(0, MathUtil.interpolateClampedInt(n4, soundTime - 10, soundTime, lowVolume, fullVolume, true));
            }
        }
        if (this.game.projection.mode == 1) {
            this.game.projection.update();
        }
        this.phase = -1;
        // After the steps, the bottom bar height is recomputed by the same rule as in paint and
        // viewHeight is set for a 240-pixel-high screen.
        bottomBarHeight = 0;
        if (RestaurantGame.panelState == 2 && MathUtil.interpolateClampedInt(RestaurantGame.panelTimer, 0, RestaurantGame.panelDuration, 54, 0, true) == 0) {
            bottomBarHeight = 54;
        }
        if (bottomBarHeight == 0 && this.cityState.menuState != 7 && this.cityState.menuState != 6 && this.cityState.menuState != 0) {
            bottomBarHeight = 25;
        }
        GameForm.viewHeight = 240 - topBarHeight - bottomBarHeight;
        // frameTimeMillis measures the whole update, steps included.
        this.frameTimeMillis = System.currentTimeMillis() - l;
        return true;
    }

    /**
     * Returns true once the current tick has reached dayPeriod, even when the clock has wrapped
     * past midnight since the last step. A period becomes ticks as dayPeriod / 6 * 450 + dayPeriod % 6 * 450 / 6.
     * For example, period 18 gives 3 * 450 + 0 = 1350.
     */
    public final boolean hasReached(int dayPeriod) {
        int n2 = dayPeriod / 6 * 450 + dayPeriod % 6 * 450 / 6;
        // Without a wrap it is a plain comparison: with the current tick at 1400, period 18 (1350)
        // has been reached.
        if (this.game.progress.values[5] <= this.game.progress.values[4]) {
            return this.game.progress.values[4] >= n2;
        }
        // On a wrap (previous tick after the current one), the current tick is lifted by one
        // day (10800). A target below the previous tick is lifted by one day too, so both sides
        // are compared on the same unwrapped scale.
        return this.game.progress.values[4] + 10800 >= (n2 < this.game.progress.values[5] ? n2 + 10800 : n2);
    }

    @Override
    public final boolean canExit() {
        // Releases the HUD canvas; rebuildTopBar creates a new one when the screen is next
        // drawn.
        if (this.game.canvas != null) {
            this.game.canvas.release();
        }
        this.game.canvas = null;
        // Clearing game.viewport undoes init's registration.
        this.game.viewport = null;
        return true;
    }

    /**
     * Compares periodIndex, so n and n2 are ten-minute periods, as a half-open range [n, n2). When
     * n is greater the range wraps past midnight: (126, 42) is true from 21:00 to 06:59. Equal
     * bounds give true for every period.
     */
    public final boolean isHourBetween(int n, int n2) {
        int n3 = this.periodIndex;
        return n < n2 ? n3 >= n && n3 < n2 : n3 >= n || n3 < n2;
    }

    /** Shows or hides the game screen: a screen that covers it (InterviewForm) hides it while it shows. */
    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Recreates the top bar buffer at the screen width and topBarHeight, releasing the old canvas
     * and image first, and resets the game's last-drawn values so drawHud repaints everything;
     * lastMoney uses Integer.MIN_VALUE so any money differs. It fills the buffer with (255, 0,
     * 255) and draws the seven zone backgrounds from images[25] at sectionOffset positions.
     */
    public final void rebuildTopBar() {
        if (this.game.canvas != null) {
            this.game.canvas.release();
        }
        this.game.canvas = null;
        if (this.game.buttonImage != null) {
            this.game.buttonImage.dispose();
        }
        this.game.buttonImage = null;
        this.game.buttonImage = Image.createLayer(this.display.getWidth(), topBarHeight);
        this.game.canvas = this.game.buttonImage.getCanvas();
        this.game.lastCounter = -1;
        this.game.lastYear = -1;
        this.game.lastMonth = -1;
        this.game.lastTick = -1;
        this.game.lastHour = -1;
        this.game.lastMinute = -1;
        this.game.lastMoney = Integer.MIN_VALUE;
        Canvas canvas = this.game.canvas;
        canvas.setColor(Canvas.rgb(255, 0, 255));
        canvas.fillRect(0.0f, 0.0f, this.game.buttonImage.getWidth(), this.game.buttonImage.getHeight());
        // Zones 0, 4 and 6 stretch with the screen by tiling their source strip in pieces no wider
        // than the source, and a section no wider than its source gets the full source width;
        // other zones keep their fixed width. On a 320-pixel screen, zone 0 (1 pixel wide) fills
        // its 9-pixel section in nine pieces.
        for (int i = 0; i < 7; ++i) {
            int n = zoneOrder[i];
            int n2 = GameForm.sectionOffset(i);
            int n3 = GameForm.sectionOffset(i + 1) - n2;
            if (n == 0 || n == 4 || n == 6) {
                if (n3 <= zoneTable[n][1]) {
                    canvas.drawRegion(this.game.graphics.images[25], n2, 0.0f, zoneTable[n][0], 0, zoneTable[n][1], 25);
                    continue;
                }
                int n4 = 0;
                while (n3 > 0) {
                    int n5 = GameState.clamp(n3, 1, zoneTable[n][1]);
                    canvas.drawRegion(this.game.graphics.images[25], n2 + n4, 0.0f, zoneTable[n][0], 0, n5, 25);
                    n3 -= n5;
                    n4 += n5;
                }
                continue;
            }
            canvas.drawRegion(this.game.graphics.images[25], n2, 0.0f, zoneTable[n][0], 0, zoneTable[n][1], 25);
        }
    }

    /**
     * Hours 10 to 20, periods 60 to 125.
     */
    public final boolean isDaytime() {
        int n = this.periodIndex / 6;
        return n >= dayStartHour && n < nightStartHour;
    }

    /**
     * From 21:00 (period 126) to the day's end.
     */
    public final boolean isEvening() {
        return this.periodIndex / 6 >= nightStartHour;
    }

    /**
     * Periods 48 to 95, 08:00 to 15:59.
     */
    public final boolean isMorning() {
        int dayPeriod = this.periodIndex;
        return dayPeriod >= morningStart && dayPeriod < morningEnd;
    }

    /**
     * Periods 48 to 143, 08:00 to 23:59.
     */
    public final boolean isAfternoon() {
        int dayPeriod = this.periodIndex;
        return dayPeriod >= afternoonStart && dayPeriod < afternoonEnd;
    }

    /**
     * Periods 48 to 115, 08:00 to 19:19.
     */
    public final boolean isMidday() {
        int dayPeriod = this.periodIndex;
        return dayPeriod >= morningStart && dayPeriod < middayEnd;
    }

    /** The hours before the store opens (07:00 until dayStartHour), when the clerks get ready. */
    public final boolean isBeforeOpening() {
        return this.periodIndex >= 7 * 6 && this.periodIndex < dayStartHour * 6;
    }

    /**
     * True in the lit light bands, 07:00 to 18:59, as set by update.
     */
    public final boolean isActive() {
        return this.overlayAlpha == 255;
    }

    public final int getTime() {
        return this.periodIndex;
    }

    /**
     * Requests a full background redraw and a full top bar repaint on the next paint.
     */
    public final void refresh() {
        this.needsRedraw = true;
    }

    /**
     * Outside the lit bands, outside daytime and with stage flag bit 1 clear, the result is
     * lowAlpha (70). Otherwise a stage with flag bit 4 gets highAlpha (160) in the lit bands and
     * lowAlpha outside them, and any other stage gets overlayAlpha itself, 255 or midAlpha.
     */
    public final int getOverlayAlpha() {
        StageMap stageMap = GameState.getStageMaps()[this.game.getActiveSlot()];
        return this.overlayAlpha != 255 && !this.isDaytime() && !BitFlags.has(stageMap.flags, 1) ? (this.isActive() ? highAlpha : lowAlpha)
                : (BitFlags.has(stageMap.flags, 4) ? (this.isActive() ? highAlpha : lowAlpha) : this.overlayAlpha);
    }

    /**
     * True while the screen on top of the controller has type 2.
     */
    public final boolean isInGame() {
        return this.controller.current().getType() == 2;
    }

    /**
     * Text made of gameOverState, phase and subPhase.
     */
    @Override
    public final String toString() {
        return "GameForm:" + this.gameOverState + "," + this.phase + "," + this.subPhase;
    }
}
