/**
 * The thugs (176, 177): the soldier's tasks (see SoldierStates) with a second attack, 67.
 */
public final class ThugStates extends StateMachine {

    public ThugStates(GameUnit unit, int id) {
        super(unit, 14);
        // Shared tasks are added before the thug's two attacks.
        addEnemyTasks(this);
        add(hittable(new EnemyAttackState()));
        // Kind 67 with capacity 3, animation 14 and 80 damage.
        add(hittable(new StrikeState(67, 3, 14, 80)));
        // The machine starts in task 1 once every task is added.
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
        machine.add(new DescendState());
        machine.add(new LandingState());
        Task task = new ActiveState(5);
        task.put(3, 5);
        task.put(2, 6);
        machine.add(hittable(task));
        task = new HeldState();
        task.put(13, 37);
        task.put(15, 37);
        task.put(17, 36);
        task.put(3, 5);
        task.put(22, 9);
        task.put(23, 10);
        // The held task leaves out entry 12 and adds its own 13, 15 and 17 entries beside 3, 22
        // and 23.
        machine.add(task);
        machine.add(new HeldHurtState());
        task = new LiftedState();
        task.put(13, 11);
        task.put(15, 11);
        task.put(14, 10);
        machine.add(task);
        machine.add(hittable(new FreedState()));
        machine.add(new DroppedState());
        machine.add(hittable(new HurtState(3)));
        machine.add(new KnockdownState());
        machine.add(new EvadeState());
        machine.add(new RetreatState());
    }
}
