/**
 * The player's craft on the flying stage (type 1): steers (1), its special (42), hurt by boss shots
 * (9), caught by the claw (43), and its end in 3.
 */
public final class CraftStates extends StateMachine {

    public CraftStates(GameUnit unit, int id) {
        super(unit, 5);
        // Only the steer and claw-shot tasks send action 22 to hurt (9). Hurt, special and the
        // empty task do not.
        Task task = new CraftSteerState();
        task.put(22, 9);
        add(task);
        task = new ClawShotState();
        task.put(22, 9);
        add(task);
        add(new CraftHurtState());
        add(new CraftSpecialState());
        add(new EmptyTask());
        switchTo(1);
    }
}
