/*
 * The tests check Renderer's static layout arithmetic with worked numbers, then its clip handling
 * and its font fallback. The graphics tests call Game.canvas() first so that the headless platform
 * is running.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/** Renderer's layout arithmetic and its clip. */
public class RendererTest {

    @Test
    public void distributeSharesFreeSpaceByWeightAndCapsTheGap() {
        // Sizes 20 and 30 leave 60 of 110 free; the weights 1, 2 and 1 give 15 a weight, so the
        // gaps are 15, 30 and 15 and the edges fall at 0, 15, 65 and 110.
        assertArrayEquals(new int[] { 0, 15, 65, 110 }, Renderer.distributeWithMax(new int[] { 20, 30 }, new int[] { 1, 2, 1 }, 110, 0));
        // 60 free over weight 4 with a cap of 10 shares 40 and starts at 10.
        assertArrayEquals(new int[] { 10, 20, 60, 90 }, Renderer.distributeWithMax(new int[] { 20, 20 }, new int[] { 1, 2, 1 }, 100, 10));
        // Non-positive weights are fixed gaps, and the last gap takes what remains.
        assertArrayEquals(new int[] { 0, 5, 35 }, Renderer.distribute(new int[] { 10 }, new int[] { -5, 0 }, 35));
    }

    @Test
    public void spacingSpreadsItemsAndCentresASingleOne() {
        // Four items of 40 leave 40 of 200 free, 13 a gap after integer division, so they start at
        // 0 with a stride of 53.
        assertArrayEquals(new int[] { 0, 40, 53 }, Renderer.computeSpacing(4, 40, 200, 0));
        // A gap of 13 over four items spans 199, so the row is centred in 268 and starts at (268 -
        // 199) / 2 = 34.
        assertArrayEquals(new int[] { 34, 40, 53 }, Renderer.computeSpacing(4, 40, 268, 13));
        // A single item is centred, (200 - 40) / 2 = 80, and its stride is the whole span.
        assertArrayEquals(new int[] { 80, 40, 200 }, Renderer.computeSpacing(1, 40, 200, 0));
    }

    @Test
    public void fitSpacingWidensTheSpanButNotPastTheStart() {
        final int[] positions = { 30, 40, 60, 100 };
        // The start moves from 30 to 15 and the end from 100 to 115, and the call returns true.
        assertTrue(Renderer.fitSpacing(positions, new int[] { 10, 10 }, 1, 2, 60));
        assertArrayEquals(new int[] { 15, 40, 60, 115 }, positions);
        final int[] tight = { 5, 40, 60, 100 };
        // A start of 5 can only drop to 0 while the end still goes to 105, and the call returns
        // false.
        assertFalse(Renderer.fitSpacing(tight, new int[] { 10, 10 }, 1, 2, 60));
        assertArrayEquals(new int[] { 0, 40, 60, 105 }, tight);
    }

    @Test
    public void clipRectIsClampedToTheScreenAndReplacesTheClip() throws Exception {
        Game.canvas();
        final Graphics g = Image.createImage(240, 320).getGraphics();
        final Renderer renderer = new Renderer(g, 240, 320);
        g.setClip(10, 10, 5, 5);
        // x -20 is clamped to 0, which leaves a width of 80, and y 300 leaves a height of 20 on a
        // 320 screen.
        assertTrue(renderer.setClipRect(-20, 300, 100, 100));
        assertEquals(0, g.getClipX());
        assertEquals(80, g.getClipWidth());
        assertEquals(20, g.getClipHeight());
        // pushClip saves the clip, clipToBounds opens it to the full 240, and popClip restores the
        // width of 80.
        renderer.pushClip();
        renderer.clipToBounds();
        assertEquals(240, g.getClipWidth());
        renderer.popClip();
        assertEquals(80, g.getClipWidth());
        // x -5 and width 4 leave nothing to draw.
        assertFalse(renderer.setClipRect(-5, 0, 4, 10));
    }

    @Test
    public void systemFontsStandInWhenTheBitmapFontsAreMissing() throws Exception {
        Game.canvas();
        final TextFont normal = Resources.normalFont;
        final TextFont[] fonts = Renderer.textFonts;
        // With both font tables cleared, initResources(0) still has to yield a positive height and
        // widths.
        Resources.normalFont = null;
        Renderer.textFonts = null;
        try {
            Renderer.initResources(0);
            assertTrue(Renderer.fontHeight > 0);
            assertTrue(Renderer.getStringWidth("Round", 1) > 0);
        }
        finally {
            Resources.normalFont = normal;
            Renderer.textFonts = fonts;
            // Restoring the fonts and initialising again leaves the usual fonts in place for the
            // other tests.
            Renderer.initResources(0);
        }
    }
}
