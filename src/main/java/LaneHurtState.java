/**
 * Hurt reaction that plays anim 6 when isMechBoss is true, 10 for type 168, 3 for type 197 and -1
 * otherwise, returns to task 1 when the animation ends, and calls wander on exit.
 */
public final class LaneHurtState extends Task {

	public LaneHurtState() {
		super(9, 1);
	}

	public final void start() {
		int animId;
		animId = -1;
		if (host.game.isMechBoss()) {
			animId = 6;
		} else {
			if (host.game.typeId == 168) {
				animId = 10;
			} else {
				if (host.game.typeId == 197) {
					animId = 3;
				}
			}
		}

		host.game.playAnim(animId, false);
	}

	public final void stop() {
		EnemyAi.wander(host.game);
	}

	public final Task step() {
		if (host.game.isAnimDone()) {
			return host.find(1);
		}
		return null;
	}
}
