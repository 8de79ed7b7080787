import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The world. The static part holds the level progress, the scaling helpers and the combat
 * bookkeeping; an instance is the running level: its units, the player, the camera, the tile grid
 * and the level script.
 */
public final class World {

    /** The progress table and the unit type -> sprite set table; level n is WORLD_DATA + 1 + n. */
    private static final int WORLD_DATA = 0x03000400;
    /** A group header record: opcode 0 with a non-zero first byte reads nothing more. */
    private static final byte[] GROUP_HEADER = { 0, 1 };

    /* ---------------------------------------------------------------- scaling */

    // The game is laid out for the screen it runs on, so world and screen pixels are the same.
    public static int scaleX(int v) {
        return v;
    }

    public static int scaleY(int v) {
        return v;
    }

    public static int scaleLength(int len) {
        return len;
    }

    public static int scaleVelocity(int v) {
        return v;
    }

    /** A throw's lift: the upward (z) speed of lift steps of 5 px a tick. */
    public static int scaleLift(int lift) {
        // Speeds carry 10 fraction bits (x >> 10 gives px), so 5120 is 5 px a tick. Up is negative
        // z: lift 2 gives -10240, which is 10 px a tick upward.
        return -scaleVelocity(lift * 5120);
    }

    public static int unscale(int v) {
        return v;
    }

    public static int stepDistance(int vel, int scale) {
        return vel * scale;
    }

    public static int randomUpTo(int max) {
        return MathUtil.random(0, max);
    }

    /** Interpolates each ARGB channel from from to to; step 0 gives from, step steps gives to. */
    public static int fadeColor(int from, int to, int step, int steps) {
        int result = 0;
        // The four passes take the bytes at bits 0, 8, 16 and 24, so alpha is faded the same way
        // as the colours.
        for (int shift = 0; shift < 32; shift += 8) {
            int a = from >>> shift & 255;
            int b = to >>> shift & 255;
            // Each channel moves by (b - a) * step / steps, truncated toward zero and masked back
            // to one byte. For a channel going from 200 to 100 at step 1 of 4, that is 200 +
            // (-100) / 4 = 175. steps must not be 0, or the division throws.
            result |= (a + (b - a) * step / steps & 255) << shift;
        }
        return result;
    }

    /* ---------------------------------------------------------------- progress */

    /** levels[group] = the global indices of the group's levels, consecutive. */
    public static int[][] levels;
    /** Furthest unlocked level. */
    public static int cursorIndex;
    /** The extra-mode group; lastGroup is the last story group. */
    public static int extraGroup;
    public static int lastGroup;
    /** A group is true once its first level is finished (its intro text was seen). */
    public static boolean[] groupUnlocked;
    /** Code-unlocked: the last level of the last group. */
    public static boolean hasMore;
    public static int pendingSelection;
    /** Code-unlocked: the invincibility option; cheatOn is its state. */
    public static boolean hasCheatOption;
    public static boolean cheatOn;
    public static int sceneKind;

    /** Loads the level table and the unit type -> sprite set table. */
    public static void init() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ArchiveLoader.loadBytes(WORLD_DATA)));
            levels = new int[in.readByte()][];
            int next = 0;
            // Global level numbers run on across the groups. Sizes 3 and 2 give {0, 1, 2} and {3,
            // 4}.
            for (int g = 0; g < levels.length; g++) {
                levels[g] = new int[in.readByte()];
                for (int i = 0; i < levels[g].length; i++) {
                    levels[g][i] = next++;
                }
            }
            lastGroup = in.readByte();
            extraGroup = in.readByte();
            SpriteState.idTable = new Hashtable();
            // Each of the n entries is a short unit type followed by a short sprite set id.
            for (int n = in.readShort(); n > 0; n--) {
                int type = in.readShort();
                SpriteState.idTable.put(new Integer(type), new Integer(in.readShort()));
            }
            in.close();
            groupUnlocked = new boolean[levels.length];
        } catch (Exception e) {
        }
    }

    /** After the save is loaded: derives the group flags from the cursor. */
    public static void setup() {
        for (int g = 0; g < levels.length; g++) {
            // This is a strict greater-than, so a group counts as unlocked only once the cursor is
            // past its first level. For a group starting at 3, cursorIndex must be 4 or more.
            // Every group needs at least one level, or [0] throws.
            groupUnlocked[g] = cursorIndex > levels[g][0];
        }
    }

    public static void reset() {
        cursorIndex = 0;
        setup();
    }

    public static int groupOf(int level) {
        for (int g = 0; g < levels.length; g++) {
            // A group covers the half-open range [first, first + size).
            if (level >= levels[g][0] && level < levels[g][0] + levels[g].length) {
                return g;
            }
        }
        // An index that belongs to no group is treated as group 0.
        return 0;
    }

    /** The story level after level, or -1 after the last one (the extra group has no successor). */
    public static int nextLevel(int level) {
        // The result is -1 once level + 1 runs past the end of lastGroup. If lastGroup starts at 6
        // with 3 levels, level 8 gives -1. A level in the extra group always gives -1.
        if (level + 1 >= levels[lastGroup][0] + levels[lastGroup].length || groupOf(level) == extraGroup) {
            return -1;
        }
        return level + 1;
    }

    public static boolean startsChapter(int level) {
        return levels[groupOf(level)][0] == level;
    }

    public static void selectLevel(int index) {
        // index counts within the extra group; pendingSelection holds the global level number.
        pendingSelection = levels[extraGroup][index];
    }

    /** Resuming play from the pause menu: the key that chose "resume" must not act in the game. */
    public static void clearSelection() {
        GameUnit.clearKeys();
    }

    /** True when the finished game was played in the extra group. */
    public static boolean isExtraGame() {
        return groupOf(pendingSelection) == extraGroup;
    }

    /** Commits the finished level: the next one becomes reachable. */
    public static void updateState() {
        // Only a clear (1) or a final win (3) moves progress; a death (2) leaves it as it was.
        if (current != null && (current.outcome == 1 || current.outcome == 3)) {
            int next = nextLevel(current.level);
            // The cursor only grows. Replaying an earlier level, or a -1 from nextLevel, leaves it
            // where it is.
            if (next > cursorIndex) {
                cursorIndex = next;
            }
            setup();
        }
    }

    public static void setCheat(boolean on) {
        damageLocked = on;
    }

    public static boolean isSetA(int kind) {
        return kind == 1;
    }

    public static boolean isSetB(int kind) {
        return kind == 0;
    }

    public static boolean isSetC(int kind) {
        return kind == 2;
    }

    /* ---------------------------------------------------------------- combat bookkeeping */

    /** The running level. */
    public static World current;
    /** Players (and the main boss) take no damage and weapons do not wear out. */
    public static boolean damageLocked;
    public static int spawnMarkerX;
    public static int spawnMarkerY;
    public static boolean spawnMarkerActive;
    /** HUD: the enemy whose bar is shown, the hits in a row, the mash prompt. */
    public static GameUnit hudTarget;
    public static int combo;
    public static boolean mashActive;
    private static int comboTimer;
    private static GameUnit lastHit;
    private static int attackBit;
    private static int effectKind;
    private static int effectTime;

    public static void onUnitHit(GameUnit victim) {
        combo++;
        // The timer is only ever raised here, so a longer cooldown set through setCooldown is not
        // cut short.
        if (comboTimer < 30) {
            comboTimer = 30;
        }
        hudTarget = victim;
        lastHit = victim;
        // Landed hits fill the special meter: twenty of them fill it.
        Effects.moveMeter(250);
    }

    /** A special starts: the combo ends and the meter drains while it runs (tick). */
    public static void resetCombo() {
        combo = 0;
        Effects.startMeterDrain();
    }

    public static void untrack(GameUnit u) {
        if (hudTarget == u) {
            hudTarget = null;
        }
    }

    public static void registerUnit(GameUnit u) {
        if (GameUnit.isEnemy(u)) {
            hudTarget = u;
        }
    }

    /** Soldiers get tougher chapter by chapter. */
    public static int enemyMaxHp() {
        // A null current counts as group 0. Group 2 gives 300 + 200 = 500.
        return 300 + 100 * groupOf(current == null ? 0 : current.level);
    }

    /** One bit per swing, rotating, so a victim's hit mask tells swings apart. */
    public static int nextAttackId() {
        // Starting from 0, the first id is 1. After 1 << 30, the shift gives the negative sign bit
        // and the id wraps back to 1, so ids cycle through 31 single bits.
        attackBit <<= 1;
        if (attackBit <= 0) {
            attackBit = 1;
        }
        return attackBit;
    }

    public static void startMashPrompt() {
        mashActive = true;
    }

    public static void finishMashPrompt() {
        mashActive = false;
        // This needs a running level; current must not be null.
        current.addScore(1000);
    }

    /** A held item leaves the field while it is carried. */
    public static void onPickUp(GameUnit item) {
        current.units.removeElement(item);
    }

    public static void dropHeld(GameUnit item, GameUnit holder) {
        item.worldX = holder.worldX;
        item.worldY = holder.worldY;
        item.depth = 0;
        // Falls again: it lies still while it has bounces left, otherwise it breaks (GameUnit.update).
        item.playAnim(0, false);
        current.addUnit(item);
    }

    /** The item leaves the hand at the height of the throwing pose (as shootAt's shots do) and knocks down what it hits. */
    public static void throwHeld(GameUnit item, int facing, int height) {
        item.facing = facing;
        // 10240 is 10 px a tick toward the facing side. Facing 0 is left.
        item.velX = facing == 0 ? -scaleVelocity(10240) : scaleVelocity(10240);
        item.velZ = -scaleVelocity(3072);
        // height is in px and is moved into the 10-bit fixed point used by depth.
        item.depth = height << 10;
        item.hitAction = 23;
        item.lastAttacker = current.player;
        // A used-up weapon is thrown away: it breaks when it lands.
        item.clearBounces();
        item.playAnim(0, false);
        current.addUnit(item);
    }

    /** The special item fills the meter. */
    public static void releaseHeld() {
        Effects.moveMeter(5000);
    }

    public static boolean isHeavyHitter(GameUnit u) {
        switch (u.typeId) {
            case 1: case 137: case 168: case 176: case 177: case 184: case 191: case 195: case 199:
                return true;
        }
        return false;
    }

    public static boolean isSolidType(int type) {
        return type == 108 || type == 120 || type == 123 || type == 124 || type == 157;
    }

    public static boolean isBreakable(GameUnit u) {
        return isSolidType(u.typeId);
    }

    /** Sound i is the asset 0x0B000200 + i. */
    public static void playSound(int id) {
        SoundManager.play(0x0B000200 + id, false);
    }

    public static void triggerEffect() {
        Effects.startMeterDrain();
        startEffect(2, 500);
    }

    /** Kind 2 flashes white, 3 darkens, 5 shakes the view, for ms milliseconds. */
    public static void startEffect(int kind, int ms) {
        effectKind = kind;
        effectTime = ms;
    }

    /** The screen strike: every enemy inside the rectangle (world px) is knocked down. */
    public static void strikeArea(int x, int y, int w, int h) {
        World world = current;
        // The walk goes backward, so a unit that leaves units during its own hit does not make the
        // loop skip the next one.
        for (int i = world.units.size() - 1; i >= 0; i--) {
            GameUnit u = (GameUnit) world.units.elementAt(i);
            // World positions are fixed point; >> 10 gives px. The rectangle is half-open: x + w
            // and y + h are outside.
            int ux = u.worldX >> 10;
            int uy = u.worldY >> 10;
            if (GameUnit.isEnemy(u) && ux >= x && ux < x + w && uy >= y && uy < y + h) {
                u.lastAttacker = world.player;
                // The flying bosses take only action 21.
                if (u.tryAction(u.isMechBoss() || u.isFlyingBoss() || u.isDrone() ? 21 : 23) != 0) {
                    // Damage and the combo count only when the unit accepted the knock-down action
                    // (tryAction returned non-zero).
                    u.takeHit(world.player, 200);
                    onUnitHit(u);
                }
            }
        }
    }

    /** The player's tick: the combo runs out when no hit lands in time. */
    public static void updateHud() {
        // The combo resets on the exact tick the timer reaches 0. At 0 the timer stays put.
        if (comboTimer > 0 && --comboTimer == 0) {
            combo = 0;
        }
    }

    /**
     * Called on the hero's frames with a new key press. The keys that start the hero's moves are read
     * by its idle task (PlayerIdle) and those that steer a move by that move's task, so nothing is
     * left to do here; while a move runs (CompanionAimState's cursor, for one) the idle task, and with it
     * the rest of the controls, is off.
     */
    public static void handleInput() {
    }

    /* ---------------------------------------------------------------- the running level */

    public int level;
    /** 0 playing, 1 cleared, 2 hero dead, 3 final boss beaten. */
    public int outcome;
    public int score;
    public GameUnit player;
    /** Copies of the camera's corner and view size, taken as the camera moves. */
    public int viewTop, viewCenterY, targetX, targetRange;
    public int frameCount;
    public boolean paused;
    public boolean inputEnabled = true;
    /** Below 0 the stage is ending: idle enemies freeze. */
    public int stageState;
    public boolean bossIntroDone = true;
    public GameUnit bossUnit;
    public Vector units = new Vector();
    public Vector frozenIds = new Vector();
    /** Script groups (ScriptCommand headers holding their records). */
    public Vector pendingCommands = new Vector();
    public Vector activeCommands = new Vector();
    public Vector enabledSkills = new Vector();

    public int cameraX, cameraY, viewWidth, viewHeight, width, height;
    public int levelWidth, fieldTop, fieldHeight;
    public int scrollTargetX = -1, scrollTargetY = -1, scrollSpeed = 8;
    public boolean scrollFinished = true;
    public GameUnit followUnit;
    public boolean wrapEnabled;
    public int wrapOrigin, wrapWidth;
    public int tileWidth = 16, tileHeight = 16, mapColumns, mapRows;
    public int hudState, hudTimer;
    public boolean menuActive;
    public int countdownMinutes, countdownSeconds, countdownTicks, countdownFrames;

    private byte[] tiles;
    private int effects;
    private int[] darkRect;
    private int[] grayRect;
    private boolean cinematic;
    private boolean scrollLocked;
    private boolean hidden;
    private int offsetX, offsetY, scriptOffsetX, scriptOffsetY;
    private int endTimer;
    private int textTicks;
    private int endOutcome;
    private Hashtable templates = new Hashtable();
    private Hashtable cursors = new Hashtable();
    private Hashtable waits = new Hashtable();
    private int[] movePos = new int[2];

    /** Builds and starts level lvl and points every world handle at it. */
    public static World start(int lvl) {
        // All the static handles point at w before load and the Effects set-up run. Anything
        // reached through them during loading already sees this level.
        World w = new World();
        current = w;
        GameUnit.world = w;
        ScriptCommand.world = w;
        Effects.setView(w);
        w.level = lvl;
        w.width = GameEngine.screenWidth;
        w.height = GameEngine.screenHeight;
        w.viewWidth = unscale(w.width);
        w.viewHeight = unscale(w.height);
        SpawnCounter.count = 0;
        ScriptCommand.scrollLimit = 0;
        ScriptCommand.minCameraX = 0;
        ScriptCommand.viewY = 0;
        ScriptCommand.mode = 0;
        ScriptCommand.movingUnit = null;
        ScriptCommand.pendingTimer = null;
        // The menus' page timer (MessageDialog mode 4) may still run: it must not close the level's first dialog.
        Timer.tick(0, Integer.MAX_VALUE);
        combo = 0;
        hudTarget = null;
        mashActive = false;
        effectTime = 0;
        // (script op 4 locks the special for the level it runs in)
        Effects.specialLocked = false;
        Effects.stopTimer();
        try {
            w.load(new DataInputStream(new ByteArrayInputStream(ArchiveLoader.loadBytes(WORLD_DATA + 1 + lvl))));
        } catch (Exception e) {
        }
        Effects.initMarkers();
        Effects.initPrompt();
        Effects.initGlow();
        Effects.initMeter();
        Effects.initParticles();
        if ((w.effects & 1) != 0) {
            Effects.initBubbles();
            Effects.updateBubbles();
        } else {
            Effects.disableBubbles();
        }
        Effects.resetFlash();
        Effects.setFlashEnabled((w.effects & 2) != 0);
        if ((w.effects & 4) != 0) {
            Effects.initOverlay();
        } else {
            Effects.clearOverlay();
        }
        // A jump places the camera at once and may use 0 as its left bound rather than the old
        // cameraX.
        w.beginScroll(0, true);
        return w;
    }

    /**
     * Level layout: s16 hero type, s8 scene kind, s8 effects (1 bubbles, 2 lightning, 4 parallax),
     * s16 columns, s16 rows, columns * rows s8 tiles (-1 wall, 0 floor, 1 water), s16 field top,
     * s16 field height, s16 wrap width (0 = none), s16 hero x, s16 hero y; s16 objects, each s16
     * type, s16 x, s16 y, s16 id, s8 draw layer, s8 fragment kind; s16 groups, each s16 group id,
     * s16 records, each s16 length and the record bytes. Group 0 starts at once; the hero is unit 1.
     */
    private void load(DataInputStream in) throws Exception {
        int hero = in.readShort();
        sceneKind = in.readByte();
        effects = in.readByte();
        mapColumns = in.readShort();
        mapRows = in.readShort();
        // Tiles are row-major: column tx of row ty is at ty * mapColumns + tx.
        tiles = new byte[mapColumns * mapRows];
        in.readFully(tiles);
        fieldTop = in.readShort();
        fieldHeight = in.readShort();
        wrapWidth = in.readShort();
        wrapEnabled = wrapWidth > 0;
        // levelWidth is in px, with tileWidth px to a column.
        levelWidth = mapColumns * tileWidth;
        // The hero spawns while player is still null, so the hero's own target stays null. Every
        // later spawn aims at the hero.
        player = spawn(hero, in.readShort(), in.readShort(), 0);
        // Id 1 is reserved for the hero, so findUnit(1) returns it.
        player.instanceId = 1;
        followUnit = player;
        for (int n = in.readShort(); n > 0; n--) {
            int type = in.readShort();
            int x = in.readShort();
            int y = in.readShort();
            int id = in.readShort();
            // These two bytes are the draw layer and the fragment kind, in that order.
            byte[] code = new byte[2];
            in.readFully(code);
            GameUnit u = obtainUnit();
            u.init(spriteFor(type), type, code, x, y, 0);
            u.instanceId = id;
            addUnit(u);
        }
        for (int n = in.readShort(); n > 0; n--) {
            // The header's opcode 0 reads nothing. The group's real content is the records filled
            // in below.
            ScriptCommand group = new ScriptCommand(GROUP_HEADER, level);
            group.groupId = in.readShort();
            group.records = new byte[in.readShort()][];
            for (int i = 0; i < group.records.length; i++) {
                group.records[i] = new byte[in.readShort()];
                in.readFully(group.records[i]);
            }
            pendingCommands.addElement(group);
            // Only group 0 runs from the start. The others stay in pendingCommands until something
            // activates them.
            if (group.groupId == 0) {
                activeCommands.addElement(group);
            }
        }
        in.close();
    }

    /** Frees the level. */
    public void stop() {
        units.removeAllElements();
        activeCommands.removeAllElements();
        Effects.clearMarkers();
        Effects.releaseBubbles();
        Effects.clearOverlay();
        Effects.setFlashEnabled(false);
        MessageDialog.ready = false;
    }

    private final Vector struckProps = new Vector();

    /** One frame of play: script, scripted moves, units, camera, effect layers, end checks. */
    public void tick(int dt) {
        frameCount++;
        // lastHit is cleared first, so hitThisTick reports only hits landed during this tick.
        lastHit = null;
        runScript();
        GameUnit moving = ScriptCommand.movingUnit;
        if (moving != null) {
            boolean done = Effects.stepMove(movePos);
            moving.worldX = movePos[0] << 10;
            moving.worldY = movePos[1] << 10;
            if (done) {
                ScriptCommand.movingUnit = null;
            }
        }
        countdownTicks += dt;
        updateTime();
        if (Timer.isRunning() && Timer.tick(0, dt)) {
            MessageDialog.ready = false;
        }
        if (textTicks > 0 && MessageDialog.isScrollDone() && ++textTicks > 30) {
            MessageDialog.ready = false;
            textTicks = 0;
        }
        ScriptCommand.tickCounter++;
        hudTimer++;
        bossIntroDone = hudState == 0;
        // While a mode-30 dialog is up, no unit updates.
        if (!(MessageDialog.ready && MessageDialog.mode == 30)) {
            // Updates iterate over a copy, because updating may add or remove units. The contains
            // check skips a unit removed earlier in this same pass.
            GameUnit[] all = new GameUnit[units.size()];
            units.copyInto(all);
            for (int i = 0; i < all.length; i++) {
                if (units.contains(all[i])) {
                    all[i].update(dt);
                }
            }
        }
        // The hero's blows break the props they reach, once per swing (a swing ends with its box).
        if (player.frame.attackBoxCount == 0) {
            // With no attack box out, the swing is over, so every prop may be struck again by the
            // next one.
            struckProps.removeAllElements();
        }
        for (int i = 0; i < units.size(); i++) {
            GameUnit u = (GameUnit) units.elementAt(i);
            if (isBreakable(u) && !struckProps.contains(u) && GameUnit.canHitFacing(player, u)) {
                struckProps.addElement(u);
                u.onStruck(player);
            }
        }
        updateCamera(false);
        // The shift binds looser than +, so cameraX + 8 << 10 is (cameraX + 8) << 10. Without
        // wrapping, the hero stays 8 px inside either edge of the view.
        if (!wrapEnabled && player.worldX >> 10 < cameraX + 8) {
            player.worldX = cameraX + 8 << 10;
        } else if (!wrapEnabled && player.worldX >> 10 > cameraX + viewWidth - 8) {
            player.worldX = cameraX + viewWidth - 8 << 10;
        }
        holdEnemies();
        Effects.stepBubbles();
        Effects.updateMarkers();
        Effects.tickFlash();
        Effects.tickTimeout();
        if (Effects.meterDraining) {
            // A running special spends the meter, a full one in five seconds; at 0 the hero is back
            // to task 1 (Effects.endMeterDrain).
            Effects.moveMeter(dt);
        }
        if (player.typeId == 1) {
            // The craft cannot land hits, so its special meter fills with time.
            Effects.moveMeter(20);
        }
        // Offsets are rebuilt each tick from the script's offset, so a shake stops as soon as its
        // counter runs out.
        offsetX = scriptOffsetX;
        offsetY = scriptOffsetY;
        if (Effects.shakeTicks > 0) {
            Effects.shakeTicks--;
            // The shake alternates +3 and -3 px on every frame.
            offsetX = (frameCount & 1) == 0 ? 3 : -3;
        }
        if (effectTime > 0) {
            // effectTime is in ms and counts down by dt.
            effectTime -= dt;
            if (effectKind == 5) {
                offsetY = (frameCount & 1) == 0 ? 3 : -3;
            }
        }
        checkEnd();
    }

    private void checkEnd() {
        // Once an end is pending, outcome is set only when the timer reaches 0, and nothing else
        // is checked until then.
        if (endTimer > 0) {
            if (--endTimer == 0) {
                outcome = endOutcome;
            }
            return;
        }
        if (outcome != 0) {
            return;
        }
        // A knocked-out hero is marked dead (die keeps 2 hp).
        if (player.dead || player.hp <= 0) {
            // A death waits 30 ticks before it takes effect; finish waits 40.
            endOutcome = 2;
            endTimer = 30;
        } else if (activeCommands.isEmpty() && enemyCount() == 0) {
            // The flying stage is the last fight: winning it completes the game.
            finish(player.typeId == 1 ? 3 : 1);
        }
    }

    /** Pans toward the script's target, or follows followUnit without scrolling back. */
    private void updateCamera(boolean jump) {
        // A lock holds the camera still unless a jump is asked for.
        if (scrollLocked && !jump) {
            return;
        }
        int tx = cameraX;
        int ty = ScriptCommand.viewY;
        if (scrollTargetX >= 0) {
            tx = scrollTargetX - viewWidth / 2;
            ty = scrollTargetY - viewHeight / 2;
        } else if (followUnit != null) {
            // Following never moves left of the current camera, except on a jump, where the bound
            // is 0.
            tx = Math.max(jump ? 0 : cameraX, (followUnit.worldX >> 10) - viewWidth / 2);
        }
        if (!wrapEnabled) {
            // The left edge may go as far as the scroll limit (or the level width) minus the view.
            // With a level 320 wide and a view 240 wide, cameraX stays at or below 80.
            int limit = (ScriptCommand.scrollLimit > 0 ? ScriptCommand.scrollLimit : levelWidth) - viewWidth;
            // The lower bound is applied last, so it wins when the limit falls below it.
            tx = Math.max(Math.max(0, ScriptCommand.minCameraX), Math.min(tx, limit));
        }
        if (scrollTargetX >= 0 && !jump) {
            // A pan moves at most scrollSpeed px a tick on each axis and is finished only when
            // both axes have arrived.
            cameraX += Math.max(-scrollSpeed, Math.min(scrollSpeed, tx - cameraX));
            cameraY += Math.max(-scrollSpeed, Math.min(scrollSpeed, ty - cameraY));
            scrollFinished = cameraX == tx && cameraY == ty;
        } else {
            cameraX = tx;
            cameraY = ty;
            scrollFinished = true;
        }
        viewTop = cameraY;
        viewCenterY = viewHeight / 2;
        targetX = cameraX;
        targetRange = viewWidth;
    }

    /* ---- the script runner: every active group runs its records in order; a record that has to
     * wait is kept and asked again next tick. */

    private void runScript() {
        // The walk runs over a snapshot, so a group finishing here or activated by a command is
        // not visited twice. Groups added now start next tick.
        ScriptCommand[] groups = new ScriptCommand[activeCommands.size()];
        activeCommands.copyInto(groups);
        for (int g = groups.length - 1; g >= 0; g--) {
            ScriptCommand group = groups[g];
            ScriptCommand waiting = (ScriptCommand) waits.get(group);
            // A group whose held record is still waiting does nothing this tick.
            if (waiting != null) {
                if (!isDone(waiting)) {
                    continue;
                }
                waits.remove(group);
            }
            int[] pos = (int[]) cursors.get(group);
            if (pos == null) {
                // The cursor is an int[1] so it can be advanced in place inside the table.
                pos = new int[1];
                cursors.put(group, pos);
            }
            while (true) {
                if (pos[0] >= group.records.length) {
                    activeCommands.removeElement(group);
                    cursors.remove(group);
                    break;
                }
                // The cursor moves past a record before the record is built. A record that waits
                // is therefore kept in waits and never rebuilt.
                ScriptCommand cmd = new ScriptCommand(group.records[pos[0]++], group.sceneId);
                if (cmd.opcode == 28) {
                    playSound(ScriptCommand.soundId);
                }
                // A scrolling text (46) closes a while after it is fully shown, unless other text replaces it.
                if (cmd.opcode == 46 || cmd.opcode == 2 || cmd.opcode == 45) {
                    textTicks = cmd.opcode == 46 ? 1 : 0;
                }
                // Every record that is done at once runs in the same tick, until one has to wait
                // or the group ends.
                if (!isDone(cmd)) {
                    waits.put(group, cmd);
                    break;
                }
            }
        }
    }

    private boolean isDone(ScriptCommand cmd) {
        // actionResult 1 ends the wait, whatever the opcode.
        if (cmd.actionResult == 1) {
            return true;
        }
        switch (cmd.opcode) {
            case 1:
                return scrollFinished;
            case 2:
                return !MessageDialog.ready;
            case 6:
                // A countdown that is not instant (2) holds the script until it runs out.
                return cmd.actionResult == 0 || countdownMinutes == 0 && countdownSeconds == 0;
            case 20:
            case 34:
                return ScriptCommand.movingUnit == null;
            case 25:
                // Mode 1 waits until no enemy is left, mode n > 1 for n ticks.
                return ScriptCommand.mode == 1 ? enemyCount() == 0 : ScriptCommand.tickCounter >= ScriptCommand.mode;
            case 31: {
                GameUnit u = findUnit(cmd.unitId);
                // A unit that cannot be found counts as done.
                return u == null || u.isAnimDone();
            }
            case 45:
                return !Timer.isRunning();
        }
        // Opcodes not listed here never wait.
        return true;
    }

    /** The script countdown, one second per 1000 ms of play. */
    public void updateTime() {
        // At 0:00 the clock is idle, and its ms are dropped so they do not pile up.
        if (countdownMinutes == 0 && countdownSeconds == 0) {
            countdownTicks = 0;
            return;
        }
        // At most one second is taken per tick, and the remainder carries over. A dt of 1200 takes
        // one second and keeps 200.
        if (countdownTicks >= 1000) {
            countdownTicks -= 1000;
            countdownFrames++;
            // The seconds borrow from the minutes: 1:00 becomes 0:59.
            if (--countdownSeconds < 0) {
                countdownSeconds = 59;
                countdownMinutes--;
            }
            // Time is up: unless the script's countdown has no timer (-1), the timeout runs.
            if (countdownMinutes == 0 && countdownSeconds == 0 && ScriptCommand.timerValue != -1) {
                // This fires once, on the tick the clock reaches 0:00. After that the early return
                // above holds.
                Effects.startTimer();
            }
        }
    }

    /* ---- painting */

    public void paint(Graphics g) {
        // The whole screen is cleared to black first, so a hidden world shows black.
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (hidden) {
            return;
        }
        // Screen position is world px minus the camera, plus the shake or script offset.
        int ox = offsetX - scaleX(cameraX);
        int oy = offsetY - scaleY(cameraY);
        if ((effects & 4) != 0) {
            Effects.drawOverlayBack(g, cameraX);
            Effects.drawOverlay(g, cameraX, 0, 0, scaleY(fieldTop) + oy);
        }
        int tw = scaleX(tileWidth);
        int th = scaleY(tileHeight);
        for (int ty = 0; ty < mapRows; ty++) {
            // Only the columns the view touches are drawn, the partly visible right one included.
            // With cameraX 40 and a view 240 wide, that is columns 2 through 17.
            for (int tx = cameraX / tileWidth; tx <= (cameraX + viewWidth) / tileWidth; tx++) {
                int kind = tileAt(tx, ty);
                if (kind != -1) {
                    // Walls are not drawn. Water is blue, and floor is a checkerboard of two
                    // greys.
                    int color = kind == 1 ? 0x204090 : (tx + ty & 1) == 0 ? 0x707068 : 0x606058;
                    if (inRect(darkRect, tx, ty)) {
                        // Halving each channel, with 0x7F masking the bit each shift pushes into
                        // the next channel: 0x707068 becomes 0x383834.
                        color = color >> 1 & 0x7F7F7F;
                    } else if (inRect(grayRect, tx, ty)) {
                        color = 0x909090;
                    }
                    g.setColor(color);
                    g.fillRect(tx * tw + ox, ty * th + oy, tw, th);
                }
            }
        }
        Effects.drawBubbles(g);
        VectorSorter.sort(units, units.size() - 1);
        // units is re-sorted every frame before drawing, so the Vector order is the draw order.
        for (int i = 0; i < units.size(); i++) {
            ((GameUnit) units.elementAt(i)).render(g, ox, oy);
        }
        Effects.drawGlow(g, player, ox, oy);
        Effects.drawMarkers(g, cameraY + viewHeight);
        Effects.drawFlash(g);
        if (effectTime > 0 && effectKind != 5) {
            // Alpha 0x80 is a half-strength white for kind 2 and black for kind 3.
            Effects.fillRegion(g, 0, 0, width, height, effectKind == 2 ? 0x80FFFFFF : 0x80000000);
        }
    }

    private static boolean inRect(int[] r, int x, int y) {
        // The rectangle is in tiles and half-open: x1 and y1 are outside.
        return r != null && x >= r[0] && y >= r[1] && x < r[2] && y < r[3];
    }

    /* ---- stage events */

    public boolean isCutscene() {
        return cinematic;
    }

    public void startVictory() {
        finish(1);
    }

    /**
     * The ball boss ends its stage through startVictory. On the flying stage the flyer and the mech
     * are parts of one boss (GameUnit.startBossDeath stops every part, the craft too): the first
     * part destroyed wins the last fight.
     */
    public void onBossDefeated() {
        // Below 0, idle enemies freeze while the end plays out.
        stageState = -2;
        if (player.typeId == 1) {
            finish(3);
        } else if (bossUnit == null || !bossUnit.isBallBoss()) {
            // The ball boss does not end its stage here; its death goes through startVictory.
            finish(1);
        }
    }

    /** The craft (type 1, which GameUnit calls the main boss) is the hero of the flying stage: its end loses the game. */
    public void onFinalBossDefeated() {
        stageState = -2;
        finish(2);
    }

    private void finish(int result) {
        // Only the first result counts while nothing has ended, except that 3 replaces a pending
        // end. A final win replaces a pending death.
        if (outcome == 0 && (endTimer == 0 || result == 3)) {
            endOutcome = result;
            endTimer = 40;
        }
    }

    public void onUnitKilled(GameUnit u) {
        if (GameUnit.isEnemy(u)) {
            score += 100;
        }
    }

    /** Effects.tickTimeout, 50 ticks after the countdown ran out (updateTime): the game is lost. */
    public void onTimeout() {
        Effects.stopTimer();
        finish(2);
    }

    /** The special: the camera holds, and everybody but players and bosses waits. */
    public void holdScene() {
        scrollLocked = true;
    }

    public void setCinematic(boolean on) {
        cinematic = on;
        if (!on) {
            scrollLocked = false;
        }
    }

    /** The screen strike landed: the others move again. */
    public void setActive(boolean on) {
        cinematic = on;
    }

    public void setCooldown(int ticks) {
        comboTimer = ticks;
    }

    /** The unit hit this tick by someone else's attack, or null. */
    public Object hitThisTick() {
        return lastHit;
    }

    public void resetRespawn() {
        lastHit = null;
    }

    public void beginSequence() {
        startEffect(3, 3000);
    }

    public void pulseSequence() {
        Effects.shake();
    }

    public void endSequence() {
        effectTime = 0;
    }

    /* ---- units */

    /** A fresh unit, or null when the field is full. */
    public GameUnit obtainUnit() {
        // The field holds at most 80 units; further requests return null.
        if (units.size() >= 80) {
            return null;
        }
        return new GameUnit();
    }

    public void addUnit(GameUnit u) {
        // A unit without a frame is never added, and a unit already present is not added twice.
        if (u.frame != null && !units.contains(u)) {
            units.addElement(u);
        }
    }

    public void removeUnit(GameUnit u) {
        units.removeElement(u);
        // A homing missile's mark (spawnEffectAt) goes with it.
        if (u != null && u.typeId == 951) {
            units.removeElement(u.target);
        }
    }

    public void removeActor(int id) {
        // An unknown id gives null, which removes nothing.
        removeUnit(findUnit(id));
    }

    /** The script took a unit over: its scripted move ends. */
    public void endScriptedMove() {
        ScriptCommand.movingUnit = null;
    }

    public GameUnit findUnit(int id) {
        for (int i = 0; i < units.size(); i++) {
            GameUnit u = (GameUnit) units.elementAt(i);
            if (u.instanceId == id) {
                return u;
            }
        }
        return null;
    }

    public int enemyCount() {
        int n = 0;
        for (int i = 0; i < units.size(); i++) {
            GameUnit u = (GameUnit) units.elementAt(i);
            // Dead enemies still in units do not count.
            if (GameUnit.isEnemy(u) && !u.dead) {
                n++;
            }
        }
        return n;
    }

    /** The sprite template of a unit type (SpriteState.idTable), or null for an unknown type. */
    public SpriteState spriteFor(int type) {
        Integer key = new Integer(type);
        SpriteState s = (SpriteState) templates.get(key);
        // Templates are cached per type. An unknown type returns null and is not cached, so it is
        // looked up again next time.
        if (s == null && SpriteState.idTable.get(key) != null) {
            s = new SpriteState(type);
            templates.put(key, s);
        }
        return s;
    }

    /** A unit of the world's own (shots, marks, bits); homing ones aim at the player. */
    private GameUnit spawn(int type, int x, int y, int z) {
        GameUnit u = obtainUnit();
        if (u != null) {
            u.init(spriteFor(type), type, null, x, y, z);
            u.target = player;
            addUnit(u);
        }
        return u;
    }

    public int leftSpawnX() {
        return cameraX - 24;
    }

    public int rightSpawnX() {
        return cameraX + viewWidth + 24;
    }

    /** A random walkable row at x. */
    public int computeInitY(int x) {
        // The fallback is the middle of the band, used even when that spot is a wall.
        int y = fieldTop + fieldHeight / 2;
        // There are up to eight random tries for a row whose tile at x is not a wall.
        for (int i = 0; i < 8; i++) {
            int r = fieldTop + MathUtil.random(0, fieldHeight - 1);
            if (tileAt(x / tileWidth, r / tileHeight) != -1) {
                return r;
            }
        }
        return y;
    }

    /** Heal overlays: the player draws and ticks them itself. */
    public GameUnit createEffect(int type) {
        GameUnit u = obtainUnit();
        if (u != null) {
            u.init(spriteFor(type), type, null, player.worldX >> 10, player.worldY >> 10, 0);
        }
        return u;
    }

    public void attachEffect(GameUnit host, int type) {
        GameUnit u = spawn(type, host.worldX >> 10, host.worldY >> 10, 0);
        if (u != null) {
            u.owner = host;
        }
    }

    /** The hero throws its boomerang (BoomerangTask, 54); it hurts enemies and comes back to the hero. */
    public void throwBoomerang(GameUnit thrower) {
        GameUnit u = spawn(979, thrower.worldX >> 10, thrower.worldY >> 10, thrower.depth >> 10);
        if (u != null) {
            u.owner = thrower;
            u.facing = thrower.facing;
            u.launchToward(16);
        }
    }

    public void removeBoomerangs() {
        for (int i = units.size() - 1; i >= 0; i--) {
            if (((GameUnit) units.elementAt(i)).typeId == 979) {
                units.removeElementAt(i);
            }
        }
    }

    public void moveUnit(GameUnit u, int x, int y) {
        u.worldX = x << 10;
        u.worldY = y << 10;
    }

    /** Keeps a unit inside the level and the walkable band (but for one walking up into it, 12). */
    public void constrain(GameUnit u) {
        // State 12 is exempt, so a unit walking up into the band is not snapped onto it.
        if (u.getStateId() == 12) {
            return;
        }
        int y = u.worldY >> 10;
        if (y < fieldTop) {
            u.worldY = fieldTop << 10;
        } else if (y >= fieldTop + fieldHeight) {
            // The band is half-open, so its last row is fieldTop + fieldHeight - 1.
            u.worldY = fieldTop + fieldHeight - 1 << 10;
        }
        if (!wrapEnabled && u.worldX < 0) {
            u.worldX = 0;
        }
    }

    /**
     * The enemies stay where the hero can reach them, whatever the script placed or they did: the
     * camera never scrolls back nor past the script's limit (op 32), and on the flying stage it
     * moves on with the hero, so there the view is his reach. A retreating unit may leave.
     */
    private void holdEnemies() {
        int right = wrapEnabled ? cameraX + viewWidth : ScriptCommand.scrollLimit > 0 ? ScriptCommand.scrollLimit : levelWidth;
        for (int i = 0; i < units.size(); i++) {
            GameUnit u = (GameUnit) units.elementAt(i);
            if (GameUnit.isEnemy(u) && !u.isRetreatRequested()) {
                // This reads as (cameraX + 8) << 10 and (right - 8) << 10: enemies stay 8 px
                // inside both bounds.
                u.worldX = Math.max(cameraX + 8 << 10, Math.min(u.worldX, right - 8 << 10));
            }
        }
    }

    public boolean isOutOfView(GameUnit u) {
        int x = u.worldX >> 10;
        return x < cameraX - 40 || x > cameraX + viewWidth + 40;
    }

    public int centerX() {
        return cameraX + viewWidth / 2;
    }

    /**
     * The hero's palette with item in hand (palettes 2..9 by item type), after setting how the hero
     * uses it (carryKind, WeaponAttackState) and what a blow with it takes (waitTicks). The clubs 131-133
     * (durability 4) are swung and then thrown; the fragile 173-175 are thrown at once; the guns
     * have no durability: 134 fires missiles (kind 6), 130 bullets, one a press for the first hero
     * (kind 4) and bursts of three for the second (kind 5).
     */
    public int heldPalette(GameUnit item) {
        int type = item.typeId;
        player.carryKind = type == 134 ? 6 : type != 130 ? 3 : player.isFirstPlayer() ? 4 : 5;
        player.waitTicks = 100;
        // Types 130 to 134 give palettes 2 to 6, and 173 to 175 give 7 to 9. For example, 131
        // gives 3 and 174 gives 8.
        return type < 173 ? type - 128 : type - 166;
    }

    /**
     * The craft's answer to the claw (ClawShotState, 43, once the glowing key is pressed): its shot
     * from (x, y) breaks the claw it aims at. A claw takes no hits (it is no enemy), so it goes in a
     * blast.
     */
    public void shootClaw(GameUnit src, GameUnit target, int x, int y) {
        if (target != null && units.contains(target)) {
            spawnBlast(target.worldX >> 10, target.worldY >> 10, 0, 972, target.velX);
            removeUnit(target);
        }
    }

    /*
     * The aim special (CompanionAimState): the other hero helps, the cursor picks the targets. The
     * companion only plays the task's animations: it gets no machine of its own (no keys, no hits).
     */
    public GameUnit getCompanion() {
        // The companion is the other hero type, 0 or 2. With the field full, the player stands in
        // for it.
        GameUnit u = spawn(player.typeId == 0 ? 2 : 0, player.worldX >> 10, player.worldY >> 10, 0);
        if (u == null) {
            return player;
        }
        u.dropAnimator();
        return u;
    }

    public GameUnit spawnCursor(GameUnit owner) {
        return spawnLooping(970, owner);
    }

    /** Type 905 stays until removed (1000-1005 leave when a hit's animation ends). */
    public GameUnit spawnMarker(GameUnit owner) {
        return spawnLooping(905, owner);
    }

    private GameUnit spawnLooping(int type, GameUnit owner) {
        GameUnit u = spawn(type, owner.worldX >> 10, owner.worldY >> 10, 0);
        if (u != null) {
            u.playAnim(0, true);
        }
        return u;
    }

    public void prepareTargets(GameUnit owner) {
        lastHit = null;
    }

    public void notifyHit() {
        Effects.shake();
    }

    /** The knocked-out hero lies on the ground: the game is lost. */
    public void notifyKnockdown() {
        finish(2);
    }

    /* ---- camera */

    /** Script op 1 without a speed: the camera is at its target at once. */
    public void beginScroll(int mode, boolean instant) {
        updateCamera(instant);
    }

    public void setScrollLocked(boolean b) {
        scrollLocked = b;
    }

    public void setViewY(int v) {
        ScriptCommand.viewY = v;
    }

    /** Script op 42: the view is drawn shifted by (x, y) screen px. */
    public void setOffset(int x, int y) {
        scriptOffsetX = x;
        scriptOffsetY = y;
    }

    public void show() {
        hidden = false;
    }

    public void hide() {
        hidden = true;
    }

    /* ---- tiles */

    /** -1 wall or outside, 1 water, 0 floor. */
    public int tileAt(int tx, int ty) {
        if (wrapEnabled) {
            // The double modulo wraps negative columns too: with 20 columns, -1 becomes 19.
            tx = (tx % mapColumns + mapColumns) % mapColumns;
        }
        // Before load sets tiles, everything reads as wall.
        if (tiles == null || tx < 0 || ty < 0 || tx >= mapColumns || ty >= mapRows) {
            return -1;
        }
        return tiles[ty * mapColumns + tx];
    }

    public int tileAt(int tx, int ty, GameUnit u) {
        return tileAt(tx, ty);
    }

    /** True where the player stands: a mob at (px, py) has reached its target. */
    public boolean isBlocked(int px, int py) {
        // "Reached" means within one tile width across and under half a tile height up or down.
        return Math.abs(px - (player.worldX >> 10)) <= tileWidth && Math.abs(py - (player.worldY >> 10)) < tileHeight / 2;
    }

    public void darkenArea(int x0, int y0, int x1, int y1) {
        darkRect = new int[] { x0, y0, x1, y1 };
    }

    public void grayArea(int x0, int y0, int x1, int y1) {
        grayRect = new int[] { x0, y0, x1, y1 };
    }

    public void resetDarken() {
        darkRect = null;
    }

    public void resetGray() {
        grayRect = null;
    }

    /* ---- score and prompts */

    public void addScore(int pts) {
        score += pts;
    }

    public void resetPrompt() {
        mashActive = false;
    }

    /** Script op 29: the unit is frozen (frozen != 0) or released (frozen == 0). */
    public void applyUnitEffect(int unitId, int frozen) {
        Integer id = new Integer(unitId);
        // Removing first keeps each id in the list at most once.
        frozenIds.removeElement(id);
        if (frozen != 0) {
            frozenIds.addElement(id);
        }
    }

    /* ---- shots, blasts and bits */

    public void fireProjectile(GameUnit owner, int facing, int x, int y, int height, int speed, int kind, int power, boolean flag) {
        GameUnit u = spawn(kind, x, y, 0);
        if (u != null) {
            // Shots fly level at the height they leave the gun (their move skips the landing).
            u.setGravityEnabled(false);
            u.depth = height << 10;
            u.facing = facing;
            u.velX = speed;
            u.hitAction = power;
            u.lastAttacker = owner;
            u.owner = owner;
            if (kind == 901) {
                u.startBobbing();
            }
        }
    }

    public void spawnBlast(int x, int y, int z, int type, int velX) {
        GameUnit u = spawn(type, x, y, z);
        if (u != null) {
            u.velX = velX;
        }
    }

    public void spawnSmoke(int x, int y, int z, int type, int facing) {
        GameUnit u = spawn(type, x, y, z);
        if (u != null) {
            u.facing = facing;
        }
    }

    /** A hit mark: type 970 playing the effect's animation. */
    public void spawnHitSpark(int x, int y, int z, int facing, int effect) {
        GameUnit u = spawn(970, x, y, z);
        if (u != null) {
            u.facing = facing;
            u.playAnim(effect, false);
        }
    }

    public void spawnExplosion(int x, int y) {
        spawn(902, x, y, 0);
        Effects.shake();
    }

    public void spawnTrail(int x, int y, int z, int facing) {
        spawnSmoke(x, y, z, player.typeId == 2 ? 986 : 974, facing);
    }

    /** Fragment kinds 1..10 (item drops, prop pieces) are the unit types in FRAGMENTS. */
    private static final int[] FRAGMENTS = { 141, 138, 142, 130, 131, 132, 133, 134, 173, 174, 175 };

    public void spawnFragment(int x, int y, int z, int vx, int vy, int vz, int kind) {
        // x, y and z arrive in fixed point and are shifted to px here. A kind outside the table
        // falls back to FRAGMENTS[0].
        GameUnit u = spawn(FRAGMENTS[kind < 0 || kind >= FRAGMENTS.length ? 0 : kind], x >> 10, y >> 10, z >> 10);
        if (u != null) {
            u.velX = vx;
            u.velY = vy;
            u.velZ = vz;
        }
    }

    /** The craft smokes as it weakens: a blast at the damage point that keeps its speed. */
    public void spawnDebris(GameUnit boss, int ox, int oy) {
        spawnBlast((boss.worldX >> 10) + ox, (boss.worldY >> 10) + oy, boss.depth >> 10, 972, boss.velX);
    }

    /**
     * Kind 0: a ground strike (139) of owner at (x, y); otherwise a homing missile at that speed,
     * launched at the offset (x, y) from its owner (HomingMissileState hands the anchor of its pose). The
     * missile homes on a mark that follows the hero (1003); the mark goes when the missile does.
     */
    public void spawnEffectAt(GameUnit owner, int kind, int x, int y) {
        GameUnit u = spawn(kind == 0 ? 139 : 951, x, y, 0);
        if (u != null) {
            u.owner = owner;
            // For a missile, velX holds the speed given as kind; for a strike, it holds 0.
            u.velX = kind;
            u.lastAttacker = owner;
            if (kind != 0) {
                // Here x and y are an offset: the owner's fixed-point position is added to the
                // spawned position.
                u.worldX += owner.worldX;
                u.worldY += owner.worldY;
                // A missile that cannot get its mark is removed at once.
                if ((u.target = spawnLooping(1003, player)) == null) {
                    removeUnit(u);
                }
            }
        }
    }

    /** Drones fire shots (140); the mech (950) and the flyer (985) sweep the lane. */
    public void launch(GameUnit owner, int x, int y, int z) {
        // z arrives in fixed point and is handed to spawn in px.
        GameUnit u = spawn(owner.isDrone() ? 140 : owner.isFlyingBoss() ? 985 : 950, x, y, z >> 10);
        if (u != null) {
            u.setGravityEnabled(false);
            u.owner = owner;
            u.lastAttacker = owner;
            u.facing = owner.facing;
            // 8192 is 8 px a tick toward the owner's facing side.
            u.velX = owner.facing == 0 ? -scaleVelocity(8192) : scaleVelocity(8192);
            u.hitAction = 22;
        }
    }

    /** Launchers (981) rising with a sideways spread. */
    public void launch(GameUnit owner, int x, int y, int z, int spread) {
        GameUnit u = spawn(981, x, y, z >> 10);
        if (u != null) {
            u.setGravityEnabled(false);
            u.owner = owner;
            u.velY = spread;
            u.velZ = -scaleVelocity(2048);
            u.playAnim(3, false);
        }
    }

    public void spawnParticle(Object sprite, int x, int y, int z, int type, int vx, int vy, int vz) {
        GameUnit u = obtainUnit();
        if (u != null) {
            u.init((SpriteState) sprite, type, null, x, y, z);
            u.velX = vx;
            u.velY = vy;
            u.velZ = vz;
            u.lastAttacker = player;
            addUnit(u);
        }
    }

    /**
     * The claw (952) drops at (x, y) and keeps its owner's speed while it hangs (its strike adds the
     * owner's speed too); the key to break free lights up.
     */
    public void dropClaw(GameUnit owner, int x, int y) {
        // There is one key prompt, so no claw comes while another hangs.
        for (int i = 0; i < units.size(); i++) {
            if (((GameUnit) units.elementAt(i)).isHangingClaw()) {
                return;
            }
        }
        GameUnit u = spawn(952, x, y, 0);
        if (u != null) {
            u.owner = owner;
            u.velX = owner.velX;
            Effects.showGlow();
        }
    }
}
