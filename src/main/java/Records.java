/**
 * The two high-score tables: row labels in secondaryTexts[table], scores in primaryTexts[table],
 * best first.
 */
public final class Records {
    public static final int ROWS = 5;
    public static String[][] secondaryTexts = new String[2][ROWS];
    public static int[][] primaryTexts = new int[2][ROWS];

    static {
        reset();
    }

    public static void reset() {
        for (int t = 0; t < 2; t++) {
            for (int r = 0; r < ROWS; r++) {
                secondaryTexts[t][r] = "---";
                primaryTexts[t][r] = 0;
            }
        }
    }

    /**
     * Enters a finished game's score, labelled with the level it reached, into table; the new row
     * becomes MessageDialog.selectedRow (-1 when the score does not enter the table).
     */
    public static void load(int score, int level, int table) {
        int[] scores = primaryTexts[table];
        String[] labels = secondaryTexts[table];
        int row = 0;
        while (row < ROWS && scores[row] >= score) {
            row++;
        }
        MessageDialog.selectedRow = row < ROWS ? row : -1;
        if (row == ROWS) {
            return;
        }
        for (int r = ROWS - 1; r > row; r--) {
            scores[r] = scores[r - 1];
            labels[r] = labels[r - 1];
        }
        scores[row] = score;
        labels[row] = ArchiveLoader.getString(570360098) + (level + 1);
    }
}
