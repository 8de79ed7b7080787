/**
 * The drone (197): idle on its lane (1), bursts (2), hurt by action 21 (9), death in 3.
 */
public final class DroneStates extends StateMachine {

    public DroneStates(GameUnit unit, int id) {
        super(unit, 4);
        // Only idle and burst send action 21 to hurt (9). Hurt and the empty task do not.
        Task task = new LaneIdleState();
        task.put(21, 9);
        add(task);
        task = new BurstState();
        task.put(21, 9);
        add(task);
        add(new LaneHurtState());
        add(new EmptyTask());
        switchTo(1);
    }
}
