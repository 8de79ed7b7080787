import org.junit.Test;

public class ProbeTest {
    static void log(String s) { try { java.io.FileWriter w = new java.io.FileWriter("/tmp/probe.log", true); w.write(s + "\n"); w.close(); } catch (Exception e) { } }
    @Test
    public void probe() throws Throwable {
        if (Host.play(this, "probe", "game.jad")) {
            return;
        }
        Play.boot();
        MathUtil2.cursorIndex = 5;
        MathUtil2.setup();
        Play.choose(2);
        Play.pick(3);
        Play.key(Play.RSOFT);
        Play.select();
        Play.until(101, 3);
        MathUtil2 w = Game2.activeTask;
        for (int r = 0; r < 300 && w.outcome == 0; r++) {
            GameUnit e = Play.enemy();
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < w.units.size(); i++) { GameUnit u = (GameUnit) w.units.elementAt(i); b.append(u.typeId).append(GameUnit.isEnemy(u) ? "e" : "").append(u.dead ? "d" : "").append(':').append(u.hp).append(' '); }
            if (r % 10 == 0) log("r" + r + " cam " + w.cameraX + " p " + (Play.player().worldX >> 10) + " type " + Play.player().typeId + " dlg " + MessageDialog.ready + " units " + b + " cmds " + w.activeCommands.size());
            Play.fight(1, true);
        }
        log("end " + w.outcome + " st " + GameFlow.screenState);
    }
}
