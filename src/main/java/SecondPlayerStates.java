/**
 * The second player's tasks (type 2): the first player's set with its own special and the
 * rush from the hold (53).
 */
public final class SecondPlayerStates extends StateMachine {

    public SecondPlayerStates(GameUnit unit, int start, int size) {
        super(unit, size);
        FirstPlayerStates.addPlayerTasks(this, new ExplosionState(), new HoldRushTask());
        // Runs after the tasks are added, so the start id names a task that exists.
        switchTo(start);
    }
}
