import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A font that measures and draws text; it draws with a MIDP font in its own colour, as font art would. */
public final class TextFont {
    private final Font font;
    private final int color;

    public TextFont(final Font font, final int color) {
        this.font = font;
        this.color = color;
    }

    public int getHeight() {
        return font.getHeight();
    }

    /**
     * Widths and height are the MIDP font's, in pixels.
     */
    public int charWidth(final char c) {
        return font.charWidth(c);
    }

    public int stringWidth(final String text) {
        return font.stringWidth(text);
    }

    public void drawChar(final Graphics g, final char c, final int x, final int y, final int anchor) {
        // Each draw sets both font and colour on the Graphics, and leaves them set for whatever is
        // drawn next.
        g.setFont(font);
        g.setColor(color);
        g.drawChar(c, x, y, anchor);
    }

    public void drawString(final Graphics g, final String text, final int x, final int y, final int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
