/*
 * Routes dialog actions, picked by the action code, to the static MessageDialog. Action 0 builds a
 * new context from args and opens the option list, 1 stores and applies a box, 2 paints, and 3
 * writes the chosen item id back. Opcode is not read, and each call returns the context to pass
 * into the next.
 */
import javax.microedition.lcdui.Graphics;

public final class DialogHandler {
    public static Object[] dispatch(int opcode, int action, Object[] args, Object[] ctx) {
        switch (action) {
            case 0:
                // extra[0] is 4, so the context has six slots: 0 and 1 copied from args, 2 for the
                // box, 3 and 4 for the label arrays, 5 for args[2].
                Object[] newCtx = new Object[extra[0] + 2];
                System.arraycopy(args, 0, newCtx, 0, 2);
                newCtx[5] = args[2];
                int[] bounds = (int[]) newCtx[1];
                String[] titles = null;
                String[] itemTexts = null;
                // Labels are resolved only for a negative bounds[2]; otherwise both arrays stay
                // null and the dialog opens without them.
                if (bounds[2] < 0) {
                    titles = (String[]) GameFlow.resolveLabels(0, 0, newCtx);
                    itemTexts = (String[]) GameFlow.resolveLabels(0, 1, newCtx);
                }
                newCtx[3] = titles;
                newCtx[4] = itemTexts;
                MessageDialog.showOptions(titles, bounds[1], (itemTexts != null ? itemTexts[0] : null), (itemTexts != null ? itemTexts[1] : null));
                int idx = 0;
                while (idx < MessageDialog.itemIds.length && bounds[3] != MessageDialog.itemIds[idx]) {
                    idx++;
                }
                // A first text of "RETRY?" preselects item 1 whatever id bounds[3] holds.
                if (itemTexts != null && itemTexts[0] != null && itemTexts[0].equals("RETRY?")) {
                    MessageDialog.selectItem(1);
                } else {
                    MessageDialog.selectItem(idx);
                }
                ctx = newCtx;
                break;
            case 1:
                ctx[2] = args[0];
                int[] boxVals = (int[]) ctx[2];
                MessageDialog.setBounds(boxVals[0], boxVals[1], boxVals[2], boxVals[3], boxVals[4]);
                break;
            case 2:
                MessageDialog.render((Graphics) args[0]);
                break;
            case 3:
                int[] result = (int[]) ctx[1];
                if (MessageDialog.selectedItem >= MessageDialog.itemIds.length) {
                    MessageDialog.selectedItem = MessageDialog.itemIds.length - 1;
                }
                // ctx[1] is the same array action 0 copied from args[1], so the caller's array
                // receives the chosen id.
                result[3] = MessageDialog.itemIds[MessageDialog.selectedItem];
                break;
        }
        return ctx;
    }

    private static int[] extra = {
            2 + 2, 0
    };
}
