import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text panel: a centred title over a grid of items, each a row of icons beside wrapped text. It
 * measures itself as it is filled; the static helpers fill colour bands and wrap text.
 */
public final class Gradient {
    // Space between the frame and the content.
    private static final int PADDING = 6;

    public int width;
    public int height;
    private int border;
    private int columns = 1;
    private int align;
    private int rowGap;
    private int columnGap;
    private String[] titleLines = new String[0];
    private Image[] titleIcons;
    private int titleFont;
    // Each item is { row, column, lines, icons, font }.
    private final Vector items = new Vector();

    /** border is the frame width kept clear inside the edge; align 0 puts item text left, 1 centres it. */
    public void setMode(final int border, final int columns, final int align) {
        // Text already added was wrapped for the old border, so the mode is set before the title
        // and items.
        this.border = border;
        this.columns = columns;
        this.align = align;
        layout();
    }

    public void setSpacing(final int rowGap, final int columnGap) {
        this.rowGap = rowGap;
        this.columnGap = columnGap;
        layout();
    }

    public void setTitle(final String title, final Image[] icons, final int font) {
        // Wrapped once, at the screen width and the border in force now.
        titleLines = Renderer.wrapText(title, contentWidth(icons), font);
        titleIcons = icons;
        titleFont = font;
        layout();
    }

    public void addItem(final int row, final int column, final String text, final Image[] icons, final int font) {
        // Stored as boxed ints because a Vector holds only objects; row and column must be 0 or
        // more, and column less than columns.
        items.addElement(new Object[] { new Integer(row), new Integer(column), Renderer.wrapText(text, contentWidth(icons), font), icons, new Integer(font) });
        layout();
    }

    public void draw(final Graphics g, final int x, final int y) {
        final int inset = border + PADDING;
        int top = y + inset;
        if (titleLines.length > 0) {
            // The title is centred in the panel: a panel 100 wide and a title 60 wide give an
            // offset of 20.
            drawBlock(g, x + (width - blockWidth(titleLines, titleIcons, titleFont) >> 1), top, titleLines, titleIcons, titleFont, 1);
            top += blockHeight(titleLines, titleIcons, titleFont) + rowGap;
        }
        // columns must be at least 1, or columnX[0] fails.
        final int[] columnX = new int[columns];
        final int[] rowY = new int[rowCount()];
        columnX[0] = x + inset;
        for (int c = 1; c < columns; ++c) {
            // Each column starts after the widest item of the one before it, plus the gap.
            columnX[c] = columnX[c - 1] + columnWidth(c - 1) + columnGap;
        }
        for (int r = 0; r < rowY.length; ++r) {
            rowY[r] = top;
            // A row with no items still takes a gap, but no height.
            top += rowHeight(r) + rowGap;
        }
        for (int i = 0; i < items.size(); ++i) {
            final Object[] item = (Object[])items.elementAt(i);
            final int column = ((Integer)item[1]).intValue();
            drawBlock(g, columnX[column], rowY[((Integer)item[0]).intValue()], (String[])item[2], (Image[])item[3], ((Integer)item[4]).intValue(), align);
        }
    }

    // The widest text that fits the screen beside the icons.
    private int contentWidth(final Image[] icons) {
        // A 240-wide screen with border 1 leaves 240 - 14 - 16 = 210, less the icons.
        return Screen.width - 2 * (border + PADDING) - 16 - iconsWidth(icons);
    }

    private void layout() {
        int contentWidth = 0;
        for (int c = 0; c < columns; ++c) {
            contentWidth += columnWidth(c) + (c > 0 ? columnGap : 0);
        }
        final int inset = border + PADDING;
        // The panel is as wide as the wider of the grid and the title, plus the inset on both
        // sides.
        width = MathUtil.max(contentWidth, blockWidth(titleLines, titleIcons, titleFont)) + 2 * inset;
        height = 2 * inset;
        if (titleLines.length > 0) {
            height += blockHeight(titleLines, titleIcons, titleFont) + rowGap;
        }
        for (int r = 0; r < rowCount(); ++r) {
            // Gaps go after the title and between rows, not after the last row.
            height += rowHeight(r) + (r > 0 ? rowGap : 0);
        }
    }

    private int rowCount() {
        int rows = 0;
        for (int i = 0; i < items.size(); ++i) {
            // One more than the highest row used; no items give 0 rows.
            rows = MathUtil.max(rows, ((Integer)((Object[])items.elementAt(i))[0]).intValue() + 1);
        }
        return rows;
    }

    private int columnWidth(final int column) {
        return largest(1, column, true);
    }

    private int rowHeight(final int row) {
        return largest(0, row, false);
    }

    // The widest, or else the tallest, block of the items whose row (field 0) or column (field 1) is value.
    private int largest(final int field, final int value, final boolean width) {
        int size = 0;
        for (int i = 0; i < items.size(); ++i) {
            final Object[] item = (Object[])items.elementAt(i);
            if (((Integer)item[field]).intValue() == value) {
                final String[] lines = (String[])item[2];
                final Image[] icons = (Image[])item[3];
                final int font = ((Integer)item[4]).intValue();
                size = MathUtil.max(size, width ? blockWidth(lines, icons, font) : blockHeight(lines, icons, font));
            }
        }
        return size;
    }

    private static int iconsWidth(final Image[] icons) {
        int w = 0;
        for (int i = 0; icons != null && i < icons.length; ++i) {
            // Each icon takes 4 more pixels, so the last one is kept apart from the text.
            w += icons[i].getWidth() + 4;
        }
        return w;
    }

    private static int blockWidth(final String[] lines, final Image[] icons, final int font) {
        int w = 0;
        for (int i = 0; i < lines.length; ++i) {
            w = MathUtil.max(w, Renderer.getStringWidth(lines[i], font));
        }
        return iconsWidth(icons) + w;
    }

    private static int blockHeight(final String[] lines, final Image[] icons, final int font) {
        // A block is as tall as its text or its tallest icon, whichever is more.
        int h = lines.length * Renderer.getFontHeight(font);
        for (int i = 0; icons != null && i < icons.length; ++i) {
            h = MathUtil.max(h, icons[i].getHeight());
        }
        return h;
    }

    // Icons go left of the text, top-aligned; align 1 centres each line within the widest.
    private static void drawBlock(final Graphics g, int x, final int y, final String[] lines, final Image[] icons, final int font, final int align) {
        for (int i = 0; icons != null && i < icons.length; ++i) {
            g.drawImage(icons[i], x, y, Graphics.TOP | Graphics.LEFT);
            x += icons[i].getWidth() + 4;
        }
        final int textWidth = blockWidth(lines, null, font);
        for (int i = 0; i < lines.length; ++i) {
            // Half the difference from the widest line, so each line is centred in the block.
            final int indent = align == 1 ? textWidth - Renderer.getStringWidth(lines[i], font) >> 1 : 0;
            Renderer.textFonts[font].drawString(g, lines[i], x + indent, y + i * Renderer.getFontHeight(font), Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Fills the rectangle with colour bands from c1 at the left to c2 at the right. */
    public static void fillGradient(final Graphics g, final int x, final int y, final int w, final int h, final int c1, final int c2, final int bands) {
        fillBands(g, x, y, w, h, c1, c2, bands, false);
    }

    /** Fills the rectangle with colour bands from c1 at the top to c2 at the bottom. */
    public static void fillVertical(final Graphics g, final int x, final int y, final int w, final int h, final int c1, final int c2, final int bands) {
        fillBands(g, x, y, w, h, c1, c2, bands, true);
    }

    private static void fillBands(final Graphics g, final int x, final int y, final int w, final int h, final int c1, final int c2, final int bands, final boolean vertical) {
        final int length = vertical ? h : w;
        for (int band = 0; band < bands; ++band) {
            // One band ends where the next starts, so no gap is left, and the last one ends at
            // length: 10 over 3 bands gives 0-3, 3-6 and 6-10.
            final int start = length * band / bands;
            final int end = length * (band + 1) / bands;
            // Each channel goes from c1 to c2 in equal steps, so the last band is exactly c2.
            final int share = bands > 1 ? band * 8192 / (bands - 1) : 0;
            int color = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                // Shifts 0, 8 and 16 take blue, green and red; bits above 23 are dropped.
                final int from = c1 >> shift & 0xFF;
                final int to = c2 >> shift & 0xFF;
                color |= from + MathUtil.multiply(to - from, share) << shift;
            }
            g.setColor(color);
            if (vertical) {
                g.fillRect(x, y + start, w, end - start);
            }
            else {
                g.fillRect(x + start, y, end - start, h);
            }
        }
    }

    /** Breaks the text into lines no wider than maxWidth, at spaces where it can; an empty text gives no lines. */
    public static String[] wrapText(final String text, final TextFont font, final int maxWidth) {
        final Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            // Past the space; after the last word start goes beyond the end and the loop stops.
            start = end + 1;
            final String joined = line.length() == 0 ? word : line + " " + word;
            if (font.stringWidth(joined) <= maxWidth) {
                line = joined;
                continue;
            }
            if (line.length() > 0) {
                lines.addElement(line);
            }
            // A word wider than the line is split between characters.
            while (font.stringWidth(word) > maxWidth && word.length() > 1) {
                int cut = word.length() - 1;
                // cut never drops below 1, so each piece holds a character and the loop moves on.
                while (cut > 1 && font.stringWidth(word.substring(0, cut)) > maxWidth) {
                    --cut;
                }
                lines.addElement(word.substring(0, cut));
                word = word.substring(cut);
            }
            // The rest of the word starts the next line.
            line = word;
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
