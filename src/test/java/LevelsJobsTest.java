import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The later levels as the player meets them: the enemies in reach, the ball boss, the flying stage. */
public class LevelsJobsTest {
    static final String JAD = "game.jad";

    /** The living enemy of the type, or null. */
    static GameUnit unit(int type) {
        for (int i = 0; i < Game2.world.units.size(); i++) {
            GameUnit u = (GameUnit) Game2.world.units.elementAt(i);
            // A unit with hp of 2 or less counts as gone.
            if (u.typeId == type && u.hp > 2) {
                return u;
            }
        }
        return null;
    }

    /** Every enemy stands between the view's left edge and right, the camera's furthest right. */
    static void assertInReach(int right) {
        World w = Game2.world;
        for (int i = 0; i < w.units.size(); i++) {
            GameUnit u = (GameUnit) w.units.elementAt(i);
            // worldX holds 1024 steps per unit of cameraX: 51200 >> 10 is 50.
            int x = u.worldX >> 10;
            // Only enemies are checked; the hero and items may stand anywhere.
            assertTrue(u.typeId + " at " + x + ", view at " + w.cameraX, !GameUnit.isEnemy(u) || x >= w.cameraX && x <= right);
        }
    }

    @Test
    public void theChooserBossAndTheSoldiersItCallsStayInReach() throws Throwable {
        if (Host.play(this, "theChooserBossAndTheSoldiersItCallsStayInReach", JAD)) {
            return;
        }
        Play.boot();
        Play.toLevel(3);
        // the key that picked the level leaves the opening dialog up
        Play.tick(30);
        assertTrue(MessageDialog.ready);
        // the first wave knocked out (a test shortcut) up to the boss; the cheat keeps the hero up
        for (int r = 0; r < 40 && unit(195) == null; r++) {
            Play.fight(1, true);
        }
        World.setCheat(true);
        for (int i = 0; i < 1200; i++) {
            // Checked every frame, so an enemy that steps out of reach for a single frame fails
            // the test.
            Play.tick(1);
            // the camera stops at op 32's limit
            assertInReach(ScriptCommand.scrollLimit);
        }
    }

    /**
     * The heavy's level won as a player wins it, frame by frame, keys only, the cheat off, within
     * its countdown: dialogs paged; the health item eaten when low (it lies where the view stops);
     * the heavy walked into (a grab: it blocks blows), pummelled three times and thrown; the others
     * punched, in the 300 ms their blow winds up.
     */
    @Test
    public void theHeavysLevelIsWonWithTheKeysAlone() throws Throwable {
        if (Host.play(this, "theHeavysLevelIsWonWithTheKeysAlone", JAD)) {
            return;
        }
        Play.boot();
        Play.toLevel(1);
        // (the enemies' choices mix the clock: a lost try is played again, RETRY? preselected)
        int outcome = beatTheHeavy();
        // Outcome 2 is a lost try: wait for screen 33, take the preselected RETRY? and wait for
        // play at 101 again.
        if (outcome == 2) {
            Play.until(33, 100);
            Play.select();
            Play.until(101, 5);
            outcome = beatTheHeavy();
        }
        assertEquals(1, outcome);
    }

    /** Plays the heavy's level until it ends or its countdown has run out; the outcome. */
    static int beatTheHeavy() throws Exception {
        World w = Game2.world;
        GameUnit hero = Play.player();
        int held = 0, pummels = 0;
        // At most 5000 frames; the loop ends when play leaves screen 101 or the world sets an
        // outcome.
        for (int i = 0; i < 5000 && GameFlow.screenState == 101 && w.outcome == 0; i++) {
            GameUnit heavy = unit(137), t = heavy != null ? heavy : Play.enemy();
            // Food is looked for only at hp 400 or less, and only right of cameraX; the last such
            // item wins.
            for (int u = 0; u < w.units.size() && hero.hp <= 400; u++) {
                GameUnit food = (GameUnit) w.units.elementAt(u);
                t = food.isHealthItem() && food.worldX >> 10 > w.cameraX ? food : t;
            }
            boolean eat = t != null && t.isHealthItem();
            // (held up by the heavy: the key its prompt shows breaks free)
            int k = 0, tap = Play.glowing(), dx = t == null ? 0 : t.worldX - hero.worldX >> 10, dy = t == null ? 0 : t.worldY - hero.worldY >> 10;
            // Dialogs of mode 30 are paged with FIRE.
            if (MessageDialog.ready && MessageDialog.mode == 30) {
                tap = Play.FIRE;
            } else if (tap == 0 && hero.getStateId() == 17) {
                // In state 17, three FIRE taps, then the facing direction.
                tap = pummels++ < 3 ? Play.FIRE : hero.facing == 1 ? Play.RIGHT : Play.LEFT;
            } else if (tap == 0 && hero.getStateId() == 1) {
                pummels = 0;
                // Walk along when level within 2 and the target is the heavy, walked into on
                // purpose, or further than 6 (food) or 20 (anyone else).
                if (t == null || Math.abs(dy) <= 2 && (t == heavy || Math.abs(dx) > (eat ? 6 : 20))) {
                    k = dx < 0 ? Play.LEFT : Play.RIGHT;
                } else if (Math.abs(dy) > 2) {
                    k = dy < 0 ? Play.UP : Play.DOWN;
                } else {
                    // Turn to face the target first; FIRE once facing it.
                    tap = dx != 0 && hero.facing != (dx < 0 ? 0 : 1) ? (dx < 0 ? Play.LEFT : Play.RIGHT) : Play.FIRE;
                }
            }
            // A held direction is let go as soon as the wanted one differs.
            if (held != 0 && held != k) {
                GameEngine.canvas.keyReleased(held);
                held = 0;
            }
            // A tap skips this frame's tick; a held key stays down across it.
            if (tap != 0) {
                Play.key(tap);
                continue;
            }
            // Pressed only on a change, so one hold is one keyPressed.
            if (k != held) {
                GameEngine.canvas.keyPressed(held = k);
            }
            Play.tick(1);
        }
        return w.outcome;
    }

    @Test
    public void theBallBossRollsAtTheHeroAndHisBlowsHurtIt() throws Throwable {
        if (Host.play(this, "theBallBossRollsAtTheHeroAndHisBlowsHurtIt", JAD)) {
            return;
        }
        Play.boot();
        Play.toLevel(4);
        for (int r = 0; r < 40 && unit(191) == null; r++) {
            Play.fight(1, true);
        }
        World.setCheat(true);
        GameUnit ball = unit(191), hero = Play.player();
        // nearest starts at Integer.MAX_VALUE so the first seen position replaces it.
        int home = ball.worldX, nearest = Integer.MAX_VALUE;
        // the hero keeps out of the lunge's six tiles and hits the ball when it rolls at him
        for (int i = 0; i < 2000 && ball.hp == 4000; i++) {
            int dx = (ball.worldX - hero.worldX) >> 10;
            if (MessageDialog.ready && MessageDialog.mode == 30) {
                Play.key(Play.FIRE);
            } else if (ball.getStateId() == 57 && Math.abs(dx) < 40) {
                nearest = Math.min(nearest, ball.worldX);
                if (hero.facing != (dx < 0 ? 0 : 1)) {
                    Play.hold(dx < 0 ? Play.LEFT : Play.RIGHT, 1);
                }
                Play.key(Play.FIRE);
            } else if (Math.abs(dx) < 110 && ball.getStateId() != 57) {
                Play.hold(dx > 0 ? Play.LEFT : Play.RIGHT, 1);
            } else {
                Play.tick(1);
            }
        }
        // 60 << 10 is 60 units in worldX steps: the ball rolled more than 60 units from home.
        assertTrue("rolled to " + (nearest >> 10) + " from " + (home >> 10), home - nearest > 60 << 10);
        // Exactly one blow landed: 4000 - 3800 = 200.
        assertEquals(3800, ball.hp);
        // a boss whose hp does not split evenly into its four colour tiers, at full hp
        ball.maxHp = ball.hp = 3001;
        Effects.drawBar(Image.createImage(60, 4).getGraphics(), 0, 0, 60, 4, ball.hp, 60, ball);
    }

    @Test
    public void theFlyingStageKeepsItsEnemiesInView() throws Throwable {
        if (Host.play(this, "theFlyingStageKeepsItsEnemiesInView", JAD)) {
            return;
        }
        Play.boot();
        Play.toLevel(5);
        World w = Game2.world;
        // the drones start ahead of the view, the flyer and the mech come in at its right edge
        for (int i = 0; i < 600; i++) {
            Play.fly(1);
            // The view's right edge is cameraX + viewWidth.
            assertInReach(w.cameraX + w.viewWidth);
        }
        assertTrue(unit(168) != null && unit(184) != null && w.units.contains(Play.player()));
    }

    @Test
    public void aClawAnsweredWithinASecondBreaks() throws Throwable {
        if (Host.play(this, "aClawAnsweredWithinASecondBreaks", JAD)) {
            return;
        }
        Play.boot();
        Play.toLevel(5);
        GameUnit hero = Play.player(), claw = null;
        int key = 0;
        // the player reads the key its prompt shows and presses it, 0.64 s later (a claw that comes
        // while the craft reels from a shot is let go: no key counts then)
        for (int t = 0; t < 5 && key == 0; t++) {
            for (int i = 0; i < 3000 && GameFlow.screenState == 101 && (claw = FightJobsTest.unit(952)) == null; i++) {
                Play.fly(1);
            }
            assertNotNull(claw);
            // 8 ticks make the 0.64 s, at 80 ms a tick.
            Play.tick(8);
            // The key is read only in state 1; otherwise this claw is left to go.
            key = hero.getStateId() == 1 ? Play.glowing() : 0;
            for (int i = 0; i < 60 && key == 0 && Game2.world.units.contains(claw); i++) {
                Play.tick(1);
            }
        }
        assertTrue(key != 0);
        Play.key(key);
        // State 43 can pass within a few frames, so any frame showing it counts.
        boolean answered = hero.getStateId() == 43;
        for (int i = 0; i < 20 && Game2.world.units.contains(claw); i++) {
            Play.tick(1);
            answered |= hero.getStateId() == 43;
        }
        assertTrue(answered);
        assertFalse(Game2.world.units.contains(claw));
    }

    @Test
    public void noClawHangsWithoutItsPrompt() throws Throwable {
        if (Host.play(this, "noClawHangsWithoutItsPrompt", JAD)) {
            return;
        }
        Play.boot();
        Play.toLevel(5);
        // no claw answered (the cheat keeps the craft whole): the one prompt is for the one claw hanging
        World.hasCheatOption = true;
        World.setCheat(World.cheatOn = true);
        int seen = 0;
        for (int i = 0; i < 3000 && GameFlow.screenState == 101; i++) {
            if (MessageDialog.ready && MessageDialog.mode == 30) {
                Play.key(Play.FIRE);
            }
            Play.tick(1);
            int hanging = 0;
            for (int k = 0; k < Game2.world.units.size(); k++) {
                hanging += ((GameUnit) Game2.world.units.elementAt(k)).isHangingClaw() ? 1 : 0;
            }
            // At most one claw hangs at a time, and one that hangs has its prompt showing.
            assertTrue(hanging <= 1 && (hanging == 0 || Effects.glowVisible));
            seen += hanging;
        }
        assertTrue(seen > 0);
    }
}
