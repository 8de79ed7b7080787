/**
 * Runs the chooser boss's idle, kind 1. Style 1 keeps walking in the directions from
 * StateChooser.choiceA and choiceB until stillTicks passes 15. Style 2 stands until stillTicks
 * passes 5, and either style then calls StateChooser.chooseState. Style 3 raises the spawn flag
 * once. The unit faces the player every tick, and flag 16 leads to task 61 after velocity is set.
 */
public final class ChooserIdleState extends Task {
    public ChooserIdleState() {
        super(1, 2);
    }

    public final void start() {
        host.game.playAnimRaw(0, true);
        host.game.stopMotion();
    }

    public final void stop() {
    }

    /**
     * Turns the unit's moveStyle into direction flags in aiKeys, then turns those flags into
     * velocity.
     */
    public final Task step() {
        GameUnit unit;
        switch ((unit = this.host.game).moveStyle) {
            case 1:
                if (unit.stillTicks > 15) {
                    StateChooser.chooseState(unit);
                } else {
                    // Exactly one horizontal and one vertical flag is set each tick: choiceA 1
                    // gives 32 and anything else 64; choiceB 3 gives 128 and anything else 256.
                    if (StateChooser.choiceA == 1) {
                        unit.aiKeys |= 32;
                    } else {
                        unit.aiKeys |= 64;
                    }
                    if (StateChooser.choiceB == 3) {
                        unit.aiKeys |= 128;
                    } else {
                        unit.aiKeys |= 256;
                    }
                }
                break;
            case 2:
                if (unit.stillTicks > 5) {
                    StateChooser.chooseState(unit);
                }
                break;
            case 3:
                // Style 3 asks for the spawn state (61) only once, then clears actionPending.
                if (unit.actionPending) {
                    unit.aiKeys |= 16;
                    unit.actionPending = false;
                }
                break;
        }
        this.host.game.face(GameUnit.world.player);
        int mask = this.host.game.aiKeys;
        // aiKeys is a per-tick flag mask, cleared before use so flags never carry over.
        this.host.game.aiKeys = 0;
        // 64 is tested before 32, and 256 before 128, so a mask with both flags gives negative
        // velocity; with neither, velocity is cleared only on the ground.
        if (GameUnit.hasFlag(mask, 64)) {
            this.host.game.velX = -World.scaleVelocity(this.host.game.getRunSpeed());
            this.host.game.playWalk();
        } else if (GameUnit.hasFlag(mask, 32)) {
            this.host.game.velX = World.scaleVelocity(this.host.game.getRunSpeed());
            this.host.game.playWalk();
        } else if (this.host.game.isOnGround()) {
            this.host.game.clearVelocityX();
        }
        if (GameUnit.hasFlag(mask, 256)) {
            this.host.game.velY = -World.scaleVelocity(this.host.game.getLaneSpeed());
            this.host.game.playWalk();
        } else if (GameUnit.hasFlag(mask, 128)) {
            this.host.game.velY = World.scaleVelocity(this.host.game.getLaneSpeed());
            this.host.game.playWalk();
        } else if (this.host.game.isOnGround()) {
            this.host.game.clearVelocityY();
        }
        if (GameUnit.hasFlag(mask, 16)) {
            return this.host.find(61);
        }
        return null;
    }
}
