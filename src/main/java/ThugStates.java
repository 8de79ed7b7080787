/**
 * The thugs (176, 177): the soldier's tasks (see MonsterBrain) with a second attack, 67.
 */
public final class ThugStates extends StateMachine {

    public ThugStates(GameUnit unit, int id) {
        super(unit, 14);
        addEnemyTasks(this);
        add(hittable(new PickupState()));
        add(hittable(new StrikeState(67, 3, 14, 80)));
        switchTo(1);
    }

    /**
     * Adds the table every enemy task that can be struck holds: 12 and 23 knock down, 22 hurts.
     */
    static Task hittable(Task task) {
        task.put(12, 10);
        task.put(22, 9);
        task.put(23, 10);
        return task;
    }

    /**
     * Registers the tasks soldiers, thugs and the heavy share: entries, idle, being held, lifted
     * and thrown, hurt, knock-down, counter and retreat.
     */
    static void addEnemyTasks(StateMachine machine) {
        machine.add(new CounterAction());
        machine.add(new ArmedState());
        Task task = new ActiveState(5);
        task.put(3, 5);
        task.put(2, 6);
        machine.add(hittable(task));
        task = new StunState();
        task.put(13, 37);
        task.put(15, 37);
        task.put(17, 36);
        task.put(3, 5);
        task.put(22, 9);
        task.put(23, 10);
        machine.add(task);
        machine.add(new RespawnTask());
        task = new ItemDropAction();
        task.put(13, 11);
        task.put(15, 11);
        task.put(14, 10);
        machine.add(task);
        machine.add(hittable(new CatchState()));
        machine.add(new DiveState());
        machine.add(hittable(new Actor(3)));
        machine.add(new WaitState());
        machine.add(new TurnState());
        machine.add(new Game());
    }
}
