/**
 * A unit's tasks: runs one at a time and switches between them by kind.
 */
public class StateMachine {
    public GameUnit game;
    int currentId;
    Task current;
    private Task[] states;

    /**
     * Prepares the AI container with a fixed capacity.
     */
    public StateMachine(GameUnit unit, int size) {
        this.game = unit;
        this.states = new Task[size];
    }

    /**
     * Registers a state in the first free slot unless it is already registered.
     */
    public final void add(Task task) {
        int i = 0;
        while (i < this.states.length && this.states[i] != null) {
            if (this.states[i] == task) {
                return;
            }
            i++;
        }
        this.states[i] = task;
        task.host = this;
    }

    /**
     * Finds the state whose {@link Task#kind} matches.
     */
    public final Task find(int kind) {
        int i;
        if (this.states == null) {
            return null;
        }
        i = 0;
        while (i < this.states.length) {
            if (this.states[i] != null && this.states[i].kind == kind) {
                return this.states[i];
            }
            i++;
        }
        return null;
    }

    /**
     * Switches to the state matching the requested id.
     */
    public final void switchTo(int currentId) {
        // The requested id is recorded even when no state matches, and the current state has then
        // already been stopped.
        this.currentId = currentId;
        Task next = find(this.currentId);
        if (this.current != null) {
            this.current.stop();
            // Shared companions stay running across the switch; only a different
            // companion is stopped and the new one started.
            if (next != null && this.current.companion != next.companion) {
                if (this.current.companion != null) {
                    this.current.companion.stop();
                }
                if (next.companion != null) {
                    next.companion.start();
                }
            }
        }
        if (next != null) {
            this.current = next;
            this.current.start();
        }
    }

    /**
     * Executes the current state and handles immediate transitions.
     */
    public final void tick() {
        Task next = null;
        if (this.current != null) {
            next = this.current.step();
        }
        // Transitions are dropped while the unit is defeated, so the current state keeps stepping.
        if (next != null && !this.game.dead) {
            switchTo(next.kind);
        }
    }
}
