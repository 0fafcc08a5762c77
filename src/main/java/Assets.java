import java.util.Vector;

import javax.microedition.lcdui.Image;

/** Collects the sprite ids the avatar uses and makes a Sprite for each. */
public final class Assets {
    /**
     * Held as Integers because a Vector takes only objects; a repeated id is kept twice.
     */
    private final Vector ids = new Vector();

    public void addSpriteId(final int id) {
        ids.addElement(new Integer(id));
    }

    /** An array indexed by sprite id, holding a Sprite for each collected id over the placeholder strip. */
    public Sprite[] createSprites() {
        // The array is one longer than the largest id, so ids 2 and 5 give 6 slots with 0, 1, 3
        // and 4 left null; no ids give an empty array.
        int size = 0;
        for (int i = 0; i < ids.size(); ++i) {
            size = MathUtil.max(size, ((Integer)ids.elementAt(i)).intValue() + 1);
        }
        final Sprite[] sprites = new Sprite[size];
        final Image strip = ImageLoader.loadImage(0);
        for (int i = 0; i < ids.size(); ++i) {
            // Every Sprite shares the one strip loaded above; a repeated id replaces its slot.
            sprites[((Integer)ids.elementAt(i)).intValue()] = new Sprite(strip, strip.getHeight() >> 1);
        }
        return sprites;
    }
}
