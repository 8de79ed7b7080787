/**
 * Three-part attack: the second part hits with action 22, the third with action 23.
 */
public final class CaptainRushState extends Task {
    /** Current part, 1 to 3. */
    private int phase;
    /**
     * Pushes the unit forward for three frames of part 2 before that part may end.
     */
    private int count;

    public CaptainRushState() {
        super(65, 3);
    }

    @Override
    public final void start() {
        host.game.playAnim(6, false);
        host.game.newAttackId();
        // count drives part 2's forward push and must start at zero on every attack.
        count = 0;
        phase = 1;
    }

    @Override
    public final void stop() {
    }

    @Override
    public final Task step() {
        switch (this.phase) {
            case 1:
                if (host.game.isAnimDone()) {
                    host.game.playAnim(7, false);
                    this.phase = 2;
                }
                break;
            case 2:
                if (count < 3) {
                    // The push runs on the first three ticks of part 2 even if the animation ends
                    // sooner; only after that may anim 8 start.
                    GameUnit.push(host.game, 2);
                    count++;
                } else if (host.game.isAnimDone()) {
                    host.game.playAnim(8, false);
                    this.phase = 3;
                    host.game.stopMotion();
                    // Gives part 3 its own attack id, separate from part 2's.
                    host.game.newAttackId();
                }
                GameUnit target;
                // Part 2 checks for a target on every tick, including the tick that switches to
                // part 3; an accepted action 22 pushes the player back by 2 and deals 50.
                if ((target = host.game.findPlayerTarget()) != null) {
                    target.lastAttacker = host.game;
                    if (target.tryAction(22) != 0) {
                        target.face(host.game);
                        GameUnit.push(GameUnit.world.player, -2);
                        target.takeHit(host.game, 50);
                        host.game.spawnHitEffect(GameUnit.world.player, false, true);
                        GameUnit.markHit(host.game, target);
                    }
                }
                break;
            case 3:
                // Part 3 ends as soon as anim 8 is done, before that tick's hit check.
                if (host.game.isAnimDone()) {
                    return host.find(1);
                }
                GameUnit target2;
                if ((target2 = host.game.findPlayerTarget()) != null) {
                    target2.lastAttacker = host.game;
                    // Part 3's accepted action 23 knocks back by 8 and deals 100, twice part 2's
                    // damage.
                    if (target2.tryAction(23) != 0) {
                        target2.face(host.game);
                        GameUnit.knockBack(target2, 8);
                        target2.takeHit(host.game, 100);
                        host.game.spawnHitEffect(GameUnit.world.player, false, true);
                        GameUnit.markHit(host.game, target2);
                    }
                }
                break;
        }
        return null;
    }
}
