import java.util.Iterator;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once, headless, with an in-memory record store, and hands its canvas to
 * the tests. The canvas's own loop is stopped, so that the tests step it themselves.
 */
final class Game {
    private static GameConfig canvas;

    /**
     * Synchronized, so the MIDlet starts only once across all test classes, which share it.
     */
    static synchronized GameConfig canvas() throws InterruptedException {
        if (canvas == null) {
            // A 240×320 device with records kept in memory; the system class loader lets the tests
            // reach the same static fields as the MIDlet.
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "DCAmnesia" });
            // Polls every 50 ms until the MIDlet has put its canvas on the display.
            while (canvas == null) {
                Thread.sleep(50);
                if (MIDletBridge.getCurrentMIDlet() != null) {
                    canvas = (GameConfig)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                }
            }
            // Interrupts and joins the thread inside GameConfig.run, so that only the tests' step
            // calls move the game on.
            for (Iterator threads = Thread.getAllStackTraces().keySet().iterator(); threads.hasNext(); ) {
                final Thread thread = (Thread)threads.next();
                final StackTraceElement[] stack = thread.getStackTrace();
                for (int i = 0; i < stack.length; ++i) {
                    if (stack[i].getClassName().equals("GameConfig") && stack[i].getMethodName().equals("run")) {
                        thread.interrupt();
                        thread.join();
                        break;
                    }
                }
            }
        }
        return canvas;
    }
}
