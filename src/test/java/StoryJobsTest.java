import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From the main menu into play and out again: chapters, levels, extra mode, pause, results, ending. */
public class StoryJobsTest {
    static final String JAD = "game.jad";

    @Test
    public void newGameIntroLevelSelectPlayAndLevelComplete() throws Throwable {
        if (Host.play(this, "newGameIntroLevelSelectPlayAndLevelComplete", JAD)) {
            return;
        }
        Play.boot();
        Play.choose(2);
        // no chapter seen yet: its intro crawls up by itself, then the level list
        assertEquals(46, GameFlow.screenState);
        // The intro text is the string whose id is the first value of the int list 0x25200108.
        assertEquals(ArchiveLoader.getString(ArchiveLoader.getIntArray(0x25200108)[0]) + "\n", Play.shown());
        Play.until(47, 800);
        assertEquals("Training\n", Play.shown());
        Play.select();
        Play.until(101, 3);
        assertEquals(0, Game2.world.level);
        Play.fight(150, false);
        // (what the test's simple fighting leaves standing)
        Play.fight(100, true);
        // level 1 goes on in the same chapter: loading, then the chapter list
        Play.until(45, 100);
        // Winning level 0 moves the save cursor to level 1 and unlocks group 0.
        assertEquals(1, World.cursorIndex);
        assertTrue(World.groupUnlocked[0]);
        assertEquals("Chapter 0\n", Play.shown());
        Play.pick(0);
        assertEquals(47, GameFlow.screenState);
        assertEquals("Training\nLevel 1\n", Play.shown());
        Play.pick(1);
        Play.until(101, 3);
        assertEquals(1, Game2.world.level);
    }

    @Test
    public void afterARetryAndAWinTheLastChapterOpensItsOwnLevels() throws Throwable {
        if (Host.play(this, "afterARetryAndAWinTheLastChapterOpensItsOwnLevels", JAD)) {
            return;
        }
        Play.boot();
        // a save that reached level 4 (chapters 0 to 2): Training, lost, retried (Yes), won
        World.cursorIndex = 4;
        World.setup();
        Play.choose(2);
        Play.pick(0);
        Play.pick(0);
        Play.until(101, 3);
        // heroKnockedOut passes Play.enemy() to takeHit, so fighting goes on, for at most 20
        // rounds, until an enemy is in sight.
        for (int i = 0; i < 20 && Play.enemy() == null; i++) {
            Play.fight(1, false);
        }
        heroKnockedOut();
        Play.select();
        Play.until(101, 5);
        Play.fight(100, true);
        // (the next chapter's text), then the last chapter is highlighted and opens its own levels
        for (int i = 0; i < 100 && GameFlow.screenState != 45; i++) {
            if (GameFlow.screenState == 56) {
                // State 56 waits for a key, and RSOFT moves it on, within at most 100 ticks in
                // all.
                Play.key(Play.RSOFT);
            }
            Play.tick(1);
        }
        assertEquals(2, MessageDialog.selectedItem);
        Play.select();
        // (its intro, skipped)
        Play.key(Play.RSOFT);
        Play.until(47, 1);
        Play.pick(0);
        Play.until(101, 3);
        // The level started is the first one of group 2, which belongs to the last chapter.
        assertEquals(World.levels[2][0], Game2.world.level);
    }

    @Test
    public void extraModeTwoChoicesThenPlay() throws Throwable {
        if (Host.play(this, "extraModeTwoChoicesThenPlay", JAD)) {
            return;
        }
        Play.boot();
        Play.choose(4);
        assertEquals(49, GameFlow.screenState);
        assertEquals("Mode A\nMode B\n", Play.shown());
        Play.pick(1);
        assertEquals(50, GameFlow.screenState);
        assertEquals(1, GameFlow.selectedItem);
        assertEquals("Stage 1\nStage 2\n", Play.shown());
        Play.pick(1);
        Play.until(101, 3);
        // Stage 2 (item 1) runs the second level of the extra group.
        assertEquals(World.levels[World.extraGroup][1], Game2.world.level);
    }

    @Test
    public void pauseMenuResumeHelpOptionsRestartQuit() throws Throwable {
        if (Host.play(this, "pauseMenuResumeHelpOptionsRestartQuit", JAD)) {
            return;
        }
        Play.boot();
        Play.newGame();
        World world = Game2.world;
        Play.key(Play.RSOFT);
        assertEquals(32, GameFlow.screenState);
        assertEquals("Resume\nRestart\nOptions\nHelp\nMain Menu\n", Play.shown());
        int frame = world.frameCount;
        Play.tick(20);
        // While paused for 20 ticks the world counts no frames, and after Resume it counts them
        // again.
        assertEquals(frame, world.frameCount);
        Play.pick(0);
        assertEquals(101, GameFlow.screenState);
        Play.tick(2);
        assertTrue(world.frameCount > frame);
        Play.key(Play.RSOFT);
        Play.pick(3);
        assertEquals(28, GameFlow.screenState);
        Play.key(Play.RSOFT);
        Play.until(32, 3);
        Play.pick(2);
        assertEquals(24, GameFlow.screenState);
        // in play the options hold only the sound row
        assertEquals(1, MessageDialog.itemIds.length);
        Play.key(Play.RSOFT);
        Play.until(32, 3);
        Play.pick(1);
        assertEquals(33, GameFlow.screenState);
        assertEquals("Restart level?", GameFlow.menuTexts[1]);
        Play.pick(1);
        Play.until(101, 3);
        assertNotSame(world, Game2.world);
        // Restart builds a new World whose frame count starts again near zero.
        assertTrue(Game2.world.frameCount < 5);
        Play.key(Play.RSOFT);
        Play.pick(4);
        assertEquals("Quit to main menu?", GameFlow.menuTexts[1]);
        Play.pick(1);
        Play.until(18, 60);
        // Quitting reaches state 18 and drops the world altogether.
        assertSame(null, Game2.world);
    }

    @Test
    public void gameOverRetryPromptThenResults() throws Throwable {
        if (Host.play(this, "gameOverRetryPromptThenResults", JAD)) {
            return;
        }
        Play.boot();
        Play.newGame();
        // one enemy beaten, another in sight
        for (int i = 0; i < 20 && (Game2.world.score == 0 || Play.enemy() == null); i++) {
            Play.fight(1, false);
        }
        // The score is taken before the knockout, so the results may show more than this but never
        // less.
        int score = Game2.world.score;
        heroKnockedOut();
        assertEquals(2, World.current.outcome);
        assertEquals("RETRY?", GameFlow.menuTexts[1]);
        // retry is preselected; No leads to the results
        assertEquals(1, MessageDialog.selectedItem);
        // UP moves off the preselected retry to No, and selecting that opens the results in state
        // 20.
        Play.key(Play.UP);
        Play.select();
        Play.until(20, 3);
        assertEquals(0, MessageDialog.selectedRow);
        assertTrue(score > 0 && Game2.lastScore >= score);
        assertEquals(Game2.lastScore, Records.scores[0][0]);
        // rows name the level as the level lists do: level 0 is "Training", chapter 1's first "Level 1"
        assertTrue(Play.shown().startsWith("Training\n"));
        Play.key(Play.RSOFT);
        Play.until(18, 60);
        Play.toLevel(2);
        for (int i = 0; i < 20 && (Game2.world.score == 0 || Play.enemy() == null); i++) {
            Play.fight(1, false);
        }
        heroKnockedOut();
        Play.key(Play.UP);
        Play.select();
        Play.until(20, 3);
        assertEquals("Level 1", Records.labels[0][MessageDialog.selectedRow]);
    }

    @Test
    public void endingAfterTheFinalFight() throws Throwable {
        if (Host.play(this, "endingAfterTheFinalFight", JAD)) {
            return;
        }
        Play.boot();
        // a save that reached the final fight, flown with the keys: the special brings a boss down
        Play.toLevel(5);
        assertEquals(5, Game2.world.level);
        Play.fly(4000);
        // won: the hero flies on and the flyer or the mech is down
        assertTrue(Play.player().hp > 0);
        assertTrue(LevelsJobsTest.unit(168) == null || LevelsJobsTest.unit(184) == null);
        Play.until(54, 100);
        // The outcome is 3 after the win, compared with 2 after a knockout.
        assertEquals(3, World.current.outcome);
        Play.key(Play.FIRE);
        // After 300 ticks FIRE is pressed again, and the results (state 20) come next; RSOFT then
        // leaves them for state 18.
        Play.tick(300);
        Play.key(Play.FIRE);
        Play.until(20, 60);
        Play.key(Play.RSOFT);
        Play.until(18, 60);
    }

    /** The nearest enemy's blow takes all the hero's health: the level is lost, RETRY? asked. */
    static void heroKnockedOut() {
        GameUnit hero = Play.player();
        hero.lastAttacker = Play.enemy();
        // The blow's damage equals the hero's current health.
        hero.takeHit(Play.enemy(), hero.hp);
        // State 33 is the yes/no prompt, the same state that the pause menu's Restart and Main
        // Menu questions open.
        Play.until(33, 100);
    }
}
