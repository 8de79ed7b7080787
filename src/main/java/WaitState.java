public final class WaitState extends State {
    private int timer;
    private int stage;
    private boolean useAltTarget;

    public WaitState() {
        super(10, 1);
        useAltTarget = false;
    }

    /**
     * Heroes and allies drop what they carry. For others, the engine is told of the hit unless the
     * player is in state 22.
     */
    public final void start() {
        if (super.host.actor.isHero() || super.host.actor.isAlly()) {
            super.host.actor.cancelAction();
            if (super.host.actor.carried != null) {
                if (super.host.actor.carried.isEquipped()) {
                    super.host.actor.carried.unequip();
                }
                super.host.actor.dropCarried();
            }
        } else if (Actor.engine.player.getStateId() != 22) {
            Actor.engine.notifyHit();
        }
        stage = 0;
        if (super.host.actor.attacker != null) {
            super.host.actor.faceTowards(super.host.actor.attacker);
        }
        // If the player is in state 41 or 53, the heavy hit is used and there is no health loss.
        // The timer starts at 2, so stage 0 moves on at once.
        if (Actor.engine.player.getStateId() != 41 && Actor.engine.player.getStateId() != 53) {
            int anim = super.host.actor.getHitAnimation();
            super.host.actor.setAnimation(anim, false);
            useAltTarget = false;
            timer = 0;
            Actor.changeHealth(super.host.actor, -3);
        } else {
            useAltTarget = true;
            timer = 2;
            int anim = Actor.getHeavyHitAnimation(super.host.actor);
            super.host.actor.setAnimation(anim, false);
        }
    }

    public final void stop() {
        HitTracker.release(super.host.actor);
        super.host.actor.endHit();
    }

    public final State step() {
        super.host.actor.updatePhysics();
        int i = 0;
        switch (stage) {
            case 0:
                if (super.host.actor.sprite.holdFrames > 0) {
                    stage = 1;
                } else if (timer < 2) {
                    timer++;
                } else {
                    int j;
                    if (useAltTarget) {
                        j = Actor.getHeavyHitAnimation(super.host.actor);
                    } else {
                        j = super.host.actor.getAirAnimation();
                    }
                    super.host.actor.setAnimation(j, false);
                    stage = 1;
                }
                break;
            case 1:
                // Once grounded, the actor is launched upward with a small negative altitude so
                // stage 3 does not land it in the same step. Horizontal speed is halved.
                if (super.host.actor.altitude == 0) {
                    super.host.actor.altitude = -10;
                    super.host.actor.altitudeSpeed = -View.scale(7372);
                    super.host.actor.speedX /= 2;
                    i = super.host.actor.getLaunchAnimation();
                    super.host.actor.setAnimation(i, false);
                    stage = 2;
                }
                break;
            case 2:
                i = super.host.actor.getAirAnimation();
                super.host.actor.setAnimation(i, false);
                stage = 3;
                break;
            case 3:
                if (super.host.actor.altitude != 0) {
                    break;
                }
                // A defeated hero or ally stays in stage 3 after the knockdown notice, so this
                // branch repeats each step while it is grounded. Other actors play death and die
                // at its end.
                if (super.host.actor.defeated) {
                    if (super.host.actor.isHero() || super.host.actor.isAlly()) {
                        super.host.actor.stopMoving();
                        i = super.host.actor.getLaunchAnimation();
                        super.host.actor.setAnimation(i, false);
                        Actor.engine.notifyKnockdown();
                    } else {
                        i = super.host.actor.getDeathAnimation();
                        super.host.actor.setAnimation(i, false);
                        stage = 5;
                        super.host.actor.stopMoving();
                    }
                } else {
                    i = super.host.actor.getRecoverAnimation();
                    super.host.actor.setAnimation(i, false);
                    stage = 4;
                    super.host.actor.stopMoving();
                }
                break;
            case 4:
                if (super.host.actor.isAnimationDone()) {
                    // After recovering, a counter takes priority over a retreat, and otherwise the
                    // actor returns to state 1.
                    if (super.host.actor.wantsCounter()) {
                        return super.host.find(60);
                    }
                    if (super.host.actor.wantsRetreat()) {
                        return super.host.find(66);
                    }
                    return super.host.find(1);
                }
                break;
            case 5:
                if (super.host.actor.isAnimationDone()) {
                    super.host.actor.die();
                }
                break;
            default:
                return null;
        }
        return null;
    }
}
