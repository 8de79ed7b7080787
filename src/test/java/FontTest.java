import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Both bitmap fonts load from their sheet and metrics files, measure text and draw it. */
public class FontTest {

    @Test
    public void bitmapFontsMeasureAndDrawText() throws Throwable {
        if (Host.ran(this, "bitmapFontsMeasureAndDrawText")) {
            return;
        }
        long[] ids = { 0x0200018C03000130L, 0x020002020300018FL };
        for (int k = 0; k < ids.length; k++) {
            BitmapFont font = new BitmapFont(ids[k]);
            assertTrue(font.getHeight() > 0);
            int w = 0;
            for (int i = 0; i < 5; i++) {
                w += font.getCharWidth("Hello".charAt(i));
            }
            assertTrue(w > 0);
            assertEquals(w, font.getStringWidth("Hello"));
            assertEquals(0, font.getCharWidth('\u0001'));
            assertEquals(1, font.getCharWidth('\u0002'));
            assertEquals(0, font.getCharWidth('\u4e00'));
            assertTrue(font.getCharWidth('\u00e9') > 0);
            char[][] lines = font.wrapText("one two three four", font.getStringWidth("three "));
            assertTrue(lines[1].length > 1);
            for (int i = 0; i < lines[3].length; i++) {
                assertTrue(lines[3][i] <= font.getStringWidth("three "));
                // each width is the width of the line's own text
                assertEquals(font.getStringWidth(new String(lines[0], lines[1][i], lines[2][i])), lines[3][i]);
            }
            Image img = Image.createImage(w, font.getHeight());
            Graphics g = img.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, w, font.getHeight());
            font.drawString(g, "Hello", 0, 0);
            int[] rgb = new int[w * font.getHeight()];
            img.getRGB(rgb, 0, w, 0, 0, w, font.getHeight());
            int lit = 0;
            for (int i = 0; i < rgb.length; i++) {
                lit += (rgb[i] & 0xFFFFFF) > 0x808080 ? 1 : 0;
            }
            assertTrue("text pixels drawn", lit > 10);
        }
    }
}
