import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Moves the first code left unreached: the keys 7 and 9, the held hero's break-free, the hurt
 * enemy's retreat, and a level script's walk-up entry and special lock.
 */
public class MovesJobsTest {
    /**
     * The descriptor each test passes to Host.play.
     */
    static final String JAD = "game.jad";
    /**
     * MIDP key codes for the number keys: 55 is key 7, 57 key 9, 51 key 3.
     */
    static final int BOOMERANG = 55, AIM = 57, SPECIAL = 51;

    /** The aim cursor: the looping type 970 (the hit marks, also 970, play once). */
    static GameUnit cursor() {
        // The first match in unit order wins; null when there is none.
        for (int i = 0; i < Game2.world.units.size(); i++) {
            GameUnit u = (GameUnit) Game2.world.units.elementAt(i);
            // The type alone can't tell the cursor from the hit marks, so the looping animation is
            // what picks it.
            if (u.typeId == 970 && u.frame.anim.loop) {
                return u;
            }
        }
        return null;
    }

    /** Waits until the hero stands idle. */
    static void idle(GameUnit hero) {
        // At most 40 frames: the caller goes on even if the hero never reaches state 1.
        for (int i = 0; i < 40 && hero.getStateId() != 1; i++) {
            Play.tick(1);
        }
    }

    @Test
    public void sevenThrowsTheBoomerangThatHitsAndComesBack() throws Throwable {
        // The body below runs only when Host.play returns false.
        if (Host.play(this, "sevenThrowsTheBoomerangThatHitsAndComesBack", JAD)) {
            return;
        }
        FightJobsTest.start();
        GameUnit hero = Play.player();
        Play.hold(Play.RIGHT, 20);
        // (with the cheat on, the hero outlasts the tries)
        World.setCheat(true);
        boolean hit = false, back = false;
        // Up to 40 tries, ending once both a hit and a return were seen, possibly in different
        // tries.
        for (int t = 0; t < 40 && !(hit && back); t++) {
            // an enemy standing in the hero's lane, ahead
            GameUnit e = Play.enemy();
            idle(hero);
            int hp = e.hp;
            // The key is down for one frame, with the enemy put 50 px ahead.
            GameEngine.canvas.keyPressed(BOOMERANG);
            Play.tickAhead(e, 50);
            GameEngine.canvas.keyReleased(BOOMERANG);
            // A try where the hero didn't reach state 54 is dropped.
            if (hero.getStateId() != 54) {
                continue;
            }
            boolean flew = false;
            for (int i = 0; i < 80 && hero.getStateId() == 54; i++) {
                // Until its hp falls the enemy is pinned 50 px ahead each frame; after the hit it
                // moves freely.
                if (e.hp == hp) {
                    Play.tickAhead(e, 50);
                } else {
                    Play.tick(1);
                }
                // ahead of the hero
                flew |= FightJobsTest.unit(979) != null && Math.abs(FightJobsTest.unit(979).worldX - hero.worldX) >> 10 > 30;
            }
            // (a blow of the enemies' may cut the throw short)
            back |= flew && hero.getStateId() == 1 && FightJobsTest.unit(979) == null;
            // && short-circuits, so lastAttacker is read only once the hp fell.
            hit |= flew && e.hp < hp && e.lastAttacker.typeId == 979;
        }
        assertTrue(hit);
        assertTrue(back);
    }

    @Test
    public void nineCallsTheOtherHeroWhoseCursorStrikes() throws Throwable {
        if (Host.play(this, "nineCallsTheOtherHeroWhoseCursorStrikes", JAD)) {
            return;
        }
        FightJobsTest.start();
        GameUnit hero = Play.player();
        // (up to the top of the street: the cursor stays in the view, and the test device's is short)
        Play.hold(Play.RIGHT, 20);
        Play.hold(Play.UP, 20);
        idle(hero);
        // (called while walking: the hero stops)
        GameEngine.canvas.keyPressed(Play.RIGHT);
        // The aim key comes while RIGHT is still held.
        Play.tick(2);
        Play.key(AIM);
        GameEngine.canvas.keyReleased(Play.RIGHT);
        // 49 must hold from here until fire ends the aim.
        assertEquals(49, hero.getStateId());
        GameUnit mate = FightJobsTest.unit(2);
        assertNotNull(mate);
        assertFalse(hero.frame.visible);
        // The cursor may take up to 30 frames to show.
        for (int i = 0; i < 30 && cursor() == null; i++) {
            Play.tick(1);
        }
        GameUnit cursor = cursor();
        assertNotNull(cursor);
        assertNotNull(FightJobsTest.unit(905));
        int mx = mate.worldX, hx = hero.worldX;
        // the arrows steer the cursor, not the heroes
        int cx = cursor.worldX;
        Play.hold(Play.LEFT, 5);
        // 10 << 10 = 10240 units is 10 px; five frames of LEFT must move the cursor further than
        // that.
        assertTrue(cursor.worldX < cx - (10 << 10));
        assertEquals(mx, mate.worldX);
        assertEquals(hx, hero.worldX);
        Play.hold(Play.RIGHT, 5);
        // the enemies that come within a tile of it are struck
        GameUnit e = Play.enemy();
        int hp = e.hp;
        // Up to 600 frames for the hp to fall.
        for (int i = 0; i < 600 && e.hp == hp; i++) {
            // (an enemy's blow on the hidden hero ends the aim: the hero calls again)
            if (hero.getStateId() != 49) {
                idle(hero);
                Play.key(AIM);
            }
            Play.tick(1);
        }
        assertTrue(e.hp < hp);
        // The blow is credited to the hero, not to the cursor or unit 2.
        assertSame(hero, e.lastAttacker);
        // fire ends it (unless an enemy's blow on the hidden hero ended it first): the hero is back,
        // the helpers leave, the camera follows the hero again
        if (hero.getStateId() == 49) {
            Play.key(Play.FIRE);
            for (int i = 0; i < 30 && hero.getStateId() == 49; i++) {
                Play.tick(1);
            }
            assertEquals(1, hero.getStateId());
        }
        assertTrue(hero.frame.visible);
        assertNull(FightJobsTest.unit(2));
        assertNull(cursor());
        assertNull(FightJobsTest.unit(905));
        assertSame(hero, Game2.world.followUnit);
    }

    @Test
    public void extraStageScriptLocksTheSpecialAndASoldierWalksUpIntoTheStreet() throws Throwable {
        if (Host.play(this, "extraStageScriptLocksTheSpecialAndASoldierWalksUpIntoTheStreet", JAD)) {
            return;
        }
        Play.boot();
        Play.toExtraStage(1);
        World world = Game2.world;
        // One frame so the stage's units are in place before the scan.
        Play.tick(1);
        GameUnit hero = Play.player();
        // the soldier placed below the street walks up into it, then fights
        GameUnit walker = null;
        for (int i = 0; i < world.units.size(); i++) {
            GameUnit u = (GameUnit) world.units.elementAt(i);
            // Below the street: at or past row fieldTop + fieldHeight; the last such enemy found
            // is kept.
            if (GameUnit.isEnemy(u) && u.worldY >> 10 >= world.fieldTop + world.fieldHeight) {
                walker = u;
            }
        }
        assertNotNull(walker);
        // 12 holds while it walks; it must turn 1 within 40 frames.
        assertEquals(12, walker.getStateId());
        int y = walker.worldY;
        Play.tick(5);
        assertTrue(walker.worldY < y);
        for (int i = 0; i < 40 && walker.getStateId() == 12; i++) {
            Play.tick(1);
        }
        assertEquals(1, walker.getStateId());
        // It stops on the street's last row.
        assertEquals(world.fieldTop + world.fieldHeight - 1, walker.worldY >> 10);
        // the special stays locked until the first wave is beaten
        SpecialMeter.charge = 5000;
        idle(hero);
        Play.key(SPECIAL);
        // Still 1: the special key was ignored.
        assertEquals(1, hero.getStateId());
        for (int r = 0; r < 40 && world.enemyCount() > 0; r++) {
            Play.fight(1, true);
        }
        Play.tick(3);
        // Set again, as the fight may have changed it.
        SpecialMeter.charge = 5000;
        idle(hero);
        Play.key(SPECIAL);
        assertEquals(22, hero.getStateId());
    }

    /**
     * An enemy that lies knocked down at half its hp or less: the hero steps away while it gets up;
     * returns it if it then retreats (66) from within the view.
     */
    static GameUnit retreating(World world, GameUnit hero) {
        for (int i = 0; i < world.units.size(); i++) {
            GameUnit u = (GameUnit) world.units.elementAt(i);
            // Integer halving: with maxHp 81 the limit is 40 hp.
            if (GameUnit.isEnemy(u) && !u.dead && u.getStateId() == 10 && u.hp <= u.maxHp / 2) {
                // (more than two tiles off, and in the view)
                int held = 0;
                // Up to 60 frames while it lies down: nearer than 40 px the hero walks away,
                // farther than 60 walks back, between them stands.
                for (int t = 0; t < 60 && u.getStateId() == 10; t++) {
                    int dx = (u.worldX - hero.worldX) >> 10;
                    int k = Math.abs(dx) < 40 ? (dx > 0 ? Play.LEFT : Play.RIGHT) : Math.abs(dx) > 60 ? (dx > 0 ? Play.RIGHT : Play.LEFT) : 0;
                    held = Play.switchHeld(held, k);
                    Play.tick(1);
                }
                // No arrow is left down on return.
                if (held != 0) {
                    GameEngine.canvas.keyReleased(held);
                }
                // Only the first qualifying enemy is tried; null when it didn't retreat or
                // retreated already out of view.
                return u.getStateId() == 66 && !world.isOutOfView(u) ? u : null;
            }
        }
        return null;
    }

    @Test
    public void hurtSoldierGetsUpAndRetreatsOutOfViewThenComesBack() throws Throwable {
        if (Host.play(this, "hurtSoldierGetsUpAndRetreatsOutOfViewThenComesBack", JAD)) {
            return;
        }
        FightJobsTest.start();
        World world = Game2.world;
        GameUnit hero = Play.player(), runner = null;
        // Up to 180 rounds, checking for a retreat after every punch.
        for (int r = 0; r < 180 && runner == null; r++) {
            if (world.activeCommands.isEmpty() && world.enemyCount() == 0) {
                // (all beaten, none seen retreating in the view: the pause menu's restart)
                Play.key(Play.RSOFT);
                // Pause menu (32), row 1 twice, then play (101) and its opening dialog.
                Play.until(32, 3);
                Play.pick(1);
                Play.pick(1);
                Play.until(101, 3);
                Play.closeDialog(20);
                // World and hero are read again after the restart.
                world = Game2.world;
                hero = Play.player();
            } else if (Play.enemy() == null) {
                Play.hold(Play.RIGHT, 10);
                continue;
            }
            Play.approach(Play.enemy(), 20, 100);
            for (int k = 0; k < 12 && runner == null; k++) {
                Play.key(Play.FIRE);
                runner = retreating(world, hero);
            }
        }
        assertNotNull(runner);
        // it walks out of the view, then comes back to the fight
        boolean left = false;
        // At most 200 frames in 66; left records whether it was ever out of view.
        for (int i = 0; i < 200 && runner.getStateId() == 66; i++) {
            Play.tick(1);
            left |= world.isOutOfView(runner);
        }
        assertTrue(left);
        assertEquals(1, runner.getStateId());
        // Then up to 200 more frames to come back into view.
        for (int i = 0; i < 200 && world.isOutOfView(runner); i++) {
            Play.tick(1);
        }
        assertFalse(world.isOutOfView(runner));
    }

    @Test
    public void carriedByTheHeavyTheHeroBreaksFreeAndKnocksItDown() throws Throwable {
        if (Host.play(this, "carriedByTheHeavyTheHeroBreaksFreeAndKnocksItDown", JAD)) {
            return;
        }
        Play.boot();
        Play.toLevel(1);
        Play.closeDialog(100);
        GameUnit hero = Play.player(), heavy = null;
        // One round at a time until a unit of type 137 is in play, up to 60 rounds.
        for (int r = 0; r < 60 && (heavy = FightJobsTest.unit(137)) == null; r++) {
            Play.fight(1, true);
        }
        assertNotNull(heavy);
        // (with the cheat on: the hero takes no damage; any other enemy is knocked out)
        World.setCheat(true);
        Play.tick(2);
        Play.knockOut(heavy);
        // punched, it blocks and grabs the hero; the hero answers the prompt's key, kicks off (37) and
        // knocks it down (a few tries: its blocks and grabs come by chance)
        boolean freed = false, down = false;
        for (int t = 0; t < 40 && !down; t++) {
            Play.approach(heavy, 16, 100);
            // Up to 8 punches until it turns 8, then wait while it stays 8.
            for (int k = 0; k < 8 && heavy.getStateId() != 8; k++) {
                Play.key(Play.FIRE);
            }
            for (int i = 0; i < 30 && heavy.getStateId() == 8; i++) {
                Play.tick(1);
            }
            // 6 means the hero was grabbed; otherwise this try is over.
            if (hero.getStateId() != 6) {
                continue;
            }
            // Codes 49 to 57 are keys 1 to 9, tried in turn since the prompt's key isn't read
            // here; stops once the hero leaves 6.
            for (int key = 49; key <= 57 && hero.getStateId() == 6; key++) {
                Play.key(key);
            }
            freed |= hero.getStateId() == 37;
            for (int i = 0; i < 40 && hero.getStateId() == 37; i++) {
                Play.tick(1);
                // down is sampled only during the kick-off frames.
                down |= heavy.getStateId() == 10;
            }
        }
        assertTrue(freed);
        assertTrue(down);
        assertEquals(0, hero.depth);
    }
}
