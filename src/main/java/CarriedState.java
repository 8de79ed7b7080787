/**
 * Carried by the heavy, then thrown and landing, run by bounces 1 to 5; the second player has its
 * own animations.
 */
public final class CarriedState extends Task {
    public CarriedState() {
        super(6, 1);
    }

    public final void start() {
        int enterAnim = 33;
        if (host.game.isSecondPlayer()) {
            enterAnim = 38;
        }
        host.game.playAnim(enterAnim, false);
        // Depth is set to the negated value of World.randomUpTo(20480), drawn anew each time the
        // carry starts.
        host.game.depth = -World.randomUpTo(20480);
        // Gravity stays off while carried; stop turns it back on however the state ends.
        host.game.setGravityEnabled(false);
        // bounces is the phase here; step 1 waits for outside code to move it to 2.
        host.game.bounces = 1;
        host.game.stopMotion();
        Effects.showGlow();
    }

    public final void stop() {
        host.game.setGravityEnabled(true);
    }

    public final Task step() {
        // Motion is stopped on every grounded tick, whatever the phase.
        if (host.game.isOnGround()) {
            host.game.stopMotion();
        }
        switch (host.game.bounces) {
            case 1:
                // Phase 1 tries action 24 on every tick the glow key is held.
                if (Effects.isGlowKeyHeld()) {
                    host.game.tryAction(24);
                }
                break;
            case 2:
                if (host.game.isOnGround()) {
                    // On landing the unit is set to depth -1024 and given velZ of
                    // World.scaleVelocity(7680), negated. lastDir is set from facing: facing 0
                    // gives -1 and facing 1 gives 1.
                    host.game.depth = -1024;
                    host.game.velZ = -World.scaleVelocity(7680);
                    switch (host.game.facing) {
                        case 0: host.game.lastDir = -1; break;
                        case 1: host.game.lastDir = 1; break;
                    }
                    host.game.velX = 0;
                    int exitAnim = 17;
                    if (host.game.isSecondPlayer()) {
                        exitAnim = 19;
                    }
                    host.game.playAnim(exitAnim, false);
                    host.game.bounces = 3;
                }
                break;
            case 3:
                // Phase 3 lasts a single tick: it plays anim 16 (18 for the second player) and
                // moves straight on.
                int exitAnim = 16;
                if (host.game.isSecondPlayer()) {
                    exitAnim = 18;
                }
                host.game.playAnim(exitAnim, false);
                host.game.bounces = 4;
                break;
            case 4:
                // Phase 4 waits for the second touchdown before the final anim; phase 5 then
                // returns to task 1 when that anim ends.
                if (host.game.isOnGround()) {
                    exitAnim = 18;
                    if (host.game.isSecondPlayer()) {
                        exitAnim = 20;
                    }
                    host.game.playAnim(exitAnim, false);
                    host.game.bounces = 5;
                }
                break;
            case 5:
                if (host.game.isAnimDone()) {
                    return host.find(1);
                }
                break;
        }
        return null;
    }
}
