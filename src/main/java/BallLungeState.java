/**
 * Runs the ball boss's lunge, kind 59, in three counted phases: four strides left, a 16-tick
 * pause, four strides right, then task 1. Each start saves worldX. stop restores it and resets the
 * default style, so a lunge cut short still ends where it began.
 */
public final class BallLungeState extends Task {
    private int savedX;
    private int stepSize;
    private int state;
    private int counter;
    private int span = -1;
    private boolean damaged = false;

    public BallLungeState() {
        super(59, 0);
    }

    public final void start() {
        // -1 marks the stride as unmeasured; it is measured once per instance and kept across
        // later starts.
        if (this.span == -1) {
            super.host.game.frame.computeFrameRect();
            this.span = super.host.game.frame.frameRect[2] >> 1;
            this.span = (this.span * 80) / 100;
            // Example: a frame width of 100 gives half 50, 80% of that is 40, and the stride is 10
            // << 10 = 10240 worldX units per tick.
            this.stepSize = (this.span / 4) << 10;
        }
        super.host.game.playAnim(1, false);
        this.state = 1;
        this.counter = 0;
        this.savedX = super.host.game.worldX;
        this.damaged = false;
    }

    public final void stop() {
        super.host.game.worldX = this.savedX;
        BallBossAi.setBallDefault(super.host.game);
    }

    public final Task step() {
        switch (this.state) {
            case 1:
                if (this.counter < 4) {
                    super.host.game.worldX -= this.stepSize;
                    this.counter++;
                    // A hit lands when the player is closer than tileWidth*6 whole units,
                    // comparing worldX shifted right by 10.
                    if (Math.abs(super.host.game.worldX - GameUnit.world.player.worldX) >> 10 < GameUnit.world.tileWidth * 6) {
                        GameUnit.world.player.changeState(10);
                        GameUnit.world.player.lastAttacker = super.host.game;
                        GameUnit.knockBack(GameUnit.world.player, 10);
                        // Knockback and the state change repeat on each close step, but the 150
                        // damage lands at most once per lunge.
                        if (!this.damaged) {
                            GameUnit.world.player.takeHit(super.host.game, 150);
                            this.damaged = true;
                        }
                    }
                } else {
                    this.counter = 0;
                    this.state = 2;
                }
                break;
            case 2:
                // Counts 0 to 15 and switches on the next tick, so the pause lasts 16 ticks.
                if (this.counter < 15) {
                    this.counter++;
                } else {
                    this.counter = 0;
                    this.state = 3;
                }
                break;
            case 3:
                if (this.counter < 4) {
                    super.host.game.worldX += this.stepSize;
                    this.counter++;
                } else {
                    return super.host.find(1);
                }
                break;
        }
        return null;
    }
}
