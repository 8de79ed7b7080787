/**
 * The player's blows on a held enemy: kind 18 (knee, back to the hold 17) and kind 19 (the last
 * blow, back to 1).
 */
public final class HoldHitState extends Task {

    public HoldHitState(int kind) {
        // With capacity 0 there is no table of its own, so every action goes to the companion.
        super(kind, 0);
    }

    public final void start() {
        host.game.playAnim(kind == 18 ? host.game.headbuttAnim() : host.game.uppercutAnim(), false);
    }

    public final void stop() {
    }

    public final Task step() {
        if (host.game.isAnimDone()) {
            return host.find(kind == 18 ? 17 : 1);
        }
        return null;
    }
}
