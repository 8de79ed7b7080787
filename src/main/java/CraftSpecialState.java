/**
 * Kind 42: the flying craft's special. It spends the meter and sweeps the screen with the marker
 * effect, still steering, then returns to task 1.
 */
public final class CraftSpecialState extends Task {

    public CraftSpecialState() {
        super(42, 0);
    }

    public final void start() {
        World.resetCombo();
        // The markers start from the craft's pixel position and span the screen width.
        Effects.startMarkers(host.game.worldX >> 10, host.game.worldY >> 10, GameEngine.screenWidth, 6, 1);
    }

    public final void stop() {
    }

    public final Task step() {
        host.game.handleLaneInput();
        // The steering above still runs on the step that ends the special.
        if (!Effects.markersActive) {
            return host.find(1);
        }
        return null;
    }
}
