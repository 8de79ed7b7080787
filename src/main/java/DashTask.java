/**
 * Runs in the facing it started with while the matching key stays held, 32 for facing 1 with
 * positive speed and 64 for facing 0 with negative speed, and switches to the dash attack (34)
 * whenever facesEnemy is true. Releasing the key, pressing the opposite one, or not moving since
 * the previous step plays the slide animation and stops; task 1 follows once it ends and keys are
 * cleared.
 */
public final class DashTask extends Task {
    private int phase = 0;
    private int lastPosX;
    private int savedFacing;

    public DashTask() {
        super(20, 2);
    }

    public final void start() {
        int moveAnim = host.game.dashAnim();
        host.game.playAnim(moveAnim, true);
        savedFacing = host.game.facing;
        lastPosX = -1;
        phase = 1;
    }

    public final void stop() {
    }

    public final Task step() {
        switch (phase) {
            case 1:
                // lastPosX starts at -1, so the first step compares against that rather than a
                // real position.
                if (lastPosX == host.game.worldX) {
                    finish();
                } else {
                    lastPosX = host.game.worldX;
                }
                if (SoftKeys.isActive(32)) {
                    if (savedFacing == 1) {
                        host.game.velX = World.scaleVelocity(10240);
                        host.game.facing = 1;
                    } else {
                        finish();
                    }
                } else if (SoftKeys.isActive(64)) {
                    if (savedFacing == 0) {
                        host.game.velX = -World.scaleVelocity(10240);
                        host.game.facing = 0;
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
                // This check still runs after finish has moved to phase 2 in the same step.
                if (host.game.facesEnemy()) {
                    return host.find(34);
                }
                break;
            case 2:
                host.game.stopMotion();
                if (host.game.isAnimDone()) {
                    GameUnit.clearKeys();
                    return host.find(1);
                }
                break;
        }
        return null;
    }

    private void finish() {
        int leaveAnim = host.game.slideAnim();
        host.game.playAnim(leaveAnim, false);
        host.game.stopMotion();
        phase = 2;
    }
}
