import javax.microedition.lcdui.Font;

/** The two fonts of the game; with no font art they are MIDP's plain and bold system fonts. */
public final class Resources {
    /**
     * Created when the class loads; dark grey for plain text and white for bold.
     */
    public static TextFont normalFont = new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x202020);
    public static TextFont boldFont = new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFFFF);
}
