import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Play in the first level, keys only: moving, fighting, items, the meter, what the enemies and the script do. */
public class FightJobsTest {
    static final String JAD = "game.jad";
    static final int JUMP = 49, SPECIAL = 51;

    /** Boots, starts level 0 and closes its opening dialog. */
    static void start() throws Exception {
        Play.boot();
        Play.newGame();
        Play.closeDialog(20);
    }

    /** The animation codes the player goes through while fire is pressed n times. */
    static String attack(int n) {
        // Each code is framed by spaces, so callers can search for " 27 " without it matching 127
        // or 270.
        StringBuffer seen = new StringBuffer(" ");
        for (int k = 0; k < n; k++) {
            Play.key(Play.FIRE);
            seen.append(Play.player().getStateId()).append(' ');
        }
        return seen.toString();
    }

    /**
     * Returns the first unit of this type in list order, or null once none is left in the world.
     */
    static GameUnit unit(int type) {
        for (int i = 0; i < Game2.world.units.size(); i++) {
            GameUnit u = (GameUnit) Game2.world.units.elementAt(i);
            if (u.typeId == type) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void scriptDialogHoldsPlayThenWalkChangeLanesAndScroll() throws Throwable {
        if (Host.play(this, "scriptDialogHoldsPlayThenWalkChangeLanesAndScroll", JAD)) {
            return;
        }
        Play.boot();
        Play.newGame();
        // The dialog can take up to 20 ticks to open.
        for (int i = 0; i < 20 && !MessageDialog.ready; i++) {
            Play.tick(1);
        }
        assertEquals(30, MessageDialog.mode);
        assertEquals(ArchiveLoader.getString(0x21FF0400) + "\n", Play.shown());
        GameUnit hero = Play.player();
        int x = hero.worldX;
        // While the dialog is open, a held direction must not move the hero.
        Play.hold(Play.RIGHT, 10);
        assertEquals(x, hero.worldX);
        Play.closeDialog(0);
        assertFalse(MessageDialog.ready);
        Play.hold(Play.RIGHT, 10);
        assertTrue(hero.worldX > x);
        // Facing is 1 after moving right and 0 after moving left.
        assertEquals(1, hero.facing);
        int y = hero.worldY;
        Play.hold(Play.UP, 5);
        // Lanes run along Y, and UP lowers worldY.
        assertTrue(hero.worldY < y);
        Play.hold(Play.LEFT, 2);
        assertEquals(0, hero.facing);
        Play.hold(Play.RIGHT, 40);
        assertTrue(Game2.world.cameraX > 0);
        // a spawn-and-hurt command (op 23.1, target 10) with the unit pool full still completes
        for (int i = Game2.world.units.size(); i < 80; i++) {
            Game2.world.units.addElement(new GameUnit());
        }
        byte[] spawn = { 0x17, 0, (byte) 0xb6, 0, 0, 1, 1, 0x2c, 1, 0x10, 0, 0, 0, 1, 0, 10 };
        assertEquals(1, new ScriptCommand(spawn, 0).actionResult);
    }

    @Test
    public void punchKickCombosScoreAndTheSpecialAttack() throws Throwable {
        if (Host.play(this, "punchKickCombosScoreAndTheSpecialAttack", JAD)) {
            return;
        }
        // (extra stage 1: no weapon lies in the street or drops from a prop, which 5 would pick up in
        // place of a punch, and its tougher enemies outlast the hits that fill the meter)
        Play.boot();
        Play.toExtraStage(0);
        Play.hold(Play.RIGHT, 20);
        String seen = "";
        int bestCombo = 0;
        // The loop stops once both 27 and 28 have been seen, after 15 rounds, or when no enemy is
        // left.
        for (int r = 0; r < 15 && (seen.indexOf(" 27 ") < 0 || seen.indexOf(" 28 ") < 0) && Play.enemy() != null; r++) {
            Play.approach(Play.enemy(), 20, 100);
            seen += attack(12);
            bestCombo = Math.max(bestCombo, World.combo);
        }
        // the chain: punch, punch, kick, finisher
        assertTrue(seen, seen.indexOf(" 2 ") >= 0 && seen.indexOf(" 27 ") >= 0 && seen.indexOf(" 28 ") >= 0);
        assertTrue(bestCombo >= 2);
        // (a knock-down scores 50: up to a beaten enemy's 100)
        for (int r = 0; r < 40 && Game2.world.score < 100; r++) {
            Play.fight(1, false);
        }
        // On failure, the message lists the enemies left, the target's hp and type, the hero's hp
        // and the screen state.
        assertTrue(Game2.world.enemyCount() + " " + (Play.enemy() == null ? "-" : Play.enemy().hp + "/" + Play.enemy().typeId) + " hero" + Play.player().hp + " st" + GameFlow.screenState, Game2.world.score >= 100);
        // landed hits fill the meter; 3 then fires the special
        for (int r = 0; r < 30 && SpecialMeter.charge < 5000; r++) {
            Play.fight(1, false);
        }
        assertTrue(Effects.isMeterFull());
        // (when the hero is not busy being hit)
        for (int t = 0; t < 10 && Play.player().getStateId() != 22; t++) {
            Play.tick(3);
            Play.key(SPECIAL);
        }
        assertEquals(22, Play.player().getStateId());
        // the special spends the meter as it runs, shown on the HUD, and is over when it is empty
        Play.tick(5);
        assertTrue(SpecialMeter.charge + "", SpecialMeter.charge > 0 && SpecialMeter.charge < 5000);
        Image hud = Image.createImage(GameEngine.screenWidth, GameEngine.screenHeight);
        Game2.paint(hud.getGraphics());
        int[] pixel = new int[1];
        // getRGB returns ARGB, so the mask drops the alpha byte before the colour is compared.
        hud.getRGB(pixel, 0, 1, 5, 11, 1, 1);
        assertEquals(16750593, pixel[0] & 0xFFFFFF);
        // The wait for the drain to end is capped at 100 ticks.
        for (int i = 0; i < 100 && Effects.meterDraining; i++) {
            Play.tick(1);
        }
        assertEquals(0, SpecialMeter.charge);
        assertEquals(1, Play.player().getStateId());
    }

    @Test
    public void jumpUpAndLand() throws Throwable {
        if (Host.play(this, "jumpUpAndLand", JAD)) {
            return;
        }
        start();
        GameUnit hero = Play.player();
        // The jump key stays pressed for all 30 ticks and is released only after them.
        GameEngine.canvas.keyPressed(JUMP);
        boolean rose = false;
        for (int i = 0; i < 30; i++) {
            Play.tick(1);
            // Negative depth is height above ground; -1024 is one whole unit at the 10-bit scale
            // that depth is shifted by below (>> 10).
            rose |= hero.getStateId() == 7 && hero.depth < -1024;
        }
        GameEngine.canvas.keyReleased(JUMP);
        assertTrue(rose);
        // On landing, depth must come back to exactly 0.
        assertEquals(0, hero.depth);
    }

    @Test
    public void runAndDashAttack() throws Throwable {
        if (Host.play(this, "runAndDashAttack", JAD)) {
            return;
        }
        start();
        GameUnit hero = Play.player();
        Play.hold(Play.RIGHT, 20);
        boolean ran = false, moved = false, dash = false;
        int x;
        for (int t = 0; t < 15 && !dash; t++) {
            Play.approach(Play.enemy(), 60, 100);
            int toward = Play.enemy().worldX > hero.worldX ? Play.RIGHT : Play.LEFT;
            // Seven quiet ticks keep the last press from pairing with the next tap as a double
            // tap.
            Play.tick(7);
            x = hero.worldX;
            // double tap: run; running into an enemy: the dash attack
            Play.key(toward);
            // The tap and this held press come one after the other, which makes the double tap;
            // holding the key keeps the run going.
            GameEngine.canvas.keyPressed(toward);
            for (int i = 0; i < 3 && hero.getStateId() != 20; i++) {
                Play.tick(1);
            }
            ran |= hero.getStateId() == 20;
            for (int i = 0; i < 60 && ran && !dash; i++) {
                Play.tick(1);
                moved |= hero.worldX != x;
                // State 20 is the run and state 34 is the dash attack.
                dash = hero.getStateId() == 34;
            }
            GameEngine.canvas.keyReleased(toward);
        }
        assertTrue(ran && moved);
        assertTrue(dash);
    }

    @Test
    public void grabPummelAndThrow() throws Throwable {
        if (Host.play(this, "grabPummelAndThrow", JAD)) {
            return;
        }
        start();
        Play.hold(Play.RIGHT, 20);
        GameUnit hero = Play.player(), e = Play.enemy();
        // close up in its lane, walk into it, pummel, throw (the enemies act at random: a few tries)
        String done = "";
        // done gains G (grab), P (pummel), T (throw) and D (flown off); four letters end the
        // tries.
        for (int t = 0; t < 10 && done.length() < 4; t++) {
            Play.approach(e = Play.enemy(), 24, 100);
            int toward = e.worldX > hero.worldX ? Play.RIGHT : Play.LEFT;
            // (not so soon that it counts as a double tap: that runs)
            Play.tick(7);
            GameEngine.canvas.keyPressed(toward);
            for (int i = 0; i < 20 && hero.getStateId() != 17; i++) {
                Play.tick(1);
            }
            GameEngine.canvas.keyReleased(toward);
            // A grab only counts when the hero holds an enemy; otherwise the next try starts.
            if (hero.getStateId() != 17 || !GameUnit.isEnemy(e = hero.heldUnit)) {
                continue;
            }
            done = "G";
            int hp = e.hp;
            Play.key(Play.FIRE);
            for (int i = 0; i < 15 && hero.getStateId() != 17; i++) {
                Play.tick(1);
            }
            if (e.hp < hp) {
                done += "P";
            }
            // Pressing toward the way the hero faces makes the throw a forward one.
            Play.key(hero.facing == 1 ? Play.RIGHT : Play.LEFT);
            // the forward throw
            if (hero.getStateId() == 28) {
                done += "T";
            }
            for (int i = 0; i < 30; i++) {
                Play.tick(1);
                // let go and flying off
                if (hero.heldUnit == null && Math.abs(e.worldX - hero.worldX) >> 10 > 30 && done.endsWith("T")) {
                    done += "D";
                }
            }
        }
        // substring lets a shorter run compare its letters as far as it got.
        assertEquals("GPTD", done.substring(0, Math.min(4, done.length())));
    }

    @Test
    public void weaponPickedUpAndSwungHealthItemHeals() throws Throwable {
        if (Host.play(this, "weaponPickedUpAndSwungHealthItemHeals", JAD)) {
            return;
        }
        start();
        GameUnit hero = Play.player();
        // A distance of 0 puts the hero right on the item, so fire picks it up instead of
        // punching.
        Play.approach(unit(130), 0, 200);
        Play.key(Play.FIRE);
        assertEquals(23, hero.getStateId());
        Play.tick(20);
        assertNotNull(hero.heldItem);
        // the hero is drawn with the item in hand: a palette of its own, applied to the sprite
        assertTrue(hero.palette != 1 && hero.frame.anim.variant == hero.palette);
        for (int t = 0; t < 10 && hero.getStateId() != 29; t++) {
            Play.tick(3);
            Play.key(Play.FIRE);
        }
        assertEquals(29, hero.getStateId());
        // the food lies past the first fight's ground: beat that wave and walk up to the food,
        // then wait there for the next wave to hurt the hero, and eat
        // (with the cheat on meanwhile: the hero takes no damage)
        World.setCheat(true);
        boolean near = false;
        for (int r = 0; r < 60 && !near && GameFlow.screenState == 101; r++) {
            // The food is type 138, or type 142 once 138 is gone.
            near = Play.approach(unit(138) != null ? unit(138) : unit(142), 12, 120);
            if (!near) {
                Play.fight(1, false);
            }
        }
        World.setCheat(false);
        // The hero first loses at least 300 hp so the heal can show. For example, with maxHp 1000
        // and hp 650 before eating, healed needs hp >= 910; with hp 800 it needs min(1000, 1100) -
        // 40 = 960.
        for (int i = 0; i < 900 && hero.hp > hero.maxHp - 300; i++) {
            Play.tick(1);
        }
        boolean healed = false;
        for (int t = 0; t < 5 && !healed && GameFlow.screenState == 101; t++) {
            GameUnit food = unit(138) != null ? unit(138) : unit(142);
            int hp = hero.hp;
            if (Play.approach(food, 12, 40)) {
                Play.key(Play.FIRE);
                Play.tick(10);
            }
            healed = !Game2.world.units.contains(food) && hero.hp >= Math.min(hero.maxHp, hp + 300) - 40;
        }
        assertTrue(healed);
    }

    @Test
    public void gunShotsFlyLevelAndHitTheEnemyInTheirLane() throws Throwable {
        if (Host.play(this, "gunShotsFlyLevelAndHitTheEnemyInTheirLane", JAD)) {
            return;
        }
        start();
        Play.approach(unit(130), 0, 200);
        Play.key(Play.FIRE);
        Play.tick(20);
        String seen = "";
        boolean hit = false;
        for (int r = 0; r < 20 && !hit && GameFlow.screenState == 101; r++) {
            GameUnit e = Play.enemy();
            if (e == null) {
                Play.hold(Play.RIGHT, 5);
                continue;
            }
            int hp = e.hp;
            GameEngine.canvas.keyPressed(Play.FIRE);
            for (int i = 0; i < 12 && e.hp == hp; i++) {
                Play.tickAhead(e, 60);
                GameEngine.canvas.keyReleased(Play.FIRE);
                GameUnit shot = unit(900);
                if (shot != null) {
                    // Each tick records the shot's depth in whole units.
                    seen += (shot.depth >> 10) + " ";
                }
            }
            // The hit must come from the shot, type 900, not from a punch.
            hit = e.hp < hp && e.lastAttacker.typeId == 900;
            // the shots keep the height they were fired at
            String[] depths = seen.trim().split(" ");
            // The first and last recorded depths must be equal.
            assertEquals(seen, depths[0], depths[depths.length - 1]);
        }
        assertTrue(seen, hit);
    }

    @Test
    public void aThrownBottleHurtsTheEnemyInItsLane() throws Throwable {
        if (Host.play(this, "aThrownBottleHurtsTheEnemyInItsLane", JAD)) {
            return;
        }
        Play.boot();
        Play.toLevel(1);
        Play.closeDialog(100);
        // (one enemy left, the others knocked out: the one in the bottle's lane, clear of the mine;
        // with the cheat on, the hero outlasts the tries)
        World.setCheat(true);
        GameUnit hero = Play.player(), bottle = unit(173), e = null;
        for (int i = 0; i < Game2.world.units.size(); i++) {
            GameUnit u = (GameUnit) Game2.world.units.elementAt(i);
            // This keeps the enemy with the largest worldY.
            e = GameUnit.isEnemy(u) && (e == null || u.worldY > e.worldY) ? u : e;
        }
        Play.knockOut(e);
        for (int t = 0; t < 10 && hero.heldItem == null; t++) {
            Play.approach(bottle, 0, 200);
            Play.key(Play.FIRE);
            Play.tick(20);
        }
        for (int i = 0; i < 40 && hero.getStateId() != 1; i++) {
            Play.tickAhead(e, 30);
        }
        // 5 throws it at once (pressed again while the hero still holds it, idle)
        int hp = e.hp;
        for (int i = 0; i < 30 && e.hp == hp; i++) {
            if (hero.heldItem != null && hero.getStateId() == 1) {
                // Fire is pressed only while the hero is idle and still holds the bottle.
                GameEngine.canvas.keyPressed(Play.FIRE);
            }
            Play.tickAhead(e, 30);
            GameEngine.canvas.keyReleased(Play.FIRE);
        }
        assertNull(hero.heldItem);
        assertTrue(e.hp < hp && e.lastAttacker == bottle);
        // once: it falls and breaks
        for (int i = 0; i < 30 && Game2.world.units.contains(bottle); i++) {
            Play.tick(1);
        }
        assertFalse(Game2.world.units.contains(bottle));
    }

    @Test
    public void gunBurstsForTheSecondHero() throws Throwable {
        if (Host.play(this, "gunBurstsForTheSecondHero", JAD)) {
            return;
        }
        Play.boot();
        Play.toLevel(1);
        Play.closeDialog(100);
        GameUnit hero = Play.player();
        Play.approach(unit(130), 0, 200);
        Play.key(Play.FIRE);
        Play.tick(20);
        assertNotNull(hero.heldItem);
        // one press fires a burst of three shots
        java.util.Vector shots = new java.util.Vector();
        for (int i = 0; i < 30 && GameFlow.screenState == 101; i++) {
            if (i == 0) {
                Play.key(Play.FIRE);
            }
            Play.tick(1);
            for (int k = 0; k < Game2.world.units.size(); k++) {
                GameUnit shot = (GameUnit) Game2.world.units.elementAt(k);
                // contains keeps a shot that lives for several ticks from being counted again.
                if (shot.typeId == 900 && !shots.contains(shot)) {
                    shots.addElement(shot);
                }
            }
        }
        // Exactly three distinct shots from one press.
        assertEquals(3, shots.size());
    }

    @Test
    public void theHeavyThrowsTheHeroInAnArc() throws Throwable {
        if (Host.play(this, "theHeavyThrowsTheHeroInAnArc", JAD)) {
            return;
        }
        Play.boot();
        Play.toLevel(1);
        Play.closeDialog(100);
        // the first wave down, up to the heavy (with the cheat on: the hero takes no damage)
        World.setCheat(true);
        for (int r = 0; r < 40 && unit(137) == null; r++) {
            Play.fight(1, true);
        }
        GameUnit hero = Play.player(), heavy = unit(137);
        // punch it until it blocks, grabs the hero and throws it: the hero rises from the throw
        boolean thrown = false;
        int thrownAt = 0, highest = 0;
        // The loop stops once the hero, after being thrown, has risen more than 4096 (four units)
        // above the depth where the throw began.
        for (int r = 0; r < 60 && GameFlow.screenState == 101 && !(thrown && highest < thrownAt - 4096); r++) {
            // (the others out of the way)
            Play.knockOut(heavy);
            Play.approach(heavy, 16, 100);
            Play.key(Play.FIRE);
            // (while it blocks, holds or throws)
            for (int i = 0; i < 40 && (i < 5 || heavy.getStateId() == 8 || heavy.getStateId() == 40
                    || hero.getStateId() == 6); i++) {
                Play.tick(1);
                // The first tick in state 6 with bounces at 2 fixes thrownAt; later ticks track
                // the highest point, which is the smallest depth.
                if (hero.getStateId() == 6 && hero.bounces == 2) {
                    if (!thrown) {
                        thrown = true;
                        thrownAt = highest = hero.depth;
                    }
                    highest = Math.min(highest, hero.depth);
                }
            }
        }
        assertTrue(thrown + " " + thrownAt + " " + highest, thrown && highest < thrownAt - 4096);
    }

    @Test
    public void timeRunsOutAndTheGameIsLost() throws Throwable {
        if (Host.play(this, "timeRunsOutAndTheGameIsLost", JAD)) {
            return;
        }
        Play.boot();
        Play.toLevel(1);
        Play.closeDialog(100);
        World w = Game2.world;
        // minutes * 60 + seconds must be more than 110 seconds left.
        assertTrue(w.countdownMinutes * 60 + w.countdownSeconds > 110);
        // the hero waits out level 1's six minutes (with the cheat on: the enemies cannot beat it)
        World.setCheat(true);
        // The sum reaches 0 once both fields reach 0; the wait is capped at 4600 ticks.
        for (int i = 0; i < 4600 && w.countdownMinutes + w.countdownSeconds > 0; i++) {
            Play.tick(1);
        }
        assertEquals(0, w.countdownMinutes + w.countdownSeconds);
        // At zero the game is still in state 101; the lost screen comes within the next 120.
        assertEquals(101, GameFlow.screenState);
        Play.until(33, 120);
        assertEquals("RETRY?", GameFlow.menuTexts[0]);
    }

    @Test
    public void enemiesComeAndHurtTheIdleHero() throws Throwable {
        if (Host.play(this, "enemiesComeAndHurtTheIdleHero", JAD)) {
            return;
        }
        start();
        Play.hold(Play.RIGHT, 20);
        GameUnit hero = Play.player();
        for (int i = 0; i < 300 && hero.hp == hero.maxHp; i++) {
            Play.tick(1);
        }
        assertTrue(hero.hp < hero.maxHp);
        // The HUD target must be an enemy, the one that hurt the hero.
        assertTrue(GameUnit.isEnemy(World.hudTarget));
    }

    @Test
    public void mineGoesOffWhenApproached() throws Throwable {
        if (Host.play(this, "mineGoesOffWhenApproached", JAD)) {
            return;
        }
        Play.boot();
        Play.toLevel(1);
        Play.closeDialog(100);
        GameUnit mine = unit(158);
        int score = Game2.world.score;
        boolean near = Play.approach(mine, 16, 200);
        Play.tick(40);
        assertTrue(near);
        assertFalse(Game2.world.units.contains(mine));
        // The mine going off adds exactly 300 to the score.
        assertEquals(score + 300, Game2.world.score);
    }

    @Test
    public void buttonMashPrompt() throws Throwable {
        if (Host.play(this, "buttonMashPrompt", JAD)) {
            return;
        }
        Play.boot();
        Play.toLevel(2);
        assertTrue(World.mashActive);
        int score = Game2.world.score;
        Play.approach(unit(187), 8, 300);
        for (int i = 0; i < 25 && World.mashActive; i++) {
            Play.key(Play.FIRE);
        }
        assertFalse(World.mashActive);
        // Finishing the prompt adds exactly 1000 to the score.
        assertEquals(score + 1000, Game2.world.score);
    }
}
