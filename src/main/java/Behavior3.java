public final class Behavior3 extends Task {

	public Behavior3() {
		super(9, 1);
	}

	/**
	 * The animation depends on the unit kind; other types pass -1.
	 */
	public final void start() {
		int animId;
		animId = -1;
		if (host.player.isSpecialUnit()) {
			animId = 6;
		} else {
			if (host.player.typeId == 168) {
				animId = 10;
			} else {
				if (host.player.typeId == 197) {
					animId = 3;
				}
			}
		}

		host.player.playAnim(animId, false);
	}

	public final void stop() {
		EnemyAi.wander(host.player);
	}

	/**
	 * Hands over to task 1 once the animation ends.
	 */
	public final Task step() {
		if (host.player.isAnimDone()) {
			return host.taskFor(1);
		}
		return null;
	}
}
