/**
 * Lets the player aim the companion's strike with a cursor. The host is hidden and frozen while
 * the companion plays animation 3; then a cursor and a marker spawn at the companion and the
 * camera follows the cursor. In phase 2 the keys move the cursor within the visible area, the
 * companion's animation follows the cursor's height, and on every third frame enemies within a
 * tile of the cursor that accept action 22 take 150 damage. Input 16 starts animation 7, after
 * which task 1 resumes; stop removes the spawned units and gives the camera back to the host.
 */
public final class CompanionAimState extends Task {
    /**
     * Taken from the world at start; it can be the host itself, which is why stop removes it only
     * when it differs.
     */
    private GameUnit companion;
    private GameUnit cursor;
    private GameUnit marker;
    /**
     * Cursor sprite size, read once when the cursor spawns and used to keep its box inside the
     * view.
     */
    private int spriteWidth;
    private int spriteHeight;
    /**
     * 1 waits for the companion's animation 3, 2 is aiming, 3 waits for animation 7.
     */
    private int phase;
    /**
     * True only when an enemy was hit in this step; the marker then moves to the cursor and plays
     * animation 9.
     */
    private boolean hitSomething;

    public CompanionAimState() {
        super(49, 2);
    }

    /**
     * The host actor is hidden and deactivated until stop restores it; meanwhile the keys steer the
     * cursor (the host's own moves start only from its idle task). It is placed half its sprite
     * width to the left of the companion, in 10-bit fixed point.
     */
    public final void start() {
        companion = GameUnit.world.getCompanion();
        companion.unfreeze();
        super.host.game.frame.computeFrameRect();
        // Example: frame width 40 gives halfWidth 20, so worldX becomes companion.worldX minus
        // 20480.
        int halfWidth = super.host.game.frame.frameRect[2] >> 1;
        super.host.game.worldX = companion.worldX - (halfWidth << 10);
        super.host.game.worldY = companion.worldY;
        super.host.game.facing = 1;
        super.host.game.frame.visible = false;
        super.host.game.freeze();
        phase = 1;
        companion.playAnimRaw(3, false);
    }

    /**
     * The companion, the cursor and the marker leave with the move; the camera follows the host again.
     */
    public final void stop() {
        // Animation 7 is started only if it is not already playing, so stopping during phase 3
        // does not restart it.
        if (7 != companion.frame.anim.animId) {
            companion.playAnim(7, false);
        }
        super.host.game.unfreeze();
        super.host.game.frame.visible = true;
        // cursor is null if the state stops before phase 1 finishes.
        GameUnit.world.removeUnit(cursor);
        GameUnit.world.removeUnit(marker);
        if (companion != super.host.game) {
            GameUnit.world.removeUnit(companion);
        }
        GameUnit.world.followUnit = super.host.game;
        companion = null;
        cursor = null;
    }

    public final Task step() {
        switch (phase) {
            case 1:
                if (companion.isAnimDone()) {
                    companion.playAnim(5, true);
                    cursor = GameUnit.world.spawnCursor(companion);
                    marker = GameUnit.world.spawnMarker(companion);
                    syncMarker();
                    cursor.frame.computeFrameRect();
                    spriteWidth = cursor.frame.frameRect[2];
                    spriteHeight = cursor.frame.frameRect[3];
                    phase = 2;
                    GameUnit.world.followUnit = cursor;
                }
                break;
            case 2:
                // Keys are checked in the order 256, 128, 64, 32 and only the first active one
                // sets a speed of plus or minus 4096, four whole units in 10-bit fixed point.
                if (SoftKeys.isActive(256)) {
                    cursor.stopMotion();
                    cursor.velY = -(4096);
                } else if (SoftKeys.isActive(128)) {
                    cursor.stopMotion();
                    cursor.velY = 4096;
                } else if (SoftKeys.isActive(64)) {
                    cursor.stopMotion();
                    cursor.velX = -(4096);
                } else if (SoftKeys.isActive(32)) {
                    cursor.stopMotion();
                    cursor.velX = 4096;
                } else {
                    cursor.stopMotion();
                }
                int deltaX = cursor.velX;
                int deltaY = cursor.velY;
                // Box of the cursor at its next position, centred on the scaled point; e.g.
                // spriteWidth 16 puts left 8 units left of that centre.
                int left = World.scaleX(cursor.worldX + deltaX >> 10) - (spriteWidth >> 1);
                int right = left + spriteWidth;
                int top = World.scaleY(cursor.worldY + deltaY >> 10) - (spriteHeight >> 1);
                int bottom = top + spriteHeight;
                int screenLeft = World.scaleX(GameUnit.world.cameraX);
                int screenTop = World.scaleY(GameUnit.world.cameraY);
                int screenRight = screenLeft + GameUnit.world.viewWidth;
                int screenBottom = screenTop + GameUnit.world.viewHeight;
                // Stop the cursor when its next position would leave the visible area
                if (left <= screenLeft || right >= screenRight - 1 || top <= screenTop || bottom >= screenBottom - 1) {
                    // The speed just set is dropped rather than clamped; the right and bottom
                    // limits sit one unit inside the view.
                    cursor.stopMotion();
                }
                int currentSeq = companion.frame.anim.animId;
                int newSeq;
                // The companion turns up or down (6 or 4) when the cursor is more than two tiles away
                // vertically; otherwise it uses 5.
                int threshold = World.scaleY(2 * GameUnit.world.tileHeight);
                // Companion minus cursor Y, so a cursor below the companion gives a negative value
                // and animation 6.
                int offsetY = companion.worldY - cursor.worldY >> 10;
                if (Math.abs(offsetY) > threshold) {
                    if (offsetY < 0) {
                        newSeq = 6;
                    } else {
                        newSeq = 4;
                    }
                } else {
                    newSeq = 5;
                }
                if (currentSeq != newSeq) {
                    companion.playAnim(newSeq, true);
                }
                hitSomething = false;
                // Hits are checked only when frameCount % 3 == 1, so on the other two frames
                // hitSomething stays false.
                if (GameUnit.world.frameCount % 3 == 1) {
                    GameUnit.world.prepareTargets(companion);
                    for (int i = 0; i < GameUnit.world.units.size(); i++) {
                        GameUnit enemy = (GameUnit) GameUnit.world.units.elementAt(i);
                        if (!GameUnit.isEnemy(enemy)) {
                            continue;
                        }
                        int ex = enemy.worldX >> 10;
                        int ey = enemy.worldY >> 10;
                        int mx = cursor.worldX >> 10;
                        int my = cursor.worldY >> 10;
                        int reach = GameUnit.world.tileWidth;
                        // In range means within one tile width of the cursor on both axes, a
                        // square two tiles wide.
                        boolean inRange = Effects.inBox(ex, ey, mx - reach, mx + reach, my - reach, my + reach);
                        if (inRange && enemy.tryAction(22) != 0) {
                            enemy.lastAttacker = GameUnit.world.player;
                            companion.spawnHitEffect(enemy, false, true);
                            enemy.takeHit(cursor, 150);
                            World.onUnitHit(enemy);
                            int ex2 = enemy.worldX >> 10;
                            int ey2 = enemy.worldY >> 10;
                            enemy.frame.computeFrameRect();
                            int enemyHeight = enemy.frame.frameRect[3] >> 1;
                            int enemyWidth = enemy.frame.frameRect[2] >> 1;
                            // Example: frame height 60 and width 48 give enemyHeight 30, lift 30
                            // plus MathUtil.random(0, 20), and offsetX 16, negated when the enemy
                            // faces 0.
                            int lift = enemyHeight + MathUtil.random(0, (enemyHeight << 1) / 3);
                            int offsetX = (enemyWidth << 1) / 3;
                            if (enemy.facing == 0) {
                                offsetX = -(offsetX);
                            }
                            GameUnit.world.spawnHitSpark(ex2 + offsetX, ey2, -(lift), enemy.facing, 1);
                            hitSomething = true;
                        }
                    }
                }
                if (hitSomething) {
                    syncMarker();
                    marker.playAnim(9, false);
                }
                // Input 16 ends aiming. The host reappears while the companion plays animation 7, and
                // phase 3 returns to state 1 when it finishes.
                if (SoftKeys.isActive(16)) {
                    companion.playAnim(7, false);
                    phase = 3;
                    super.host.game.unfreeze();
                    super.host.game.frame.visible = true;
                    break;
                } else {
                    return null;
                }
            case 3:
                if (companion.isAnimDone()) {
                    return super.host.find(1);
                }
                break;
            default:
                return null;
        }
        return null;
    }

    /**
     * Called only when the cursor spawns and after a hit, so between hits the marker stays where
     * it was last placed.
     */
    private void syncMarker() {
        marker.worldX = cursor.worldX;
        marker.worldY = cursor.worldY;
    }
}
