/** A small seeded generator, so that the same seed always gives the same values. */
public final class Rng {
    private static int state;

    /** Seeds the generator and stirs it the given number of rounds. */
    public static void setSeed(final int seed, final int rounds) {
        state = seed;
        for (int i = 0; i < rounds; ++i) {
            next(1);
        }
    }

    /** Returns a value from 0 to bound - 1. */
    public static int next(final int bound) {
        // int arithmetic wraps modulo 2^32, so the sequence depends only on the seed.
        state = state * 1103515245 + 12345;
        // The shift and mask make the value non-negative; bound must be positive.
        return (int)(((state >>> 1) & 0x7FFFFFFFL) % bound);
    }
}
