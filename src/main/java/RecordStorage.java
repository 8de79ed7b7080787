/*
 * Reads, writes and deletes MIDP record stores whose names are built from a number. Each opened
 * store is closed in a finally block, and every exception is caught and dropped.
 */
import javax.microedition.rms.RecordStore;

/**
 * Record stores addressed by number; no exception leaves these methods.
 */
public final class RecordStorage {
    private static String name(int store) {
        // Store 3 is named "store3".
        return "store" + store;
    }

    public static boolean exists(int store) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when the application has no stores at all.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name(store))) {
                return true;
            }
        }
        return false;
    }

    /** Returns one zero byte when the record cannot be read. */
    public static byte[] read(int store, int recordId) {
        byte[] data = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(name(store), false);
            try {
                // MIDP returns null for a record that holds no data.
                data = rs.getRecord(recordId);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return data == null ? new byte[1] : data;
    }

    public static void write(int store, int recordId, byte[] data) {
        try {
            // Passing true creates the store when it does not exist yet.
            RecordStore rs = RecordStore.openRecordStore(name(store), true);
            try {
                // MIDP record ids start at 1. With recordId 1, an empty store has 0 records, so
                // addRecord appends the record and gives it id 1; any other missing id is also
                // appended with the store's next id.
                if (rs.getNumRecords() >= recordId) {
                    rs.setRecord(recordId, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static void delete(int store) {
        try {
            // Deleting a store that does not exist throws, and that exception is caught and
            // dropped here.
            RecordStore.deleteRecordStore(name(store));
        } catch (Exception e) {
        }
    }
}
