import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One frame of a strip of equal frames side by side, painted with its anchor at the bottom centre. */
public final class Sprite {
    private final Image image;
    private final int width;
    private int frame;

    public Sprite(final Image image, final int frameWidth) {
        this.image = image;
        this.width = frameWidth;
    }

    public int getAnchorX() {
        return width >> 1;
    }

    public int getAnchorY() {
        // The anchor is the bottom of the strip, so y is where the sprite stands.
        return image.getHeight();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return image.getHeight();
    }

    /** Frames past the strip's end wrap round to its start. */
    public void setFrame(final int frame) {
        // The frame count is the strip's width over the frame width: a 96-wide strip of 32-wide
        // frames has 3 frames, and frame 4 shows frame 1.
        this.frame = frame % (image.getWidth() / width);
    }

    public void paint(final Graphics g, final int x, final int y) {
        final int left = x - getAnchorX();
        final int top = y - getAnchorY();
        // The caller's clip is saved, because clipRect only narrows it.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        g.clipRect(left, top, width, getHeight());
        // Shifting the strip left by frame × width puts the wanted frame in the clipped cell.
        g.drawImage(image, left - frame * width, top, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
