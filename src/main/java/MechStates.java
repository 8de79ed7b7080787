/**
 * Builds a machine of five tasks (idle, volley, hurt, claw drop and empty), calls put(21, 9) on
 * three of them, and starts in task 1.
 */
public final class MechStates extends StateMachine {

    public MechStates(GameUnit owner, int id) {
        super(owner, 6);
        Task idle = new LaneIdleState();
        idle.put(21, 9);
        add(idle);
        Task attack = new MechVolleyState();
        attack.put(21, 9);
        add(attack);
        add(new LaneHurtState());
        Task move = new ClawDropState();
        move.put(21, 9);
        add(move);
        add(new EmptyTask());
        switchTo(1);
    }
}
