/*
 * A game of turning up cards in pairs, driven by a thread that calls step with the real
 * milliseconds since the last call and then repaints. keyPressed only queues game actions, and
 * step hands them to handleKey on the game thread, so screen changes happen between frames. A
 * round moves from INTRO through PLAY, END and SUMMARY to RESULT, and FIRE on RESULT starts the
 * next round at INTRO. The static overlay panel sits above every screen and takes the keys until
 * it is closed. The profile is read from the record store once at construction and written at the
 * end of each round.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game screen. Its loop runs each round through an intro, where a mode is picked, the play on
 * the board, the end with its achievements, a summary with the avatar and a result panel.
 */
public final class GameConfig extends Canvas implements Runnable {
    public static int width;
    public static int height;
    public static int headerHeight = 28;
    public static int footerHeight = 36;
    public static int messageWrapWidth;
    public static String[] texts;
    public static String[] achievementTexts;
    /** Board sizes as columns and rows; round N uses entry N - 1, and the last one after that. */
    public static int[][] formationSizes = { { 3, 2 }, { 4, 3 }, { 4, 4 }, { 5, 4 }, { 6, 5 }, { 6, 6 } };
    /**
     * The screens in the order a round visits them; RESULT leads back to INTRO with round raised
     * by one.
     */
    private static final int INTRO = 0;
    private static final int PLAY = 1;
    private static final int END = 2;
    private static final int SUMMARY = 3;
    private static final int RESULT = 4;
    // The time, in ticks, that the cards take to fly in before play starts.
    private static final int DEAL_TIME = 1000;
    /**
     * Record 1 of this store holds the achievement mask followed by the profile data, written and
     * read in that order.
     */
    private static final String STORE = "profile";
    // Image indexes run from 0 to 45.
    private static final int IMAGE_COUNT = 46;
    /**
     * Static so the static showPanel can set it; null while no panel is shown, and overlayGrowth
     * counts the steps it has spent opening, up to 4.
     */
    static Gradient overlay;
    private static int overlayGrowth;
    /** Panel 0 describes the mode on the intro, 1 lists the entries a round unlocked; AchievementManager uses 17. */
    public Gradient[] panels = new Gradient[18];
    private final Renderer renderer;
    // Game actions pressed since the last step, as Integers.
    private final Vector keys = new Vector();
    final SaveState profile;
    LevelMap map;
    Player player;
    int screen;
    private int round = 1;
    // 1 one player against the clock, 2 two players taking turns, 3 one player untimed.
    int mode = 1;
    /**
     * Milliseconds summed from every step; roundStart and the blink frames are measured against
     * it.
     */
    private int tick = 1;
    private int roundStart;
    private boolean dealt;
    // The face-up card that waits for its pair, and the two cards of a miss that wait to be covered.
    private int firstCell = -1;
    private int missA = -1;
    private int missB = -1;
    /**
     * Marker pairs found this round, one slot for each value of player.turn.
     */
    private int[] bonus;

    public GameConfig() {
        setFullScreenMode(true);
        width = Screen.width = getWidth();
        height = Screen.height = getHeight();
        // Leaves 20 pixels on each side, so a 240-pixel screen wraps messages at 200.
        messageWrapWidth = width - 40;
        // The texts must be loaded before intro at the end, which formats texts[3] and builds the
        // mode panel from them.
        texts = ImageLoader.loadTable("/texts.txt");
        achievementTexts = ImageLoader.loadTable("/achievements.txt");
        Renderer.initResources(IMAGE_COUNT);
        Renderer.imageIds = new int[IMAGE_COUNT];
        for (int i = 0; i < IMAGE_COUNT; ++i) {
            // Index 0 is the avatar strip that Assets loads, and 14 and 42 draw no image.
            Renderer.imageIds[i] = (i == 0 || i == 14 || i == 42) ? -1 : i;
            Renderer.ensureImageLoaded(i);
        }
        // Screen.width is set above before any Gradient is built, since a panel sizes its wrapped
        // text from it.
        renderer = new Renderer(null, width, height);
        MapScene.initialize();
        AchievementManager.setCanvas(this);
        profile = new SaveState(ImageLoader.loadString(433), 0, true);
        // The saved profile is read before the sprites are made and before the first board is set
        // up.
        loadProfile();
        final Assets assets = new Assets();
        SaveState.addSpriteIds(assets);
        profile.sprites = assets.createSprites();
        intro();
    }

    /**
     * Fills the template's one argument, as intro does with texts[3] and the round number.
     */
    public static String format(final String template, final String arg) {
        return ImageLoader.formatText(template, new String[] { arg });
    }

    /** Shows the panel over the screen, growing it in, until a key dismisses it. */
    public static void showPanel(final Gradient panel) {
        // Replaces any panel already shown and starts its growth again from 0.
        overlay = panel;
        overlayGrowth = 0;
    }

    public void refreshScreen() {
        repaint();
        serviceRepaints();
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (true) {
            final long now = System.currentTimeMillis();
            // The delta takes in the painting and the 30 ms sleep, so a tick is one real
            // millisecond.
            step((int)(now - last));
            last = now;
            refreshScreen();
            try {
                Thread.sleep(30);
            }
            catch (InterruptedException e) {
                // An interrupt ends the loop and with it the game thread.
                return;
            }
        }
    }

    protected void keyPressed(final int keyCode) {
        // Runs on the event thread; only step removes from the queue, so the two threads never
        // take the same element.
        keys.addElement(new Integer(getGameAction(keyCode)));
    }

    /** Advances the game by delta ticks (milliseconds), handling the keys pressed since the last step. */
    void step(final int delta) {
        // The tick moves before the keys are handled, so startRound takes this step's tick as the
        // round's start.
        tick += delta;
        while (keys.size() > 0) {
            final int action = ((Integer)keys.elementAt(0)).intValue();
            keys.removeElementAt(0);
            handleKey(action);
        }
        // A panel opens over four steps, and keys pressed before it is full are swallowed without
        // closing it.
        if (overlay != null && overlayGrowth < 4) {
            ++overlayGrowth;
        }
        if (screen == PLAY) {
            play(delta);
        }
        else if (screen == END && overlay == null) {
            end();
        }
        else if (screen == SUMMARY) {
            // The profile's clock only runs while the summary is shown.
            profile.addElapsed(delta);
        }
    }

    private void handleKey(final int action) {
        // A panel takes the first key once it is fully open, and no other screen sees it.
        if (overlay != null) {
            if (overlayGrowth >= 4) {
                overlay = null;
            }
            return;
        }
        switch (screen) {
            case INTRO:
                if (action == LEFT || action == RIGHT) {
                    // RIGHT steps forward and LEFT back through modes 1 to 3: from mode 1, RIGHT
                    // gives 1 % 3 + 1 = 2 and LEFT gives 2 % 3 + 1 = 3.
                    mode = (mode + (action == LEFT ? 1 : 0)) % 3 + 1;
                    buildModePanel();
                }
                else if (action == FIRE) {
                    startRound();
                }
                break;
            case PLAY:
                if (action == FIRE) {
                    pick(map.cursorCell);
                }
                else {
                    // Any other action goes to moveCursor, where one that is not a direction
                    // leaves the cursor in place.
                    moveCursor(action);
                }
                break;
            case SUMMARY:
                if (action == FIRE) {
                    screen = RESULT;
                }
                break;
            case RESULT:
                if (action == FIRE) {
                    ++round;
                    intro();
                }
                break;
        }
    }

    /** Makes the board of the round and shows the intro. */
    void intro() {
        screen = INTRO;
        // Round 1 gets the 3 by 2 board, and every round from 7 on the 6 by 6 one.
        final int index = Math.min(round - 1, formationSizes.length - 1);
        map = new LevelMap(formationSizes[index][0], formationSizes[index][1]);
        // Two rounds share each tier: rounds 1 and 2 get 1, round 3 gets 2, and from round 9 it
        // stays at 5.
        map.tier = Math.min(5, (round + 1) / 2);
        map.title = format(texts[3], Integer.toString(round));
        player = new Player();
        player.playerId = 1;
        player.formationIndex = index;
        // Four seconds per cell, so a board of 6 cells gets 24000 ms.
        player.maxTime = map.cellCount * 4000;
        MapScene.attachLevel(player, map);
        buildModePanel();
    }

    private void buildModePanel() {
        // Rebuilt on each mode change: texts 10 to 12 are the titles and 13 to 15 the descriptions
        // of modes 1 to 3.
        panels[0] = new Gradient();
        panels[0].setMode(1, 1, 0);
        panels[0].setTitle(texts[9 + mode], null, 1);
        panels[0].addItem(0, 0, texts[12 + mode], null, 0);
    }

    private void startRound() {
        screen = PLAY;
        roundStart = tick;
        dealt = false;
        firstCell = -1;
        // Only missA >= 0 marks a miss that waits, so missB needs no reset.
        missA = -1;
        bonus = new int[2];
        MapScene.clearEvents();
        MapScene.clearBusyUntil();
        MapScene.selectionPending = false;
        // Brings the scene to the round's start tick with no time passing.
        MapScene.update(tick, 0);
        MapScene.showMessage(map.title, 1, 0);
    }

    private void play(final int delta) {
        final int time = tick - roundStart;
        // The cards land once the fly-in is over, and each is dealt on its cell.
        if (!dealt && time >= DEAL_TIME) {
            for (int cell = 0; cell < map.cellCount; ++cell) {
                // Events pack a kind in bits 24 and up, the cell from bit 12 and an argument in
                // the low 12 bits; cell 5 gives 0x7005000.
                MapScene.dispatchEvent(0x7000000 | cell << 12);
            }
            dealt = true;
        }
        MapScene.update(tick, delta);
        MapScene.smoothScroll(true);
        final boolean busy = MapScene.isBusy();
        // A miss is covered only once the scene is idle again, after the 800-tick hold that pick
        // dispatched.
        if (missA >= 0 && !busy) {
            coverMiss();
        }
        // The cursor frame flips every 250 ms and the marker frame every 150 ms.
        player.cursorFrame = tick / 250 % 2;
        player.markerFrame = tick / 150 % 2;
        player.statusFrame = player.turn;
        player.badgeFrame = mode == 2 ? player.turn : -1;
        // 2 while nothing can be picked, 0 while the first card is awaited and 1 while the second
        // is.
        player.hintFrame = busy || !dealt ? 2 : (firstCell < 0 ? 0 : 1);
        // All pairs are gone when the scores add up to half the cells, 6 on a 12-cell board; a
        // timed round also ends the moment its clock reaches 0.
        final boolean cleared = player.scores[0] + player.scores[1] == map.cellCount >> 1;
        if ((cleared && !busy) || (mode == 1 && timeLeft() == 0)) {
            screen = END;
        }
    }

    private int timeLeft() {
        // The clock only runs after the deal: with 24000 ms, 3000 ticks into the round leave
        // 22000, and it never goes below 0.
        return MathUtil.max(0, player.maxTime - MathUtil.max(0, tick - roundStart - DEAL_TIME));
    }

    private void moveCursor(final int action) {
        final int[] coords = new int[2];
        map.getCoords(coords, map.cursorCell);
        // Each key moves one axis by one cell, and a move past an edge leaves the cursor where it
        // is.
        if (action == LEFT && coords[0] > 0) {
            --coords[0];
        }
        else if (action == RIGHT && coords[0] < map.columns - 1) {
            ++coords[0];
        }
        else if (action == UP && coords[1] > 0) {
            --coords[1];
        }
        else if (action == DOWN && coords[1] < map.rows - 1) {
            ++coords[1];
        }
        map.cursorCell = map.cellIndex(coords[0], coords[1]);
        MapScene.updateCursorTarget(false);
    }

    /** Turns up the covered card; a second card either takes the pair away or holds both for covering. */
    private void pick(final int cell) {
        // States are 0 covered, 1 face up and 2 taken away; picks are ignored before the deal,
        // while a miss waits, while the scene is busy, and on any card not covered.
        if (!dealt || missA >= 0 || MapScene.isBusy() || map.states[cell] != 0) {
            return;
        }
        map.states[cell] = 1;
        player.cell = cell;
        MapScene.dispatchEvent(0x2000000 | cell << 12 | 1);
        MapScene.dispatchEvent(0x8000000 | cell << 12 | player.turn + 1);
        MapScene.recenter(false);
        // The flag is set when the marker card is turned up and cleared when its pair is taken.
        if (cell == map.markerCell) {
            MapScene.selectionPending = true;
        }
        if (firstCell < 0) {
            firstCell = cell;
            return;
        }
        final int other = firstCell;
        firstCell = -1;
        final int type = map.types[cell];
        if (type != map.types[other]) {
            // The pair stays up for 800 ticks, then coverMiss fades it.
            MapScene.dispatchEvent(0x1000000 | 8 << 12);
            missA = other;
            missB = cell;
            return;
        }
        map.states[cell] = 2;
        map.states[other] = 2;
        // Types from 19 up, the findable objects and the secret type 23, leave with variant 1.
        final int variant = type >= 19 ? 1 : 0;
        MapScene.dispatchEvent(0x4000000 | other << 12 | variant);
        MapScene.dispatchEvent(0x4000000 | cell << 12 | variant);
        // In modes 1 and 3 the turn stays 0, since only coverMiss in mode 2 changes it.
        ++player.scores[player.turn];
        // Only the findable object types in DCAmnesia.names count toward the profile.
        if (DCAmnesia.names.containsKey(new Integer(type))) {
            profile.incrementCount(type);
        }
        if (cell == map.markerCell || other == map.markerCell) {
            MapScene.queueMarkerFlight();
            MapScene.selectionPending = false;
            map.bonusFound = true;
            ++bonus[player.turn];
        }
        // Finding the secret pair moves two of the cards still covered.
        if (type == 23) {
            map.secretFound = true;
            swapCovered();
        }
    }

    // Swaps two random covered cards, which move across the board to each other's place.
    private void swapCovered() {
        final int[] covered = new int[map.cellCount];
        int count = 0;
        for (int cell = 0; cell < map.cellCount; ++cell) {
            if (map.states[cell] == 0) {
                covered[count++] = cell;
            }
        }
        // Fewer than two covered cards leaves nothing to swap.
        if (count < 2) {
            return;
        }
        // b is drawn from all but the last slot and takes the last one if it hits a, so it is
        // never a: with 4 covered and a at slot 1, a draw of 1 gives slot 3.
        final int a = covered[BorderRenderer.nextRandom() % count];
        int b = covered[BorderRenderer.nextRandom() % (count - 1)];
        if (b == a) {
            b = covered[count - 1];
        }
        final int type = map.types[a];
        map.types[a] = map.types[b];
        map.types[b] = type;
        // The second cell travels in the low 12 bits.
        MapScene.dispatchEvent(0x6000000 | a << 12 | b);
    }

    private void coverMiss() {
        MapScene.dispatchEvent(0x3000000 | missA << 12);
        MapScene.dispatchEvent(0x3000000 | missB << 12);
        map.states[missA] = 0;
        map.states[missB] = 0;
        missA = -1;
        MapScene.flashTimer = 600;
        if (mode == 2) {
            // In mode 2 a miss passes the turn, toggling between players 0 and 1.
            player.turn ^= 1;
            MapScene.panBy(1, 0);
        }
    }

    /** Shows one new achievement a call; when none is left, credits the round to the profile and saves it. */
    private void end() {
        // While this returns true the round is not yet credited; the code below runs once, because
        // the screen then leaves END.
        if (AchievementManager.isAchievementUnlocked(mode, map)) {
            return;
        }
        profile.level = map;
        // The profile is credited with the pairs found by both players together.
        profile.advance(player.scores[0] + player.scores[1]);
        if (profile.hasPending()) {
            final String[] names = profile.listNames();
            panels[1] = new Gradient();
            panels[1].setMode(1, 1, 0);
            panels[1].setTitle(texts[20], null, 1);
            for (int i = 0; i < names.length; ++i) {
                panels[1].addItem(i, 0, names[i], null, 0);
            }
            showPanel(panels[1]);
            // Cleared so the same unlocks are not listed again next round; the panel stays open
            // over the summary.
            profile.clearPending();
        }
        // Saved after the crediting so the record holds this round.
        saveProfile();
        screen = SUMMARY;
    }

    private void loadProfile() {
        try {
            final RecordStore store = RecordStore.openRecordStore(STORE, true);
            // A new store has no records and leaves the defaults; any read error is dropped the
            // same way.
            if (store.getNumRecords() > 0) {
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                AchievementManager.unlockedMask = in.readInt();
                profile.load(in);
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException e) {
        }
        catch (IOException e) {
        }
    }

    private void saveProfile() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(AchievementManager.unlockedMask);
            profile.save(out);
            final byte[] data = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The first write adds the record, which takes id 1 in a new store, and later writes
            // replace it; a failed save is dropped and the round is not kept.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException e) {
        }
        catch (IOException e) {
        }
    }

    protected void paint(final Graphics g) {
        // The renderer is bound to this frame's Graphics before any drawing.
        renderer.bind(g, width, height);
        switch (screen) {
            case INTRO:
                MapScene.drawBackground(renderer, true);
                MapScene.drawTitleText(renderer, round);
                // The board index is scaled to 0 to 4: index 5 gives 4 and index 3 gives 12 / 5 =
                // 2.
                MapScene.drawIntroPanel(renderer, panels[0], mode - 1, mode, player.formationIndex * 4 / (formationSizes.length - 1));
                renderer.drawTextBlock(panels[0], 0, MapScene.panelBottom, 1, 1, 1);
                break;
            case PLAY:
            case END:
                paintBoard();
                break;
            case SUMMARY:
                MapScene.drawBackground(renderer, false);
                if (mode == 2) {
                    MapScene.drawPlayerInfo(renderer, map.title, profile.getLabel(), player.scores[0], bonus[0], player.scores[1], bonus[1]);
                }
                else {
                    MapScene.drawPlayerInfo(renderer, map.title, profile.getLabel(), player.scores[0], bonus[0]);
                }
                profile.draw(g, width - 30, height - 4, false, false, true);
                break;
            case RESULT:
                MapScene.drawBackground(renderer, false);
                final int pairs = player.scores[0] + player.scores[1];
                // Two players show their own pairs; otherwise the found and remaining pairs, {4,
                // 2} for 4 found on a 12-cell board.
                final int[] values = mode == 2 ? player.scores : new int[] { pairs, (map.cellCount >> 1) - pairs };
                MapScene.drawResultPanel(renderer, texts[44], texts[mode == 2 ? 45 : 46], values, 11782613);
                break;
        }
        if (overlay != null) {
            // The panel is drawn last, over the screen, at overlayGrowth fourths of its full size.
            renderer.drawTextBlock(overlay, 0, 0, 3, overlayGrowth, 4);
        }
    }

    private void paintBoard() {
        final int time = tick - roundStart;
        MapScene.drawBackground(renderer, true);
        if (mode == 1) {
            final int left = timeLeft();
            // The bar turns to its warning look under 5 seconds left.
            MapScene.drawProgressBar(renderer, left, left < 5000);
        }
        else if (mode == 2) {
            MapScene.drawScores(renderer);
        }
        // The deal animation replaces the board until the cards have landed.
        if (time < DEAL_TIME) {
            MapScene.drawDeal(renderer, time);
        }
        else {
            MapScene.drawWorld(renderer, true);
        }
        // The marker shows until its pair has been found.
        if (!map.bonusFound) {
            MapScene.drawMarker(renderer);
        }
        MapScene.drawRing(renderer);
        MapScene.drawTurnBadge(renderer);
        MapScene.drawCursor(renderer);
        MapScene.drawPlayerLabel(renderer);
        MapScene.drawStatusIcons(renderer);
        if (mode != 2) {
            MapScene.drawCurrentScore(renderer);
        }
        MapScene.drawMessage(renderer);
    }
}
