package app.calc;

import app.data.GameState;
import app.restaurant.Farm;
import app.restaurant.RestaurantGame;
import app.shop.GameForm;
import app.shop.RestaurantScreen;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.math.Vector3;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.KeyInput;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.PointHistory;

public final class IsoCamera
{
  /** Size and bounds of the padded area, computed by the constructor. */
  public static float unitWidth;
  public static float unitHeight;
  public static float unitLeft;
  public static float unitRight;
  public static float unitTop;
  public static float unitBottom;

  /** Camera position vector. */
  public static Vector3 camera;

  /** Iso camera singleton. */
  private static IsoCamera instance;

  /** Focus point vector. */
  public static Vector3 focus;

  /** Focus point state presets. */
  public static Vector3[] focusStates;

  /** Offset vector of the current state. */
  public static Vector3 offset;

  /** Offset state presets. */
  public static Vector3[] offsetStates;

  public static int[] cursorBuffer;
  public static Vector3 aimPivot;
  public static int[] pivotBuffer;
  public static Vector3 aimPoint;

  /** Clamp the camera inside the map bounds. */
  public static boolean clampEnabled = true;

  /** Horizontal extent of the map in pixels. */
  public static int mapWidth = 600;

  /** Vertical extent of the map in pixels. */
  public static int mapHeight = 300;

  /** Bounds of the map centred on the origin. */
  public static int boundLeft;
  /**
   * Static initialisers run in textual order, so boundLeft is assigned inside this expression
   * before it is read. With mapWidth 600, boundLeft is -300 and boundRight is 300.
   */
  public static int boundRight = (boundLeft = -mapWidth / 2) + mapWidth;
  public static int boundTop;
  /**
   * The y axis grows upward here, so top is +150 and bottom is -150 for a map height of 300.
   */
  public static int boundBottom = (boundTop = mapHeight / 2) - mapHeight;

  /** Map size with a margin added on each axis. */
  public static final float paddedWidth = mapWidth + 240;
  public static final float paddedHeight = mapHeight + 200;

  /** Edges of the padded area centred on the origin. */
  public static final float paddedLeft = -paddedWidth / 2.0f;
  public static final float paddedRight = paddedLeft + paddedWidth;
  public static final float paddedTop = paddedHeight / 2.0f;
  public static final float paddedBottom = paddedTop - paddedHeight;

  /** Number of ticks the cursor stays visible after moving. */
  public static int idleTicks = 60;

  /** Centre of the viewport. */
  public static int viewCenterX = 0;
  public static int viewCenterY = 0;

  /** Viewport rectangle. */
  public static int viewportLeft = 0;
  public static int viewportTop = 0;
  public static int viewportRight = 0;
  public static int viewportBottom = 0;

  /** Square size used when drawing and hit-testing the cursor. */
  public static int cursorSize = 6;

  /** Draws the cursor square when set to 1. */
  public static int cursorMode = 0;

  public static Vector3 testCamera = new Vector3();
  public static Vector3 testFocus = new Vector3();

  /** Entities found under the cursor, nearest first. */
  private static Vector hitList = new Vector();

  /** Temporary vector used by projectWithOffset(). */
  public static Vector3 tempPoint = new Vector3();

  public static int[] sharedPoint = new int[2];
  private static int[] scratchCellA = new int[2];
  private static int[] scratchIsoVertexA = new int[2];
  private static int[] scratchCellB = new int[2];
  private static int[] screenPixel = new int[2];
  private static int[] screenResult = new int[2];

  /** Camera position state presets. */
  public Vector3[] cameraStates;

  public Vector3 altCamera;

  /** Index of the sub-cell the camera is over. */
  public int tileIndex;

  /** Idle counter decremented during free roaming. */
  public int idleCountdown;

  public int queuedAction;

  /** Number of consecutive frames the camera has been moving. */
  private int moveSteps;

  /** Camera mode: 0 free roaming, 1 following the current target. */
  public int mode;

  /** Entity under the cursor or being followed. */
  public Creature currentTarget;

  /** Metric under the cursor when no entity is. */
  public Combatant hoverItem;

  /** Delta applied to the camera this frame. */
  public Vector3 moveDelta;

  public Vector3 moveReset;

  private final int[] bobOffsets = { 0, 5, 0, -5 };

  /** Grid cell the camera is over. */
  public int[] tileCell = new int[2];

  /** Sub-cell position within the current grid cell. */
  public int[] tileOffset = new int[2];

  public int gridPitch = 12;

  public Vector3 workPointX = new Vector3();
  public Vector3 workPointY = new Vector3();
  public Vector3 workPointZ = new Vector3();

  /** Whether the camera path marker is drawn. */
  public boolean autoFollow = true;

  /** Screen point reused to avoid allocation each frame. */
  int[] entityScreen = new int[2];

  int[] screenPoint = new int[2];

  private Vector3 spare = new Vector3();

  public GameState game = GameState.getInstance();
  public KeyInput input = KeyInput.getInstance();

  /** Private constructor - use getInstance() to obtain an object reference. */
  private IsoCamera()
  {
    // initStates() runs first because it creates the vectors that the rest of the class reads
    // through the static fields.
    initStates();

    // Scale the padded pixel size into world units, where the full map spans 20000 units on each
    // axis. With the defaults, paddedWidth is 840, so unitWidth = 840 * 20000 / 600 = 28000.
    unitWidth = paddedWidth * 20000.0f / mapWidth;
    unitHeight = paddedHeight * 20000.0f / mapHeight;
    unitLeft = -unitWidth / 2.0f;
    unitRight = unitLeft + unitWidth;
    unitTop = unitHeight / 2.0f;
    unitBottom = unitTop - unitHeight;
  }

  /** Return the singleton instance, creating it on first use. */
  public static IsoCamera getInstance()
  {
    if (instance == null)
    {
      instance = new IsoCamera();
    }
    return instance;
  }

  /**
   * Convert a grid cell and sub-cell into a world position.
   */
  public static void gridToWorld(int mapIndex, int gridX, int gridY,
      int subCell, Vector3 vCenter)
  {
    gridToScreen(mapIndex, gridX, gridY, subCell, scratchIsoVertexA);
    screenToWorld(scratchIsoVertexA, vCenter);
  }

  /**
   * Convert a grid cell and sub-cell into a screen point.
   */
  public static void gridToScreen(int mapIndex, int gridX, int gridY, int col,
      int[] point)
  {
    StageMap gridMap = GameState.getInstance().getStageMaps()[mapIndex];

    // Corner of the cell in screen space.
    point[0] = gridX * 30 - gridY * 30;
    // Cells are 60x30 diamonds, so each index step moves 30 px horizontally and 15 px vertically.
    // The row term shifts the whole grid so that cell (0,0) sits at the top. For example, maxY 10
    // with cell (1,2) gives x = -30 and y = 150 - 45 = 105.
    point[1] = gridMap.rowCount * 15 * 2 / 2 + (-gridX * 15 - gridY * 15);

    // Offset of the sub-cell within the cell.
    int offsetX = col % GraphNode.CELL_SIZE;
    int offsetY = col / GraphNode.CELL_SIZE;

    point[0] += offsetX * 30 / GraphNode.CELL_SIZE - offsetY * 30
        / GraphNode.CELL_SIZE;
    int cornerY = point[1];
    // The +15 moves the point from the cell's top corner down to its vertical middle.
    point[1] = -offsetX * 15 / GraphNode.CELL_SIZE - offsetY * 15
        / GraphNode.CELL_SIZE + 15 + cornerY;
  }

  /**
   * Convert a grid cell into the screen point of its corner.
   */
  public static void gridToScreenFlat(int mapIndex, int gridX, int gridY, int[] point)
  {
    StageMap gridMap = GameState.getInstance().getStageMaps()[mapIndex];

    point[0] = gridX * 30 - gridY * 30;
    point[1] = gridMap.rowCount * 15 * 2 / 2 + (-gridX * 15 - gridY * 15);
  }

  /**
   * Convert a screen point back into grid coordinates.
   */
  public static void screenToGrid(int mapIndex, int[] ptSrc, int[] ptDest)
  {
    StageMap gridMap = GameState.getInstance().getStageMaps()[mapIndex];

    float srcX = ptSrc[0];
    float srcY = ptSrc[1];
    // This is the inverse of gridToScreen (rowCount on both axes). Casting to int truncates toward
    // zero, so points just outside the grid map to cell 0 rather than -1.
    float gridX = srcX / 60.0f - srcY / 30.0f + gridMap.rowCount / 2.0f;
    float gridY = gridMap.rowCount / 2.0f + (-srcX / 60.0f - srcY / 30.0f);

    ptDest[0] = (int) gridX;
    ptDest[1] = (int) gridY;
  }

  /**
   * Project a world position into a screen point.
   */
  public static void worldToScreen(Vector3 vSrc, int[] ptDest)
  {
    // This is an isometric projection of world x and z, each running from -10000 to 10000, onto a
    // mapWidth by mapHeight diamond. World y is ignored. projectWithOffset repeats this formula,
    // so both must be changed together.
    float screenX = (vSrc.x + 10000.0f) * mapWidth / 20000.0f / 2.0f
        + (vSrc.z - 10000.0f) * -mapWidth / -20000.0f / 2.0f;
    float screenY = (vSrc.z + 10000.0f) * mapHeight / 20000.0f / 2.0f
        + (vSrc.x + 10000.0f) * -mapHeight / 20000.0f / 2.0f;

    ptDest[0] = (int) screenX;
    ptDest[1] = (int) screenY;
  }

  /**
   * Convert a screen point into a world position on the ground plane.
   */
  public static void screenToWorld(int[] ptSrc, Vector3 vDest)
  {
    float pixelX = ptSrc[0];
    float pixelY = ptSrc[1];

    // Map the screen bounds onto the world range of each axis.
    float valueX = MathUtil.interpolateClamped(pixelX - pixelY * 30.0f / 15.0f,
        boundLeft, boundRight, -10000.0f, 10000.0f, false);
    float valueZ = MathUtil.interpolateClamped(pixelY + pixelX * 15.0f / 30.0f,
        boundTop, boundBottom, 10000.0f, -10000.0f, false);

    vDest.x = valueX;
    vDest.y = 0.0f;
    vDest.z = valueZ;
  }

  /**
   * Translate a screen point relative to the focus into viewport pixels.
   */
  public static void pixelToViewport(int[] ptSrc, int[] ptDest)
  {
    ptDest[0] = ptSrc[0] + viewCenterX - (int) focus.x;
    ptDest[1] = ptSrc[1] + viewCenterY - (int) focus.y;
    // The vertical axis is flipped, so larger screen y values go up in world space and down in
    // viewport pixels.
    ptDest[1] = viewportTop + viewportBottom - ptDest[1];
  }

  /**
   * Check whether a rectangle around a point touches the visible area.
   */
  public static boolean isInViewport(int x, int y, int w, int h)
  {
    if (x + w >= GameForm.originX && x - w <= GameForm.originX + GameForm.viewWidth
        && y + h >= GameForm.topBarHeight
        && y - h <= GameForm.topBarHeight + GameForm.viewHeight)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Set the viewport rectangle and its centre.
   */
  public static void setViewport(int x, int y, int w, int h)
  {
    // This centre is only the true midpoint when x and y are 0, or when w and h are the right and
    // bottom edges rather than sizes. w and h are stored as right and bottom.
    viewCenterX = (x + w) / 2;
    viewCenterY = (y + h) / 2;

    viewportLeft = x;
    viewportTop = y;
    viewportRight = w;
    viewportBottom = h;
  }

  /**
   * Project a world position directly into viewport pixels.
   */
  public static void projectWithOffset(Vector3 vSrc, int[] ptDest)
  {
    // This overwrites the shared static tempPoint, so the method is not reentrant across threads.
    final Vector3 projectedPoint = tempPoint;

    float tmpX = (vSrc.x + 10000.0f) * mapWidth / 20000.0f / 2.0f
        + (vSrc.z - 10000.0f) * -mapWidth / -20000.0f / 2.0f;
    float tmpY = (vSrc.z + 10000.0f) * mapHeight / 20000.0f / 2.0f
        + (vSrc.x + 10000.0f) * -mapHeight / 20000.0f / 2.0f;

    projectedPoint.x = tmpX;
    projectedPoint.y = tmpY;

    // Move to new location...
    tmpX = (int) projectedPoint.x + viewCenterX - (int) focus.x;
    tmpY = (int) projectedPoint.y + viewCenterY - (int) focus.y;
    tmpY = viewportTop + viewportBottom - tmpY;

    // Return result.
    projectedPoint.x = tmpX;
    projectedPoint.y = tmpY;

    ptDest[0] = (int) projectedPoint.x;
    ptDest[1] = (int) projectedPoint.y;
  }

  /**
   * Work out the grid cell and sub-cell under the camera.
   */
  private void updateTileIndex(int mapIndex)
  {
    StageMap gridMap = GameState.getStageMaps()[mapIndex];

    float cameraX, cameraY, cellX, cellY;

    // Offset camera y coordinate by lowering to midpoint of map square.
    // This is so it falls into the correct square.
    cameraX = camera.x;
    // Dropping by 15 px, half a cell's height, moves the point to the middle of the diamond so
    // that it resolves to the cell underneath.
    cameraY = camera.y - 15.0f;

    // Height correction depending on the current zoom level.
    cameraY = MathUtil.interpolateClamped(game.viewport.zoomLevel, 100, 200, 0, -9,
        true) + cameraY;

    // Equivalent to a screenToGrid() call, keeping the fraction.
    cellX = cameraX / 60.0f - cameraY / 30.0f + gridMap.rowCount / 2.0f;
    cellY = -cameraX / 60.0f - cameraY / 30.0f + gridMap.rowCount / 2.0f;

    tileCell[0] = (int) cellX;
    tileCell[1] = (int) cellY;

    // Sub-cell position from the fractional part.
    tileOffset[0] = (int) ((cellX - tileCell[0]) / (1.0f / GraphNode.CELL_SIZE));
    tileOffset[1] = (int) ((cellY - tileCell[1]) / (1.0f / GraphNode.CELL_SIZE));

    // Clamp offsets to zero if they are out of range.
    if (tileOffset[0] < 0 || tileOffset[0] >= GraphNode.CELL_SIZE)
    {
      tileOffset[0] = 0;
    }

    if (tileOffset[1] < 0 || tileOffset[1] >= GraphNode.CELL_SIZE)
    {
      tileOffset[1] = 0;
    }

    tileIndex = tileOffset[0] + (tileOffset[1] * GraphNode.CELL_SIZE);
  }

  /**
   * Translate a screen-space vector relative to the focus into viewport pixels.
   */
  private static void worldToViewport(Vector3 vSrc, int[] ptDest)
  {
    int tmpX = (int) vSrc.x + viewCenterX - (int) focus.x;
    int tmpY = (int) vSrc.y + viewCenterY - (int) focus.y;
    tmpY = viewportTop + viewportBottom - tmpY;

    ptDest[0] = tmpX;
    ptDest[1] = tmpY;
  }

  /** Switch to the given state preset. */
  public final void selectState(int iTile)
  {
    // focus, camera and offset then alias the preset vectors, so any later edits change the stored
    // preset itself.
    focus = focusStates[iTile];
    camera = cameraStates[iTile];
    offset = offsetStates[iTile];
  }

  /** Read the camera state from a stream. */
  public final void load(InputStream inStream) throws IOException
  {
    // The read order must match save(): the slot, then focus, camera and offset.
    game.setActiveSlot(DataIo.readInt(inStream));

    focus = DataIo.readVector(inStream);
    camera = DataIo.readVector(inStream);
    offset = DataIo.readVector(inStream);
  }

  /** Write the camera state to a stream. */
  public final void save(OutputStream outStream) throws IOException
  {
    DataIo.writeInt(outStream, game.getActiveSlot());

    DataIo.writeVector(outStream, focus);
    DataIo.writeVector(outStream, camera);
    DataIo.writeVector(outStream, offset);
  }

  /** Draw the bar above the current target. */
  public final void drawHealthBar(Canvas g)
  {
    // Nothing is drawn once the idle countdown reaches 0 or the viewport is inactive.
    if (idleCountdown == 0 || game.viewport.isActive() == false)
    {
      return;
    }

    // Get camera viewport pixel offsets.
    worldToViewport(camera, screenPoint);

    if ((mode == 0 || mode == 1) && currentTarget != null)
    {
      pixelToViewport(currentTarget.screenPos, screenPoint);

      if (currentTarget.side == 1)
      {
        Farm targetCook = game.cooks[currentTarget.formation];

        // Draw outline box.
        int iBarWidth = (targetCook.level * 3) + 1;
        g.drawRegion(game.boardScreen.images[50],
            screenPoint[0] - (iBarWidth / 2),
            screenPoint[1] - RestaurantGame.headOffset, 0, 0, iBarWidth, 5);

        // Draw the fill inside the outline, sized by experience.
        int iFillWidth = (targetCook.experience / 10000);
        g.drawRegion(game.boardScreen.images[50],
            screenPoint[0] - (iBarWidth / 2) + 1,
            screenPoint[1] - RestaurantGame.headOffset + 1, 1, 5, iFillWidth * 3, 3);
      }
    }
  }

  /**
   * Create all camera states and reset the current ones.
   */
  public final void initStates()
  {
    focusStates = new Vector3[3];
    cameraStates = new Vector3[3];
    offsetStates = new Vector3[3];

    for (int iNdx = 0; iNdx < 3; iNdx++)
    {
      focusStates[iNdx] = new Vector3();
      cameraStates[iNdx] = new Vector3();
      offsetStates[iNdx] = new Vector3();
    }

    // Create current state holders.
    focus = focusStates[0];
    camera = cameraStates[0];
    offset = offsetStates[0];

    moveDelta = new Vector3();
    moveReset = new Vector3();
    altCamera = new Vector3();

    cursorBuffer = new int[2];
    aimPivot = new Vector3();
    pivotBuffer = new int[2];
    aimPoint = new Vector3();

    focus.set(0, 0, 0);
    camera.set(0, 0, 0);

    idleCountdown = idleTicks;

    mode = 0;
    currentTarget = null;

    hoverItem = null;
  }

  /**
   * Set the camera mode.
   * 
   * @param newMode New mode. */
  public final void setMode(int newMode)
  {
    mode = newMode;
  }

  /** Draw the camera cursor and the target marker. */
  public final void drawCursor(Canvas g)
  {
    if (idleCountdown == 0 || game.viewport.isActive() == false)
    {
      return;
    }

    // Get camera viewport pixel offsets.
    worldToViewport(camera, screenPoint);

    if (cursorMode == 1)
    {
      g.setColor(Canvas.rgb(255, 255, 0));

      g.fillRect(screenPoint[0] - (cursorSize / 2), screenPoint[1]
          - (cursorSize / 2), cursorSize, cursorSize);
    }

    if (mode == 0)
    {
      if (currentTarget != null)
      {
        pixelToViewport(currentTarget.screenPos, screenPoint);
        g.drawImage(game.boardScreen.images[56], screenPoint[0] - 4,
            screenPoint[1] - 39);
      }
    }
    else if (mode == 1)
    {
      if (currentTarget != null)
      {
        pixelToViewport(currentTarget.screenPos, screenPoint);
        g.drawImage(game.boardScreen.images[56], screenPoint[0] - 4,
            screenPoint[1] - 39);
      }
    }
  }

  /**
   * Move the camera from input and handle selection.
   */
  public final void update()
  {
    if (mode == 0)
    {
      moveReset.set(0, 0, 0);
      moveDelta.set(0, 0, 0);

      // Speed grows the longer the camera keeps moving.
      int kTileAdvance;
      int sMaxSpeed;
      if (moveSteps <= 3)
      {
        kTileAdvance = 3;
        sMaxSpeed = 4;
      }
      else if (moveSteps <= 20)
      {
        kTileAdvance = 6;
        sMaxSpeed = 8;
      }
      else
      {
        kTileAdvance = 12;
        sMaxSpeed = 10;
      }

      // Check movement keys.
      boolean keyUp = input.isDown(UiManager.KEY_UP);
      boolean keyDown = input.isDown(UiManager.KEY_DOWN);
      boolean keyLeft = input.isDown(UiManager.KEY_LEFT);
      boolean keyRight = input.isDown(UiManager.KEY_RIGHT);

      int tmpX;
      int tmpY;
      if (keyRight && keyUp)
      {
        tmpX = sMaxSpeed;
        tmpY = sMaxSpeed / 2;
      }
      else if (keyRight && keyDown)
      {
        tmpX = sMaxSpeed;
        tmpY = -sMaxSpeed / 2;
      }
      else if (keyLeft && keyUp)
      {
        tmpX = -sMaxSpeed;
        tmpY = sMaxSpeed / 2;
      }
      else if (keyLeft && keyDown)
      {
        tmpX = -sMaxSpeed;
        tmpY = -sMaxSpeed / 2;
      }
      else if (keyUp)
      {
        tmpX = 0;
        tmpY = kTileAdvance;
      }
      else if (keyDown)
      {
        tmpX = 0;
        tmpY = -kTileAdvance;
      }
      else if (keyRight)
      {
        tmpX = kTileAdvance;
        tmpY = 0;
      }
      else if (keyLeft)
      {
        tmpX = -kTileAdvance;
        tmpY = 0;
      }
      else
      {
        tmpX = 0;
        tmpY = 0;
      }

      moveDelta.set(tmpX, tmpY, 0);
      camera.add(moveDelta);

      if (tmpX == 0 && tmpY == 0)
      {
        // We're not currently moving with the dpad.
        moveSteps = 0;

        // These are touch-drag fields of the viewport, and they are modified in place.
        Vector3 slideMomentum = game.viewport.camPosition;
        Vector3 slideMomentumBias = game.viewport.camTarget;
        PointHistory touch = game.viewport.touchHistory;
        boolean tmpTarget = game.viewport.gestureActive;
        boolean tmpSource = game.viewport.gestureCancelled;

        if (slideMomentum.x != 0 || slideMomentum.z != 0)
        {
          // Move map using touch velocity, then let the velocity decay.
          slideMomentumBias.add(slideMomentum);
          // Velocity decays by a factor of 1.75 each frame. Below 0.5 it is snapped to 0 so the
          // slide ends.
          slideMomentum.set(slideMomentum.x / 1.75f, slideMomentum.y / 1.75f,
              slideMomentum.z / 1.75f);

          if (Math.abs(slideMomentum.x) < 0.5f)
          {
            slideMomentum.x = 0;
          }

          if (Math.abs(slideMomentum.z) < 0.5f)
          {
            slideMomentum.z = 0;
          }

          // Move the whole-pixel part to the camera, leaving the fraction
          // inside the offset vector for the next run.
          tmpY = (int) slideMomentumBias.x;
          tmpX = (int) slideMomentumBias.z;
          slideMomentumBias.add(-tmpY, 0, -tmpX);

          camera.add(tmpY, -tmpX, 0);
          moveSteps++;

          // Focus follows the camera.
          focus.set(camera);

          // Once the slide stops, the projection countdown is restarted. While sliding in drag
          // mode 0, it is held at 0.
          if (slideMomentum.x == 0 && slideMomentum.z == 0)
          {
            idleCountdown = idleTicks;
          }
          else
          {
            if (game.viewport.dragAxis == 0)
            {
              idleCountdown = 0;
            }
          }
        }
      }
      else
      {
        moveSteps++;
        autoFollow = true;

        // Reset counter so the cursor will be drawn.
        idleCountdown = idleTicks;

        // Sync focus.
        focus.set(camera);
      }

      // Prevent camera from landing on areas beyond the bounds.
      clampCamera();

      // Keep cell up to date in case it is quickly needed.
      updateTileIndex(game.getActiveSlot());

      if (idleCountdown > 0)
      {
        idleCountdown--;
      }

      Vector activeSeated = game.seatManager.getCreatures(game.getActiveSlot());
      Vector activeWaiting = game.seatManager.getWaiting(game.getActiveSlot());

      // Drop the target if it is no longer in either list.
      if (currentTarget != null)
      {
        if (activeSeated.indexOf(currentTarget) == -1
            && activeWaiting.indexOf(currentTarget) == -1)
        {
          currentTarget = null;
          mode = 0;
        }
      }

      // Reset the target while a movement key is held.
      if (input.isDown(UiManager.KEY_UP)
          || input.isDown(UiManager.KEY_DOWN)
          || input.isDown(UiManager.KEY_LEFT)
          || input.isDown(UiManager.KEY_RIGHT))
      {
        currentTarget = null;
        mode = 0;
      }

      // This replaces currentTarget with whatever is under the cursor now, so the follow checks
      // above only matter for this frame's input.
      findEntitiesUnderCursor();

      if (currentTarget != null)
      {
        if (input.isPressed(UiManager.KEY_SELECT))
        {
          if (currentTarget.side == 0)
          {
            RestaurantScreen screen = new RestaurantScreen(24);
            // extraId is the target's index in the seated list. It is -1 if the target is only in
            // the waiting list.
            screen.extraId = activeSeated.indexOf(currentTarget);
            screen.cursor3 = currentTarget.side;
            GameState.pushScreen(screen);
          }
          else
          {
            RestaurantScreen screen = new RestaurantScreen(27);
            screen.selectedIndex = currentTarget.formation;
            GameState.pushScreen(screen);
          }
        }
      }
      else
      {
        StageMap activeFloor = GameState.getStageMaps()[game.getActiveSlot()];
        int itemSelection = activeFloor.findTargetCell();

        // Selecting a metric needs the press, a tier check and a hit. Kind 11 is never opened.
        // Whether the cell has equipment chooses between screen 47 and screen 48.
        if (input.isPressed(UiManager.KEY_SELECT)
            && activeFloor.isValidCell(tileCell) && itemSelection != -1)
        {
          Combatant item = activeFloor.cells[itemSelection];

          if (item.state != 11)
          {
            if (item.equipment == null)
            {
              game.viewport.selectedSlot = itemSelection;

              RestaurantScreen screen = new RestaurantScreen(48);
              screen.slotIndex = itemSelection;
              GameState.pushScreen(screen);
            }
            else
            {
              game.viewport.selectedSlot = itemSelection;

              RestaurantScreen screen = new RestaurantScreen(47);
              screen.slotIndex = itemSelection;
              GameState.pushScreen(screen);
            }
          }
        }
      }
    }
    else if (mode == 1)
    {
      if (currentTarget != null)
      {
        // A target in state 1 is not followed, and the camera stays where it is.
        if (currentTarget.side != 1)
        {
          // Snap camera to the followed entity.
          focus.x = currentTarget.screenPos[0];
          focus.y = currentTarget.screenPos[1];
          camera.x = focus.x;
          camera.y = focus.y;

          // Prevent camera from landing on areas beyond the bounds.
          clampCamera();

          // Keep cell up to date in case it is quickly needed.
          updateTileIndex(game.getActiveSlot());

          if (idleCountdown > 0)
          {
            idleCountdown--;
          }
        }
      }

      // Reset the target while a movement key is held.
      if (input.isDown(UiManager.KEY_UP)
          || input.isDown(UiManager.KEY_DOWN)
          || input.isDown(UiManager.KEY_LEFT)
          || input.isDown(UiManager.KEY_RIGHT))
      {
        currentTarget = null;
        mode = 0;
      }

      Vector activeSeated = game.seatManager.getCreatures(game.getActiveSlot());
      Vector activeWaiting = game.seatManager.getWaiting(game.getActiveSlot());

      // Drop the target if it is no longer in either list.
      if (currentTarget != null)
      {
        if (activeSeated.indexOf(currentTarget) == -1
            && activeWaiting.indexOf(currentTarget) == -1)
        {
          currentTarget = null;
          mode = 0;
        }
      }

      if (currentTarget != null)
      {
        if (input.isPressed(UiManager.KEY_SELECT))
        {
          if (currentTarget.side == 0)
          {
            RestaurantScreen screen = new RestaurantScreen(24);
            // Unlike mode 0, the index is looked up in the target's own slot rather than the
            // active slot.
            screen.extraId = game.seatManager.getCreatures(
                currentTarget.groupIndex).indexOf(currentTarget);
            screen.cursor3 = currentTarget.side;
            GameState.pushScreen(screen);
          }
          else
          {
            RestaurantScreen screen = new RestaurantScreen(27);
            screen.selectedIndex = currentTarget.formation;
            GameState.pushScreen(screen);
          }
        }
      }
    }
    else
    {
      int currentMode = mode;
    }
  }

  /**
   * Draw the marker between focus and camera.
   */
  public final void drawCameraPath(Canvas g)
  {
    if (autoFollow == false || idleCountdown == 0
        || game.viewport.isActive() == false)
    {
      return;
    }

    UiManager.getInstance();

    // Zoom in percent.
    int sZoom = game.viewport.zoomLevel;

    // The marker is placed between focus and camera, scaled by the zoom percentage. At 100% it
    // sits on the camera; at 50% it sits halfway.
    screenPixel[0] = (int) (focus.x + ((camera.x - focus.x) * sZoom / 100.0f));
    screenPixel[1] = (int) (focus.y + ((camera.y - focus.y) * sZoom / 100.0f));

    // Transform to viewport.
    pixelToViewport(screenPixel, screenResult);

    g.drawImage(game.boardScreen.images[31], screenResult[0], screenResult[1]);
  }

  /**
   * Keep the focus inside the map and the camera within the screen around
   * the focus.
   */
  public final void clampCamera()
  {
    StageMap tmpClustered = GameState.getStageMaps()[game.getActiveSlot()];

    if (clampEnabled == true)
    {
      // The focus is kept 120 px inside each edge of the army's area. y runs downward from originY
      // to originY - spanY.
      if (focus.x < tmpClustered.extentA + 120)
      {
        focus.x = tmpClustered.extentA + 120;
      }

      if (focus.x > tmpClustered.extentA + tmpClustered.extentC - 120)
      {
        focus.x = tmpClustered.extentA + tmpClustered.extentC - 120;
      }

      if (focus.y < (tmpClustered.extentB - tmpClustered.extentD) + 120)
      {
        focus.y = (tmpClustered.extentB - tmpClustered.extentD) + 120;
      }

      if (focus.y > tmpClustered.extentB - 120)
      {
        focus.y = tmpClustered.extentB - 120;
      }

      UiManager renderer = UiManager.getInstance();

      // Half the screen size in map units at the current zoom.
      final int halfWidth = (renderer.getWidth() / 2) * 100
          / game.viewport.zoomLevel;
      final int halfHeight = (renderer.getHeight() / 2) * 100
          / game.viewport.zoomLevel;

      if (camera.x < focus.x - halfWidth)
      {
        camera.x = focus.x - halfWidth;
      }

      if (camera.x > focus.x + halfWidth)
      {
        camera.x = halfWidth + focus.x;
      }

      if (camera.y < focus.y - halfHeight)
      {
        camera.y = focus.y - halfHeight;
      }

      // The top limit is reduced by the height of the top bar so that the camera stays below it.
      if (camera.y > focus.y + (halfHeight - GameForm.topBarHeight))
      {
        camera.y = halfHeight - GameForm.topBarHeight + focus.y;
      }
    }
  }

  /**
   * Find the nearest entity under the camera cursor, or else the metric under
   * it.
   */
  public final void findEntitiesUnderCursor()
  {
    // These two results are discarded. The same lists are fetched again below.
    game.seatManager.getCreatures(game.getActiveSlot());
    game.seatManager.getWaiting(game.getActiveSlot());

    hoverItem = null;

    // hitList is static and reused, so it is emptied before each search.
    if (hitList.size() > 0)
    {
      hitList.removeAllElements();
    }

    // Both seated and waiting units are checked.
    Vector activeSeated = game.seatManager.getCreatures(game.getActiveSlot());
    Vector activeWaiting = game.seatManager.getWaiting(game.getActiveSlot());

    Creature currentChild;
    int cameraX = (int) camera.x, cameraY = (int) camera.y;

    for (int iChildNdx = 0; iChildNdx < activeSeated.size(); iChildNdx++)
    {
      currentChild = (Creature) activeSeated.elementAt(iChildNdx);

      // Position corrected for the anchor of the current frame.
      entityScreen[0] = currentChild.screenPos[0]
          + Creature.baseOffsets[currentChild.getFrame()][0];
      entityScreen[1] = currentChild.screenPos[1]
          + Creature.baseOffsets[currentChild.getFrame()][1];

      // The hit box is 28x36, placed relative to the anchored position. It is tested against the
      // cursor square centred on the camera.
      if (MathUtil.overlaps(entityScreen[0] - 6 - 8,
          entityScreen[1] + 14 + 11 + 7, 28, 36,
          (int) camera.x - cursorSize / 2, (int) camera.y + cursorSize / 2,
          cursorSize, cursorSize, true))
      {
        final int tmpX = entityScreen[0];
        final int tmpY = entityScreen[1] + 14;

        // The distance is measured to a point 14 px off the anchor and stored on the entity so it
        // can be used for sorting.
        currentChild.hitDistance = (float) Math.sqrt((cameraX - tmpX)
            * (cameraX - tmpX) + (cameraY - tmpY) * (cameraY - tmpY));

        hitList.addElement(currentChild);
      }
    }

    for (int iChildNdx = 0; iChildNdx < activeWaiting.size(); iChildNdx++)
    {
      currentChild = (Creature) activeWaiting.elementAt(iChildNdx);

      // Position corrected for the anchor of the current frame.
      entityScreen[0] = currentChild.screenPos[0]
          + Creature.baseOffsets[currentChild.getFrame()][0];
      entityScreen[1] = currentChild.screenPos[1]
          + Creature.baseOffsets[currentChild.getFrame()][1];

      if (MathUtil.overlaps(entityScreen[0] - 6 - 8,
          entityScreen[1] + 14 + 11 + 7, 28, 36,
          (int) camera.x - cursorSize / 2, (int) camera.y + cursorSize / 2,
          cursorSize, cursorSize, true))
      {
        final int tmpX = entityScreen[0];
        final int tmpY = entityScreen[1] + 14;

        currentChild.hitDistance = (float) Math.sqrt((cameraX - tmpX)
            * (cameraX - tmpX) + (cameraY - tmpY) * (cameraY - tmpY));

        hitList.addElement(currentChild);
      }
    }

    // Sort hits by distance, nearest first.
    for (int i = 0; i < hitList.size() - 1; i++)
    {
      for (int j = hitList.size() - 1; j > i; j--)
      {
        Creature current = (Creature) hitList.elementAt(i);
        Creature other = (Creature) hitList.elementAt(j);

        if (other.hitDistance < current.hitDistance)
        {
          hitList.setElementAt(other, i);
          hitList.setElementAt(current, j);
        }
      }
    }

    currentTarget = hitList.size() > 0 ? (Creature) hitList.elementAt(0)
        : null;

    if (currentTarget == null)
    {
      StageMap activeFloor = GameState.getStageMaps()[game.getActiveSlot()];

      // Metric underneath the cursor.
      int itemSelection = activeFloor.findTargetCell();

      if (itemSelection != -1)
      {
        // The metric highlight is only set while the path marker is shown and the projection
        // countdown is running. It is never cleared here.
        if (autoFollow && idleCountdown != 0)
        {
          activeFloor.cells[itemSelection].playedFlag = true;
        }

        hoverItem = activeFloor.cells[itemSelection];
      }
    }
  }
}
