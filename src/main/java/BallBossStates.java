/**
 * Builds the ball boss's six-slot state machine. The reset, roll and ground-strike tasks each send
 * events 22 and 23 to task 9. The lunge, hurt and knockdown tasks follow, and the machine starts
 * in task 1.
 */
public final class BallBossStates extends StateMachine {

    public BallBossStates(GameUnit owner, int id) {
        super(owner, 6);
        Task reset = new ResetAction();
        reset.put(22, 9);
        reset.put(23, 9);
        add(reset);
        Task stats = new BallRollState();
        stats.put(22, 9);
        stats.put(23, 9);
        add(stats);
        Task throwState = new BallGroundStrikeState();
        throwState.put(22, 9);
        throwState.put(23, 9);
        add(throwState);
        add(new BallLungeState());
        add(new HurtState(0));
        add(new KnockdownState());
        switchTo(1);
    }
}
