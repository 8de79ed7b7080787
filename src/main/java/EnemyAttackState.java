public final class EnemyAttackState extends Task {

    public EnemyAttackState() {
        super(2, 3);
    }

    public final void start() {
        // Animation 4 is the lead-in. Hit checks run on every step until an animation ends,
        // including during 4.
        host.game.playAnimRaw(4, false);
        host.game.stopMotion();
    }

    public final void stop() {
    }

    public final Task step() {
        if (host.game.isAnimDone()) {
            // When a finished anim is not code 4, the attack is over; after anim 4, anim 5 plays
            // and the threat mask is cached.
            if (host.game.frame.anim.animId != 4) return host.find(1);
            host.game.playAnimRaw(5, false);
            // The fresh attack id starts animation 5 as a new attack.
            host.game.newAttackId();
            return null;
        }
        GameUnit target = host.game.findPlayerTarget();
        if (target == null) return null;
        target.lastAttacker = host.game;
        int action = 22;
        // Summoner or thug units use action 23 instead of 22; damage is 40, 80 or 35 by type.
        if (host.game.isSummonerType() || host.game.isThug()) action = 23;
        if (target.tryAction(action) != 0) {
            target.face(host.game);
            // The summoner test comes first, so a unit that is both a summoner and a thug takes 40
            // damage and knockback.
            if (host.game.isSummonerType()) {
                GameUnit.knockBack(target, 1);
                target.takeHit(host.game, 40);
            } else if (host.game.isThug()) {
                target.takeHit(host.game, 80);
            } else target.takeHit(host.game, 35);
            host.game.spawnHitEffect(GameUnit.world.player, false, true);
            GameUnit.markHit(host.game, target);
        }
        return null;
    }
}
