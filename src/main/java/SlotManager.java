/**
 * Save slots: slot n is record store n.
 */
public final class SlotManager {
    public static void clearSlot(int slot) {
        RecordStorage.delete(slot);
    }
}
