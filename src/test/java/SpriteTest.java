/*
 * Reads the sprite-* lines of every file in src/data into expected marker bits per sprite set and
 * sequence. It then builds all 98 sets, plays each of their 64 sequences frame by frame, and
 * compares the markers seen with those bits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Every sprite set builds with all its layers, plays every sequence to its end, has a body marker
 * and a drawable size on every frame, and has the other markers exactly on the sequences that the
 * sprite-* lines of src/data name.
 */
public class SpriteTest {

    // (sprite-shot: an attack box, in the lane)
    static final String[] DIRECTIVES = { "sprite-attack", "sprite-alt-attack", "sprite-react", "sprite-shot" };

    @Test
    public void spriteSetsBuildPlayAndCarryTheirMarkers() throws Throwable {
        if (Host.ran(this, "spriteSetsBuildPlayAndCarryTheirMarkers")) {
            return;
        }
        // Bits 4, 8 and 16 stand for the second, third and fourth marker box: k % 3 sends
        // sprite-attack and sprite-shot both to 4, sprite-alt-attack to 8 and sprite-react to 16.
        int[][] named = new int[98][64];
        File[] files = new File("src/data").listFiles();
        for (int f = 0; f < files.length; f++) {
            BufferedReader in = new BufferedReader(new FileReader(files[f]));
            for (String line; (line = in.readLine()) != null;) {
                // Text after # is dropped; t[1] is a set number or * for every set, and the rest
                // are sequence numbers, read by Integer.decode.
                String[] t = line.split("#")[0].trim().split("\\s+");
                for (int k = 0; k < 4; k++) {
                    for (int s = 0; t[0].equals(DIRECTIVES[k]) && s < 98; s++) {
                        for (int i = 2; i < t.length && (t[1].equals("*") || Integer.decode(t[1]).intValue() == s); i++) {
                            named[s][Integer.decode(t[i]).intValue()] |= 4 << k % 3;
                        }
                    }
                }
            }
            in.close();
        }
        SpriteBank.loadTables();
        // releasing the one layer built releases its region too
        SpriteBank.buildLayer(4, 1);
        assertNotNull(SpriteBank.layerGroups[4]);
        SpriteBank.releaseLayer(4, 1);
        assertNull(SpriteBank.layerGroups[4]);
        Image screen = Image.createImage(64, 64);
        for (int set = 0; set < 98; set++) {
            for (int layer = 0; layer < 13; layer++) {
                SpriteBank.buildLayer(set, layer);
            }
            SpriteRenderer r = new SpriteRenderer(set);
            r.setOffset(32, 48);
            for (int seq = 0; seq < 64; seq++) {
                r.startSequence(seq, false, seq % 8);
                r.variant = seq % 13;
                int seen = 0;
                do {
                    int[][] boxes = { SpriteRenderer.markerBox1, SpriteRenderer.markerBox2, SpriteRenderer.markerBox3,
                            SpriteRenderer.markerBox4 };
                    for (int k = 0; k < 4; k++) {
                        // Index 4 of each box is cleared before every frame, so a nonzero value
                        // shows the marker was set on this very frame.
                        boxes[k][4] = 0;
                    }
                    r.renderFrame(3);
                    assertTrue("body marker", boxes[0][4] != 0);
                    for (int k = 1; k < 4; k++) {
                        // Boxes 2 to 4 give seen bits 2, 4 and 8; the shift by one in the
                        // assertion lines them up with 4, 8 and 16 in named.
                        seen |= boxes[k][4] != 0 ? 1 << k : 0;
                    }
                    r.computeBounds();
                    assertTrue(SpriteRenderer.bounds[4] >= 2 && SpriteRenderer.bounds[5] >= 2);
                    r.paint(screen.getGraphics());
                } while (!r.advance(100));
                assertEquals("set " + set + " sequence " + seq, named[set][seq], seen << 1);
            }
        }
    }
}
