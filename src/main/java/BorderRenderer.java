import java.util.Random;

/** The game's source of random numbers. */
public final class BorderRenderer {
    private static final Random random = new Random();

    /** Never negative, so callers can take it modulo a size to index an array. */
    public static int nextRandom() {
        // The unsigned shift puts a zero in the sign bit, giving 0 to 2147483647.
        return random.nextInt() >>> 1;
    }
}
