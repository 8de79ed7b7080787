/**
 * Save slots: slot n is record store -n, so slot 0 is the saved game (record store 0) and no slot
 * meets record store 2, which keeps the demo's plays left through every wipe.
 */
public final class SlotManager {
    public static void clearSlot(int slot) {
        // Negation maps slot 1 to record store -1.
        RecordStorage.delete(-slot);
    }
}
