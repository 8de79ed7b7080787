/**
 * The player's craft on the flying stage (type 1): steers (1), its special (42), hurt by boss shots
 * (9), caught by the claw (43), and its end in 3.
 */
public final class BossStates extends StateMachine {

    public BossStates(GameUnit unit, int id) {
        super(unit, 5);
        Task task = new PauseTask();
        task.put(22, 9);
        add(task);
        task = new ScriptedAction();
        task.put(22, 9);
        add(task);
        add(new TimerTask());
        add(new CraftSpecialState());
        add(new EmptyTask());
        switchTo(1);
    }
}
