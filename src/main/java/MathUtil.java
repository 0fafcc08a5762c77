/** Integer fixed-point helpers; 8192 is 1.0 throughout. */
public final class MathUtil {

    public static int toFixed(final int value) {
        // Shifting left by 13 multiplies by 8192: 3 becomes 24576.
        return value << 13;
    }

    public static int fromFixed(final int value) {
        // The arithmetic shift rounds toward negative infinity, so -1 gives -1, not 0.
        return value >> 13;
    }

    public static int multiply(final int a, final int b) {
        // The long product keeps the high bits: 100.0 times 100.0 is 819200 × 819200, which would
        // overflow an int before the shift.
        return (int)((long)a * b >> 13);
    }

    public static int max(final int a, final int b) {
        return a > b ? a : b;
    }

    /** The angle is in fixed-point radians. */
    public static int sin(final int angle) {
        // The cast truncates toward zero, so values are never rounded away from 0.
        return (int)(Math.sin(angle / 8192.0) * 8192);
    }

    public static int cos(final int angle) {
        return (int)(Math.cos(angle / 8192.0) * 8192);
    }

    /**
     * Moves value toward target by share (fixed point) of the distance, by at least minStep and
     * never past the target.
     */
    public static int approach(final int value, final int target, final int share, final int minStep) {
        final int distance = target - value;
        int step = multiply(distance, share);
        // A step that rounds smaller than minStep becomes minStep toward the target. Distance 100
        // at share 4096 steps 50, and with minStep 80 it steps 80. At distance 0 this returns the
        // target.
        if (step > -minStep && step < minStep) {
            step = distance < 0 ? -minStep : minStep;
        }
        // A step longer than the distance would overshoot, so the target is taken instead.
        if (distance >= 0 ? step >= distance : step <= distance) {
            return target;
        }
        return value + step;
    }

    /**
     * Moves the fixed-point point at point[index] and point[index + 1] toward the target, given in
     * whole pixels, as approach does for each axis; minStep is fixed point.
     */
    public static void approachPoint(final int[] point, final int index, final int targetX, final int targetY, final int share, final int minStep) {
        point[index] = approach(point[index], toFixed(targetX), share, minStep);
        point[index + 1] = approach(point[index + 1], toFixed(targetY), share, minStep);
    }

    /** Puts value into the template as %0 and returns the text in a buffer of exactly its length, reusing buffer when it fits. */
    public static char[] formatNumber(final String template, char[] buffer, final int value) {
        final String text = ImageLoader.formatText(template, new String[] { Integer.toString(value) });
        // The buffer is reused only at exactly the text's length.
        if (buffer == null || buffer.length != text.length()) {
            buffer = new char[text.length()];
        }
        text.getChars(0, text.length(), buffer, 0);
        return buffer;
    }

    /** Writes value right-aligned into the whole buffer, padded with zeros. */
    public static void writeDigits(final char[] buffer, int value) {
        // Digits past the buffer's length are dropped: 1234 in three chars gives "234".
        for (int i = buffer.length; --i >= 0; ) {
            buffer[i] = (char)('0' + value % 10);
            value /= 10;
        }
    }
}
