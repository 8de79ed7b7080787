/**
 * The players' shared companion (Task.companion): it runs nothing and only holds the transitions
 * GameUnit.tryAction falls back to when a task's own table has none (hits and being grabbed).
 */
public final class HitTable extends Task {

    public HitTable() {
        super(0, 3);
        // Hits 22 and 23 lead to 9 and 10, and action 16 to 6. HoldLinkState repeats all three.
        put(22, 9);
        put(23, 10);
        put(16, 6);
    }

    public final void start() {
    }

    public final void stop() {
    }

    public final Task step() {
        return null;
    }
}
