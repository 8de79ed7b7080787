import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's image: a decoded PNG. Bits 24..31 of flags mark the tile transforms it is loaded
 * for (SpriteBank).
 */
public final class Sprite {

    public Image image;
    public int flags;

    public Sprite() {
    }

    public Sprite(byte[] png) {
        // createImage throws on bytes that do not decode to an image.
        image = Image.createImage(png, 0, png.length);
    }

    // A null data keeps the decoded image and only registers the transform.
    public void loadImage(byte[] data, int transform) {
        if (data != null) {
            image = Image.createImage(data, 0, data.length);
        }
        // Transform 2 sets bit 26. Transforms 0 to 7 fit in bits 24 to 31, the bits hasFlag
        // checks.
        flags |= 1 << (transform + 24);
    }

    public boolean hasFlag() {
        // releaseLayer drops the image once this returns false.
        return (flags & 0xFF000000) != 0;
    }

    public int getWidth() {
        // Throws while image is null, as after the no-argument constructor or after a release.
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public void draw(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void paint(Graphics g, int x, int y) {
        draw(g, x, y);
    }

    // The game's transform bits equal the MIDP Sprite.TRANS_* values.
    public void drawFrame(Graphics g, int x, int y, int transform) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawPart(Graphics g, int srcX, int w, int h, int dstX, int dstY) {
        g.drawRegion(image, srcX, 0, w, h, 0, dstX, dstY, Graphics.TOP | Graphics.LEFT);
    }
}
