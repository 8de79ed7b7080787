import java.util.Vector;

public final class VectorSorter {
    private static int comparisons = 0;
    private static int swaps = 0;

    /**
     * lastIndex is inclusive. Ordering is by descending drawOrder, and the sort is not stable.
     */
    public final static void sort(Vector vector, int lastIndex) {
        quickSort(vector, 0, lastIndex, true);
    }

    private final static void quickSort(Vector vector, int lo, int hi, boolean ascending) {
        if (lo < hi) {
            int mid = partition(vector, lo, hi);
            quickSort(vector, lo, mid - 1, ascending);
            quickSort(vector, mid + 1, hi, ascending);
        }
    }

    // Uses the first element as pivot; elements with a larger key move before it
    private final static int partition(Vector vector, int lo, int hi) {
        int store = lo;
        int pivotValue = ((GameUnit) vector.elementAt(lo)).drawOrder();
        for (int j = lo + 1; j <= hi; j++) {
            comparisons++;
            if (((GameUnit) vector.elementAt(j)).drawOrder() > pivotValue) {
                // store always marks the end of the larger-key run. Moving the pivot there leaves
                // larger keys before it and smaller or equal ones after.
                swap(vector, ++store, j);
            }
        }
        swap(vector, lo, store);
        return store;
    }

    private final static void swap(Vector vector, int i, int j) {
        Object temp = vector.elementAt(i);
        vector.setElementAt(vector.elementAt(j), i);
        vector.setElementAt(temp, j);
        swaps++;
    }
}
