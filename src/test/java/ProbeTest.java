import org.junit.Test;

public class ProbeTest {
    static void log(String s) { try { java.io.FileWriter w = new java.io.FileWriter("/tmp/probe.log", true); w.write(s + "\n"); w.close(); } catch (Exception e) { } }
    @Test
    public void probe() throws Throwable {
        if (Host.play(this, "probe", "game.jad")) {
            return;
        }
        Play.boot();
        Play.newGame();
        for (int i = 0; i < 20 && !MessageDialog.ready; i++) Play.tick(1);
        Play.key(Play.FIRE);
        Play.tick(2);
        GameUnit hero = Play.player();
        GameEngine.canvas.keyPressed(49);
        log("pressed " + Integer.toHexString(SoftKeys.pressedKeys) + " active " + Integer.toHexString(SoftKeys.activeKeys));
        Play.tick(1);
        log("after tick held " + Integer.toHexString(SoftKeys.heldKeys) + " anim " + hero.getAnimCodeM() + " depth " + hero.depth + " velZ " + hero.velZ + " inputEnabled " + Game2.activeTask.inputEnabled);
        GameEngine.canvas.keyReleased(49);
        Play.tick(5);
        log("tryAction(7) -> " + hero.tryAction(7) + " anim " + hero.getAnimCodeM() + " depth " + hero.depth);
        for (int i = 0; i < 8; i++) { Play.tick(1); log(" anim " + hero.getAnimCodeM() + " depth " + hero.depth + " velZ " + hero.velZ); }
    }
}
