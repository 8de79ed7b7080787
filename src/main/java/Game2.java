import javax.microedition.lcdui.Graphics;

/**
 * The gameplay screens. GameFlow hands it every state from 100 up: 100 starts or restarts the
 * level World.pendingSelection, 101 is play. tick returns 0 to stay, or the next state.
 */
public final class Game2 {
    /** The running level; GameFlow stops it when play ends. */
    public static World world;
    /** Set at the first game of a run, so the demo info screen is shown only once. */
    public static boolean unlocked;
    public static Hud hud;
    /** The score and the level of the finished game, for the records (state 31). */
    public static int lastScore;
    public static int lastLevel;

    /** Text id of the demo-expired message to show next, or 0. */
    private static int expiredText;
    private static boolean dialogSaved;

    public static void enterState(int n) {
        Session.interrupted = false;
        // the right soft key pauses
        SoftKeys.setLabels(8);
        if (n == 101) {
            // An in-game text open at the pause comes back as it was.
            if (dialogSaved) { MessageDialog.restoreState(); MessageDialog.ready = true; dialogSaved = false; }
            return;
        }
        // The previous level is stopped before a new World replaces it.
        if (world != null) world.stop();
        GameFlow.releaseLayers();
        GameFlow.exitRequested = false;
        MessageDialog.setMode(0);
        dialogSaved = false;
        // The HUD widgets are built once and kept across levels.
        if (hud == null) {
            hud = new Hud();
            hud.portrait = new SpriteRenderer();
            hud.icon = new SpriteRenderer(26);
            hud.icon.playSequence(8, true);
            hud.icon.flags = 1;
        }
        world = World.start(World.pendingSelection);
        // the anim sets of the speaker portraits
        for (int i = 0; i < PORTRAITS.length; i++) SpriteBank.buildLayer(PORTRAITS[i], 0);
        // A limit of 0 turns its check off. An expired demo only sets expiredText here, and tick
        // shows it on its first call.
        if (GameEngine.flags[2]) {
            // Every game counts one play (kept in record store 2) and one game of this run.
            if ((GameEngine.demoPlayLimit != 0 && GameEngine.playsLeft <= 0) || (GameEngine.demoGameLimit != 0 && GameEngine.gamesLeft <= 0)) expiredText = 570360300;
            // once the time is up, a new try counts nothing
            else if (GameEngine.demoTimeLimit != 0 && GameEngine.timeLimitMillis <= 0) expiredText = 570360313;
            else {
                GameEngine.gamesLeft--;
                // The pre-decrement stores the count after this play, so 3 left is written as 2.
                // The byte cast keeps only the low 8 bits.
                if (GameEngine.demoPlayLimit != 0) RecordStorage.write(2, 1, new byte[]{(byte) --GameEngine.playsLeft});
            }
        }
        unlocked = true;
    }

    public static int tick(int ms) {
        // The subtraction sits inside the condition, so time drains only in demo mode with a time
        // limit, and only while play ticks.
        if (GameEngine.flags[2] && GameEngine.demoTimeLimit != 0 && (GameEngine.timeLimitMillis -= ms) <= 0) expiredText = 570360313;
        // The expired message comes before everything else in the tick. It is shown once because
        // it is cleared here.
        if (expiredText != 0) {
            GameFlow.messageText = ArchiveLoader.getString(expiredText);
            expiredText = 0;
            return 37;
        }
        // State 100 only sets up. The first tick moves to play (101) without running the world.
        if (GameFlow.screenState == 100) return 101;
        if (SoftKeys.isHeld(8388608) || Session.interrupted) {
            Session.interrupted = false;
            // The assignment records whether a dialog was open, so that entering 101 restores it.
            if (dialogSaved = MessageDialog.ready) MessageDialog.saveState();
            // BACK from the pause menu's help, options and confirm screens pops back to play.
            GameFlow.pushState();
            return 32;
        }
        world.tick(ms);
        hud.icon.advance(ms);
        int level = World.pendingSelection;
        switch (world.outcome) {
            case 1: {
                int next = World.nextLevel(level);
                // After an extra-mode level come the results, after the last story level the ending text.
                if (next < 0) return finish(World.groupOf(level) == World.extraGroup ? 31 : 55);
                // The world is dropped only on this path. For the other outcomes it stays so
                // finish can read its score.
                World.updateState();
                GameEngine.saveData();
                world.stop();
                world = null;
                // A next level inside the same chapter goes to 53. A new chapter goes to 56 with
                // its group selected.
                if (!World.startsChapter(next)) return 53;
                GameFlow.selectedGroup = World.groupOf(next);
                return 56;
            }
            case 2:
                // The retry prompt: yes restarts through 100, no goes to the records (31).
                GameFlow.menuTexts[0] = "RETRY?";
                GameFlow.yesScreen = 100;
                GameFlow.noScreen = 31;
                return finish(33);
            case 3:
                return finish(54);
            default:
                // Outcome 0, or any other value, keeps the level running.
                return 0;
        }
    }

    /** Keeps the result for the records; BACK from the records then leaves through state 52. */
    private static int finish(int n) {
        lastScore = world.score;
        lastLevel = World.pendingSelection;
        GameFlow.exitRequested = true;
        return n;
    }

    public static void paint(Graphics g) {
        world.paint(g);
        // no HUD during scripted scenes
        if (world.hudState == 1) return;
        ClipStack.resetClip(g);
        int w = GameEngine.screenWidth / 3;
        GameUnit unit = world.player;
        // The bar is hp scaled to a third of the screen. For example, hp 30 of 60 on a 240-wide
        // screen gives 40.
        if (unit != null) Effects.drawBar(g, 4, 4, unit.hp * w / unit.maxHp, 4, unit.hp, w, unit);
        // drawMeter shows the meter while the special spends it; the HUD shows it filling
        if (!Effects.meterDraining) SpecialMeter.render(g, 4, 11);
        Effects.drawMeter(g, 4, 11);
        // The target's bar is right-aligned and hidden once its hp reaches 0.
        if ((unit = World.hudTarget) != null && unit.hp > 0) Effects.drawBar(g, GameEngine.screenWidth - 4 - w, 4, unit.hp * w / unit.maxHp, 4, unit.hp, w, unit);
        MessageDialog.font.drawStringAligned(g, String.valueOf(world.score), GameEngine.halfWidth, 2, 17);
        int s = world.countdownSeconds;
        // Seconds under 10 get a leading zero, for example 1:05.
        if (world.countdownMinutes != 0 || s != 0 || Effects.isTimerRunning()) MessageDialog.font.drawStringAligned(g, world.countdownMinutes + (s < 10 ? ":0" : ":") + s, GameEngine.halfWidth, 4 + MessageDialog.font.getHeight(), 17);
        // The combo shows only from 2 up.
        if (World.combo > 1) MessageDialog.font.drawStringAligned(g, "x" + World.combo, GameEngine.screenWidth - 4, 11, 24);
    }

    /**
     * Portrait anim sets, built at every level start in enterState.
     */
    private static final int[] PORTRAITS = {0, 1, 2, 3, 5, 7, 8, 9, 15, 16, 18};
}
