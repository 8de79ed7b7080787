/**
 * Kind 62: the captain's level-1 move, a single strike of 100.
 */
public final class RestBehavior extends StrikeState {

    public RestBehavior() {
        super(62, 3, 16, 100);
    }
}
