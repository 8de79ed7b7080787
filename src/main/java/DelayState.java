public final class DelayState extends State {
    private int timer;

    public DelayState() {
        super(8, 1);
    }

    /**
     * The actor is held on the ground for 21 steps, since step counts the timer down past zero.
     */
    public final void start() {
        timer = 20;
        super.host.actor.setAnimation(11, false);
        super.host.actor.stopMoving();
        super.host.actor.altitude = 0;
        super.host.actor.altitudeSpeed = 0;
    }

    public final void stop() {
        super.host.actor.resume();
    }

    public final State step() {
        super.host.actor.stopMoving();
        super.host.actor.faceTowards(Actor.engine.player);
        timer--;
        if (timer < 0) {
            Actor found;
            // After the delay, a target found in the facing direction leads to state 40 with
            // animation 12; otherwise the actor goes to state 2.
            if ((found = super.host.actor.findTarget(super.host.actor.facing)) != null) {
                super.host.actor.target = found;
                super.host.actor.setAnimation(12, false);
                return super.host.find(40);
            }
            return super.host.find(2);
        }
        return null;
    }
}
