import javax.microedition.lcdui.Graphics;

/**
 * The special-attack meter: charge runs from 0 to 5000 (Effects.moveMeter).
 */
public final class SpecialMeter {
    public static int charge;

    /** Draws the meter as a 50 px bar with its top left at x, y. */
    public static void render(Graphics g, int x, int y) {
        // A full charge of 5000 fills all 50 px and 2500 fills 25. Integer division makes anything
        // below 100 fill none.
        Effects.fillBar(g, x, y, 50, charge * 50 / 5000, 16777215, 16750593);
    }
}
