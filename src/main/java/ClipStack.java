import javax.microedition.lcdui.Graphics;

/**
 * Clip and fill helpers for the whole screen, and a small stack of saved clips. The screen size is
 * kept here (GameEngine.setScreenSize sets it) so this layer compiles without the shell.
 */
public final class ClipStack {

    public static int screenWidth;
    public static int screenHeight;

    /**
     * Each clip takes four ints (x, y, width, height), so 16 nested pushes fit. A 17th push throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int[] saved = new int[64];
    private static int depth;

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void fillScreen(Graphics g, int rgb) {
        g.setColor(rgb);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void clip(Graphics g, int w, int h) {
        g.setClip(0, 0, w, h);
    }

    public static void pushClip(Graphics g) {
        saved[depth++] = g.getClipX();
        saved[depth++] = g.getClipY();
        saved[depth++] = g.getClipWidth();
        saved[depth++] = g.getClipHeight();
    }

    /**
     * Each pop must match an earlier push. Pops restore clips in reverse order.
     */
    public static void popClip(Graphics g) {
        depth -= 4;
        g.setClip(saved[depth], saved[depth + 1], saved[depth + 2], saved[depth + 3]);
    }
}
