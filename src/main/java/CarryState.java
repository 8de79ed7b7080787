/**
 * Kind 33: the player walks with a lifted enemy overhead; fire throws it (35).
 */
public final class CarryState extends Task {

    public CarryState() {
        super(33, 0);
    }

    public final void start() {
        host.game.playAnim(host.game.carryAnim(), false);
    }

    public final void stop() {
    }

    public final Task step() {
        GameUnit me = host.game;
        // The walk anim restarts only while walking, and only when the current one ends.
        if (PlayerIdle.walk(me)) {
            if (me.isAnimDone()) {
                me.playAnim(me.carryWalkAnim(), false);
            }
        }
        // The held unit follows overhead; CarryThrowState throws it from this anchor.
        me.grabbed.worldX = me.worldX;
        me.grabbed.worldY = me.worldY + 1024;
        me.anchorX = me.worldX;
        me.anchorDepth = me.grabbed.depth;
        // Key 16 is checked as held, so a throw needs no fresh press.
        if (SoftKeys.isHeld(16)) {
            return host.find(35);
        }
        return null;
    }
}
