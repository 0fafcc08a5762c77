/*
 * The tests drive MapScene's static events on a 4 by 3 board whose types repeat every 6 cells. An
 * event is built as a kind times 0x1000000, plus the cell shifted left by 12, plus a small
 * parameter in the low bits. Setup attaches a fresh Player and board, clears messages and the busy
 * time, and sets the clock to T, so every time below is T plus the ticks that have passed. The
 * tests then dispatch events, advance with update and read isBusy, selectedCell and
 * messageStartTime.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** MapScene's events, their claims on cells and expiry, and its message queue. */
public class MapSceneTest {
    /**
     * A nonzero base clock means that a messageStartTime of 0 can only mean that no message is
     * open.
     */
    private static final int T = 100000;
    private LevelMap map;

    @Before
    public void board() throws Exception {
        Game.canvas();
        map = new LevelMap(4, 3);
        for (int cell = 0; cell < map.cellCount; ++cell) {
            map.types[cell] = cell % 6 + 1;
        }
        MapScene.attachLevel(new Player(), map);
        MapScene.clearMessages();
        MapScene.clearBusyUntil();
        MapScene.update(T, 0);
    }

    @Test
    public void holdKeepsTheBoardBusyForArgTimesHundredTicks() {
        // A hold with an argument of 0 holds nothing; an argument of 3 holds for 300 ticks, busy
        // at T + 299 and free at T + 300.
        MapScene.dispatchEvent(0x1000000);
        assertFalse(MapScene.isBusy());
        MapScene.dispatchEvent(0x1000000 | 3 << 12);
        MapScene.update(T + 299, 0);
        assertTrue(MapScene.isBusy());
        MapScene.update(T + 300, 0);
        assertFalse(MapScene.isBusy());
    }

    @Test
    public void flashExpiresAfterItsDurationAndObjectsKeepAnimating() {
        map.types[0] = 19;
        // A flash on cell 0 holds until T + 300, and update returns true at T + 301, when it
        // expires.
        MapScene.dispatchEvent(0x2000000);
        assertTrue(MapScene.isBusy());
        assertFalse(MapScene.update(T + 300, 0));
        assertTrue(MapScene.isBusy());
        assertTrue(MapScene.update(T + 301, 0));
        // The object's animation that follows never holds the board.
        assertFalse(MapScene.isBusy());
    }

    @Test
    public void aNewEventOnACellReplacesItsOwner() {
        // The fade on cell 1 takes the cell from its flash, and a fade like this one does not hold
        // the board.
        MapScene.dispatchEvent(0x2000000 | 1 << 12);
        MapScene.dispatchEvent(0x3000000 | 1 << 12);
        assertFalse(MapScene.isBusy());
        // A fade with param 1 queues nothing, so the flash stays.
        MapScene.dispatchEvent(0x2000000 | 2 << 12);
        MapScene.dispatchEvent(0x3000000 | 2 << 12 | 1);
        assertTrue(MapScene.isBusy());
        // clearEvents drops every event, the flash on cell 2 included.
        MapScene.clearEvents();
        assertFalse(MapScene.isBusy());
        // The marker's flight to the HUD claims no cell, so cell 0's fade still ends on its own.
        MapScene.dispatchEvent(0x3000000);
        MapScene.queueMarkerFlight();
        assertTrue(MapScene.update(T + 301, 0));
    }

    @Test
    public void liftsMovesAndDealsHoldTheBoard() {
        // A lift holds through T + 600 and frees the board at T + 601.
        MapScene.dispatchEvent(0x4000000 | 1 << 12);
        MapScene.update(T + 600, 0);
        assertTrue(MapScene.isBusy());
        MapScene.update(T + 601, 0);
        assertFalse(MapScene.isBusy());
        // A move from cell 1 to cell 2 fills pathFrom through findPath, so pathFrom[1] is 2, and
        // holds until T + 2201.
        MapScene.dispatchEvent(0x6000000 | 1 << 12 | 2);
        assertEquals(2, map.pathFrom[1]);
        MapScene.update(T + 2201, 0);
        assertTrue(MapScene.isBusy());
        MapScene.update(T + 2202, 0);
        assertFalse(MapScene.isBusy());
        // A deal holds the board as soon as it is dispatched.
        MapScene.dispatchEvent(0x7000000 | 5 << 12);
        assertTrue(MapScene.isBusy());
    }

    @Test
    public void onlyFoundObjectsNineteenToTwentyTwoShowAMessage() {
        // Type 23 with param 1 opens no message, type 20 with param 0 opens none either, and type
        // 20 with param 1 opens one at T.
        map.types[3] = 23;
        MapScene.dispatchEvent(0x2000000 | 3 << 12 | 1);
        assertEquals(0, MapScene.messageStartTime);
        map.types[3] = 20;
        MapScene.dispatchEvent(0x2000000 | 3 << 12);
        assertEquals(0, MapScene.messageStartTime);
        MapScene.dispatchEvent(0x2000000 | 3 << 12 | 1);
        assertEquals(T, MapScene.messageStartTime);
    }

    @Test
    public void selectLabelLastsUntilItsEventExpires() {
        final Renderer renderer = new Renderer(Image.createImage(240, 320).getGraphics(), 240, 320);
        // A select on cell 2 sets selectedCell when the world is drawn.
        MapScene.dispatchEvent(0x8000000 | 2 << 12 | 7);
        MapScene.drawWorld(renderer, true);
        assertEquals(2, MapScene.selectedCell);
        MapScene.drawPlayerLabel(renderer);
        // Select labels never hold the board.
        assertFalse(MapScene.isBusy());
        // By T + 1401 the select has expired and selectedCell is back to -1; removeSelectEvents
        // returns how many it dropped, here 1.
        MapScene.update(T + 1401, 0);
        assertEquals(-1, MapScene.selectedCell);
        MapScene.dispatchEvent(0x8000000 | 2 << 12 | 7);
        assertEquals(1, MapScene.removeSelectEvents());
    }

    @Test
    public void messagesOpenReplaceEachOtherAndExpire() {
        // An empty text opens nothing.
        MapScene.showMessage("");
        assertEquals(0, MapScene.messageStartTime);
        MapScene.showMessage("First");
        MapScene.update(T + 1000, 0);
        // A new message replaces the open one and starts at the current clock, T + 1000; it stays
        // open for 3000 ticks and closes at T + 4001.
        MapScene.showMessage("Second");
        assertEquals(T + 1000, MapScene.messageStartTime);
        MapScene.update(T + 4000, 0);
        assertEquals(T + 1000, MapScene.messageStartTime);
        MapScene.update(T + 4001, 0);
        assertEquals(0, MapScene.messageStartTime);
        MapScene.showMessage("Third");
        MapScene.update(T + 5000, 0);
        // Third opened at T + 4001; clamping at T + 5000 moves its start back to T + 2100, so that
        // 2900 ticks count as passed.
        MapScene.clampMessageTime();
        assertEquals(T + 5000 - 2900, MapScene.messageStartTime);
    }

    // The centre pixel of a black screen after the message has been open for 1000 ticks.
    private int drawnAt(final int x, final int y, final int type) {
        final Image image = Image.createImage(240, 320);
        final Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        MapScene.update(T, 0);
        MapScene.showMessage("Placeholder", type, -1);
        MapScene.update(T + 1000, 0);
        MapScene.drawMessage(new Renderer(g, 240, 320));
        final int[] pixel = new int[1];
        // getRGB returns ARGB, so the mask drops the alpha byte.
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void popupAndBannerAreDrawnWhileOpen() {
        // The popup stands right of the status icons, above the bottom row; the banner crosses the middle.
        assertEquals(0xFFFFFF, drawnAt(65, 280, 0));
        // A type 0 message leaves the centre black, while type 1 draws across it.
        assertEquals(0, drawnAt(120, 160, 0));
        assertTrue(drawnAt(120, 160, 1) != 0);
    }
}
