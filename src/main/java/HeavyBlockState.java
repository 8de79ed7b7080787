/**
 * Runs the heavy's block (kind 8): it stands still, faces the player and keeps its depth and
 * vertical speed at zero, then either grabs a player in reach into the throw (40) or goes to task
 * 2.
 */
public final class HeavyBlockState extends Task {
    private int timer;

    public HeavyBlockState() {
        super(8, 1);
    }

    public final void start() {
        timer = 20;
        super.host.game.playAnim(11, false);
        super.host.game.stopMotion();
        super.host.game.depth = 0;
        super.host.game.velZ = 0;
    }

    public final void stop() {
        super.host.game.unfreeze();
    }

    public final Task step() {
        super.host.game.stopMotion();
        super.host.game.face(GameUnit.world.player);
        // The timer starts at 20 and is lowered before the test, so the block lasts 21 steps.
        timer--;
        if (timer < 0) {
            GameUnit found;
            if ((found = super.host.game.findGrabbablePlayer(super.host.game.facing)) != null) {
                // The target and animation 12 are what HeavyThrowState takes over.
                super.host.game.target = found;
                super.host.game.playAnim(12, false);
                return super.host.find(40);
            }
            return super.host.find(2);
        }
        return null;
    }
}
