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
        MathUtil2 w = Game2.activeTask;
        log("level " + w.level + " state " + GameFlow.screenState);
        GameEngine.canvas.keyPressed(Play.RIGHT);
        for (int i = 0; i < 400 && w.outcome == 0; i++) {
            GameUnit p = w.player;
            if (i % 10 == 0) log("i" + i + " st " + GameFlow.screenState + " x " + (p.worldX >> 10) + " y " + (p.worldY >> 10) + " z " + (p.depth >> 10) + " hp " + p.hp + " units " + w.units.size() + " enemies " + w.enemyCount() + " cam " + w.cameraX + " score " + w.score + " dlg " + MessageDialog.ready + "/" + MessageDialog.mode);
            if (MessageDialog.ready && MessageDialog.mode == 30) { Play.key(Play.FIRE); continue; }
            if (i % 8 == 7) { Play.key(Play.FIRE); } else Play.tick(1);
        }
        GameEngine.canvas.keyReleased(Play.RIGHT);
        log("end outcome " + w.outcome + " state " + GameFlow.screenState);
    }
}
