/**
 * Plays animation 1 once, and for each of two passes that GameUnit allows, spawns a plain unit
 * with animation 116, 183 or 165 at a random x and the world's starting y for that x. step hands
 * over to the host's task found by 1 once the animation ends, and stop puts the game back in its
 * default state.
 */
public final class SpawnTask extends Task {
    public SpawnTask() {
        // Kind 61 with two key/value slots.
        super(61, 2);
    }

    public final void start() {
        this.host.game.playAnimRaw(1, false);
        // The result is discarded.
        RandomUtil.randomPercent();
        for (int i = 0; i < 2; i++) {
            if (GameUnit.canSpawn()) {
                int spawnAnim = 0;
                switch (RandomUtil.randomPercent() % 3) {
                    case 0: spawnAnim = 116; break;
                    case 1: spawnAnim = 183; break;
                    case 2: spawnAnim = 165; break;
                }
                GameUnit unit;
                // obtainUnit may return null, and then this pass spawns nothing.
                if ((unit = GameUnit.world.obtainUnit()) != null) {
                    int spawnX = GameUnit.randomSpawnX();
                    int spawnY = GameUnit.world.computeInitY(spawnX);
                    unit.setElite(false);
                    unit.setDropsItem(false);
                    unit.init(GameUnit.world.spriteFor(spawnAnim), spawnAnim, null, spawnX, spawnY, 0);
                    unit.startSpawn();
                    World.registerUnit(unit);
                    GameUnit.world.addUnit(unit);
                    // The world adds and registers the unit at once (it has no queue to flush), so
                    // the second pass sees the first unit already registered.
                }
            }
        }
    }

    public final void stop() {
        StateChooser.enterDefault(host.game);
    }

    public final Task step() {
        if (host.game.isAnimDone()) {
            return host.find(1);
        }
        return null;
    }
}
