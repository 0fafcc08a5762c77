import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;

/** Loads the text tables and images from the jar's resources. */
public final class ImageLoader {
    /**
     * Loaded from "/strings.txt" on the first loadString call and kept for all later calls.
     */
    private static String[] strings;

    /**
     * Reads a text table: one "id=text" line per entry. Ids without a line stay null, and an empty
     * text after '=' stays empty.
     */
    public static String[] loadTable(final String resource) {
        final StringBuffer content = new StringBuffer();
        try {
            final InputStream in = ImageLoader.class.getResourceAsStream(resource);
            final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            // Reads one char at a time until the end of the stream, and decodes it as UTF-8.
            for (int c; (c = reader.read()) != -1; ) {
                content.append((char)c);
            }
            reader.close();
        }
        catch (IOException e) {
            // The message holds only the resource name, so a failure says which table could not be
            // read.
            throw new RuntimeException(resource);
        }
        final String text = content.toString();
        // The table starts empty and grows to the highest id + 1, so ids may come in any order:
        // lines "3=a" and then "1=b" give four entries, with 0 and 2 left null.
        String[] table = new String[0];
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            final String line = text.substring(start, end);
            // Skips the '\n'; a last line without one ends at the end of the text.
            start = end + 1;
            final int split = line.indexOf('=');
            // Lines with no '=' or with nothing before it, blank lines among them, are skipped.
            if (split <= 0) {
                continue;
            }
            final int id = Integer.parseInt(line.substring(0, split).trim());
            if (id >= table.length) {
                final String[] grown = new String[id + 1];
                System.arraycopy(table, 0, grown, 0, table.length);
                table = grown;
            }
            // A later line with the same id replaces the earlier text.
            table[id] = line.substring(split + 1);
        }
        return table;
    }

    /** The text with this id, or null when the table has none. */
    public static String loadString(final int id) {
        if (strings == null) {
            strings = loadTable("/strings.txt");
        }
        return id < strings.length ? strings[id] : null;
    }

    /** The text with this id, or an empty text when the table has none. */
    public static String getText(final int id) {
        final String text = loadString(id);
        return text == null ? "" : text;
    }

    /** Puts args[n] in place of each %n of the template. */
    public static String formatText(final String template, final String[] args) {
        final StringBuffer out = new StringBuffer();
        for (int i = 0; i < template.length(); ++i) {
            final char c = template.charAt(i);
            // Only one digit after '%' counts, so at most %0 to %9. A '%' before anything else, or
            // before a digit with no arg, is copied as it is: "%1 of %2" with two args gives "b of
            // %2".
            if (c == '%' && i + 1 < template.length() && template.charAt(i + 1) - '0' >= 0 && template.charAt(i + 1) - '0' < args.length) {
                // ++i also consumes the digit.
                out.append(args[template.charAt(++i) - '0']);
            }
            else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static Image loadImage(final int id) {
        try {
            // Image ids map to "/img/<id>.png"; a missing file ends in a RuntimeException naming
            // the id.
            return Image.createImage("/img/" + id + ".png");
        }
        catch (IOException e) {
            throw new RuntimeException("image " + id);
        }
    }

    public static int getWidth() {
        return Screen.width;
    }

    public static int getHeight() {
        return Screen.height;
    }

    /** The height of the bar at the bottom of the screen that holds the status icons. */
    public static int getBottomBarHeight() {
        return GameConfig.footerHeight;
    }
}
