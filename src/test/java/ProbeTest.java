import org.junit.Test;

public class ProbeTest {
    static void log(String s) { try { java.io.FileWriter w = new java.io.FileWriter("/tmp/probe.log", true); w.write(s + "\n"); w.close(); } catch (Exception e) { } }
    @Test
    public void probe() throws Throwable {
        if (Host.play(this, "probe", "game.jad")) {
            return;
        }
        Play.takeOver();
        int last = -1;
        for (int i = 0; i < 600; i++) {
            int s = GameFlow.screenState;
            if (s != last) { log("frame " + i + " state " + s + " anim " + MessageDialog.isAnimationDone()); last = s; }
            if (s == 18) break;
            if (s == 48 || s == 51) { Play.key(Play.FIRE); } else Play.tick(1);
        }
    }
}
