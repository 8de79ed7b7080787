public final class ApproachState extends State {
    private Actor owner;
    private Actor target;
    private Actor marker;
    private int spriteWidth;
    private int spriteHeight;
    private int phase;
    private boolean hitSomething;

    public ApproachState() {
        super(49, 2);
    }

    /**
     * The host actor is hidden and deactivated, and player control is disabled, until stop
     * restores both. It is placed half its sprite width to the left of the companion, in 10-bit
     * fixed point.
     */
    public final void start() {
        Actor.engine.controller.setEnabled(false);
        owner = Actor.engine.getCompanion();
        owner.setActive(true);
        super.host.actor.sprite.updateBounds();
        int halfWidth = super.host.actor.sprite.bounds[2] >> 1;
        super.host.actor.x = owner.x - (halfWidth << 10);
        super.host.actor.y = owner.y;
        super.host.actor.facing = 1;
        super.host.actor.sprite.visible = false;
        super.host.actor.setActive(false);
        phase = 1;
        owner.queueAnimation(3, false);
    }

    /**
     * The spawned cursor is removed here, but the marker is not.
     */
    public final void stop() {
        if (7 != owner.sprite.animation.id) {
            owner.setAnimation(7, false);
        }
        super.host.actor.setActive(true);
        super.host.actor.sprite.visible = true;
        // target is null if the state stops before phase 1 finishes.
        Actor.engine.remove(target);
        owner = null;
        target = null;
        Actor.engine.controller.setEnabled(true);
    }

    public final State step() {
        switch (phase) {
            case 1:
                if (owner.isAnimationDone()) {
                    owner.setAnimation(5, true);
                    target = Actor.engine.spawnCursor(owner);
                    marker = Actor.engine.spawnMarker(owner);
                    syncMarker();
                    target.sprite.updateBounds();
                    spriteWidth = target.sprite.bounds[2];
                    spriteHeight = target.sprite.bounds[3];
                    phase = 2;
                    Actor.engine.follow(target);
                }
                break;
            case 2:
                // Only one direction is used per step, checked in the order up, down, left, right,
                // at 4096 units, which is 4 pixels per step.
                if (Input.isActive(256)) {
                    target.stopMoving();
                    target.speedY = -(4096);
                } else if (Input.isActive(128)) {
                    target.stopMoving();
                    target.speedY = 4096;
                } else if (Input.isActive(64)) {
                    target.stopMoving();
                    target.speedX = -(4096);
                } else if (Input.isActive(32)) {
                    target.stopMoving();
                    target.speedX = 4096;
                } else {
                    target.stopMoving();
                }
                int deltaX = target.speedX;
                int deltaY = target.speedY;
                // The next position is tested against the camera rectangle, with a 1-pixel margin
                // on the right and bottom edges.
                int left = View.toScreen(target.x + deltaX >> 10) - (spriteWidth >> 1);
                int right = left + spriteWidth;
                int top = View.toScreenY(target.y + deltaY >> 10) - (spriteHeight >> 1);
                int bottom = top + spriteHeight;
                int screenLeft = View.toScreen(Actor.engine.cameraX);
                int screenTop = View.toScreen(Actor.engine.cameraY);
                int screenRight = screenLeft + Actor.engine.viewWidth;
                int screenBottom = screenTop + Actor.engine.viewHeight;
                // Stop the cursor when its next position would leave the visible area
                if (left <= screenLeft || right >= screenRight - 1 || top <= screenTop || bottom >= screenBottom - 1) {
                    target.stopMoving();
                }
                int currentSeq = owner.sprite.animation.id;
                int newSeq;
                // The owner turns up or down (6 or 4) when the cursor is more than two tiles away
                // vertically; otherwise it uses 5.
                int threshold = View.toScreenY(2 * Actor.engine.tileHeight);
                int offsetY = owner.y - target.y >> 10;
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
                    owner.setAnimation(newSeq, true);
                }
                hitSomething = false;
                // Hits are checked only every third frame. Any targetable actor within one tile of
                // the cursor that accepts state 22 takes 150 damage and gets an effect drawn above
                // it.
                if (Actor.engine.frameCount % 3 == 1) {
                    Actor.engine.prepareTargets(owner);
                    for (int i = 0; i < Actor.engine.actors.size(); i++) {
                        Actor enemy = (Actor) Actor.engine.actors.elementAt(i);
                        if (!Actor.isTargetable(enemy)) {
                            continue;
                        }
                        Actor me = target;
                        Actor them = enemy;
                        int ex = enemy.x >> 10;
                        int ey = them.y >> 10;
                        int mx = me.x >> 10;
                        int my = me.y >> 10;
                        int reach = 1 * Actor.engine.tileWidth;
                        boolean inRange = Geometry.contains(ex, ey, mx - reach, mx + reach, my - reach, my + reach);
                        if (inRange && enemy.enterState(22) != 0) {
                            enemy.attacker = Actor.engine.player;
                            owner.strike(enemy, false, true);
                            enemy.takeHit(target, 150);
                            View.markHit(enemy);
                            Actor hit = enemy;
                            int ex2 = hit.x >> 10;
                            int ey2 = hit.y >> 10;
                            hit.sprite.updateBounds();
                            int enemyHeight = hit.sprite.bounds[3] >> 1;
                            int enemyWidth = hit.sprite.bounds[2] >> 1;
                            // The effect is lifted half the enemy's height plus up to a third of
                            // its full height. For a 60-pixel sprite that is 30 to 50 pixels up,
                            // shifted sideways by two thirds of half its width in the direction it
                            // faces.
                            int lift = enemyHeight + Util.random(0, (enemyHeight << 1) / 3);
                            int offsetX = (enemyWidth << 1) / 3;
                            if (hit.facing == 0) {
                                offsetX = -(offsetX);
                            }
                            Actor.engine.spawnEffect(ex2 + offsetX, ey2, -(lift), hit.facing, 1);
                            hitSomething = true;
                        }
                    }
                }
                if (hitSomething) {
                    syncMarker();
                    marker.setAnimation(9, false);
                }
                // Input 16 ends aiming. The host reappears while the owner plays animation 7, and
                // phase 3 returns to state 1 when it finishes.
                if (Input.isActive(16)) {
                    owner.setAnimation(7, false);
                    phase = 3;
                    super.host.actor.setActive(true);
                    super.host.actor.sprite.visible = true;
                    break;
                } else {
                    return null;
                }
            case 3:
                if (owner.isAnimationDone()) {
                    return super.host.find(1);
                }
                break;
            default:
                return null;
        }
        return null;
    }

    private void syncMarker() {
        marker.x = target.x;
        marker.y = target.y;
    }
}
