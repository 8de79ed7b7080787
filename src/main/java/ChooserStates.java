/**
 * The chooser boss (195): wanders (1), calls minions (61), is hurt (9) and knocked down (10), and is
 * defeated in 15.
 */
public final class ChooserStates extends StateMachine {

    public ChooserStates(GameUnit unit, int id) {
        super(unit, 5);
        // Only these three tasks send action 22 to hurt (9) and action 23 to knockdown (10).
        // Knockdown and defeat get no such mapping.
        Task[] tasks = { new ChooserIdleState(), new SpawnTask(), new HurtState(2) };
        for (int i = 0; i < tasks.length; i++) {
            tasks[i].put(22, 9);
            tasks[i].put(23, 10);
            add(tasks[i]);
        }
        add(new KnockdownState());
        add(new DefeatState());
        switchTo(1);
    }
}
