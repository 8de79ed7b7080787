import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The later levels as the player meets them: the enemies in reach, the ball boss, the flying stage. */
public class LevelsJobsTest {
    static final String JAD = "game.jad";

    /** The living enemy of the type, or null. */
    static GameUnit unit(int type) {
        for (int i = 0; i < Game2.activeTask.units.size(); i++) {
            GameUnit u = (GameUnit) Game2.activeTask.units.elementAt(i);
            if (u.typeId == type && u.hp > 2) {
                return u;
            }
        }
        return null;
    }

    /** Every enemy stands between the view's left edge and right, the camera's furthest right. */
    static void assertInReach(int right) {
        MathUtil2 w = Game2.activeTask;
        for (int i = 0; i < w.units.size(); i++) {
            GameUnit u = (GameUnit) w.units.elementAt(i);
            int x = u.worldX >> 10;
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
        MathUtil2.setSound(true);
        for (int i = 0; i < 1200; i++) {
            Play.tick(1);
            // the camera stops at op 32's limit
            assertInReach(ServerCommand.scrollLimit);
        }
    }

    @Test
    public void theHeavysLevelLeavesTheTimeItsFightTakes() throws Throwable {
        if (Host.play(this, "theHeavysLevelLeavesTheTimeItsFightTakes", JAD)) {
            return;
        }
        Play.boot();
        Play.toLevel(1);
        Play.closeDialog(100);
        MathUtil2 w = Game2.activeTask;
        // a health item for the long fight
        assertTrue(FightJobsTest.unit(138) != null);
        // (with the cheat on: only the countdown can end the level before its enemies are beaten)
        MathUtil2.setSound(true);
        GameUnit hero = Play.player();
        for (int r = 0; r < 1000 && GameFlow.screenState == 101 && w.outcome == 0; r++) {
            GameUnit heavy = unit(137);
            if (heavy == null) {
                Play.fight(1, false);
                continue;
            }
            // it blocks blows, not a grab: walk into it, pummel it and throw it
            Play.approach(heavy, 24, 40);
            int toward = heavy.worldX > hero.worldX ? Play.RIGHT : Play.LEFT;
            Play.tick(7);
            GameEngine.canvas.keyPressed(toward);
            for (int i = 0; i < 12 && hero.getAnimCodeM() != 17; i++) {
                Play.tick(1);
            }
            GameEngine.canvas.keyReleased(toward);
            for (int i = 0; i < 8 && (hero.getAnimCodeM() == 17 || hero.getAnimCodeM() == 18); i++) {
                Play.key(Play.FIRE);
            }
            Play.tick(1);
        }
        assertEquals("frame " + w.frameCount, 1, w.outcome);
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
        MathUtil2.setSound(true);
        GameUnit ball = unit(191), hero = Play.player();
        int home = ball.worldX, nearest = Integer.MAX_VALUE;
        // the hero keeps out of the lunge's six tiles and hits the ball when it rolls at him
        for (int i = 0; i < 2000 && ball.hp == 4000; i++) {
            int dx = (ball.worldX - hero.worldX) >> 10;
            if (MessageDialog.ready && MessageDialog.mode == 30) {
                Play.key(Play.FIRE);
            } else if (ball.getAnimCodeM() == 57 && Math.abs(dx) < 40) {
                nearest = Math.min(nearest, ball.worldX);
                if (hero.facing != (dx < 0 ? 0 : 1)) {
                    Play.hold(dx < 0 ? Play.LEFT : Play.RIGHT, 1);
                }
                Play.key(Play.FIRE);
            } else if (Math.abs(dx) < 110 && ball.getAnimCodeM() != 57) {
                Play.hold(dx > 0 ? Play.LEFT : Play.RIGHT, 1);
            } else {
                Play.tick(1);
            }
        }
        assertTrue("rolled to " + (nearest >> 10) + " from " + (home >> 10), home - nearest > 60 << 10);
        assertEquals(3800, ball.hp);
    }

    @Test
    public void theFlyingStageKeepsItsEnemiesInView() throws Throwable {
        if (Host.play(this, "theFlyingStageKeepsItsEnemiesInView", JAD)) {
            return;
        }
        Play.boot();
        Play.toLevel(5);
        MathUtil2 w = Game2.activeTask;
        // the drones start ahead of the view, the flyer and the mech come in at its right edge
        for (int i = 0; i < 600; i++) {
            Play.fly(1);
            assertInReach(w.cameraX + w.viewWidth);
        }
        assertTrue(unit(168) != null && unit(184) != null && w.units.contains(Play.player()));
    }
}
