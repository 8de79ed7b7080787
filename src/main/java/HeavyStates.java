/**
 * The heavy (137): the soldier's tasks plus its block (8) that may end in a grab and throw of the
 * player (40), its charge (45), its summons (47) and its defeat (15).
 */
public final class HeavyStates extends StateMachine {

    public HeavyStates(GameUnit unit, int id) {
        super(unit, 18);
        // Block, throw and defeat are added without ThugStates.hittable, unlike the other tasks.
        ThugStates.addEnemyTasks(this);
        add(ThugStates.hittable(new EnemyAttackState()));
        add(new HeavyBlockState());
        add(new HeavyThrowState());
        add(ThugStates.hittable(new PathTask()));
        add(ThugStates.hittable(new SummonState()));
        add(new DefeatState());
        switchTo(1);
    }
}
