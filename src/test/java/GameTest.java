/*
 * The tests play rounds through the shared headless canvas by feeding it key codes and stepping
 * its clock by hand. newBoard closes any panel, calls intro and rewrites the board so that the
 * pairs sit side by side, which lets each test know which cells match. press sends a key and
 * applies it with a zero-tick step, run advances time in 50-tick steps, and start cycles the mode
 * with RIGHT, confirms it and waits out the deal. The tests then read card states, scores, HUD
 * frames and game.screen, which moves from 1 through 2, 3 and 4 back to 0 over a round.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** Rounds played through the game screen with its own keys. */
public class GameTest {
    private GameConfig game;

    @Before
    public void newBoard() throws Exception {
        game = Game.canvas();
        GameConfig.showPanel(null);
        game.intro();
        // Pictures in pairs side by side, the marker on the last pair.
        for (int cell = 0; cell < game.map.cellCount; ++cell) {
            // cell / 2 + 1 gives cells 0 and 1 type 1 and cells 2 and 3 type 2, so 0 and 1 match
            // and 0 and 2 do not.
            game.map.types[cell] = cell / 2 + 1;
        }
        game.map.markerCell = game.map.cellCount - 1;
    }

    private void press(final int action) {
        game.keyPressed(game.getKeyCode(action));
        // A zero-tick step lets the key take effect without moving the clock.
        game.step(0);
    }

    private void run(final int ticks) {
        // Time goes in 50-tick steps, so a count that is not a multiple of 50 rounds up: 420 ticks
        // run 9 steps, or 450 ticks.
        for (int t = 0; t < ticks; t += 50) {
            game.step(50);
        }
    }

    private void start(final int mode) {
        // The wanted mode has to be reachable by RIGHT presses, or this loop does not end.
        while (game.mode != mode) {
            press(Canvas.RIGHT);
        }
        press(Canvas.FIRE);
        // The fly-in, then the deal.
        run(2000);
    }

    // Turns up the card and waits out its flash, which holds the board.
    private void pick(final int cell) {
        game.map.cursorCell = cell;
        press(Canvas.FIRE);
        run(400);
    }

    /** The other covered card of the type at cell, or -1. */
    private int partner(final int cell) {
        for (int other = 0; other < game.map.cellCount; ++other) {
            // Only covered cells count, so the card just turned up is skipped along with pairs
            // already gone.
            if (other != cell && game.map.states[other] == 0 && game.map.types[other] == game.map.types[cell]) {
                return other;
            }
        }
        return -1;
    }

    private void paint() {
        // Painting onto an image of the canvas size runs the drawing code with no display.
        game.paint(Image.createImage(GameConfig.width, GameConfig.height).getGraphics());
    }

    @Test
    public void pairLiftsAndScores() {
        start(1);
        // The cursor starts on cell 0, and RIGHT moves it one cell along.
        press(Canvas.RIGHT);
        assertEquals(1, game.map.cursorCell);
        final int a = 0;
        final int b = 1;
        pick(a);
        assertEquals(1, game.map.getCellState(a));
        assertEquals(a, game.player.getCell());
        game.map.cursorCell = b;
        press(Canvas.FIRE);
        // The matching second card sends both cells to state 2 at once, scores a point for player
        // 0 and keeps the board busy while the lift plays out.
        assertEquals(2, game.map.getCellState(a));
        assertEquals(2, game.map.getCellState(b));
        assertEquals(1, game.player.scores[0]);
        assertTrue(MapScene.isBusy());
        paint();
        run(700);
        assertFalse(MapScene.isBusy());
        assertEquals(0, game.player.hintFrame);
    }

    @Test
    public void missFadesAndPassesTheTurn() {
        start(2);
        final int a = 0;
        final int c = 2;
        pick(a);
        // With one card up, the hint frame is 1.
        assertEquals(1, game.player.hintFrame);
        game.map.cursorCell = c;
        press(Canvas.FIRE);
        assertEquals(1, game.map.getCellState(c));
        // A card picked while the miss holds is ignored.
        pick(1);
        assertEquals(0, game.map.getCellState(1));
        // After 500 ticks both cards are covered again, the turn passes to player 1 with badge
        // frame 1, and neither player has scored.
        run(500);
        assertEquals(0, game.map.getCellState(a));
        assertEquals(0, game.map.getCellState(c));
        assertEquals(1, game.player.turn);
        assertEquals(1, game.player.badgeFrame);
        assertEquals(0, game.player.scores[0] + game.player.scores[1]);
    }

    @Test
    public void timeRunsOutAgainstTheClock() {
        start(1);
        // Together with start's 2000 ticks, exactly maxTime has been stepped and the round still
        // runs; 1000 more ticks end it on screen 2.
        run(game.player.maxTime - 2000);
        assertEquals(1, game.screen);
        run(1000);
        assertEquals(2, game.screen);
    }

    @Test
    public void clearedBoardShowsAchievementsThenSummaryResultAndNextRound() throws Exception {
        AchievementManager.unlockedMask = 0;
        // The profile's entry lacks one point, so the round's pairs finish it.
        game.map.tier = 1;
        game.profile.level = game.map;
        game.profile.addPoints(game.profile.segmentCost - 1);
        final int points = game.profile.getTotalScore();
        start(3);
        // Because the pairs sit side by side, partner(a) is a + 1; the 2000-tick wait lets each
        // lift finish before the next pick.
        for (int a = 0; a < game.map.cellCount; ++a) {
            if (game.map.states[a] == 0) {
                pick(a);
                pick(partner(a));
                run(2000);
            }
        }
        // The last pair holds the marker, so clearing it sets bonusFound.
        assertTrue(game.map.bonusFound);
        paint();
        game.step(0);
        int panels = 0;
        while (game.screen == 2) {
            // One achievement a panel; the end waits while it is open.
            assertNotNull(GameConfig.overlay);
            game.step(0);
            assertEquals(2, game.screen);
            ++panels;
            run(200);
            press(Canvas.FIRE);
            game.step(0);
        }
        // The mask was cleared first, so each unlocked bit accounts for exactly one panel.
        assertEquals(Integer.bitCount(AchievementManager.unlockedMask), panels);
        // Achievements 0, 1, 5 (untimed) and 6 (the marked pair); 2 is for the timed mode.
        assertEquals(0x63, AchievementManager.unlockedMask & 0x7F);
        assertEquals(3, game.screen);
        assertSame(game.map, game.profile.level);
        // Each pair adds 25 points, so a 6-pair board adds 150 to the profile's total.
        assertEquals(points + game.map.cellCount / 2 * 25, game.profile.getTotalScore());
        // The unlocked entry is listed on a panel over the summary.
        assertSame(game.panels[1], GameConfig.overlay);
        assertFalse(game.profile.hasPending());
        paint();
        run(200);
        // The first FIRE closes the panel and stays on screen 3, the second moves to 4, and the
        // third deals a new board on screen 0.
        press(Canvas.FIRE);
        assertEquals(3, game.screen);
        press(Canvas.FIRE);
        assertEquals(4, game.screen);
        paint();
        final String title = game.map.title;
        final int cells = game.map.cellCount;
        press(Canvas.FIRE);
        assertEquals(0, game.screen);
        assertFalse(title.equals(game.map.title));
        assertTrue(game.map.cellCount >= cells);
        paint();
    }

    @Test
    public void profileAndAchievementsAreKeptForTheNextStart() throws Exception {
        // The round ends by time, and each achievement panel is then dismissed.
        start(1);
        run(game.player.maxTime);
        while (game.screen == 2) {
            run(200);
            press(Canvas.FIRE);
        }
        final int mask = AchievementManager.unlockedMask;
        // Record 1 of the "profile" store begins with the mask as an int and is followed by the
        // SaveState data.
        final RecordStore store = RecordStore.openRecordStore("profile", false);
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(mask, in.readInt());
        final SaveState saved = new SaveState();
        saved.load(in);
        assertEquals(game.profile.getTotalScore(), saved.getTotalScore());
        AchievementManager.unlockedMask = 0;
        // A new GameConfig reads the mask and the profile back from the store.
        final GameConfig again = new GameConfig();
        assertEquals(mask, AchievementManager.unlockedMask);
        assertEquals(game.profile.getTotalScore(), again.profile.getTotalScore());
        // Points AchievementManager back at the shared canvas for the tests that follow.
        AchievementManager.setCanvas(game);
    }
}
