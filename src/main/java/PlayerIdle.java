/**
 * Kind 1 of the players (types 0 and 2): stand and walk with the arrows. Walking into an enemy grabs
 * it (17); fire picks up an item or weapon underfoot (23), swings a held weapon (29) or attacks, chaining
 * 2, 2, 27, 28 while hits keep the combo fuse alive; a double tap runs (20); key 1 jumps (7) and
 * key 3 fires the special (22) when the meter is full; key 7 throws the boomerang (54) and key 9
 * calls the other hero to aim (49).
 */
public final class PlayerIdle extends Task {
    private int lastTap;
    private int tapFrame;
    private boolean wasMoving;

    public PlayerIdle() {
        super(1, 0);
    }

    public final void start() {
        // Back on its feet the player no longer needs the key prompt of a hold (CarriedState).
        Effects.hideGlow();
        host.game.playIdle();
        wasMoving = false;
    }

    public final void stop() {
    }

    /**
     * Sets the walking velocity and facing from the held arrows; returns true while moving.
     */
    public static boolean walk(GameUnit me) {
        // Velocity is cleared first so no held arrow means standing still. Left is checked before
        // right and up before down, so the first wins when both are held.
        me.stopMotion();
        if (SoftKeys.isActive(64)) {
            me.facing = 0;
            me.velX = -World.scaleVelocity(me.getRunSpeed());
        } else if (SoftKeys.isActive(32)) {
            me.facing = 1;
            me.velX = World.scaleVelocity(me.getRunSpeed());
        }
        if (SoftKeys.isActive(256)) {
            me.velY = -World.scaleVelocity(me.getLaneSpeed());
        } else if (SoftKeys.isActive(128)) {
            me.velY = World.scaleVelocity(me.getLaneSpeed());
        }
        return me.velX != 0 || me.velY != 0;
    }

    public final Task step() {
        GameUnit me = host.game;
        boolean moving = walk(me);
        if (moving) {
            me.playWalk();
        } else if (wasMoving) {
            me.playIdle();
        }
        wasMoving = moving;
        int tap = SoftKeys.isHeld(64) ? 64 : (SoftKeys.isHeld(32) ? 32 : 0);
        if (tap != 0) {
            // Same direction again within 6 frames runs: a tap at frame 100 and another at 105
            // gives 5 < 6 and runs; at 106 it does not.
            if (tap == lastTap && GameUnit.world.frameCount - tapFrame < 6) {
                return host.find(20);
            }
            lastTap = tap;
            tapFrame = GameUnit.world.frameCount;
        }
        // The checks run in priority order: run, boomerang, aim, grab, jump, special, then fire.
        if (SoftKeys.isHeld(8192)) {
            return host.find(54);
        }
        if (SoftKeys.isHeld(2048)) {
            me.stopMotion();
            return host.find(49);
        }
        GameUnit unit;
        // A grab happens only while moving horizontally into a grabbable unit on the facing side.
        if (me.velX != 0 && (unit = me.findGrabbable(me.facing)) != null) {
            me.heldUnit = unit;
            return host.find(17);
        }
        if (SoftKeys.isHeld(0x80000)) {
            return host.find(7);
        }
        if (SoftKeys.isHeld(131072) && !Effects.specialLocked && Effects.isMeterFull()) {
            return host.find(22);
        }
        // While a button-mash prompt counts the presses (mashing), fire does not attack.
        if (!SoftKeys.isHeld(16) || me.mashing) {
            return null;
        }
        // The first matching unit in world order is taken. Distances are shifted to pixels and
        // must be under one tile on each axis. A weapon counts only when nothing is held.
        for (int i = 0; i < GameUnit.world.units.size(); i++) {
            unit = (GameUnit) GameUnit.world.units.elementAt(i);
            boolean weapon = unit.typeId >= 130 && unit.typeId <= 134 || unit.typeId >= 173 && unit.typeId <= 175;
            if ((weapon && me.heldItem == null || unit.isHealthItem() || unit.typeId == 198)
                    && Math.abs(unit.worldX - me.worldX) >> 10 < GameUnit.world.tileWidth
                    && Math.abs(unit.worldY - me.worldY) >> 10 < GameUnit.world.tileHeight) {
                if (weapon) {
                    me.pickUp(unit);
                }
                me.grabbed = unit;
                return host.find(23);
            }
        }
        if (me.heldItem != null) {
            return host.find(29);
        }
        if (me.fuse <= 0) {
            me.comboCount = 0;
        }
        // comboCount 0 and 1 give task 2, 2 gives task 27, and 3 or more give task 28 until the
        // fuse runs out.
        int step = me.comboCount++;
        return host.find(step < 2 ? 2 : (step == 2 ? 27 : 28));
    }
}
