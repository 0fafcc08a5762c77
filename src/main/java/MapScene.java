/*
 * Keeps the board view's shared static state and draws the board, its animations, the HUD, score
 * panels and message popups. initialize runs once to create the queues; attachLevel then binds a
 * player and a map, and computeLayout turns grid coordinates into the pixel origins that every
 * draw call uses. Game logic sends packed ints to dispatchEvent, which queues short-lived int[9]
 * animation records in events. Those records are indexed per cell through slotIndex, so a cell
 * with a running animation is drawn by drawEvents instead of drawCells. Each frame, update
 * advances the tick, eases the ring, cursor and marker, and expires animations and messages; the
 * draw methods then read that state, with drawWorld run before drawPlayerLabel.
 */
import java.util.Vector;

/** In-game board view and sprite-sheet renderer for the cards, the HUD, panels and message overlays. */
public final class MapScene {
    /**
     * Five-character buffer that MathUtil.writeDigits fills with a score. Its length also sets the
     * width reserved for score digits in drawPlayerInfo.
     */
    private static final char[] digitBuf;
    /**
     * Reused by MathUtil.formatNumber, which returns the buffer to keep. Each result is copied
     * into a String before the next call overwrites it.
     */
    private static char[] valueBuf;
    private static Player player;
    private static LevelMap map;
    /**
     * Pending messages as Object[4] records: wrapped lines, type, font, and an optional cue
     * Integer that stays null when absent.
     */
    public static Vector messageQueue;
    private static String[] messageLines;
    private static int messageType;
    /**
     * Tick at which the active message started. 0 means no message is showing, which drawMessage
     * and drawStatusIcons both check.
     */
    public static int messageStartTime;
    private static int messageExpireTime;
    private static int messageMaxWidth;
    private static int messageHeight;
    /**
     * Set by update each frame and used as the clock by every queue and draw method.
     */
    private static int currentTick;
    /**
     * One entry per map cell: 0x1000 | slot while that cell has a live event in events, 0
     * otherwise. The slot number must fit in the low 12 bits.
     */
    private static short[] slotIndex;
    /**
     * Animation records, int[9] each: [0] kind, [1] start tick, [2] duration (0 means update never
     * expires it), [3] claimed cell or -1, [4] to [7] kind-specific data, [8] variant. Removed
     * records become null and their slots are reused, so the indices held in slotIndex stay valid.
     */
    private static Vector events;
    /**
     * Scratch point: interpolate writes x and y into it, and drawDeal uses all three entries as
     * input and output of Effects.displace.
     */
    private static int[] interpPos;
    private static int[] startPos;
    private static int[] deltaPos;
    /**
     * Ring position in pixels multiplied by 8192. focusCell holds the plain pixel target it glides
     * toward.
     */
    private static int[] scrollPos;
    private static int[] focusCell;
    /**
     * Cursor position multiplied by 8192, eased each update toward the plain pixel target in
     * cursorTarget.
     */
    private static int[] cursorPos;
    private static int[] cursorTarget;
    public static boolean selectionPending;
    /**
     * Vertical pixel offset added to the marker, moved toward -21 while selectionPending is set
     * and back toward 0 otherwise.
     */
    private static int markerLift;
    /**
     * Tick before which isBusy reports true, set by 0x1000000 events.
     */
    private static int busyUntil;
    public static boolean compactLayout;
    private static int pulseFrame;
    /**
     * -1 while the ring is gliding after a non-immediate recenter; otherwise it accumulates update
     * deltas, and once it passes 3000, pulseFrame starts to cycle.
     */
    private static int idleTimer;
    /**
     * While positive, the ring shakes sideways instead of pulsing. update counts it down by delta.
     */
    public static int flashTimer;
    /**
     * From Renderer.computeSpacing: entry 0 is the x of column 0 and entry 2 the pitch between
     * columns. rowLayout holds the same for rows.
     */
    private static int[] columnLayout;
    private static int[] rowLayout;
    private static int[] resultWidths;
    private static int[] resultColumns;
    private static int[] resultHeights;
    private static int[] resultRows;
    /**
     * Public copy of the last row position computed by drawIntroPanel.
     */
    public static int panelBottom;
    /**
     * Ring and badge coordinates are folded modulo these sizes, which are 24 px larger than the
     * screen.
     */
    private static int wrapWidth;
    private static int wrapHeight;
    private static int statusIconX;
    private static int statusY;
    private static int sidePanelX;
    private static int popupWrapWidth;
    private static int bottomY;
    private static int hudX;
    private static int hudY;
    /**
     * Cell under the player label, written by drawEvents while a kind 6 event runs.
     */
    public static int selectedCell;
    private static int labelPlayerId;
    private static int labelOffsetY;
    /**
     * Set when a message starts at tick 0, whose start time would read as no message.
     * startNextMessage restamps it once the tick is nonzero.
     */
    public static boolean pendingMessageStart;

    static {
        // Starting at 1 keeps a message started before the first update from getting a start time
        // of 0, the value that means none.
        currentTick = 1;
        interpPos = new int[3];
        startPos = new int[2];
        deltaPos = new int[2];
        scrollPos = new int[2];
        focusCell = new int[2];
        cursorPos = new int[2];
        cursorTarget = new int[2];
        columnLayout = new int[2];
        rowLayout = new int[2];
        digitBuf = new char[5];
        MapScene.pendingMessageStart = false;
    }
    
    /**
     * Must run before attachLevel, which clears the events vector created here. hudX sits 49 px
     * left of screen centre, and hudY 10 px above the middle of the header.
     */
    public static void initialize() {
        MapScene.messageQueue = new Vector();
        MapScene.messageStartTime = 0;
        MapScene.hudX = (Screen.width >> 1) - 49;
        MapScene.hudY = (GameConfig.headerHeight >> 1) - 10;
        Effects.init(14, 6, 5);
        MapScene.events = new Vector();
    }
    
    /**
     * Sets the player and map that every layout and draw step reads, sizes slotIndex to one entry
     * per cell, drops old events, then lays out the grid. Queued messages are left as they are.
     */
    public static void attachLevel(final Player player, final LevelMap map) {
        MapScene.player = player;
        MapScene.map = map;
        MapScene.slotIndex = new short[map.columns * map.rows];
        MapScene.events.removeAllElements();
        // -1 means no player label is shown.
        MapScene.selectedCell = -1;
        computeLayout();
    }
    
    /**
     * Needs both map and player, because recenter reads the player's cell.
     */
    public static void computeLayout() {
        if (map == null) return;
        
        // A 5% margin on each side; a screen width of 240 gives 12 px.
        final int margin = Screen.width * 5 / 100;
        final int top = 6 + GameConfig.headerHeight;
        final int bottom = GameConfig.footerHeight;
        final int gridWidth = GameConfig.width - (margin << 1);
        MapScene.columnLayout = Renderer.computeSpacing(map.columns, 26, gridWidth, 13);
        MapScene.rowLayout = Renderer.computeSpacing(map.rows, 27, Screen.height - top - bottom, 13);
        // computeSpacing positions are relative, so the origin is shifted right by half the
        // leftover width to centre the grid and down by top to clear the header.
        MapScene.columnLayout[0] += GameConfig.width - gridWidth >> 1;
        MapScene.rowLayout[0] += top;
        MapScene.wrapWidth = Screen.width + 24;
        MapScene.wrapHeight = Screen.height + 24;
        MapScene.statusY = Screen.height - 30;
        MapScene.statusIconX = 30;
        MapScene.sidePanelX = MapScene.statusIconX + 25;
        // recenter and updateCursorTarget both read the new columnLayout and rowLayout, so they
        // run after the layout is built and snap the ring and cursor to it.
        recenter(true);
        updateCursorTarget(true);
        // popupWrapWidth wraps type 0 messages and caps message width, so it must be set before
        // showMessage is used.
        MapScene.popupWrapWidth = GameConfig.width - MapScene.sidePanelX - 18;
        MapScene.bottomY = MapScene.statusY;
    }
    
    /** The high byte selects the event kind, the next 12 bits carry its argument and the low 12 bits a parameter. */
    public static void dispatchEvent(final int event) {
        if (map == null) return;
        
        // Example: 0x2005001 gives kind 0x2000000, arg 5 and param 1. Kinds without a case, such
        // as 0x5000000, do nothing.
        final int arg = (event & 0xFFF000) >> 12;
        final int param = event & 0xFFF;
        switch (event & 0xFF000000) {
            case 0x1000000: {
                // arg counts hundreds of ticks: arg 3 keeps isBusy true until 300 ticks from now.
                // arg 0 does nothing.
                if (arg > 0) {
                    busyUntil = currentTick + arg * 100;
                    return;
                }
                break;
            }
            case 0x2000000: {
                // Tile types 19 and up also get a message when param is 1. The string depends on
                // which of types 19 to 22 it is; higher types leave text null and show nothing
                // extra.
                queueFlash(arg);
                if (map.getTileType(arg) >= 19 && param == 1) {
                    final String prefix = ImageLoader.loadString(118);
                    String text = null;
                    switch (map.getTileType(arg)) {
                        case 19: {
                            text = GameConfig.format(prefix, ImageLoader.loadString(37));
                            break;
                        }
                        case 20: {
                            text = GameConfig.format(prefix, ImageLoader.loadString(39));
                            break;
                        }
                        case 21: {
                            text = GameConfig.format(prefix, ImageLoader.loadString(38));
                            break;
                        }
                        case 22: {
                            text = GameConfig.format(prefix, ImageLoader.loadString(36));
                            break;
                        }
                    }
                    if (text != null) {
                        showMessage(text);
                        return;
                    }
                }
                break;
            }
            case 0x3000000: {
                // param 1 suppresses the fade.
                if (param != 1) {
                    queueFade(arg);
                    return;
                }
                break;
            }
            case 0x4000000: {
                queueEffect(arg, param);
                return;
            }
            case 0x6000000: {
                // findPath fills map.pathFrom and map.pathTo with count pairs. Each pair becomes
                // one arcing move whose destination cell is hidden until the move ends.
                final int count = map.findPath(map.pathFrom, map.pathTo, arg, param);
                for (int i = 0; i < count; ++i) {
                    queuePathMove(map.pathFrom[i], map.pathTo[i]);
                }
                break;
            }
            case 0x7000000: {
                queueDeal(arg);
                return;
            }
            case 0x8000000: {
                queueSelect(arg, param);
                break;
            }
        }
    }
    
    public static void clearBusyUntil() {
        busyUntil = 0;
    }
    
    /**
     * Fades (kind 2), endless tile animations (4) and player labels (6) never block. Any other
     * live event, or a busyUntil still ahead of the tick, does.
     */
    public static boolean isBusy() {
        if (MapScene.busyUntil > currentTick) return true;
        
        for (int size = MapScene.events.size(), i = 0; i < size; ++i) {
            final int[] event;
            if ((event = (int[])MapScene.events.elementAt(i)) != null) {
                final int kind = event[0];
                if (kind != 4) {
                    if (kind != 6) {
                        if (kind != 2) return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Kind 0, with the variant in [8] and a 600-tick duration. Cells at or past cellCount are
     * ignored. Like every queue method, it stamps the current tick, so the animation clock starts
     * now.
     */
    public static void queueEffect(final int cell, final int variant) {
        if (cell >= map.cellCount) return;

        final int[] event;
        (event = new int[9])[0] = 0;
        event[1] = currentTick;
        event[2] = 600;
        event[3] = cell;
        event[8] = variant;
        enqueue(event);
    }
    
    /**
     * Kind 1 for 300 ticks. When it expires on a tile of type 19 or higher, update replaces it
     * with an endless kind 4 animation.
     */
    private static void queueFlash(final int cell) {
        final int[] event;
        (event = new int[9])[0] = 1;
        event[1] = currentTick;
        event[2] = 300;
        event[3] = cell;
        enqueue(event);
    }
    
    /**
     * Kind 2 for 300 ticks. drawEvents plays the flash frames in reverse for it.
     */
    private static void queueFade(final int cell) {
        final int[] event;
        (event = new int[9])[0] = 2;
        event[1] = currentTick;
        event[2] = 300;
        event[3] = cell;
        enqueue(event);
    }
    
  /**
   * Kind 3 flight of the marker sprite from the marker cell, offset 2 px as drawMarker draws it,
   * to the HUD origin. [8] = 21 makes drawEvents draw the marker sheet instead of a cell.
   */
  public static void queueMarkerFlight() {
     int[] event;
     (event = new int[9])[0] = 3;
     event[1] = currentTick;
     event[2] = 1600;
     // -1 keeps the flight from claiming a cell, so no cell's event is cancelled or its tile hidden.
     event[3] = -1;
     event[8] = 21;
     int[] coords = new int[]{0, 0};
     map.getCoords(coords, map.markerCell);
     event[4] = MapScene.columnLayout[0] + coords[0] * MapScene.columnLayout[2] + 2;
     event[5] = MapScene.rowLayout[0] + coords[1] * MapScene.rowLayout[2] + 2;
     event[6] = MapScene.hudX - event[4];
     event[7] = MapScene.hudY - event[5];
     enqueue(event);
  }
    
    /**
     * [4] and [5] hold the start pixel, [6] and [7] the offset to the destination. Because [3]
     * claims toCell, drawCells skips that cell while drawEvents draws its contents along the path.
     */
    private static void queuePathMove(final int fromCell, final int toCell) {
        final int[] event;
        (event = new int[9])[0] = 3;
        event[1] = currentTick;
        event[2] = 1600;
        event[3] = toCell;
        final int[] from = new int[2];
        final int[] to = new int[2];
        map.getCoords(from, fromCell);
        map.getCoords(to, toCell);
        event[4] = MapScene.columnLayout[0] + from[0] * MapScene.columnLayout[2];
        event[5] = MapScene.rowLayout[0] + from[1] * MapScene.rowLayout[2];
        event[6] = MapScene.columnLayout[0] + to[0] * MapScene.columnLayout[2] - event[4];
        event[7] = MapScene.rowLayout[0] + to[1] * MapScene.rowLayout[2] - event[5];
        enqueue(event);
    }
    
    /**
     * Duration stays 0, so update never expires it. It lasts until another event for the same cell
     * replaces it or the events are cleared.
     */
    private static void queueTileAnim(final int cell) {
        final int[] event;
        (event = new int[9])[0] = 4;
        event[1] = currentTick;
        event[3] = cell;
        enqueue(event);
    }
    
    private static void queueDeal(final int cell) {
        final int[] event;
        (event = new int[9])[0] = 5;
        event[1] = currentTick;
        event[2] = 600;
        event[3] = cell;
        enqueue(event);
    }
    
    /**
     * The cell goes in [5] rather than [3], so no cell is claimed and the tile stays drawn. [4]
     * carries the player id for the label.
     */
    private static void queueSelect(final int cell, final int playerId) {
        if (cell >= map.cellCount) return;
        
        final int[] event;
        (event = new int[9])[0] = 6;
        event[1] = currentTick;
        event[2] = 1400;
        event[3] = -1;
        event[5] = cell;
        event[4] = playerId;
        enqueue(event);
    }
    
    /**
     * Keeps at most one event per claimed cell, because an earlier event on that cell is nulled
     * first. A freed slot is reused before the vector grows.
     */
    private static void enqueue(final int[] event) {
        final int cell = event[3];
        if (cell >= 0) {
            releaseSlot(cell);
        }
        final int size = MapScene.events.size();
        int slot = -1;
        for (int i = 0; i < size; ++i) {
            if (MapScene.events.elementAt(i) == null) {
                MapScene.events.setElementAt(event, i);
                slot = i;
                break;
            }
        }
        
        if (slot < 0) {
            MapScene.events.addElement(event);
            slot = MapScene.events.size() - 1;
        }
        
        if (cell >= 0) {
            // Example: slot 7 is stored as 0x1007. drawCells and releaseSlot test the 0x1000 flag,
            // and releaseSlot reads the slot back from the low 12 bits.
            slotIndex[cell] = (short)(0x1000 | slot);
        }
        
    }
    
    /**
     * Frees the cell claim before nulling the slot, so drawCells draws the cell again. The slot
     * must hold an event.
     */
    private static void removeEvent(final int slot) {
        final int cell;
        if ((cell = ((int[])MapScene.events.elementAt(slot))[3]) >= 0) {
            slotIndex[cell] = 0;
        }
        MapScene.events.setElementAt(null, slot);
    }
    
    /**
     * Nulls the cell's current event, if it has one. update, drawEvents and isBusy all skip null
     * slots.
     */
    private static void releaseSlot(final int cell) {
        if ((slotIndex[cell] & 0xF000) == 4096) {
            final int slot = slotIndex[cell] & 0xFFF;
            slotIndex[cell] = 0;
            if (slot >= 0) {
                MapScene.events.setElementAt(null, slot);
            }
        }
    }
    
    /**
     * Also zeroes every cell claim, so drawCells draws all cells again.
     */
    public static void clearEvents() {
        MapScene.events.removeAllElements();
        for (int length = MapScene.slotIndex.length; length-- > 0; MapScene.slotIndex[length] = 0) {}

    }
    
   /**
    * Runs once per frame before drawing. tick is the clock all event and message timing compares
    * against; delta is the time since the last frame and is used only by idleTimer and flashTimer.
    * Returns true when at least one event expired.
    */
   public static boolean update(int tick, int delta) {
      currentTick = tick;
      tickMessages(tick);
      if (selectionPending) {
         // Lifts the marker while a selection is pending and lowers it afterwards; the fade in
         // drawEvents clears selectionPending.
         markerLift = MathUtil.approach(markerLift, -21, 910, 1);
      } else {
         markerLift = MathUtil.approach(markerLift, 0, 910, 1);
      }

      // Glides cursorPos toward the pixel target. updateCursorTarget(true) skips the glide.
      MathUtil.approachPoint(cursorPos, 0, cursorTarget[0], cursorTarget[1], 2, 8192);
      if (idleTimer >= 0) {
         idleTimer += delta;
      }

      if (idleTimer > 3000) {
         // Every 2500 ticks the ring pulses out and back over 500 ticks, with frames 1, 2, 3, 2, 1
         // at 100 ticks each. Example: tick 6230 gives phase 1230 and frame 3; tick 5800 gives
         // phase 800 and frame 0.
         int phase = currentTick % 2500;
         if (phase >= 1000) {
            if (phase < 1100) {
               pulseFrame = 1;
            } else if (phase < 1200) {
               pulseFrame = 2;
            } else if (phase < 1300) {
               pulseFrame = 3;
            } else if (phase < 1400) {
               pulseFrame = 2;
            } else if (phase < 1500) {
               pulseFrame = 1;
            } else {
               pulseFrame = 0;
            }
         } else {
            pulseFrame = 0;
         }
      }

      if (flashTimer > 0) {
         flashTimer -= delta;
      }

      boolean expired = false;

      // An event expires only when elapsed is strictly greater than its duration, and a duration
      // of 0 never expires.
      for (int i = events.size(); --i >= 0; ) {
         int[] event;
         if ((event = (int[])events.elementAt(i)) != null) {
            int duration = event[2];
            int elapsed = currentTick - event[1];
            if (duration > 0 && elapsed > duration) {
               removeEvent(i);
               // The slot freed just above guarantees queueTileAnim finds a null slot, so the
               // vector never grows while this loop walks it backwards.
               if (event[0] == 1 && map.getTileType(event[3]) >= 19) {
                  queueTileAnim(event[3]);
               } else if (event[0] == 6) {
                  // When a label event expires, the label is hidden.
                  selectedCell = -1;
               }
               expired = true;
            }
         }
      }

      return expired;
   }
    
    /**
     * Eases scrollPos toward focusCell with one of three rate settings; in compact layout the
     * target sits 6 px lower. idleTimer leaves -1 only when the whole-pixel x of scrollPos equals
     * the focus x; y is not checked.
     */
    public static void smoothScroll(final boolean following) {
        if (following) {
            if (compactLayout) {
                MathUtil.approachPoint(scrollPos, 0, focusCell[0], focusCell[1] + 6, 0, 4096);
            }
            else {
                MathUtil.approachPoint(scrollPos, 0, focusCell[0], focusCell[1], 546, 8192);
            }
        }
        else {
            MathUtil.approachPoint(scrollPos, 0, focusCell[0], focusCell[1], 1170, 8192);
        }
        if (MapScene.idleTimer == -1 && MapScene.scrollPos[0] / 8192 == MapScene.focusCell[0]) {
            MapScene.idleTimer = 0;
        }
    }
    
    /**
     * Lays out a three-row band above the bottom bar and draws a dot grid for the player's
     * formation, an optional charge gauge and a mode image in evenly weighted columns.
     */
    public static void drawIntroPanel(final Renderer renderer, final Gradient panel, final int modeImage, final int mode, final int charge) {
        final int available = Screen.height - ImageLoader.getBottomBarHeight();
        final int[] panelRows = Renderer.distribute(new int[] { 38, panel.height }, new int[] { 1, 1, 1 }, available);
        panelBottom = panelRows[2];

        int[] widths;
        int[] weights;
        int chargeColumn;
        int modeColumn;
        // Mode 3 has no charge gauge, so the mode image moves to column 2.
        if (mode == 3) {
            widths = new int[] { 31, 62 };
            weights = new int[] { 1, 1, 1 };
            chargeColumn = -1;
            modeColumn = 2;
        }
        else {
            widths = new int[] { 31, 27, 62 };
            weights = new int[] { 1, 1, 1, 1 };
            chargeColumn = 2;
            modeColumn = 3;
        }
        final int[] panelColumns = Renderer.distributeWithMax(widths, weights, Screen.width, 13);
        int cols;
        int rowCount;
        // formationMode 2 takes the size from Player.formationSize; any other mode reads the
        // GameConfig table. Both give columns first, then rows.
        if (player.formationMode == 2) {
            final int[] size = Player.formationSize(player.formationId);
            cols = size[0];
            rowCount = size[1];
        }
        else {
            cols = GameConfig.formationSizes[player.formationIndex][0];
            rowCount = GameConfig.formationSizes[player.formationIndex][1];
        }
        // Dots are 6 px with a 5 px pitch, centred in a 31 by 38 area. For example, 3 columns give
        // 16 px and a start x of (31 - 16) >> 1 = 7.
        final int gridWidth = 6 + (cols - 1) * 5;
        final int gridHeight = 6 + (rowCount - 1) * 5;
        int x = 31 - gridWidth >> 1;
        for (int col = 0; col < cols; ++col) {
            int y = 38 - gridHeight >> 1;
            for (int row = 0; row < rowCount; ++row) {
                renderer.drawImage(3, x + panelColumns[1], y + panelRows[1]);
                y += 5;
            }
            x += 5;
        }
        if (mode != 3) {
            renderer.drawImage(5, panelColumns[chargeColumn], panelRows[1] + 2);
            // charge counts quarters of a 34 px gauge that fills from the bottom. Charge 2 gives
            // fill 17 and fillY 19 px below the row top, so the clip shows image 4 only over the
            // lower half of image 5.
            final int fill = 34 * charge / 4;
            final int fillX = panelColumns[chargeColumn];
            final int fillY = panelRows[1] + (34 - fill) + 2;
            renderer.pushClip();
            renderer.setClipRect(fillX, fillY, 27, fill);
            renderer.drawImage(4, panelColumns[chargeColumn], panelRows[1] + 2);
            renderer.popClip();
        }
        renderer.drawImage(9 + modeImage, panelColumns[modeColumn], panelRows[1]);
    }
    
    /**
     * Cells are drawn first so that events appear on top. drawEvents also updates the label state
     * that drawPlayerLabel reads.
     */
    public static void drawWorld(final Renderer renderer, final boolean animate) {
        drawCells(renderer, animate);
        drawEvents(renderer);
    }
    
    public static void panBy(final int dx, final int dy) {
        // Each step shifts scrollPos by toFixed of the wrap size. drawRing folds positions modulo
        // wrapWidth and wrapHeight, so the later glide back toward focusCell crosses the screen
        // edge.
        scrollPos[0] -= dx * MathUtil.toFixed(wrapWidth);
        scrollPos[1] -= dy * MathUtil.toFixed(wrapHeight);
    }
    
    /**
     * focusCell becomes the pixel origin of the player's cell. immediate snaps scrollPos there;
     * otherwise the ring glides there through smoothScroll, and pulsing stops until it arrives.
     */
    public static void recenter(final boolean immediate) {
        map.getCoords(focusCell, player.getCell());
        focusCell[0] = columnLayout[0] + focusCell[0] * columnLayout[2];
        focusCell[1] = rowLayout[0] + focusCell[1] * rowLayout[2];
        if (immediate) {
            scrollPos[0] = focusCell[0] * 8192;
            scrollPos[1] = focusCell[1] * 8192;
            return;
        }
        pulseFrame = 0;
        idleTimer = -1;
    }
    
    /**
     * Adding the wrap size before the modulo keeps the result non-negative for positions down to
     * minus one wrap: with wrapWidth 264, x = -10 gives 254.
     */
    public static void drawRing(final Renderer renderer) {
        drawCursorRing(renderer, (scrollPos[0] / 8192 + wrapWidth) % wrapWidth, (scrollPos[1] / 8192 + wrapHeight) % wrapHeight, pulseFrame);
    }
    
    /**
     * Draws the ring as four 12 px corner clips of image 12 around a 38 by 39 box that grows by
     * grow px on each side. For example, grow 3 gives 44 by 45, starting 9 px up and left of (x,
     * y).
     */
    private static void drawCursorRing(final Renderer renderer, final int x, final int y, final int grow) {
        int left;
        int top;
        if (flashTimer > 0) {
            // While flashing, the left edge moves 5, 6 or 7 px left of x as flashTimer passes
            // through each 100-tick span, which shakes the ring sideways. Width and height still
            // follow grow.
            if (flashTimer % 100 < 33) {
                left = x - 5;
            }
            else if (flashTimer % 100 < 66) {
                left = x - 6;
            }
            else {
                left = x - 7;
            }
            top = y - 6;
        }
        else {
            left = x - (6 + grow);
            top = y - (6 + grow);
        }
        final int width = 38 + (grow << 1);
        final int height = 39 + (grow << 1);
        renderer.pushClip();
        renderer.setClipRect(left, top, 12, 12);
        renderer.drawImage(12, left, top);
        renderer.setClipRect(left + width - 12, top, 12, 12);
        // For the right and bottom corners the image is drawn 24 px back from the edge, so the
        // clip shows its pixels 12 to 23 instead of 0 to 11.
        renderer.drawImage(12, left + width - 24, top);
        renderer.setClipRect(left, top + height - 12, 12, 12);
        renderer.drawImage(12, left, top + height - 24);
        renderer.setClipRect(left + width - 12, top + height - 12, 12, 12);
        renderer.drawImage(12, left + width - 24, top + height - 24);
        renderer.popClip();
    }
    
    /**
     * badgeFrame -1 hides the badge; otherwise it follows the folded ring position, offset 12 px
     * right and 18 px down.
     */
    public static void drawTurnBadge(final Renderer renderer) {
        if (player.badgeFrame != -1) {
            renderer.drawTiledImage(28, 20, 25, player.badgeFrame, (scrollPos[0] / 8192 + wrapWidth) % wrapWidth + 12, (scrollPos[1] / 8192 + wrapHeight) % wrapHeight + 18);
        }
    }
    
    /**
     * Cells claimed by an event are skipped because drawEvents draws them. With animate set,
     * animated cells show their tile whatever their state, and add image 31 when the state is 2.
     */
    private static void drawCells(final Renderer renderer, final boolean animate) {
        for (int row = 0; row < map.rows; ++row) {
            final int y = rowLayout[0] + row * rowLayout[2];
            for (int col = 0; col < map.columns; ++col) {
                final int x = columnLayout[0] + col * columnLayout[2];
                final int cell = map.cellIndex(col, row);
                if ((slotIndex[cell] & 0xF000) != 0x1000) {
                    if (animate && map.isAnimated(cell)) {
                        drawTile(renderer, cell, x, y);
                        if (map.getCellState(cell) == 2) {
                            renderer.drawImage(31, x - 1, y - 8);
                        }
                    }
                    else {
                        drawCell(renderer, cell, map.getCellState(cell), x, y);
                    }
                }
            }
        }
    }
    
    /**
     * State 0 draws image 44 and state 1 the tile; any other state draws nothing here.
     */
    private static void drawCell(final Renderer renderer, final int cell, final int state, final int x, final int y) {
        switch (state) {
            case 0: {
                renderer.drawImage(44, x, y);
                return;
            }
            case 1: {
                drawTile(renderer, cell, x, y);
                break;
            }
        }
    }
    
    /**
     * Types below 19 use frame type - 1 of sheet 43 over image 2, so type 5 gives frame 4. Types
     * 19 and up show their animation at time 0.
     */
    private static void drawTile(final Renderer renderer, final int cell, final int x, final int y) {
        final int type;
        if ((type = map.getTileType(cell)) < 19) {
            renderer.drawImage(2, x, y);
            renderer.drawTiledImage(43, 22, 22, type - 1, x + 2, y + 2);
        }
        else {
            drawAnimatedTile(renderer, cell, x, y, 0);
        }
    }
    
    /**
     * time is the number of ticks since the animation began. Each type from 19 to 23 uses sheet
     * type + 3, so type 19 uses sheet 22, with its own frame timing.
     */
    private static void drawAnimatedTile(final Renderer renderer, final int cell, final int x, final int y, int time) {
        renderer.drawImage(13, x, y);
        final int type = map.getTileType(cell);
        int frame = -1;
        switch (type) {
            case 21: {
                // Type 21 has three frames of 250 ticks in a 750-tick cycle; time 900 folds to 150
                // and gives frame 0.
                if (time % 750 < 250) {
                    frame = 0;
                    break;
                }
                if (time % 750 < 500) {
                    frame = 1;
                    break;
                }
                frame = 2;
                break;
            }
            case 22: {
                // Type 22 alternates two frames every 300 ticks.
                if (time % 600 < 300) {
                    frame = 0;
                    break;
                }
                frame = 1;
                break;
            }
            case 19: {
                // Type 19 advances one frame every 550 ticks without wrapping; time 1100 gives
                // frame 2.
                frame = 4 * time / 2200;
                break;
            }
            case 20: {
                frame = 0;
                // Type 20 holds frame 0 for 500 ticks, then blinks to frame 1 during the first
                // half of each 250-tick span.
                if (time > 500 && time % 250 < 125) {
                    frame = 1;
                    break;
                }
                break;
            }
            case 23: {
                // Type 23 folds time back by 800 only once, not modulo. It then shows frame 0
                // until 400, frames 1 and 2 for about 133 ticks each, then frame 1.
                if (time > 800) {
                    time -= 800;
                }
                if (time < 400) {
                    frame = 0;
                    break;
                }
                if (time < 533) {
                    frame = 1;
                    break;
                }
                if (time < 666) {
                    frame = 2;
                    break;
                }
                frame = 1;
                break;
            }
        }
        renderer.drawTiledImage(type - 19 + 22, 22, 22, frame, x + 2, y + 2);
    }
    
    /**
     * Text 57 is used for another player's label while names are hidden, and text 26 otherwise;
     * each is formatted with the id. The label is centred on a point 13 px into the cell, then
     * clamped to the left, top and right screen edges.
     */
    public static void drawPlayerLabel(final Renderer renderer) {
        if (MapScene.selectedCell == -1) return;

        final String name = GameConfig.format(GameConfig.texts[(MapScene.labelPlayerId != MapScene.player.playerId && !Player.revealNames) ? 57 : 26], Integer.toString(MapScene.labelPlayerId));
        final int[] coords = new int[2];
        MapScene.map.getCoords(coords, MapScene.selectedCell);
        int x = MapScene.columnLayout[0] + coords[0] * MapScene.columnLayout[2] + 13 - (Renderer.getStringWidth(name, 1) >> 1);
        final int cellY = MapScene.rowLayout[0] + coords[1] * MapScene.rowLayout[2];
        int y = cellY + MapScene.labelOffsetY;
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (x + Renderer.getStringWidth(name, 1) > GameConfig.width) {
            x = GameConfig.width - Renderer.getStringWidth(name, 1);
        }
        renderer.drawString(name, x, y, 1);
    }
    
    /**
     * Each event is drawn at the pixel origin of its cell. For label events [3] is -1, so the cell
     * comes from [5].
     */
    private static void drawEvents(final Renderer renderer) {
        renderer.pushClip();
        for (int i = events.size(); --i >= 0; ) {
            final int[] event;
            if ((event = (int[])events.elementAt(i)) != null) {

                final int kind = event[0];
                final int elapsed = currentTick - event[1];
                final int duration = event[2];
                int cell;
                if ((cell = event[3]) < 0) {
                    cell = event[5];
                }
                final int col = cell % map.columns;
                final int row = cell / map.columns;
                final int x = columnLayout[0] + col * columnLayout[2];
                final int y = rowLayout[0] + row * rowLayout[2];
                switch (kind) {
                    case 0: {
                        // Kind 0 rises as it plays. Variant 0 keeps the tile under the first two
                        // of its five frames (elapsed below 240 of 600). Other variants draw frame
                        // 3 of sheet 22 over image 13 for the first two of eight steps (elapsed
                        // below 150), then sheet 27 alone.
                        final int liftedY = y - MathUtil.fromFixed(elapsed * 108);
                        if (event[8] == 0) {
                            final int frame;
                            if ((frame = elapsed * 5 / event[2]) < 2) {
                                drawTile(renderer, cell, x, liftedY);
                            }
                            renderer.drawTiledImage(36, 28, 29, frame, x - 1, liftedY - 1);
                        }
                        else {
                            final int frame;
                            if ((frame = elapsed * 8 / event[2]) < 2) {
                                renderer.drawImage(13, x, liftedY);
                                renderer.drawTiledImage(22, 22, 22, 3, x + 2, liftedY + 2);
                            }
                            renderer.drawTiledImage(27, 18, 19, frame, x + 4, liftedY + 4);
                        }
                        break;
                    }
                    case 1:
                    case 2: {
                        // Four frames over the duration, 75 ticks each at 300; fades run them
                        // backwards from 3 to 0. Frames 0 and 1 come from sheet 45 and frames 2
                        // and 3 from sheet 20, both indexed by frame & 1.
                        int frame = 4 * elapsed / duration;
                        if (kind == 2) {
                            frame = 4 - frame - 1;
                            // When a fade on the marker cell reaches frame 0, selectionPending is
                            // cleared, which lets update lower the marker again.
                            if (cell == map.markerCell && frame == 0) {
                                selectionPending = false;
                            }
                        }
                        renderer.drawTiledImage(frame < 2 ? 45 : 20, 20, 27, frame & 0x1, x + 3, y + 0);
                        break;
                    }
                    case 3: {
                        startPos[0] = event[4];
                        startPos[1] = event[5];
                        deltaPos[0] = event[6];
                        deltaPos[1] = event[7];
                        // Progress runs from 0 to 8192 over the duration, and interpolate adds the
                        // sideways arc.
                        interpolate(interpPos, startPos, deltaPos, elapsed * 8192 / duration);
                        if (event[8] == 21) {
                            renderer.drawTiledImage(21, 20, 20, 0, interpPos[0], interpPos[1]);
                        }
                        else {
                            // Draws the claimed cell's current map state, so a moving cell shows
                            // what the map now holds.
                            drawCell(renderer, event[3], map.getCellState(event[3]), interpPos[0], interpPos[1]);
                        }
                        break;
                    }
                    case 4: {
                        // Passing elapsed makes each tile animation start from its first frame
                        // when queued.
                        drawAnimatedTile(renderer, event[3], x, y, elapsed);
                        break;
                    }
                    case 5: {
                        final int frame;
                        // A deal counts frames down from 4: elapsed 360 of 600 gives 4 - 3 = 1,
                        // and image 44 appears beneath once the frame drops below 2.
                        if ((frame = 4 - elapsed * 5 / event[2]) < 2) {
                            renderer.drawImage(44, x, y);
                        }
                        renderer.drawTiledImage(36, 28, 29, frame, x - 1, y - 1);
                        break;
                    }
                    case 6: {
                        // Drawing sets the state that drawPlayerLabel reads, so drawPlayerLabel must
                        // run after drawWorld in each frame.
                        selectedCell = cell;
                        labelPlayerId = event[4];
                        labelOffsetY = -13 - MathUtil.fromFixed(elapsed * 108);
                        break;
                    }
                }
            }
        }
        renderer.popClip();
    }
    
    /**
     * Centres text 3, filled with value, vertically in the header at (headerHeight -
     * boldFontHeight) >> 1.
     */
    public static void drawTitleText(final Renderer renderer, final int value) {
        final String template = GameConfig.texts[3];
        String[] args = new String[] { Integer.toString(value) };
        renderer.drawStringInBox(ImageLoader.formatText(template, args), 0, GameConfig.headerHeight - Renderer.boldFontHeight >> 1, 1, 17);
    }
    
    /**
     * Scales value against player.maxTime onto 77 px; 30 of 60 gives 38. With highlight the bar is
     * a solid fill; otherwise it is image 16 clipped to the bar length. clipToBounds resets the
     * clip rather than restoring a pushed one.
     */
    public static void drawProgressBar(final Renderer renderer, int value, final boolean highlight) {
        renderer.drawImage(15, MapScene.hudX, MapScene.hudY);
        int[] bar;
        value = 77 * value / MapScene.player.maxTime;
        bar = new int[] { MapScene.hudX + 20, MapScene.hudY + 7, value, 6 };
        if (highlight) {
            renderer.fillRect(bar, 16711680);
        }
        else {
            renderer.setClipRect(bar[0], bar[1], bar[2], bar[3]);
            renderer.drawImage(16, bar[0], bar[1]);
        }
        renderer.clipToBounds();
    }
    
    /**
     * Shows a type 0 popup, wrapped at popupWrapWidth, with no cue.
     */
    public static void showMessage(final String text) {
        showMessage(text, 0, -1);
    }
    
    /**
     * Type 1 uses font 1 and any other type font 0. Types other than 0 wrap at
     * GameConfig.messageWrapWidth. A negative cue means no cue.
     */
    public static void showMessage(final String text, final int type, final int cue) {
        int font = 0;
        if (type == 1) {
            font = 1;
        }
        if (type != 0) {
            enqueueMessage(Renderer.wrapText(text, GameConfig.messageWrapWidth, font), type, font, cue);
            return;
        }
        enqueueMessage(Renderer.wrapText(text, popupWrapWidth, font), type, font, cue);
    }
    
    /**
     * An empty wrap result is dropped. Otherwise the new message replaces whatever was queued or
     * showing and starts at once. The font is stored, but startNextMessage measures with font 0.
     */
    private static void enqueueMessage(final String[] lines, final int type, final int font, final int cue) {
        if (lines.length == 0) return;
        
        clearMessages();
        final Object[] message;
        (message = new Object[4])[0] = lines;
        message[1] = new Integer(type);
        message[2] = new Integer(font);
        if (cue >= 0) {
            message[3] = new Integer(cue);
        }
        MapScene.messageQueue.addElement(message);
        startNextMessage();
    }
    
    /**
     * Resetting messageStartTime also ends the message currently on screen.
     */
    public static void clearMessages() {
        MapScene.messageQueue.removeAllElements();
        MapScene.messageStartTime = 0;
    }
    
    /**
     * Ends the active message once tick passes its expiry, then starts the next queued one.
     * Returns true when a message expired or one is showing; update ignores the result.
     */
    private static boolean tickMessages(final int tick) {
        int active = 0;
        int expired = 0;
        if (MapScene.messageStartTime > 0 && tick > MapScene.messageExpireTime) {
            MapScene.messageStartTime = 0;
            expired = 1;
        }
        startNextMessage();
        if (expired != 0 || MapScene.messageStartTime != 0) {
            active = 1;
        }
        return active != 0;
    }
    
    /**
     * Does anything only when no message is showing. A cue, if present, goes to
     * Screen.onMessageShown as the message starts. Width is the widest line in font 0, capped at
     * popupWrapWidth; height is the line count times the font height; the message lasts 3000
     * ticks.
     */
    private static void startNextMessage() {
        if (MapScene.messageStartTime == 0 && MapScene.messageQueue.size() > 0) {
            MapScene.messageStartTime = currentTick;
            if (MapScene.currentTick == 0) { MapScene.pendingMessageStart = true; }
            final Object[] message = (Object[])MapScene.messageQueue.elementAt(0);
            MapScene.messageQueue.removeElementAt(0);
            if (message[3] != null) {
                Screen.onMessageShown((Integer)message[3]);
            }
            MapScene.messageLines = (String[])message[0];
            MapScene.messageType = (Integer)message[1];
            MapScene.messageMaxWidth = 0;
            for (int i = 0; i < MapScene.messageLines.length; ++i) {
                final int width;
                if ((width = Renderer.getStringWidth(MapScene.messageLines[i], 0)) > MapScene.messageMaxWidth) {
                    MapScene.messageMaxWidth = width;
                }
            }
            if (MapScene.messageMaxWidth > MapScene.popupWrapWidth) {
                MapScene.messageMaxWidth = MapScene.popupWrapWidth;
            }
            MapScene.messageHeight = Renderer.getFontHeight(0) * MapScene.messageLines.length;
            MapScene.messageExpireTime = currentTick + 3000;
        }
        // A message started at tick 0 is restamped on the first later call with a nonzero tick,
        // giving it a full 3000 ticks from then.
        if (pendingMessageStart && MapScene.currentTick != 0) {
            setMessageTime(MapScene.currentTick);
            pendingMessageStart = false;
        }
    }
    
    /**
     * Restarts the active message's 3000-tick lifetime at time; both drawMessage and tickMessages
     * measure from it.
     */
    public static void setMessageTime(final int time) {
        messageStartTime = time;
        messageExpireTime = time + 3000;
    }
    
    public static void clampMessageTime() {
        if (currentTick >= messageStartTime + 3000) return;
        
        // Moves the start and the expiry so that only the closing 100 ticks of the 3000-tick
        // lifetime remain, or 200 if the message has been up for at most 200 ticks. Once 3000
        // ticks have passed, nothing changes.
        if (currentTick > messageStartTime + 200) {
            setMessageTime(currentTick - 3000 + 100);
        }
        else {
            setMessageTime(currentTick - 3000 + 200);
        }
    }
    
    /**
     * Type 1 messages are drawn by Effects.drawMessage. Other types draw a panel above bottomY at
     * sidePanelX. Its progress reaches 8192 after the first 100 ticks and falls back to 0 over the
     * last 100: elapsed 50 gives 4096, and elapsed 2950 leaves 50 remaining, also 4096.
     */
    public static void drawMessage(final Renderer renderer) {
        if (MapScene.messageStartTime <= 0) return;
        
        if (messageType == 1) {
            Effects.drawMessage(renderer, MapScene.messageLines, 1, currentTick - MapScene.messageStartTime);
            return;
        }
        final int elapsed = currentTick - MapScene.messageStartTime;
        int progress = elapsed * 8192 / 100;
        final int remaining;
        if ((remaining = 3000 - elapsed) < 100) {
            progress = remaining * 8192 / 100;
        }
        int boxWidth = MapScene.messageMaxWidth + 12;
        final int boxHeight = MapScene.messageHeight + 12;
        final int boxX = MapScene.sidePanelX;
        if (boxWidth < 25) {
            boxWidth = 25;
        }
        final int boxY = MapScene.bottomY - MapScene.messageHeight - 12;
        final int textX = boxX + 6;
        int textY = boxY + 6;
        renderer.drawPanel(boxX, boxY, boxWidth, boxHeight, 33, 16777215, 0, progress);
        // Text appears only once the panel is fully open. Each line is centred within the widest
        // line, and image 34 is drawn below the last one.
        if (progress >= 8192) {
            for (int i = 0; i < MapScene.messageLines.length; ++i) {
                final int lineX = boxX + (boxWidth >> 1) - (MapScene.messageMaxWidth >> 1);
                final int indent = MapScene.messageMaxWidth - Renderer.getStringWidth(MapScene.messageLines[i], 0) >> 1;
                renderer.drawString(MapScene.messageLines[i], lineX + indent, textY, 0);
                textY += Renderer.getFontHeight(0);
            }
            renderer.drawImage(34, textX + 5, textY + 6 - 1);
        }
    }
    
    /**
     * time runs from 0 to 1000, and the strength passed to Effects.displace, 8192 - fade, falls to
     * 0 as it ends. Only cells in state 0 are drawn.
     */
    public static void drawDeal(final Renderer renderer, final int time) {
        final int fade = time * 8192 / 1000;
        final int originX = MapScene.columnLayout[0];
        final int originY = MapScene.rowLayout[0];
        final int cellWidth = MapScene.columnLayout[2];
        final int cellHeight = MapScene.rowLayout[2];
        final int columns = MapScene.map.columns;
        final int rows = MapScene.map.rows;
        final int scale = MathUtil.max(columns, rows);
        final int offsetX = MathUtil.toFixed(columns - 1);
        final int offsetY = MathUtil.toFixed(rows - 1);
        renderer.pushClip();
        renderer.clipToBounds();
        for (int i = 0; i < columns; ++i) {
            for (int j = 0; j < rows; ++j) {
                final int cell = MapScene.map.cellIndex(i, j);
                if (MapScene.map.getCellState(cell) == 0) {
                    // Grid positions are centred on the grid middle and divided by the larger of
                    // columns and rows. After displacement the same steps are reversed, with >> 13
                    // dividing by 8192, to get pixels.
                    MapScene.interpPos[0] = ((i * 8192 << 1) - offsetX) / scale;
                    MapScene.interpPos[1] = ((j * 8192 << 1) - offsetY) / scale;
                    MapScene.interpPos[2] = 0;
                    Effects.displace(MapScene.interpPos, 5, cell, 8192 - fade);
                    renderer.drawImage(44, originX + ((MapScene.interpPos[0] * scale + offsetX >> 1) * cellWidth >> 13), originY + ((MapScene.interpPos[1] * scale + offsetY >> 1) * cellHeight >> 13));
                }
            }
        }
        renderer.popClip();
    }
    
    /**
     * Single-panel form: otherScore and otherBonus of -1 leave out the second score row.
     */
    public static void drawPlayerInfo(final Renderer renderer, final String title, final String subtitle, final int score, final int bonus) {
        drawPlayerInfo(renderer, title, subtitle, score, bonus, -1, -1);
    }
    
    /**
     * Lays out a panel with a title, a subtitle and one or two score rows. Each row has an icon
     * and a five-digit score, plus a bonus icon and value when bonus is positive.
     */
    public static void drawPlayerInfo(final Renderer renderer, final String title, final String subtitle, final int score, final int bonus, final int otherScore, final int otherBonus) {
        // Each formatted bonus is copied into a String before the next formatNumber call reuses
        // valueBuf.
        valueBuf = MathUtil.formatNumber(GameConfig.texts[38], MapScene.valueBuf, bonus);
        final String bonusText = new String(MapScene.valueBuf);
        valueBuf = MathUtil.formatNumber(GameConfig.texts[38], MapScene.valueBuf, otherBonus);
        final String otherBonusText = new String(MapScene.valueBuf);
        final int digitsWidth = Renderer.getCharWidth('0', 0) * MapScene.digitBuf.length;
        final int textWidth = MathUtil.max(MathUtil.max(Renderer.getStringWidth(title, 1), Renderer.getStringWidth(subtitle, 0)), Renderer.getStringWidth(GameConfig.texts[43], 0));
        // The panel is at least half the screen wide and never narrower than the widest of the
        // title, the subtitle and text 43.
        final int minWidth = MathUtil.max(textWidth, GameConfig.width * 50 / 100);
        final int[] widths = { 1, 9, digitsWidth, 9, digitsWidth, 1 };
        // With no bonus, the bonus gap and value columns collapse to zero width and the weights
        // around them shrink.
        if (bonus == 0) {
            widths[3] = 0;
            widths[4] = 0;
        }
        final int[] weights = { 1, 1, 1, 3, 1, 1, 1 };
        if (bonus == 0) {
            weights[3] = 1;
            weights[4] = 0;
            weights[5] = 0;
        }
        final int[] columns = Renderer.distributeWithMax(widths, weights, renderer.width, 12);
        Renderer.fitSpacing(columns, widths, 1, 6, minWidth);
        // Shifting the two value columns by half their width turns them into centre points for the
        // anchored numbers.
        columns[3] += widths[2] >> 1;
        columns[5] += widths[4] >> 1;
        // Row heights are: bold title, subtitle, spacer, score row, spacer, label for the other
        // score, spacer, other score row, spacer. Without otherScore the last four are zero.
        final int[] heights = { Renderer.boldFontHeight, Renderer.fontHeight, 1, Renderer.fontHeight, 1, Renderer.fontHeight, 1, Renderer.fontHeight, 1 };
        int wrapTitle;
        // Wrapping is only considered for the single-score panel, and the wrapped text is then
        // drawn as exactly two lines.
        if (Renderer.getStringWidth(title, 1) > renderer.width && otherScore == -1) {
            wrapTitle = 1;
        }
        else {
            wrapTitle = 0;
        }
        int wrapSubtitle;
        if (Renderer.getStringWidth(subtitle, 0) > renderer.width && otherScore == -1) {
            wrapSubtitle = 1;
        }
        else {
            wrapSubtitle = 0;
        }
        if (otherScore == -1) {
            heights[5] = 0;
            heights[6] = 0;
            heights[7] = 0;
            heights[8] = 0;
        }
        final int[] rows = Renderer.distributeWithMax(heights, new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, renderer.height - ImageLoader.getBottomBarHeight(), 6);
        // A wrapped title pushes every row from 2 onward down by one bold line; a wrapped subtitle
        // pushes rows from 3 onward down by one normal line.
        if (wrapTitle != 0) {
            for (int i = 2; i < 11; ++i) {
                rows[i] += Renderer.getFontHeight(1);
            }
        }
        if (wrapSubtitle != 0) {
            for (int j = 3; j < 11; ++j) {
                rows[j] += Renderer.getFontHeight(0);
            }
        }
        // Moving rows 4 and 8 to the middle of the score rows makes them the vertical anchor for
        // icons and digits.
        rows[4] += heights[3] >> 1;
        rows[8] += heights[7] >> 1;
        // Draws an outer framed panel over all columns and rows, then a box around the score row.
        // The second score's box uses the first box's colour only when both scores are equal.
        drawRowBox(renderer, columns, rows, widths, heights, 0, 0, 7, 10, true, 10397814);
        drawRowBox(renderer, columns, rows, widths, heights, 1, 3, 6, 5, false, 11782613);
        if (otherScore != -1) {
            drawRowBox(renderer, columns, rows, widths, heights, 1, 7, 6, 9, false, (score == otherScore) ? 11782613 : 11184810);
        }
        if (wrapTitle != 0) {
            final String[] titleLines = Renderer.wrapText(title, renderer.width - 2, 1);
            renderer.drawStringInBox(titleLines[0], 0, rows[1], 1, 1);
            renderer.drawStringInBox(titleLines[1], 0, rows[1] + Renderer.getFontHeight(1), 1, 1);
        }
        else {
            renderer.drawStringInBox(title, 0, rows[1], 1, 1);
        }
        if (wrapSubtitle != 0) {
            final String[] subtitleLines = Renderer.wrapText(subtitle, renderer.width - 2, 0);
            renderer.drawStringInBox(subtitleLines[0], 0, rows[2], 0, 1);
            renderer.drawStringInBox(subtitleLines[1], 0, rows[2] + Renderer.getFontHeight(0), 0, 1);
        }
        else {
            renderer.drawStringInBox(subtitle, 0, rows[2], 0, 1);
        }
        renderer.drawImageAligned(32, columns[2], rows[4], 2, 0);
        if (bonus > 0) {
            renderer.drawImageAligned(35, columns[4], rows[4], 2, 0);
        }
        if (otherScore != -1) {
            renderer.drawImageAligned(32, columns[2], rows[8], 2, 0);
            // Both rows show the bonus parts only when bonus is positive.
            if (bonus > 0) {
                renderer.drawImageAligned(35, columns[4], rows[8], 2, 0);
            }
        }
        MathUtil.writeDigits(MapScene.digitBuf, score);
        renderer.drawStringInBoxAnchored(new String(MapScene.digitBuf), columns[3], rows[4], 0, 3, 0);
        if (bonus > 0) {
            renderer.drawStringInBoxAnchored(bonusText, columns[5], rows[4], 0, 3, 0);
        }
        if (otherScore != -1) {
            renderer.drawStringInBox(GameConfig.texts[43], 0, rows[6], 0, 1);
            MathUtil.writeDigits(MapScene.digitBuf, otherScore);
            renderer.drawStringInBoxAnchored(new String(MapScene.digitBuf), columns[3], rows[8], 0, 3, 0);
            if (bonus > 0) {
                renderer.drawStringInBoxAnchored(otherBonusText, columns[5], rows[8], 0, 3, 0);
            }
        }
    }
    
    /**
     * Draws a title over a framed panel holding a labelled box and two vertical bars rising from
     * the bottom, values[0] on the left and values[1] on the right. values needs at least two
     * entries.
     */
    public static void drawResultPanel(final Renderer renderer, final String title, final String label, final int[] values, final int color) {
        MapScene.resultWidths = new int[] { 20, 1, Renderer.getStringWidth(label, 0), 1, 20 };
        final int[] weights = { 1, 1, 1, 1, 1, 1 };
        MapScene.resultColumns = Renderer.distributeWithMax(MapScene.resultWidths, weights, Screen.width, 9);
        // narrow is set when fitSpacing returns false for the title width. The bar columns are
        // then recomputed, and the bars measure their room from row 2 instead of row 1.
        final int narrow = !Renderer.fitSpacing(MapScene.resultColumns, MapScene.resultWidths, 2, 4, Renderer.getStringWidth(title, 1)) ? 1 : 0;
        final String[] titleLines = Renderer.wrapText(title, MapScene.resultColumns[MapScene.resultColumns.length - 1] - MapScene.resultColumns[0] - 12, 1);
        MapScene.resultHeights = new int[] { titleLines.length * Renderer.boldFontHeight, 1, Renderer.fontHeight, 1 };
        final int[] bodyWeights = { 1, 1, 1, 1, 1 };
        MapScene.resultRows = Renderer.distributeWithMax(MapScene.resultHeights, bodyWeights, Screen.height - ImageLoader.getBottomBarHeight(), 9);
        drawRowBox(renderer, MapScene.resultColumns, MapScene.resultRows, MapScene.resultWidths, MapScene.resultHeights, 0, 0, 6, 5, true, 10397814);
        drawRowBox(renderer, MapScene.resultColumns, MapScene.resultRows, MapScene.resultWidths, MapScene.resultHeights, 2, 2, 4, 4, false, color);
        if (titleLines.length == 2) {
            renderer.drawStringInBoxAnchored(titleLines[0], 0, MapScene.resultRows[1], 1, 0, 1);
            renderer.drawStringInBoxAnchored(titleLines[1], 0, MapScene.resultRows[1] + Renderer.getFontHeight(1), 1, 0, 1);
        }
        else {
            renderer.drawStringInBoxAnchored(titleLines[0], 0, MapScene.resultRows[1], 1, 0, 1);
        }
        renderer.drawStringInBoxAnchored(label, 0, MapScene.resultRows[3], 0, 0, 1);
        final int barSpace = MapScene.resultRows[4] - MapScene.resultRows[(narrow != 0) ? 2 : 1];
        // Room for the segments is the bar space minus a text line and 13 px, which covers the 9
        // px cap and the 4 px gap above it. Each segment takes 6 px.
        final int stackSpace = barSpace - Renderer.fontHeight - 13;
        final int maxSegments = stackSpace / 6;
        // When the larger value would overflow, the same number of lowest segments is dropped from
        // both bars. Values 12 and 7 with room for 10 give firstSegment 2, so the bars show 10 and
        // 5 segments.
        final int firstSegment = MathUtil.max(MathUtil.max(values[0], values[1]) - maxSegments, 0);
        final int[] barColors = { 5205461, 12388362 };
        if (narrow != 0) {
            // In narrow mode, columns 1 and 5 are recomputed from the spacing between column 0 and
            // the label column.
            MapScene.resultColumns[1] = MapScene.resultColumns[2] - MapScene.resultColumns[0] - 20 >> 1;
            MapScene.resultColumns[5] = MapScene.resultColumns[4] + MapScene.resultColumns[1];
        }
        int column = 1;
        for (int i = 0; i < 2; ++i) {
            int y = MapScene.resultRows[4];
            // Segments are 5 px blocks on a 6 px pitch stacked upward. They are followed by a 9 px
            // cap carrying image 32, with the number 4 px higher.
            for (int k = firstSegment; k < values[i]; ++k) {
                y -= 6;
                renderer.drawBorderBox(MapScene.resultColumns[column], y + 1, 20, 5, barColors[i], barColors[i]);
            }
            y -= 9;
            renderer.drawBorderBox(MapScene.resultColumns[column], y, 20, 9, barColors[i], barColors[i]);
            renderer.drawImageAligned(32, MapScene.resultColumns[column] + 10, y, 3, 0);
            y -= 4;
            // column - 1 indexes resultWidths, whose entries 0 and 4 are the 20 px bar widths, so the
            // value is centred over its bar.
            renderer.drawStringInBoxAnchored(Integer.toString(values[i]), MapScene.resultColumns[column] + (MapScene.resultWidths[column - 1] >> 1), y, 0, 33, 0);
            column = 5;
        }
    }
    
    /**
     * Spans columns firstColumn to lastColumn and rows firstRow to lastRow, adding the size of
     * item lastColumn - 1 or lastRow - 1 when that index exists. With drawPlayerInfo's six widths,
     * lastColumn 6 adds widths[5] and lastColumn 7 adds nothing. panel draws a framed box;
     * otherwise a border box in color.
     */
    private static void drawRowBox(final Renderer renderer, final int[] columns, final int[] rows, final int[] widths, final int[] heights, final int firstColumn, final int firstRow, final int lastColumn, final int lastRow, final boolean panel, final int color) {
        int width = columns[lastColumn] - columns[firstColumn];
        if (lastColumn - 1 < widths.length) {
            width += widths[lastColumn - 1];
        }
        int height = rows[lastRow] - rows[firstRow];
        if (lastRow - 1 < heights.length) {
            height += heights[lastRow - 1];
        }
        if (panel) {
            renderer.drawFramedBox(columns[firstColumn], rows[firstRow], width, height);
            return;
        }
        renderer.drawBorderBox(columns[firstColumn], rows[firstRow], width, height, color, 16777215);
    }
    
    /**
     * With a header, a vertical gradient fills it, with a last argument of at least 2 that grows
     * by one per 8 px of header height, and a 1 px line is drawn below it. Decorations are drawn
     * last.
     */
    public static void drawBackground(final Renderer renderer, final boolean withHeader) {
        renderer.drawBackground(1, 12285730);
        if (withHeader) {
            Gradient.fillVertical(renderer.graphics, 0, 0, Screen.width, GameConfig.headerHeight, 5973505, 7551243, MathUtil.max(2, GameConfig.headerHeight / 8 + 1));
            renderer.graphics.setColor(14910235);
            renderer.graphics.fillRect(0, GameConfig.headerHeight, Screen.width, 1);
        }
        drawDecorations(renderer);
    }
    
    /**
     * The hint icon shares its x with the message box, so it is hidden while a message is active,
     * and also when hintFrame is 2.
     */
    public static void drawStatusIcons(final Renderer renderer) {
        final int y = statusY;
        renderer.drawTiledImage(18, 25, 30, player.statusFrame, statusIconX, y);
        if (player.hintFrame != 2 && messageStartTime == 0) {
            renderer.drawTiledImage(19, 24, 24, player.hintFrame, sidePanelX, y);
        }
    }
    
    /**
     * Draws the marker 2 px inside the marker cell, at the same offset queueMarkerFlight starts
     * from.
     */
    public static void drawMarker(final Renderer renderer) {
        final int[] coords = { 0, 0 };
        map.getCoords(coords, map.markerCell);
        final int x = columnLayout[0] + coords[0] * columnLayout[2];
        final int y = rowLayout[0] + coords[1] * rowLayout[2];
        // markerLift lifts the marker by up to 21 px while selectionPending is set.
        renderer.drawTiledImage(21, 20, 20, player.markerFrame, x + 2, y + 2 + markerLift);
    }
    
    /**
     * cursorPos is scaled by 8192, so the division gives the pixel position.
     */
    public static void drawCursor(final Renderer renderer) {
        renderer.drawTiledImage(17, 18, 18, player.cursorFrame, cursorPos[0] / 8192, cursorPos[1] / 8192);
    }
    
    /**
     * The target is 4 px inside the cursor cell. immediate also snaps cursorPos there, so no glide
     * follows.
     */
    public static void updateCursorTarget(final boolean immediate) {
        final int[] coords = { 0, 0 };
        map.getCoords(coords, map.cursorCell);
        cursorTarget[0] = columnLayout[0] + coords[0] * columnLayout[2] + 4;
        cursorTarget[1] = rowLayout[0] + coords[1] * rowLayout[2] + 4;
        if (immediate) {
            cursorPos[0] = cursorTarget[0] * 8192;
            cursorPos[1] = cursorTarget[1] * 8192;
        }
    }
    
    /**
     * Centres icon 30 and the score of player.turn within the screen width less 23 px. x is kept
     * at least 30 px past sidePanelX, clearing the 24 px hint icon and a 6 px gap.
     */
    public static void drawCurrentScore(final Renderer renderer) {
        final String text = Integer.toString(player.scores[player.turn]);
        final int textWidth = Renderer.getStringWidth(text, 1);
        int x = Screen.width - 17 - 6 - textWidth >> 1;
        final int minX = sidePanelX + 24 + 6;
        if (x < minX) {
            x = minX;
        }
        renderer.drawImage(30, x, Screen.height - 17 - 6);
        renderer.drawString(text, x + 18 + 6, Screen.height - Renderer.getFontHeight(1) - 6 + 3, 1);
    }
    
    /**
     * Centres both scores at the top with their icons. Image 29 marks the first score when turn is
     * 0 and remoteId is -1, or turn is 1 and remoteId is not -1; otherwise it marks the second.
     */
    public static void drawScores(final Renderer renderer) {
        final int[] scores = { MapScene.player.scores[0], MapScene.player.scores[1] };
        final String[] labels = { Integer.toString(scores[0]), Integer.toString(scores[1]) };
        final int[] widths = { Renderer.getStringWidth(labels[0], 1), Renderer.getStringWidth(labels[1], 1) };
        // 34 + 24 equals the 23 + 12 + 23 px of fixed spacing used below, so the row comes out
        // centred.
        final int total = 34 + widths[0] + widths[1] + 24;
        int x = (Screen.width >> 1) - (total >> 1);
        int firstActive = 0;
        if ((MapScene.player.turn == 0 && MapScene.player.remoteId == -1) || (MapScene.player.turn == 1 && MapScene.player.remoteId != -1)) {
            firstActive = 1;
        }
        renderer.drawImage(37, x, 6);
        if (firstActive != 0) {
            renderer.drawImage(29, x - 2, 4);
        }
        x += 23;
        renderer.drawString(labels[0], x, 3, 1);
        x += widths[0] + 12;
        renderer.drawImage(38, x, 6);
        if (firstActive == 0) {
            renderer.drawImage(29, x - 2, 4);
        }
        renderer.drawString(labels[1], x + 23, 3, 1);
    }
    
    /** Moves from start by delta scaled with progress (fixed point), adding an arc that peaks halfway. */
    private static void interpolate(final int[] out, final int[] start, final int[] delta, final int progress) {
        // The wobble's angle depends on the start position, so moves from different places swing
        // in different directions.
        final int angle = (start[0] + start[1]) * 8192 + progress * 20;
        int arc;
        // arc is a triangle that peaks at 8192 halfway: progress 2048 and 6144 both give 4096. It
        // returns to 0 at both ends, so the move starts and lands exactly on its straight path.
        if ((arc = progress << 1) > 8192) {
            arc = 16384 - arc;
        }
        final int amplitude = arc * 32;
        final int sin = MathUtil.sin(angle);
        final int cos = MathUtil.cos(angle);
        out[0] = start[0] + MathUtil.fromFixed(delta[0] * progress + MathUtil.multiply(amplitude, sin));
        out[1] = start[1] + MathUtil.fromFixed(delta[1] * progress + MathUtil.multiply(amplitude, cos));
    }
    
    /**
     * Draws three images, each only where the space around the grid is large enough for it.
     */
    private static void drawDecorations(final Renderer renderer) {
        final int leftSpace = columnLayout[0];
        final int topSpace = rowLayout[0] - GameConfig.headerHeight;
        if (leftSpace >= 16) {
            int x;
            // Centred in a left margin wider than 60 px; otherwise x is 54 px left of the grid
            // origin.
            if (leftSpace > 60) {
                x = (leftSpace >> 1) - 24;
            }
            else {
                x = leftSpace - 6 - 48;
            }
            int y;
            // Centred in a top gap taller than 67 px; otherwise 6 px below the header.
            if (topSpace > 67) {
                y = GameConfig.headerHeight + (topSpace >> 1) - 27;
            }
            else {
                y = GameConfig.headerHeight + 6;
            }
            renderer.drawImage(39, x, y);
        }
        final int gap = rowLayout[0] - GameConfig.headerHeight;
        if (gap >= 76) {
            renderer.drawImage(41, GameConfig.width * 60 / 100, GameConfig.headerHeight + (gap >> 1) - 17);
        }
        final int side = columnLayout[0];
        // Shown when the grid's left offset is at least 10% of the width, at half that offset from
        // the right edge.
        if (side >= GameConfig.width * 10 / 100) {
            renderer.drawImage(40, GameConfig.width - (side >> 1), GameConfig.height * 75 / 100 - 27);
        }
    }
    
    /**
     * Removes every label event and hides the label. Returns how many were removed.
     */
    public static int removeSelectEvents() {
        int removed = 0;
        for (int i = MapScene.events.size(); --i >= 0; ) {
           final int[] event;
           if ((event = (int[])events.elementAt(i)) != null) {
                switch (event[0]) {
                    case 6: {
                        removeEvent(i);
                        ++removed;
                        break;
                    }
                }
            }
        }
        selectedCell = -1;
        return removed;
    }
}
