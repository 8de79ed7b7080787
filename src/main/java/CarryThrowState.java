/**
 * Throws the unit the player is carrying, kind 35, in two phases. In phase 1 the held unit follows
 * the throw animation frame by frame from the anchor that CarryState left. When that animation
 * ends, the held unit is credited to the thrower, takes action 14 and 50 damage, and is released.
 * Phase 2 plays the throw animation and, once it ends, stops motion and returns to task 1.
 */
public final class CarryThrowState extends Task {
    private int phase;

    public CarryThrowState() {
        super(35, 1);
    }

    /**
     * The opponent is given the grabbed animation unless its type is 120 or 123, or no such
     * animation exists (a negative value).
     */
    public final void start() {
        int grabbedAnim;
        if (super.host.game.grabbed.typeId != 123 && super.host.game.grabbed.typeId != 120 && (grabbedAnim = super.host.game.grabbedAnim()) >= 0) {
            super.host.game.grabbed.playAnim(grabbedAnim, false);
        }
        int grabAnim = super.host.game.carryThrowAnim();
        super.host.game.playAnim(grabAnim, false);
        phase = 1;
    }

    public final void stop() {
    }

    public final Task step() {
        int throwAnim;

        switch (phase) {
            case 1:
                SpriteRenderer animation;
                int offsetX;
                if (super.host.game.isAnimDone()) {
                    super.host.game.grabbed.lastAttacker = super.host.game;
                    World.onUnitHit(super.host.game.grabbed);
                    super.host.game.grabbed.tryAction(14);
                    super.host.game.grabbed.takeHit(super.host.game, 50);
                    // Released only after the hit calls, which still need grabbed; phase 2 never
                    // reads it.
                    super.host.game.releaseGrab();
                    throwAnim = super.host.game.throwAnim();
                    super.host.game.playAnimRaw(throwAnim, false);
                    phase = 2;
                } else {
                    animation = super.host.game.frame.anim;
                    // The per-frame offset from throwOffsets is in whole units, shifted by 10 and
                    // mirrored for facing 0: an offset of 12 gives 12288, or -12288.
                    offsetX = GameUnit.throwOffsets[animation.frameIndex] << 10;
                    if (super.host.game.facing == 0) {
                        offsetX = -offsetX;
                    }
                    super.host.game.grabbed.worldX = super.host.game.anchorX + offsetX;
                    super.host.game.grabbed.depth = super.host.game.anchorDepth;
                    super.host.game.grabbed.worldY = super.host.game.worldY + 1024;
                }
                break;
            case 2:
                if (super.host.game.isAnimDone()) {
                    super.host.game.stopMotion();
                    return super.host.find(1);
                }
                break;
            default:
                return null;
        }
        return null;
    }
}
