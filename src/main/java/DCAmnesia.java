import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the phone starts: it sets up the game screen once and shows it. */
public final class DCAmnesia extends MIDlet {
    /** The objects a player can find, by tile type: each a Vector whose element 0 is the name. */
    public static Hashtable names;
    /** Settings from the manifest: whether a merge takes the other profile's label, and whether an import settles the bonus. */
    public static boolean copyLabel;
    public static boolean useBonus;
    private GameConfig canvas;

    protected void startApp() {
        // startApp runs again when the MIDlet resumes from a pause; this keeps the canvas and its
        // thread from being made twice.
        if (canvas != null) {
            return;
        }
        names = new Hashtable();
        // The object types 19 to 22 and the texts that name them.
        final int[] textIds = { 37, 39, 38, 36 };
        for (int i = 0; i < textIds.length; ++i) {
            final Vector item = new Vector();
            item.addElement(ImageLoader.loadString(textIds[i]));
            names.put(new Integer(19 + i), item);
        }
        // A missing property comes back as null, which reads as false.
        copyLabel = "true".equals(getAppProperty("Copy-Label"));
        useBonus = "true".equals(getAppProperty("Use-Bonus"));
        canvas = new GameConfig();
        Display.getDisplay(this).setCurrent(canvas);
        // The loop runs on its own thread so that startApp returns.
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }
}
