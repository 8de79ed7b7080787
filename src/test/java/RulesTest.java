/*
 * Checks the game rules the play tests rely on, driving the real game loop frame by frame through
 * Play once Host.play has returned false. One test finishes a level and enters a code, and
 * afterTheRestart boots again to read the kept progress and cheat flags. The others check the
 * level list, damage with and without the cheat up to death, and a run through every level that
 * records its outcomes and the enemy types met.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on: progress and unlocks, save and load, damage and death, level script results. */
public class RulesTest {
    static final String JAD = "game.jad";

    @Test
    public void progressAndSettingsSurviveARestart() throws Throwable {
        if (Host.play(this, "progressAndSettingsSurviveARestart", JAD)) {
            // afterTheRestart carries no @Test mark, so it runs only through this call.
            Host.play(this, "afterTheRestart", JAD, true);
            return;
        }
        Play.boot();
        Play.newGame();
        // Knock-out rounds end the first level, and the chapter list (45) must follow within 100
        // frames.
        Play.fight(200, true);
        Play.until(45, 100);
        Play.key(Play.RSOFT);
        Play.until(18, 5);
        Play.choose(6);
        Play.choose(3);
        // The code entered here and the finished level are what afterTheRestart expects to find
        // again.
        MenuJobsTest.enter("272243");
        Play.key(Play.RSOFT);
        Play.until(24, 5);
        Play.key(Play.RSOFT);
        Play.until(18, 5);
    }

    public void afterTheRestart() throws Exception {
        Play.boot();
        assertEquals(1, World.cursorIndex);
        assertTrue(World.groupUnlocked[0]);
        assertTrue(World.hasCheatOption && World.cheatOn && World.damageLocked);
        // a chapter was finished: Play opens the chapter list
        Play.choose(2);
        assertEquals(45, GameFlow.screenState);
    }

    @Test
    public void levelListShowsReachedLevelsAndTheCodeShowsTheLast() throws Throwable {
        if (Host.play(this, "levelListShowsReachedLevelsAndTheCodeShowsTheLast", JAD)) {
            return;
        }
        Play.boot();
        // Progress 6 is set and World.setup applied before Play is chosen, as Play.toLevel does;
        // chapter row 3 still lists a single level.
        World.cursorIndex = 6;
        World.setup();
        Play.choose(2);
        Play.pick(3);
        assertEquals(47, GameFlow.screenState);
        assertEquals("Level 1\n", Play.shown());
        // with the level code entered (options, 27), the bonus level shows too
        World.hasMore = true;
        Play.key(Play.RSOFT);
        Play.pick(3);
        assertEquals("Level 1\nLevel 2\n", Play.shown());
        // a lost level unlocks nothing
        Play.pick(1);
        Play.until(101, 3);
        GameUnit hero = Play.player();
        // The hero's own hit for its whole hp kills it, and cursorIndex must still be 6
        // afterwards.
        hero.lastAttacker = hero;
        hero.takeHit(hero, hero.hp);
        Play.until(33, 100);
        assertEquals(6, World.cursorIndex);
    }

    @Test
    public void damageTheCheatAndDeath() throws Throwable {
        if (Host.play(this, "damageTheCheatAndDeath", JAD)) {
            return;
        }
        Play.boot();
        Play.newGame();
        Play.closeDialog(20);
        Play.hold(Play.RIGHT, 20);
        GameUnit hero = Play.player(), e = Play.enemy();
        int hp = e.hp;
        e.lastAttacker = hero;
        // A hit takes exactly its damage off: an enemy at 100 hp would be left at 60.
        e.takeHit(hero, 40);
        assertEquals(hp - 40, e.hp);
        // the unlocked cheat makes the hero take no damage
        World.setCheat(true);
        hp = hero.hp;
        hero.lastAttacker = e;
        hero.takeHit(e, 500);
        assertEquals(hp, hero.hp);
        World.setCheat(false);
        // With the cheat off, a hit equal to the remaining hp kills; the outcome stays 0 for 20
        // frames and reads 2 only once screen 33 is reached.
        hero.takeHit(e, hp);
        assertTrue(hero.dead);
        Play.tick(20);
        assertEquals(0, Game2.world.outcome);
        Play.until(33, 60);
        assertEquals(2, World.current.outcome);
    }

    @Test
    public void everyLevelScriptRunsToItsEnd() throws Throwable {
        if (Host.play(this, "everyLevelScriptRunsToItsEnd", JAD)) {
            return;
        }
        Play.boot();
        Play.newGame();
        // the code-unlocked cheat on: the hero takes no damage
        World.hasCheatOption = true;
        World.setCheat(World.cheatOn = true);
        String ends = "", types = " ";
        // The bound is an entry of World.levels plus one; the nine-digit expected string below
        // passes only if it is nine.
        for (int level = 0; level < World.levels[World.extraGroup][1] + 1; level++) {
            // restart from the pause menu into the level
            World.pendingSelection = level;
            Play.key(Play.RSOFT);
            Play.pick(1);
            Play.pick(1);
            Play.until(101, 3);
            assertEquals(level, Game2.world.level);
            // Up to 100 knock-out rounds per level; types starts and ends with a space, so a
            // search for " 16 " cannot match inside " 116 ".
            for (int r = 0; r < 100 && GameFlow.screenState == 101 && Game2.world.outcome == 0; r++) {
                for (int i = 0; i < Game2.world.units.size(); i++) {
                    GameUnit u = (GameUnit) Game2.world.units.elementAt(i);
                    if (GameUnit.isEnemy(u) && types.indexOf(" " + u.typeId + " ") < 0) {
                        types += u.typeId + " ";
                    }
                }
                Play.fight(1, true);
            }
            // One outcome digit per level: the sixth level must end with 3, every other with 1.
            ends += World.current.outcome;
            // on through whatever screens follow, back into play
            for (int i = 0; i < 300 && GameFlow.screenState != 101; i++) {
                int s = GameFlow.screenState;
                if (s == 45 || s == 47 || s == 33) {
                    Play.select();
                } else if (s == 18) {
                    Play.choose(2);
                } else if (s == 46 || s == 56 || s == 20 || s == 21 || s == 54 || s == 55) {
                    Play.key(Play.RSOFT);
                } else {
                    Play.tick(1);
                }
            }
        }
        assertEquals("111113111", ends);
        // every enemy type and boss took part (spawned 114 and 183 play as 116 soldiers)
        int[] spawned = { 116, 137, 165, 166, 167, 168, 176, 177, 184, 191, 195, 197, 199 };
        for (int i = 0; i < spawned.length; i++) {
            assertTrue(types, types.indexOf(" " + spawned[i] + " ") >= 0);
        }
    }
}
