import javax.microedition.media.Manager;

/** The screen's size and the sound cues of messages. */
public final class Screen {
    public static int width;
    public static int height;

    /** Plays the message's cue as a short tone; a device that refuses it stays silent. */
    public static void onMessageShown(final Integer cue) {
        try {
            // MIDI note 60 + cue for 200 ms at volume 80; cue must not be null.
            Manager.playTone(60 + cue.intValue(), 200, 80);
        }
        catch (Exception refused) {
        }
    }
}
