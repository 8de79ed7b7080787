import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the game started by Host.play from the test thread: it stops the loop thread and then
 * runs the loop's own steps (keys pressed since the last frame become held, GameFlow.tick with an
 * 80 ms frame, GameFlow.paint and the soft-key labels) one frame at a time, without the sleeps.
 */
public final class Play {
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, LSOFT = -6, RSOFT = -7;
    static Graphics g;

    /** Takes the loop over from the game's thread. */
    static void takeOver() throws Exception {
        Field gt = GameEngine.class.getDeclaredField("gameThread");
        Field rt = GameEngine.class.getDeclaredField("runningThread");
        gt.setAccessible(true);
        rt.setAccessible(true);
        synchronized (GameEngine.midlet) {
            gt.set(null, null);
        }
        for (int i = 0; i < 200 && rt.get(null) != null; i++) {
            Thread.sleep(10);
        }
        g = Image.createImage(GameEngine.screenWidth, GameEngine.screenHeight).getGraphics();
    }

    static void tick(int frames) {
        for (int i = 0; i < frames; i++) {
            SoftKeys.heldKeys = SoftKeys.pressedKeys;
            SoftKeys.pressedKeys = 0;
            GameFlow.tick(80);
            GameFlow.paint(g);
            SoftKeys.paintLabels(g);
        }
    }

    /** Presses and releases a key, one frame each. */
    static void key(int code) {
        GameEngine.canvas.keyPressed(code);
        tick(1);
        GameEngine.canvas.keyReleased(code);
        tick(1);
    }

    /** Boots from the start to the main menu: sound on at the prompt, a key at the title. */
    static void boot() throws Exception {
        takeOver();
        for (int i = 0; i < 400 && GameFlow.screenState != 18; i++) {
            if (GameFlow.screenState == 4) {
                select();
            } else if (GameFlow.screenState == 48 || GameFlow.screenState == 51) {
                key(FIRE);
            } else {
                tick(1);
            }
        }
        until(18, 1);
        // the menu's slide-in
        tick(10);
    }

    /** In a menu list: moves down to the row showing item index (of the menu's id list) and selects it. */
    static void choose(int index) {
        for (int i = 0; i < 20 && MessageDialog.itemIds[MessageDialog.selectedItem] != index; i++) {
            key(DOWN);
        }
        select();
    }

    /** In a list of labels: moves to row and selects it. */
    static void pick(int row) {
        for (int i = 0; i < 20 && MessageDialog.selectedItem != row; i++) {
            key(DOWN);
        }
        select();
    }

    /** Fire, then the frames of the selection flash until the screen changes. */
    static void select() {
        int from = GameFlow.screenState;
        key(FIRE);
        for (int i = 0; i < 60 && GameFlow.screenState == from; i++) {
            tick(1);
        }
    }

    /** The text the message box shows (its items). */
    static String shown() throws Exception {
        Field f = MessageDialog.class.getDeclaredField("items");
        f.setAccessible(true);
        Object[] items = (Object[]) f.get(null);
        StringBuffer b = new StringBuffer();
        for (int i = 0; items != null && i < items.length; i++) {
            b.append(items[i]).append('\n');
        }
        return b.toString();
    }

    /** From the main menu, through Play (or the demo's Play) and the chapter screens, into the level. */
    static void newGame() {
        choose(GameEngine.flags[2] ? 1 : 2);
        if (GameFlow.screenState == 35) {
            key(FIRE);
        }
        if (GameFlow.screenState == 46) {
            key(RSOFT);
        }
        if (GameFlow.screenState == 45) {
            pick(MessageDialog.selectedItem);
        }
        until(47, 1);
        select();
        until(101, 5);
    }

    static void until(int state, int frames) {
        for (int i = 0; i < frames && GameFlow.screenState != state; i++) {
            tick(1);
        }
        assertEquals(state, GameFlow.screenState);
    }
}
