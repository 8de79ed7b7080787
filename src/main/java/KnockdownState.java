/**
 * Runs a knocked-down unit from the hit until it recovers or is removed. start drops what a player
 * holds or tells the world of the hit, turns toward the attacker, and picks either the knockdown
 * animation with a push of -3 or, during a throw, the release animation. step then moves through
 * stages 0 to 5: a short wait, a launch once depth is 0, the air animation, the landing, and then
 * either recovery into task 60, 66 or 1, or a death animation followed by remove. stop untracks
 * the unit and clears its hit mask.
 */
public final class KnockdownState extends Task {
    /**
     * Counts steps in stage 0. Starting from 0, two steps raise it to 2 and the third step
     * advances; starting from 2, the first step advances.
     */
    private int timer;
    private int stage;
    private boolean duringThrow;

    public KnockdownState() {
        super(10, 1);
        duringThrow = false;
    }

    /**
     * Heroes and allies drop what they carry. For others, the world is told of the hit unless the
     * player is in state 22.
     */
    public final void start() {
        if (super.host.game.isFirstPlayer() || super.host.game.isSecondPlayer()) {
            super.host.game.endPrompt();
            if (super.host.game.heldItem != null) {
                if (super.host.game.heldItem.isFragile()) {
                    super.host.game.heldItem.clearBounces();
                }
                super.host.game.dropHeld();
            }
        } else if (GameUnit.world.player.getStateId() != 22) {
            GameUnit.world.notifyHit();
        }
        // Reset on each start, so a re-entered task begins again with the wait.
        stage = 0;
        if (super.host.game.lastAttacker != null) {
            super.host.game.face(super.host.game.lastAttacker);
        }
        // While the player flings a held enemy (41 or 53), the release animation is used and there
        // is no push back. The timer starts at 2, so stage 0 moves on at once.
        if (GameUnit.world.player.getStateId() != 41 && GameUnit.world.player.getStateId() != 53) {
            int anim = super.host.game.knockdownAnim();
            super.host.game.playAnim(anim, false);
            duringThrow = false;
            timer = 0;
            GameUnit.push(super.host.game, -3);
        } else {
            duringThrow = true;
            timer = 2;
            int anim = GameUnit.releaseAnim(super.host.game);
            super.host.game.playAnim(anim, false);
        }
    }

    public final void stop() {
        World.untrack(super.host.game);
        super.host.game.clearHitMask();
    }

    public final Task step() {
        int anim = 0;
        switch (stage) {
            case 0:
                if (timer < 2) {
                    timer++;
                } else {
                    if (duringThrow) {
                        anim = GameUnit.releaseAnim(super.host.game);
                    } else {
                        anim = super.host.game.getAirAnimation();
                    }
                    super.host.game.playAnim(anim, false);
                    stage = 1;
                }
                break;
            case 1:
                if (super.host.game.depth == 0) {
                    super.host.game.depth = -10;
                    // Stage 1 ends with depth -10 and a negative velZ, so stage 3 waits until
                    // depth is back to 0.
                    super.host.game.velZ = -World.scaleVelocity(7372);
                    // Integer division truncates toward zero, so 5 becomes 2 and -5 becomes -2.
                    super.host.game.velX /= 2;
                    anim = super.host.game.getLaunchAnimation();
                    super.host.game.playAnim(anim, false);
                    stage = 2;
                }
                break;
            case 2:
                anim = super.host.game.getAirAnimation();
                super.host.game.playAnim(anim, false);
                stage = 3;
                break;
            case 3:
                if (super.host.game.depth != 0) {
                    break;
                }
                if (super.host.game.dead) {
                    // This branch does not change the stage, so a dead player at depth 0 repeats
                    // it on every step.
                    if (super.host.game.isFirstPlayer() || super.host.game.isSecondPlayer()) {
                        super.host.game.stopMotion();
                        anim = super.host.game.getLaunchAnimation();
                        super.host.game.playAnim(anim, false);
                        GameUnit.world.notifyKnockdown();
                    } else {
                        anim = super.host.game.getDeathAnimation();
                        super.host.game.playAnim(anim, false);
                        stage = 5;
                        super.host.game.stopMotion();
                    }
                } else {
                    anim = super.host.game.getRecoverAnimation();
                    super.host.game.playAnim(anim, false);
                    stage = 4;
                    super.host.game.stopMotion();
                }
                break;
            case 4:
                if (super.host.game.isAnimDone()) {
                    // Tasks 60 and 66 are taken only when find returns one; otherwise control
                    // falls through to task 1.
                    if (super.host.game.isPlayerNear() && super.host.find(60) != null) {
                        return super.host.find(60);
                    }
                    if (super.host.game.wantsRetreat() && super.host.find(66) != null) {
                        return super.host.find(66);
                    }
                    return super.host.find(1);
                }
                break;
            case 5:
                if (super.host.game.isAnimDone()) {
                    super.host.game.remove();
                }
                break;
            // The stage only ever holds 0 to 5, so other values do nothing.
            default:
                return null;
        }
        return null;
    }
}
