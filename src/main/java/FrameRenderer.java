import javax.microedition.lcdui.Graphics;

/** Borders of framed boxes. */
public final class FrameRenderer {
    // Outer and inner line colours, one pair per style.
    private static final int[][] COLORS = { { 0x3A2A10, 0xF0E0A0 } };

    /**
     * style indexes COLORS, which holds only style 0.
     */
    public static void drawFrame(final Graphics g, final int x, final int y, final int w, final int h, final int style) {
        g.setColor(COLORS[style][0]);
        // drawRect covers one pixel more than its size, so w - 1 keeps the outer line inside w;
        // the inner line sits one pixel in.
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(COLORS[style][1]);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }
}
