/** Board effects: the scatter that deals the cards in, and the banner of type 1 messages. */
public final class Effects {
    private static int seed;
    private static int bands;
    private static int margin;

    /** seed picks the scatter, bands the colour bands of the banner, margin the space around its text. */
    public static void init(final int scatterSeed, final int bannerBands, final int bannerMargin) {
        seed = scatterSeed;
        bands = bannerBands;
        margin = bannerMargin;
    }

    /**
     * Moves the point (fixed point, about -1 to 1 across the board) by the cell's own random offset
     * of up to spread in each direction, scaled by strength: 8192 is the full offset and 0 none.
     */
    public static void displace(final int[] point, final int spread, final int cell, final int strength) {
        // The seed depends only on the scatter seed and the cell, not on time.
        Rng.setSeed(seed * 4096 + cell, 3);
        for (int axis = 0; axis < 2; ++axis) {
            // Subtracting 8192 centres the draw, so the offset can go either way along the axis.
            final int offset = (Rng.next(16385) - 8192) * spread;
            point[axis] += MathUtil.multiply(offset, strength);
        }
    }

    /** Draws the lines on a band across the middle of the screen that opens and closes over 200 ticks at each end of its 3000. */
    public static void drawMessage(final Renderer renderer, final String[] lines, final int font, final int elapsed) {
        final int lineHeight = Renderer.getFontHeight(font);
        final int fullHeight = lines.length * lineHeight + 2 * margin;
        // open rises over the first 200 ticks, stays at 200 and falls over the last 200: elapsed
        // 100 gives 100, 1500 gives 200, 2900 gives 100, and 3000 or later gives 0.
        final int open = MathUtil.max(0, Math.min(200, Math.min(elapsed, 3000 - elapsed)));
        // With fullHeight 60 and open 100 the band is 30 high.
        final int bandHeight = fullHeight * open / 200;
        final int middle = renderer.height >> 1;
        Gradient.fillVertical(renderer.graphics, 0, middle - (bandHeight >> 1), renderer.width, bandHeight, 0x5B2601, 0x73390B, bands);
        // The text waits for the fully open band, so it never spills past a band that is still
        // opening.
        if (open < 200) {
            return;
        }
        // The block is centred on the screen and its first line starts margin below the top of the
        // band.
        int y = middle - (fullHeight >> 1) + margin;
        for (int i = 0; i < lines.length; ++i) {
            renderer.drawStringInBox(lines[i], 0, y, font, 1);
            y += lineHeight;
        }
    }
}
