/**
 * Base for tasks driven by a StateMachine host: start and stop bracket a task, and step returns
 * the next task or null. Each task also holds a small fixed-size int map.
 */
public abstract class Task {
    /** Parallel key/value slots; a zero value marks the first free slot. */
    private int[] keys;
    private int[] values;
    private int size;
    public StateMachine host;
    int kind;
    public Task companion;

    public Task(int kind, int capacity) {
        // A capacity below 1 becomes 1.
        this.size = (capacity > 0) ? capacity : 1;
        this.kind = kind;
        keys = new int[size];
        values = new int[size];
        for (int i = 0; i < size; i++) { values[i] = 0; keys[i] = 0; }
    }

    public final void put(int key, int value) {
        int slot = 0;
        // Takes the first slot whose value is zero.
        while (slot < size && values[slot] != 0) {
            slot++;
        }
        keys[slot] = key;
        values[slot] = value;
    }

    public final int get(int key) {
        // Returns 0 when no key matches before the first free slot; with duplicate keys the
        // earliest slot wins.
        int result = 0;
        for (int i = 0; i < size; i++) {
            if (values[i] == 0) {
                break;
            }
            if (key == keys[i]) {
                result = values[i];
                break;
            }
        }
        return result;
    }

    public abstract void start();
    public abstract void stop();
    public abstract Task step();
}
