/**
 * Plays animations 3, 4 and 6 in turn, shooting the claw at the player's position plus a stored
 * offset when 3 ends, and returns to task 1 once 6 finishes.
 */
public final class ClawShotState extends Task {

	private int stage;
	private int targetX;
	private int targetY;

	public ClawShotState() {
		super(43, 1);
	}

	public final void start() {
		// The offset is read from animation 5's frame rect only while both fields are zero, so a
		// true (0,0) offset is read again on every start.
		if (targetX == targetY && targetX == 0) {
			host.game.playAnimRaw(5, false);
			host.game.frame.computeFrameRect();
			targetX = host.game.frame.frameRect[0];
			targetY = host.game.frame.frameRect[1];
		}

		host.game.playAnim(3, false);
		stage = 1;
		host.game.clearVelocityY();
	}

	public final void stop() {
	}

	public final Task step() {
		switch (stage) {
		case 1:
			if (host.game.isAnimDone()) {
				host.game.playAnim(4, false);
				stage = 2;
				GameUnit.world.shootClaw(GameUnit.world.player, host.game.target,
						(GameUnit.world.player.worldX >> 10) + targetX,
						(GameUnit.world.player.worldY >> 10) + targetY);
			}
			break;
		case 2:
			if (host.game.isAnimDone()) {
				host.game.playAnim(6, false);
				stage = 3;
			}
			break;
		case 3:
			if (host.game.isAnimDone()) {
				return host.find(1);
			}
			break;
		}

		return null;
	}
}
