/*
 * Drives the game from a fresh start inside the emulator, each test through Host.play with a JAD,
 * so that each begins with an empty record store. Play's helpers press keys, step frames and read
 * the shown text, and the asserts follow GameFlow.screenState from screen to screen: 18 is the
 * main menu, 33 a yes/no confirm whose pick 0 is No and pick 1 Yes, and 43 the exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The screens before and around play, each reached from the game's start as a player would. */
public class MenuJobsTest {
    /**
     * TEST_JAD is used where the JAD's own values show: the version on the About screen and the
     * more-games address opened on exit.
     */
    static final String JAD = "game.jad", TEST_JAD = "src/test/resources/test.jad";

    @Test
    public void bootLoadsThenAsksForSound() throws Throwable {
        if (Host.play(this, "bootLoadsThenAsksForSound", JAD)) {
            return;
        }
        Play.takeOver();
        // (2, the first frame, may have run on the loop thread)
        Play.until(3, 1);
        Play.tick(1);
        // After the first frames comes state 5, then the sound prompt 48, whose soft keys read Yes
        // and No.
        assertEquals(5, GameFlow.screenState);
        Play.until(48, 30);
        // With game.jad no language menu appears and the first language is set without asking,
        // unlike with the demo JAD below.
        assertEquals(0, ArchiveLoader.languageIndex);
        assertNotNull(GameFlow.primaryFont);
        assertEquals("Yes", new String((char[]) Play.get(SoftKeys.class, "leftLabel")));
        assertEquals("No", new String((char[]) Play.get(SoftKeys.class, "rightLabel")));
    }

    @Test
    public void languageMenuWhenTheJadAsksForIt() throws Throwable {
        if (Host.play(this, "languageMenuWhenTheJadAsksForIt", "game-demo.jad")) {
            return;
        }
        Play.takeOver();
        Play.until(4, 10);
        // While the language menu is up no language is set (-1); picking row 1, Français, sets
        // index 1.
        assertEquals(-1, ArchiveLoader.languageIndex);
        assertEquals("English\nFrançais\n", Play.shown());
        Play.pick(1);
        Play.until(5, 30);
        assertEquals(1, ArchiveLoader.languageIndex);
        Play.until(48, 40);
        Play.boot();
        // every row in French, the demo's own too
        assertEquals("Acheter le jeu\nJouer la démo\nPlus de jeux\nScores\nOptions\nAide\nÀ propos\nQuitter\n", Play.shown());
    }

    @Test
    public void soundPromptNoTurnsSoundOff() throws Throwable {
        if (Host.play(this, "soundPromptNoTurnsSoundOff", JAD)) {
            return;
        }
        Play.takeOver();
        Play.until(48, 40);
        Play.tick(10);
        // The right soft key answers No; play still goes on through state 8 to the splash pages,
        // 14.
        Play.key(Play.RSOFT);
        Play.until(8, 30);
        Play.tick(1);
        assertFalse(SoundManager.soundEnabled);
        assertEquals(14, GameFlow.screenState);
    }

    @Test
    public void splashPagesThenTitleWaitsForAKey() throws Throwable {
        if (Host.play(this, "splashPagesThenTitleWaitsForAKey", JAD)) {
            return;
        }
        Play.takeOver();
        Play.until(48, 40);
        Play.tick(10);
        Play.key(Play.FIRE);
        Play.until(14, 30);
        int pages = 0;
        Object page = null;
        for (int i = 0; i < 400 && GameFlow.screenState == 14; i++) {
            // A page is counted each time currentPage changes to a new non-null value, so the
            // count should match one page per entry of the archive's int array.
            if (page != (page = Play.get(GameFlow.class, "currentPage")) && page != null) {
                pages++;
            }
            Play.tick(1);
        }
        assertEquals(ArchiveLoader.getIntArray(0x25200100).length, pages);
        assertEquals(51, GameFlow.screenState);
        // The title, 51, does not time out: 200 frames later it is still up, and only a key leads
        // on to the main menu.
        Play.tick(200);
        assertEquals(51, GameFlow.screenState);
        Play.key(Play.FIRE);
        Play.until(18, 40);
    }

    @Test
    public void mainMenuAndExitConfirm() throws Throwable {
        if (Host.play(this, "mainMenuAndExitConfirm", JAD)) {
            return;
        }
        Play.boot();
        assertEquals("Play\nExtra Mode\nHigh Scores\nOptions\nHelp\nAbout\nExit\n", Play.shown());
        Play.key(Play.RSOFT);
        assertEquals(33, GameFlow.screenState);
        assertEquals("Exit game?", GameFlow.menuTexts[1]);
        // After No, choose(10) opens the same confirm as RSOFT did; Yes then exits, and under
        // game.jad no page is set to open.
        Play.pick(0);
        assertEquals(18, GameFlow.screenState);
        Play.choose(10);
        assertEquals(33, GameFlow.screenState);
        Play.pick(1);
        assertEquals(43, GameFlow.screenState);
        assertEquals(null, GameEngine.platformUrl);
    }

    @Test
    public void highScoreTables() throws Throwable {
        if (Host.play(this, "highScoreTables", JAD)) {
            return;
        }
        Play.boot();
        Play.choose(5);
        assertEquals(19, GameFlow.screenState);
        Play.pick(0);
        assertEquals(20, GameFlow.screenState);
        // The record store starts empty, so the tables hold only placeholder rows.
        assertTrue(Play.shown().startsWith("---"));
        Play.key(Play.RSOFT);
        Play.until(19, 5);
        Play.pick(1);
        assertEquals(21, GameFlow.screenState);
        Play.key(Play.RSOFT);
        Play.until(19, 5);
        Play.key(Play.RSOFT);
        Play.until(18, 5);
    }

    @Test
    public void optionsSoundResetCodesAndTheCheatToggle() throws Throwable {
        if (Host.play(this, "optionsSoundResetCodesAndTheCheatToggle", JAD)) {
            return;
        }
        Play.boot();
        Play.choose(6);
        assertEquals(24, GameFlow.screenState);
        assertEquals(0, MessageDialog.itemIds[MessageDialog.selectedItem]);
        boolean sound = SoundManager.soundEnabled;
        // The first options row is the sound toggle (item id 0), and selecting it flips the
        // setting.
        Play.select();
        Play.tick(5);
        assertEquals(!sound, SoundManager.soundEnabled);
        // reset progress, confirmed
        World.cursorIndex = 3;
        Play.choose(2);
        assertEquals(33, GameFlow.screenState);
        Play.pick(1);
        assertEquals(57, GameFlow.screenState);
        assertEquals("Progress reset.\n", Play.shown());
        assertEquals(0, World.cursorIndex);
        Play.key(Play.RSOFT);
        Play.until(24, 5);
        // the cheat row asks for its code first: 272243
        Play.choose(3);
        assertEquals(26, GameFlow.screenState);
        enter("272243");
        assertTrue(World.hasCheatOption);
        assertEquals("Cheat mode unlocked.\n", Play.shown());
        Play.key(Play.RSOFT);
        Play.until(24, 5);
        // Once unlocked, the same row toggles the cheat in place on screen 24, and damageLocked
        // follows cheatOn.
        boolean on = World.cheatOn;
        Play.choose(3);
        Play.tick(5);
        assertEquals(24, GameFlow.screenState);
        assertEquals(!on, World.cheatOn);
        assertEquals(World.cheatOn, World.damageLocked);
        // the level code: 7263737 shows the last level
        Play.choose(4);
        assertEquals(27, GameFlow.screenState);
        enter("7263737");
        assertTrue(World.hasMore);
        Play.key(Play.RSOFT);
        Play.until(24, 5);
        Play.key(Play.RSOFT);
        Play.until(18, 5);
        // leaving the options saved them
        assertTrue(RecordStorage.exists(0));
    }

    /** Code entry: UP raises the digit under the cursor, RIGHT moves on, fire checks. */
    static void enter(String code) {
        // Each digit is reached by pressing UP as many times as its value, which assumes every
        // position starts at 0: for 272243 that is 2 UPs, RIGHT, 7 UPs, RIGHT and so on, then
        // FIRE.
        for (int d = 0; d < code.length(); d++) {
            for (int k = code.charAt(d) - '0'; k > 0; k--) {
                Play.key(Play.UP);
            }
            Play.key(Play.RIGHT);
        }
        Play.key(Play.FIRE);
    }

    @Test
    public void helpPagesAndAboutWithTheJadVersion() throws Throwable {
        if (Host.play(this, "helpPagesAndAboutWithTheJadVersion", TEST_JAD)) {
            return;
        }
        Play.boot();
        Play.choose(7);
        assertEquals(28, GameFlow.screenState);
        // Either heading, French or English, passes.
        assertTrue(Play.shown().startsWith("AIDE") || Play.shown().startsWith("HELP"));
        Play.key(Play.DOWN);
        Play.key(Play.RSOFT);
        Play.until(18, 5);
        Play.choose(8);
        assertEquals(29, GameFlow.screenState);
        // The shown text is the failure message, so a missing version prints what the screen held.
        assertTrue(Play.shown(), Play.shown().indexOf("2.3.4") > 0);
        Play.key(Play.RSOFT);
        Play.until(18, 5);
    }

    @Test
    public void moreGamesOpensTheUpsellPageOnExit() throws Throwable {
        if (Host.play(this, "moreGamesOpensTheUpsellPageOnExit", TEST_JAD)) {
            return;
        }
        Play.boot();
        // Under TEST_JAD, item 3 asks to confirm leaving for more games; No returns to the menu,
        // and Yes exits after one frame with the JAD's address set.
        Play.choose(3);
        assertEquals(33, GameFlow.screenState);
        Play.pick(0);
        assertEquals(18, GameFlow.screenState);
        Play.choose(3);
        Play.pick(1);
        Play.tick(1);
        assertEquals(43, GameFlow.screenState);
        assertEquals("http://localhost/more-games", GameEngine.platformUrl);
    }

    @Test
    public void hidingPausesAndShowingResumes() throws Throwable {
        if (Host.play(this, "hidingPausesAndShowingResumes", JAD)) {
            return;
        }
        Play.boot();
        Play.newGame();
        GameEngine.canvas.hideNotify();
        // Hiding pauses the engine but leaves the play state at 101.
        assertTrue(((Boolean) Play.get(GameEngine.class, "paused")).booleanValue());
        assertEquals(101, GameFlow.screenState);
        // shown again, the loop runs on its own thread and play comes back paused
        GameEngine.canvas.showNotify();
        // The sleep gives the loop thread time to run before the test takes the frames back; play
        // then shows the pause screen 32, and pick 0 resumes it.
        Thread.sleep(400);
        Play.takeOver();
        assertEquals(32, GameFlow.screenState);
        Play.pick(0);
        assertEquals(101, GameFlow.screenState);
    }
}
