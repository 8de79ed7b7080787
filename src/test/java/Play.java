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
    /**
     * Number keys are MIDP codes (53 key 5, 50 key 2, 56 key 8, 52 key 4, 54 key 6); RSOFT is the
     * code this game reads for the right soft key.
     */
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, RSOFT = -7;
    /**
     * Off-screen graphics the frames are painted into; set by takeOver.
     */
    static Graphics g;

    /** Takes the loop over from the game's thread. */
    static void takeOver() throws Exception {
        // The field isn't accessible to the test, so it is reached by reflection.
        Field gt = GameEngine.class.getDeclaredField("gameThread");
        gt.setAccessible(true);
        Thread loop;
        synchronized (GameEngine.midlet) {
            loop = (Thread) gt.get(null);
            // Clearing it is what stops the loop thread; join waits up to 5 s and goes on even if
            // the thread hasn't ended.
            gt.set(null, null);
        }
        if (loop != null) {
            loop.join(5000);
        }
        // A screen-sized image stands in for the canvas's graphics.
        g = Image.createImage(GameEngine.screenWidth, GameEngine.screenHeight).getGraphics();
    }

    static void tick(int frames) {
        for (int i = 0; i < frames; i++) {
            // The loop's own order: pressed keys become held, then pressed restarts at 0 before
            // the tick.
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
        // The release comes after a full frame, so the press is seen for one frame.
        GameEngine.canvas.keyReleased(code);
        tick(1);
    }

    /** Boots from the start to the main menu: sound on at the prompt, a key at the title. */
    static void boot() throws Exception {
        takeOver();
        // Up to 400 frames: 4 is answered with select, 48 and 51 with fire; until then fails
        // unless 18 was reached.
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
        // itemIds maps rows to menu ids; at most 20 steps down, then selects whatever row it
        // stands on.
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
        // At most 60 frames; returns even if the screen never changed.
        for (int i = 0; i < 60 && GameFlow.screenState == from; i++) {
            tick(1);
        }
    }

    /** A private static field of the game. */
    static Object get(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The text the message box shows (its items). */
    static String shown() throws Exception {
        Object[] items = (Object[]) get(MessageDialog.class, "items");
        StringBuffer b = new StringBuffer();
        // Null items give an empty string; each item ends in a newline, as in "Level 1\n".
        for (int i = 0; items != null && i < items.length; i++) {
            b.append(items[i]).append('\n');
        }
        return b.toString();
    }

    /** From the main menu, through Play (or the demo's Play) and the chapter screens, into the level. */
    static void newGame() {
        // flags[2] decides whether Play is id 1 or 2.
        choose(GameEngine.flags[2] ? 1 : 2);
        // Each screen that may come before 47 is passed only if it shows: 35 by fire, 46 by the
        // right soft key, 45 by the current row.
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

    /** Holds a key down for some frames. */
    static void hold(int code, int frames) {
        GameEngine.canvas.keyPressed(code);
        tick(frames);
        GameEngine.canvas.keyReleased(code);
        // One frame after the release so it has taken effect before the caller goes on.
        tick(1);
    }

    static GameUnit player() {
        return Game2.world.player;
    }

    /** The living enemy nearest to the player, or null. */
    static GameUnit enemy() {
        GameUnit best = null;
        java.util.Vector v = Game2.world.units;
        for (int i = 0; i < v.size(); i++) {
            GameUnit u = (GameUnit) v.elementAt(i);
            // hp > 2 skips beaten enemies; on equal distance the earlier unit is kept.
            if (GameUnit.isEnemy(u) && !u.dead && u.hp > 2 && (best == null
                    || Math.abs(u.worldX - player().worldX) < Math.abs(best.worldX - player().worldX))) {
                best = u;
            }
        }
        return best;
    }

    /**
     * One frame with e standing dx px ahead of the hero, in its lane 4 px off its line towards the
     * street's middle (a punch reaches 7): a test shortcut, it is put back there each frame.
     */
    static void tickAhead(GameUnit e, int dx) {
        int x = player().worldX >> 10, y = player().worldY >> 10;
        // E.g. the hero at (100, 200) facing right (1), dx 50: e is set at (150, 204).
        e.setPositionTiles(x + (player().facing == 1 ? dx : -dx), y + (y < 248 ? 4 : -4));
        tick(1);
    }

    /** Lets go of the held key and holds k instead (0: none); returns the key now held. */
    static int switchHeld(int held, int k) {
        // No key events when nothing changes, so a held key isn't pressed again each frame.
        if (k != held) {
            if (held != 0) {
                GameEngine.canvas.keyReleased(held);
            }
            if (k != 0) {
                GameEngine.canvas.keyPressed(k);
            }
        }
        return k;
    }

    /** Walks (holding the arrows) until the player stands in e's lane, gap pixels from it; false if it never does. */
    static boolean approach(GameUnit e, int gap, int frames) {
        int held = 0;
        for (int i = 0; i < frames && GameFlow.screenState == 101; i++) {
            int dx = (e.worldX - player().worldX) >> 10, dy = (e.worldY - player().worldY) >> 10;
            // Lines up vertically first (within 2 px), then closes in to gap px.
            int k = Math.abs(dy) > 2 ? (dy < 0 ? UP : DOWN) : Math.abs(dx) > gap ? (dx < 0 ? LEFT : RIGHT) : 0;
            held = switchHeld(held, k);
            if (k == 0) {
                // turned towards it
                if (dx != 0 && player().facing != (dx < 0 ? 0 : 1)) {
                    hold(dx < 0 ? LEFT : RIGHT, 1);
                }
                // switchHeld with k 0 already released any held arrow.
                return true;
            }
            tick(1);
        }
        // On time-out or a screen change the held arrow is let go.
        if (held != 0) {
            GameEngine.canvas.keyReleased(held);
        }
        return false;
    }

    /**
     * Plays as a player would, until the level ends or for some rounds: pages dialogs, walks right
     * while no enemy is left, else walks up to the nearest and attacks. knockOut: each round the
     * player's hit (the game's damage rule) finishes every enemy instead (for the later levels).
     */
    static void fight(int rounds, boolean knockOut) {
        World w = Game2.world;
        for (int r = 0; r < rounds && GameFlow.screenState == 101 && w.outcome == 0; r++) {
            GameUnit e = enemy();
            // A ready dialog of mode 30 is paged before anything else.
            if (MessageDialog.ready && MessageDialog.mode == 30) {
                key(FIRE);
            } else if (e == null) {
                hold(RIGHT, 10);
            } else if (knockOut) {
                knockOut(null);
                hold(RIGHT, 10);
                key(FIRE);
            } else {
                approach(e, 20, 100);
                for (int k = 0; k < 12; k++) {
                    key(FIRE);
                }
            }
        }
    }

    /** Knocks out every enemy in play but spared, as the player's blow would (a test shortcut). */
    static void knockOut(GameUnit spared) {
        World w = Game2.world;
        for (int i = 0; i < w.units.size(); i++) {
            GameUnit e = (GameUnit) w.units.elementAt(i);
            // (2 hp: already beaten; the game holds it there while it falls or explodes)
            if (GameUnit.isEnemy(e) && e != spared && e.hp > 2) {
                // Set before the hit so it is credited to the player.
                e.lastAttacker = player();
                e.tryAction(23);
                e.takeHit(player(), 5000);
            }
        }
    }

    /** The keys (Effects.glowKey) a glowing key prompt waits for, each with its key code. */
    static final int[] GLOW = { 524288, 49, 262144, 50, 131072, 51, 65536, 52, 16384, 54, 8192, 55, 4096, 56, 2048, 57 };

    /** The key code a glowing key prompt shows, or 0. */
    static int glowing() throws Exception {
        for (int i = 0; Effects.glowVisible && i < GLOW.length; i += 2) {
            // glowKey is private, so it is read by reflection.
            if (GLOW[i] == ((Integer) get(Effects.class, "glowKey")).intValue()) {
                return GLOW[i + 1];
            }
        }
        return 0;
    }

    /**
     * Flies the craft of the flying stage as a player would, for some frames or until the level
     * ends: pages dialogs, fires the special (5) when the meter is full, presses the key the claw's
     * prompt shows, and otherwise steers out of the lane of a shot, claw or mine coming at it.
     */
    static void fly(int frames) throws Exception {
        World w = Game2.world;
        // Bounded by the world's frame count, not by passes, as a pass runs one frame or two.
        for (int end = w.frameCount + frames; w.frameCount < end && GameFlow.screenState == 101 && w.outcome == 0;) {
            GameUnit p = player();
            int k = 0, steer = 0;
            boolean claw = false;
            for (int i = 0; i < w.units.size(); i++) {
                GameUnit u = (GameUnit) w.units.elementAt(i);
                int dx = (u.worldX - p.worldX) >> 10, dy = (u.worldY - p.worldY) >> 10, y = p.worldY >> 10;
                claw |= u.typeId == 952;
                // A listed type counts from 24 px behind to 140 px ahead and within 28 px of the
                // craft's row.
                if ((u.typeId == 140 || u.typeId >= 950 && u.typeId <= 952 || u.typeId == 973 || u.typeId == 985)
                        && dx > -24 && dx < 140 && Math.abs(dy) < 28) {
                    // Dodge away: a threat below or level sends it up unless at row 60 or above;
                    // one above sends it down unless at row 280 or below. The last threat in the
                    // list wins.
                    steer = dy >= 0 ? (y > 60 ? UP : DOWN) : (y < 280 ? DOWN : UP);
                }
            }
            // && binds tighter than ||.
            if (MessageDialog.ready && MessageDialog.mode == 30 || Effects.isMeterFull() && p.getStateId() == 1) {
                k = FIRE;
            }
            // The prompt is looked for only while a 952 unit is in play, and its key overrides
            // fire.
            int glow = claw ? glowing() : 0;
            if (glow != 0) {
                k = glow;
            }
            if (k != 0) {
                key(k);
                continue;
            }
            if (steer != 0) {
                // Steering is held for one frame only.
                GameEngine.canvas.keyPressed(steer);
            }
            tick(1);
            if (steer != 0) {
                GameEngine.canvas.keyReleased(steer);
            }
        }
    }

    /** From the main menu into level (a save that reached it): chapter list, intro skipped, level list. */
    static void toLevel(int level) {
        // The save position is set before setup, so the lists show level as reached.
        World.cursorIndex = level;
        World.setup();
        choose(2);
        if (GameFlow.screenState == 45) {
            // The chapter row is the level's group.
            pick(World.groupOf(level));
        }
        if (GameFlow.screenState == 46) {
            key(RSOFT);
        }
        select();
        until(101, 3);
    }

    /** From the main menu into extra stage (0 or 1): Extra Mode, the mode, then the stage. */
    static void toExtraStage(int stage) {
        choose(4);
        pick(stage);
        pick(stage);
        until(101, 3);
    }

    /** Waits (up to frames) for a script dialog and closes it with fire. */
    static void closeDialog(int frames) {
        // Up to frames for the dialog, then up to 5 fire presses, then 5 frames.
        for (int i = 0; i < frames && !MessageDialog.ready; i++) {
            tick(1);
        }
        for (int i = 0; i < 5 && MessageDialog.ready; i++) {
            key(FIRE);
        }
        tick(5);
    }

    static void until(int state, int frames) {
        for (int i = 0; i < frames && GameFlow.screenState != state; i++) {
            tick(1);
        }
        // Fails the test when the state wasn't reached in time.
        assertEquals(state, GameFlow.screenState);
    }
}
