/**
 * Kind 62: the captain's level-1 move, a single strike of 100.
 */
public final class CaptainLightStrikeState extends StrikeState {

    public CaptainLightStrikeState() {
        // The values go straight to StrikeState; this class adds no behavior of its own.
        super(62, 3, 16, 100);
    }
}
