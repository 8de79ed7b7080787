/**
 * The two high-score tables: row labels in labels[table], scores in scores[table],
 * best first.
 */
public final class Records {
    public static final int ROWS = 5;
    public static String[][] labels = new String[2][ROWS];
    public static int[][] scores = new int[2][ROWS];

    static {
        reset();
    }

    public static void reset() {
        for (int t = 0; t < 2; t++) {
            for (int r = 0; r < ROWS; r++) {
                labels[t][r] = "---";
                scores[t][r] = 0;
            }
        }
    }

    /**
     * Enters a finished game's score, labelled with the level played, into table; the new row
     * becomes MessageDialog.selectedRow (-1 when the score does not enter the table).
     */
    public static void addScore(int score, int level, int table) {
        int[] tableScores = scores[table];
        String[] tableLabels = labels[table];
        int row = 0;
        // The comparison is >=, so a tie goes below the existing rows: adding 300 to 500, 300,
        // 300, 0, 0 puts it at row 3.
        while (row < ROWS && tableScores[row] >= score) {
            row++;
        }
        // selectedRow is set even when the score does not enter, so a missed score clears the
        // previous highlight.
        MessageDialog.selectedRow = row < ROWS ? row : -1;
        if (row == ROWS) {
            return;
        }
        // Rows below the new one move down by one and the last row is dropped.
        for (int r = ROWS - 1; r > row; r--) {
            tableScores[r] = tableScores[r - 1];
            tableLabels[r] = tableLabels[r - 1];
        }
        tableScores[row] = score;
        tableLabels[row] = levelName(level);
    }

    /** The level's name as its list shows it (GameFlow states 47 and 50). */
    private static String levelName(int level) {
        int group = World.groupOf(level);
        // k is the level's offset from the first level of its group.
        int k = level - World.levels[group][0];
        if (group == World.extraGroup) {
            return ArchiveLoader.getString(k == 0 ? 570360214 : 570360405);
        }
        // group 0 shows its first level as the training and numbers the rest from 1
        if (group == 0) {
            return k == 0 ? ArchiveLoader.getString(570360260) : ArchiveLoader.getString(570360098) + k;
        }
        // Other groups number from 1, so k 0 shows the prefix with 1 and k 2 with 3.
        return ArchiveLoader.getString(570360098) + (k + 1);
    }
}
