import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The saved game in record 0: part 0 is the progress and the code-unlocked options, part 1 the
 * two high-score tables. An all-zero part reads as no progress and keeps the default table labels.
 */
public final class SaveData {
    public static void load(DataInputStream in, int part) throws IOException {
        if (part == 0) {
            // Fields must be read in the exact order save writes them: an int, then three
            // booleans.
            World.cursorIndex = in.readInt();
            World.hasMore = in.readBoolean();
            World.hasCheatOption = in.readBoolean();
            World.cheatOn = in.readBoolean();
            // The read value is applied through setCheat, not only stored.
            World.setCheat(World.cheatOn);
            return;
        }
        // Table 0 then table 1, row by row, each as a label followed by a score, the same order
        // save uses.
        for (int t = 0; t < 2; t++) {
            for (int r = 0; r < Records.ROWS; r++) {
                String label = in.readUTF();
                // An empty label keeps the current one, but its score is still read so the stream
                // stays in step.
                if (label.length() > 0) {
                    Records.labels[t][r] = label;
                }
                Records.scores[t][r] = in.readInt();
            }
        }
    }

    public static void save(DataOutputStream out, int part) throws IOException {
        if (part == 0) {
            out.writeInt(World.cursorIndex);
            out.writeBoolean(World.hasMore);
            out.writeBoolean(World.hasCheatOption);
            out.writeBoolean(World.cheatOn);
            return;
        }
        for (int t = 0; t < 2; t++) {
            for (int r = 0; r < Records.ROWS; r++) {
                out.writeUTF(Records.labels[t][r]);
                out.writeInt(Records.scores[t][r]);
            }
        }
    }

    /**
     * Clears both the progress and the high-score tables.
     */
    public static void reset() {
        World.reset();
        Records.reset();
    }
}
