/**
 * The flying boss (168): idle on its lane (1), markers and bombs (44), a volley (50), an effect drop
 * (51); the craft's special (action 21) hurts it (9); its death runs in 3.
 */
public final class FlyerStates extends StateMachine {

    public FlyerStates(GameUnit unit, int id) {
        super(unit, 6);
        Task[] tasks = { new LaneIdleState(), new ClawDropState(), new FlyerVolleyState(), new HomingMissileState() };
        for (int i = 0; i < tasks.length; i++) {
            // Only these four map action 21 to the hurt task 9. LaneHurtState and EmptyTask do
            // not.
            tasks[i].put(21, 9);
            add(tasks[i]);
        }
        add(new LaneHurtState());
        add(new EmptyTask());
        switchTo(1);
    }
}
