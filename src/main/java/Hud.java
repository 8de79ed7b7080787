/**
 * The in-game widgets MessageDialog draws around in-game texts and dialogs (Game2.hud).
 */
public final class Hud {
    /** 0 while the continue icon is shown under in-game texts. */
    public int phase;
    /** The blinking continue icon at the bottom right of in-game texts and dialogs. */
    public SpriteRenderer icon;
    /** The speaker portrait of an in-game dialog; MessageDialog picks its set and sequence. */
    public SpriteRenderer portrait;
}
