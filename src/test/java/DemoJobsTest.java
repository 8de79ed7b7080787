import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Demo mode, turned on by the JAD: its menu, info screen, limits and the buy page. */
public class DemoJobsTest {
    /**
     * LIMITS_JAD is a path under the test resources; the time and play limit tests run on it.
     */
    static final String DEMO_JAD = "game-demo.jad", LIMITS_JAD = "src/test/resources/test-demo.jad";

    @Test
    public void demoMenuInfoAndTheBuyPage() throws Throwable {
        if (Host.play(this, "demoMenuInfoAndTheBuyPage", DEMO_JAD)) {
            return;
        }
        Play.boot();
        // In the demo the buy entry comes first, so Play Demo is at index 1.
        assertEquals("Buy Full Game\nPlay Demo\nMore Games\nHigh Scores\nOptions\nHelp\nAbout\nExit\n", Play.shown());
        Play.choose(1);
        assertEquals(35, GameFlow.screenState);
        assertEquals("DEMO VERSION\nGames: 2\nTime: 300 s\nPlays left: 3\nPress OK\n", Play.shown());
        Play.key(Play.FIRE);
        assertEquals(46, GameFlow.screenState);
        Play.key(Play.RSOFT);
        Play.select();
        Play.until(101, 3);
        // one play and one game of this run counted; the plays left are kept
        assertEquals(2, GameEngine.playsLeft);
        assertEquals(1, GameEngine.gamesLeft);
        assertEquals(2, RecordStorage.read(2, 1)[0]);
        // in the demo, quitting tells the limits and offers the full game
        Play.key(Play.RSOFT);
        Play.pick(4);
        assertEquals(38, GameFlow.screenState);
        Play.key(Play.FIRE);
        assertEquals(40, GameFlow.screenState);
        // The check is "> 0", not ">= 0", so the link must come after some other text on the buy
        // page.
        assertTrue(Play.shown(), Play.shown().indexOf("http://example.com/buy") > 0);
        Play.key(Play.RSOFT);
        Play.until(18, 60);
        Play.choose(0);
        // From the main menu, the first entry leads to the same buy page (40) that quitting
        // reached.
        assertEquals(40, GameFlow.screenState);
    }

    @Test
    public void demoTimeRunsOutInPlay() throws Throwable {
        if (Host.play(this, "demoTimeRunsOutInPlay", LIMITS_JAD)) {
            return;
        }
        Play.boot();
        Play.newGame();
        // With LIMITS_JAD the demo time runs out between 55 and 65 ticks of play.
        Play.tick(55);
        assertEquals(101, GameFlow.screenState);
        Play.tick(10);
        assertEquals(37, GameFlow.screenState);
        assertEquals("Demo time is up.\nBuy the full game!\n", Play.shown());
        Play.key(Play.FIRE);
        assertEquals(40, GameFlow.screenState);
        // a new try after the time is up uses up no play
        Play.key(Play.RSOFT);
        Play.until(18, 60);
        Play.choose(1);
        Play.key(Play.RSOFT);
        Play.select();
        Play.until(37, 5);
        assertEquals("Demo time is up.\nBuy the full game!\n", Play.shown());
        assertEquals(1, GameEngine.playsLeft);
    }

    @Test
    public void demoPlaysUsedUpStayUsedUpAfterARestart() throws Throwable {
        if (Host.play(this, "demoPlaysUsedUpStayUsedUpAfterARestart", LIMITS_JAD)) {
            Host.play(this, "secondRun", LIMITS_JAD, true);
            // Play after the limit wiped the saves: the plays stay used up
            Host.play(this, "secondRun", LIMITS_JAD, true);
            return;
        }
        Play.boot();
        Play.newGame();
        // a restart from the pause menu is one more play
        Play.key(Play.RSOFT);
        Play.pick(1);
        Play.pick(1);
        assertEquals(0, GameEngine.playsLeft);
    }

    public void secondRun() throws Exception {
        Play.boot();
        // This is a new run, so the count of 0 has to come back from storage at boot.
        assertEquals(0, GameEngine.playsLeft);
        Play.choose(1);
        Play.key(Play.FIRE);
        Play.key(Play.RSOFT);
        Play.select();
        // The used-up screen is the same state (37) as the time-up screen, but with its own text.
        Play.until(37, 5);
        assertEquals("Demo plays used up.\nBuy the full game!\n", Play.shown());
    }
}
