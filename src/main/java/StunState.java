/**
 * Kind 6 of an enemy: held by the player. It only plays the held animation; the holder's actions
 * (17, 3, 13, 15) and hits move it on through the table.
 */
public final class StunState extends Task {

    public StunState() {
        super(6, 6);
    }

    public final void start() {
        host.game.stopMotion();
        host.game.playAnim(host.game.heldAnim(), false);
    }

    public final void stop() {
    }

    public final Task step() {
        return null;
    }
}
