/**
 * Task 23, entered from PlayerIdle with grabbed already set.
 */
public final class PickupTask extends Task {
    public PickupTask() {
        super(23, 1);
    }

    public final void start() {
        // Only typeId 0 and 2 get an entry animation; other types keep the current one.
        int anim = -1;
        switch (host.game.typeId) {
            case 0: anim = 26; break;
            case 2: anim = 33; break;
        }
        if (anim >= 0) {
            host.game.playAnim(anim, false);
        }
    }

    public final void stop() {
    }

    public final Task step() {
        if (host.game.isAnimDone()) {
            // On the end of the animation the picked-up unit is collected (a health item) or
            // recycled (198), and then dropped in all cases.
            if (host.game.grabbed != null) {
                if (host.game.grabbed.isHealthItem()) {
                    GameUnit.collectItem(host.game.grabbed);
                } else if (host.game.grabbed.typeId == 198) {
                    World.releaseHeld();
                    GameUnit.world.removeUnit(host.game.grabbed);
                }
                host.game.grabbed = null;
            }
            // Returns to task 1 even when grabbed was null.
            return host.find(1);
        }
        return null;
    }
}
