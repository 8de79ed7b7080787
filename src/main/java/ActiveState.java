/**
 * Main active state. It runs the behaviour for the current moveStyle, then turns the aiKeys
 * bits into velocity.
 */
public final class ActiveState extends Task {

    public ActiveState(int capacity) {
        super(1, capacity);
    }

    public final void start() {
        this.host.game.playIdle();
    }

    public final void stop() {
    }

    /**
     * Returns the next task from host.find(), or null. A unit with hp at or below 0 is removed and
     * nothing else runs this tick.
     */
    public final Task step() {
        if (this.host.game.hp <= 0) {
            this.host.game.remove();
            return null;
        }

        // The first five ticks are a warm-up. decide() runs once when warmupTicks reaches 5.
        if (this.host.game.warmupTicks < 5) {
            this.host.game.warmupTicks++;
            if (this.host.game.warmupTicks >= 5) {
                MobBehavior.decide(this.host.game);
            }
        } else if (++this.host.game.stillTicks > 15) {
            MobBehavior.decide(this.host.game);
        } else {
            switch (this.host.game.moveStyle) {
            case 0: MobBehavior.checkTimeout(this.host.game); break;
            case 1: MobBehavior.updateMovePhase(this.host.game); break;
            case 2: MobBehavior.updateAttackAim(this.host.game); break;
            case 3: MobBehavior.updateFollow(this.host.game); break;
            case 4: MobBehavior.updateCarry(this.host.game); break;
            }
        }

        int inputFlags = this.host.game.aiKeys;
        // Handlers OR bits into aiKeys, so clearing here stops keys from earlier ticks from moving
        // the unit again.
        this.host.game.aiKeys = 0;

        // Left (64) wins over right (32) when both are set. With neither set, X velocity is
        // cleared only on the ground, so an airborne unit keeps its momentum.
        if (GameUnit.hasFlag(inputFlags, 64)) {
            this.host.game.velX = -World.scaleVelocity(this.host.game.getRunSpeed());
            this.host.game.playWalk();
        } else if (GameUnit.hasFlag(inputFlags, 32)) {
            this.host.game.velX = World.scaleVelocity(this.host.game.getRunSpeed());
            this.host.game.playWalk();
        } else if (this.host.game.isOnGround()) {
            this.host.game.clearVelocityX();
        }

        this.host.game.face(GameUnit.world.player);

        // Up (256) wins over down (128), with the same ground-only clearing.
        if (GameUnit.hasFlag(inputFlags, 256)) {
            this.host.game.velY = -World.scaleVelocity(this.host.game.getLaneSpeed());
            this.host.game.playWalk();
        } else if (GameUnit.hasFlag(inputFlags, 128)) {
            this.host.game.velY = World.scaleVelocity(this.host.game.getLaneSpeed());
            this.host.game.playWalk();
        } else if (this.host.game.isOnGround()) {
            this.host.game.clearVelocityY();
        }

        // Bit 16 is set by updateCarry(). For typeId 199, a level outside 0 to 3 falls through to
        // find(2).
        if (GameUnit.hasFlag(inputFlags, 16)) {
            switch (this.host.game.typeId) {
            case 176:
            case 177:
                if (this.host.game.comboVariant == 1) return this.host.find(2);
                return this.host.find(67);
            case 199:
                if (this.host.game.level == 0) return this.host.find(65);
                if (this.host.game.level == 1) return this.host.find(62);
                if (this.host.game.level == 3) return this.host.find(64);
                if (this.host.game.level == 2) return this.host.find(63);
            default:
                return this.host.find(2);
            }
        }

        return null;
    }
}
