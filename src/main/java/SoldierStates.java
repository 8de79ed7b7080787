/**
 * Fills the soldier's 14-slot task table, then switches to 1. It holds the same tasks and put
 * tables as ThugStates.addEnemyTasks plus EnemyAttackState, added in another order, with
 * WalkInState added and no StrikeState. The put pairs follow what ThugStates.hittable documents:
 * 12 and 23 knock down, 22 hurts.
 */
public final class SoldierStates extends StateMachine {

    public SoldierStates(GameUnit unit, int id) {
        super(unit, 14);

        this.add(new DescendState());
        this.add(new WalkInState());

        Task task; (task = new ActiveState(5)).put(12, 10); task.put(3, 5); task.put(2, 6); task.put(22, 9); task.put(23, 10); this.add(task);
        (task = new EnemyAttackState()).put(12, 10); task.put(22, 9); task.put(23, 10); this.add(task);
        (task = new FreedState()).put(12, 10); task.put(22, 9); task.put(23, 10); this.add(task);
        (task = new HeldState()).put(13, 37); task.put(15, 37); task.put(17, 36); task.put(3, 5); task.put(22, 9); task.put(23, 10); this.add(task);
        this.add(new HeldHurtState());
        (task = new LiftedState()).put(13, 11); task.put(15, 11); task.put(14, 10); this.add(task);
        this.add(new DroppedState());
        this.add(new RetreatState());
        this.add(new LandingState());
        this.add(new EvadeState());

        (task = new HurtState(3)).put(12, 10); task.put(22, 9); task.put(23, 10); this.add(task);
        this.add(new KnockdownState());

        this.switchTo(1);
    }
}
