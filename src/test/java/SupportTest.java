/*
 * Tests for LevelMap dealing and object lookup, MathUtil fixed-point approach steps and number
 * formatting, ImageLoader text lookup and placeholder filling, and Gradient wrapping and panel
 * height. Only the wrapping test calls Game.canvas(), before it reads Resources.normalFont.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules of the board, the fixed-point steps, number and text formatting, and wrapping. */
public class SupportTest {

    @Test
    public void boardsAreDealtInPairsAndFindOnlyTurnedObjects() {
        final LevelMap map = new LevelMap(6, 6);
        final int[] counts = new int[24];
        for (int cell = 0; cell < map.cellCount; ++cell) {
            ++counts[map.getTileType(cell)];
        }
        // Types 1 to 23 must each occur an even number of times; type 0 is not checked.
        for (int type = 1; type < 24; ++type) {
            assertEquals(0, counts[type] % 2);
        }
        assertTrue(map.markerCell >= 0 && map.markerCell < 36);
        map.types[3] = 19;
        map.types[7] = 19;
        // Covered objects are not found.
        assertEquals(-1, map.findObject(0, 19));
        // findObject and isAnimated both depend on cell state: cell 7 is found and animated only
        // once its state is 2, and a search starting at 8 finds nothing.
        assertFalse(map.isAnimated(7));
        map.states[7] = 2;
        assertEquals(7, map.findObject(0, 19));
        assertEquals(-1, map.findObject(8, 19));
        assertTrue(map.isAnimated(7));
        final int[] coords = new int[2];
        // getCoords must invert cellIndex, turning cell (4, 5) back into 4 and 5.
        map.getCoords(coords, map.cellIndex(4, 5));
        assertArrayEquals(new int[] { 4, 5 }, coords);
    }

    @Test
    public void approachMovesByAShareAndAtLeastTheMinimumButNeverPast() {
        int value = 0;
        // Each step must move strictly toward -21 without passing it, and the target must be
        // reached within 30 steps.
        for (int step = 0; step < 30 && value != -21; ++step) {
            final int next = MathUtil.approach(value, -21, 910, 1);
            assertTrue(next < value && next >= -21);
            value = next;
        }
        assertEquals(-21, value);
        final int[] point = { 0, MathUtil.toFixed(10) };
        // The first call moves x by exactly its 4096 argument and leaves y at its fixed-point 10;
        // the second call brings x to 100 whole units.
        MathUtil.approachPoint(point, 0, 100, 10, 0, 4096);
        assertArrayEquals(new int[] { 4096, MathUtil.toFixed(10) }, point);
        MathUtil.approachPoint(point, 0, 100, 10, 8192, 0);
        assertEquals(100, MathUtil.fromFixed(point[0]));
    }

    @Test
    public void numbersFillTheirBuffers() {
        final char[] bonus = MathUtil.formatNumber("+%0", null, 15);
        assertEquals("+15", new String(bonus));
        // Reusing the "+15" buffer for 7 still yields exactly "+7", so the result is not padded to
        // the old length.
        assertEquals("+7", new String(MathUtil.formatNumber("+%0", bonus, 7)));
        final char[] digits = new char[5];
        // Digits fill the whole array, padded with leading zeros: 42 in five chars is "00042".
        MathUtil.writeDigits(digits, 42);
        assertEquals("00042", new String(digits));
        // Placeholders take the array entry at their number, and %2, which has no entry, stays as
        // written.
        assertEquals("b a %2", ImageLoader.formatText("%1 %0 %2", new String[] { "a", "b" }));
    }

    @Test
    public void textsWithoutAnEntryAreEmptyForGetTextOnly() {
        // getText gives "" for missing ids, while loadString returns null for 300, so only
        // loadString tells a missing text apart.
        assertEquals("", ImageLoader.getText(215));
        assertEquals("", ImageLoader.getText(300));
        assertNull(ImageLoader.loadString(300));
        assertEquals("Found the %0!", ImageLoader.loadString(118));
    }

    @Test
    public void wrappedLinesStayWithinTheirWidth() throws Exception {
        Game.canvas();
        final TextFont font = Resources.normalFont;
        // At a 60-pixel width the text needs more than three lines, and every line, the long final
        // word included, must measure within 60.
        final String[] lines = Gradient.wrapText("Find every pair before the time runs out, Incomprehensibilities", font, 60);
        assertTrue(lines.length > 3);
        for (int i = 0; i < lines.length; ++i) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 60);
        }
        assertEquals(0, Gradient.wrapText("", font, 60).length);
        final Gradient panel = new Gradient();
        panel.setTitle("Title", null, 1);
        final int titleOnly = panel.height;
        panel.addItem(0, 0, "A line", null, 0);
        // Adding one item grows the panel by exactly the height of font 0.
        assertEquals(titleOnly + Renderer.getFontHeight(0), panel.height);
    }
}
