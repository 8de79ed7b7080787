/*
 * Holds the MIDlet's shared runtime state in static fields and drives the game loop. createCanvas
 * and loadSettings read screen size and JAD properties. loadSaveData and saveData move settings
 * through record 0, and the demo play count through record 2. startGame starts a new thread on the
 * canvas, and runGameLoop keeps running only while the thread in it matches gameThread. Each loop
 * pass measures elapsed time, ticks GameFlow and repaints. paintFrame then draws GameFlow and the
 * soft-key labels, either straight to the screen or through a back buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    /**
     * Index 0 holds the upsell switch and index 2 the demo switch, both read in loadSettings.
     */
    public static final boolean[] flags = new boolean[3];

    public static GameCanvas canvas;

    public static GluMIDletwatchMen midlet;

    /**
     * Milliseconds between ticks above which runGameLoop calls pauseGame(false); zero or less
     * turns the check off.
     */
    private static int idleThreshold = 0;

    public static Thread[] threads = new Thread[4];

    /**
     * Set by runGameLoop before each repaint and cleared by paintFrame, so paint calls the loop
     * did not ask for draw nothing.
     */
    private static boolean needsRepaint = true;
    /**
     * Starts true, so the loop only ticks after startGame.
     */
    private static boolean paused = true;
    /**
     * Set by pauseGame and cleared at the start of every loop pass; while set, paintFrame blanks
     * the screen instead of showing the frame.
     */
    private static boolean idle = false;

    public static Display display;

    public static int screenHeight;
    public static int screenWidth;

    public static int halfHeight;
    public static int halfWidth;

    private static boolean useDoubleBuffer;
    private static Image backBuffer = null;

    public static String platformUrl = null;

    private static long lastTickTime;
    /**
     * The last accepted elapsed time, reused in place of any gap over one second.
     */
    private static long tickDelta;
    private static long totalTime;
    /**
     * While nonzero, the loop sleeps a fixed 100 ms per pass instead of adapting to frame time.
     */
    public static int busyCount = 0;

    /**
     * The thread allowed to run the loop; clearing or replacing it makes the running loop exit at
     * its next check.
     */
    private static Thread gameThread;
    private static Thread runningThread;

    public static String demoUrl;
    private static String demoText;
    private static String upgradePrompt;
    public static String demoInfoText;
    private static String playExpPrompt;
    private static String timeExpPrompt;

    public static int demoPlayLimit;
    public static int playsLeft;

    public static int demoTimeLimit;
    public static int timeLimitMillis;

    public static int demoGameLimit;
    public static int gamesLeft;

    public static String upsellUrl;
    public static String version;
    public static String wapType;
    public static boolean cheatsEnabled;
    public static boolean configLoaded;
    public static boolean ignoreNotify = true;

    /**
     * Added to the canvas height in setScreenSize; for example, -20 on a 320-pixel canvas gives a
     * height of 300.
     */
    private static int canvasVariance;

    public static boolean needsClear = true;

    public static GameCanvas createCanvas() {
        canvas = new GameCanvas();
        display = Display.getDisplay(midlet);
        // canvasVariance must be set before setScreenSize runs, because that method adds it to the
        // height.
        canvasVariance = Integer.parseInt(midlet.getJadProperty("Glu-Canvas-Variance", "0"));
        setScreenSize(canvas.getWidth(), canvas.getHeight());
        return canvas;
    }

    public static void loadSettings(boolean writeConfig) {
        version = midlet.getJadProperty("MIDlet-Version", "0.0.0");
        SoftKeys.leftSoftKey = Integer.parseInt(midlet.getJadProperty("Glu-Left-Key-Code", String.valueOf(-6)));
        SoftKeys.rightSoftKey = Integer.parseInt(midlet.getJadProperty("Glu-Right-Key-Code", String.valueOf(-7)));
        SoftKeys.backKey = Integer.parseInt(midlet.getJadProperty("Glu-Back-Key-Code", String.valueOf(-8)));
        SoftKeys.setup(StringUtil.parseBoolean(midlet.getJadProperty("Glu-Softkey-Reverse", null)));
        // The demo flag must be set before loadDemoSettings, which reads nothing unless it is
        // true.
        flags[2] = StringUtil.parseBoolean(midlet.getJadProperty("Glu-Demo-Enabled", null));
        loadDemoSettings();
        ignoreNotify = StringUtil.parseBoolean(midlet.getJadProperty("Glu-Ignore-Notify", null));
        wapType = midlet.getJadProperty("Glu-Wap-Type", "0");
        flags[0] = StringUtil.parseBoolean(midlet.getJadProperty("Glu-Upsell-Enabled", null));
        if (flags[0]) {
            upsellUrl = ArchiveLoader.getString(570360309);
            upsellUrl = midlet.getJadProperty("Glu-Upsell-URL", null);
        }
        StringUtil.parseBoolean(midlet.getJadProperty("Glu-No-Vibration", null));
        midlet.getJadProperty("Glu-God-Mode-Limit", "off");
        configLoaded = true;
        useDoubleBuffer = StringUtil.parseBoolean(midlet.getJadProperty("Glu-Use-Double-Buffer", null));
        cheatsEnabled = StringUtil.parseBoolean(midlet.getJadProperty("Glu-Cheats-Enable", null));
        ArchiveLoader.testLocalisation = StringUtil.parseBoolean(midlet.getJadProperty("Glu-Test-Localisation", null));
        idleThreshold = Integer.parseInt(midlet.getJadProperty("Glu-Idle-Threshold", "0"));
        ArchiveLoader.selectLanguage(midlet.getJadProperty("Glu-Locale", null));
    }

    /**
     * The demo's limits and texts, read in the current language: at boot in the first one, and again
     * in the language chosen (by Glu-Locale or the language menu) once loading starts (GameFlow,
     * state 5).
     */
    public static void loadDemoSettings() {
        if (flags[2]) {
            demoUrl = ArchiveLoader.getString(570360161);
            demoUrl = midlet.getJadProperty("Glu-Demo-URL", demoUrl);
            demoText = ArchiveLoader.getString(570360120);
            demoText = midlet.getJadProperty("Glu-Demo-Text", demoText);
            GameFlow.menuTexts[3] = ArchiveLoader.getString(570360270);
            GameFlow.menuTexts[3] = midlet.getJadProperty("Glu-Demo-Menu", GameFlow.menuTexts[3]);
            demoPlayLimit = Integer.parseInt(midlet.getJadProperty("Glu-Demo-Play-Limit", "0"));
            demoTimeLimit = Integer.parseInt(midlet.getJadProperty("Glu-Demo-Time-Limit", "0"));
            demoGameLimit = Integer.parseInt(midlet.getJadProperty("Glu-Demo-Game-Limit", "0"));
            String demoInfoTemplate = ArchiveLoader.getString(570360303);
            demoInfoTemplate = midlet.getJadProperty("Glu-Demo-Info-Text", demoInfoTemplate);
            // The template needs four '~' separators. For "A~B~C~D~E" the tildes sit at 1, 3, 5
            // and 7, giving the head "A", the game, time and play parts "B", "C" and "D", and the
            // tail "E".
            int token0End = demoInfoTemplate.indexOf('~');
            int token1Start = token0End + 1;
            int token1End = demoInfoTemplate.indexOf('~', token1Start);
            int token2Start = token1End + 1;
            int token2End = demoInfoTemplate.indexOf('~', token2Start);
            int token3Start = token2End + 1;
            int lastTilde = demoInfoTemplate.lastIndexOf('~');
            demoInfoText = demoInfoTemplate.substring(0, token1Start - 1);
            // Only the parts whose limit is nonzero are kept; with only a time limit, the example
            // above yields "ACE".
            if (demoGameLimit != 0) {
                demoInfoText = demoInfoText + demoInfoTemplate.substring(token1Start, token1End);
            }
            if (demoTimeLimit != 0) {
                demoInfoText = demoInfoText + demoInfoTemplate.substring(token2Start, token2End);
            }
            if (demoPlayLimit != 0) {
                demoInfoText = demoInfoText + demoInfoTemplate.substring(token3Start, lastTilde);
            }
            demoInfoText = demoInfoText + demoInfoTemplate.substring(lastTilde + 1);
            playExpPrompt = ArchiveLoader.getString(570360300);
            playExpPrompt = midlet.getJadProperty("Glu-Demo-Play-Exp", playExpPrompt);
            timeExpPrompt = ArchiveLoader.getString(570360313);
            timeExpPrompt = midlet.getJadProperty("Glu-Demo-Time-Exp-Prompt", timeExpPrompt);
            upgradePrompt = ArchiveLoader.getString(570360203);
            upgradePrompt = midlet.getJadProperty("Glu-Demo-Upgrade-Prompt", upgradePrompt);
        }
    }

    public static void loadSaveData() {
        boolean needsDefaultSettings = true;
        // The reads must follow the write order in saveData: the vibration flag, then SaveData
        // slots 0 and 1. A read failure deletes the record and falls back to defaults.
        if (RecordStorage.exists(0)) {
            try {
                byte[] globalData = RecordStorage.read(0, 1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(globalData));
                SoundManager.vibrationEnabled = dis.readBoolean();
                SaveData.load(dis, 0);
                SaveData.load(dis, 1);
                needsDefaultSettings = false;
            } catch (IOException e) {
                RecordStorage.delete(0);
            }
        }
        if (needsDefaultSettings) {
            SoundManager.vibrationEnabled = false;
            SaveData.reset();
        }
        if (flags[2]) {
            if (demoPlayLimit > 0) {
                if (RecordStorage.exists(2)) {
                    // Reads the first byte of the record, which is signed, so the stored count
                    // ranges from -128 to 127.
                    playsLeft = RecordStorage.read(2, 1)[0];
                } else {
                    playsLeft = demoPlayLimit;
                }
            }
            // The JAD value is in seconds; for example, 300 becomes 300000 ms.
            timeLimitMillis = demoTimeLimit * 1000;
            gamesLeft = demoGameLimit;
        }
    }

    public static void saveData() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeBoolean(SoundManager.vibrationEnabled);
            if (!flags[2]) {
                SaveData.save(dos, 0);
                SaveData.save(dos, 1);
            }
            // Pads the record to a fixed 512 bytes; for example, 100 bytes written leave 412
            // zeros. Nothing is added once the data already reaches 512 bytes.
            int totalBytes = 512;
            for (int i = totalBytes - bos.size(); i-- > 0; ) {
                bos.write(0);
            }
            bos.close();
            RecordStorage.write(0, 1, bos.toByteArray());
        } catch (IOException e) {
            return;
        }
    }

    public static void setScreenSize(int width, int height) {
        height += canvasVariance;
        // The buffer is only recreated when it is missing or too small, so shrinking the screen
        // keeps the larger image.
        if (useDoubleBuffer && (backBuffer == null || height > screenHeight || width > screenWidth)) {
            // Drops the old image's reference before the new one is allocated.
            backBuffer = null;
            backBuffer = Image.createImage(width, height);
        }
        screenWidth = width;
        // Halves by unsigned shift; for example, 240 gives 120.
        halfWidth = width >>> 1;
        screenHeight = height;
        halfHeight = height >>> 1;
        ClipStack.screenWidth = width;
        ClipStack.screenHeight = height;
    }

    public static void runGameLoop() {
        Thread myThread = Thread.currentThread();
        // A second thread entering the loop waits in 50 ms steps while it is still gameThread. A
        // thread that gameThread no longer names returns at once.
        synchronized (canvas) {
            if (runningThread != null) {
                while (runningThread != null) {
                    if (gameThread != myThread) {
                        return;
                    }
                    MathUtil.sleep(50L);
                }
            }
            runningThread = myThread;
        }
        do {
            idle = false;
            long elapsedTime = 0;
            long currentTime;
            // Busy-wait until at least 10 ms have passed since the last tick
            while ((elapsedTime = (currentTime = System.currentTimeMillis()) - lastTickTime) < 10) ;
            lastTickTime = currentTime;
            // pauseGame(false) only marks the engine idle and runs the pause side effects; the
            // loop keeps going.
            if (idleThreshold > 0 && elapsedTime > idleThreshold) {
                pauseGame(false);
            }
            // A gap over one second, such as after a pause, is replaced by the previous delta so
            // the game does not jump. startGame primes that delta with 1000.
            if (elapsedTime > 1000) {
                elapsedTime = tickDelta;
            }
            tickDelta = elapsedTime;
            if (paused) {
                MathUtil.sleep(50L);
            } else {
                synchronized (midlet) {
                    // Keys pressed since the last pass become the held set and are cleared. This
                    // happens under the midlet lock, which paintFrame also takes, so a tick and a
                    // paint never overlap.
                    SoftKeys.heldKeys = SoftKeys.pressedKeys;
                    SoftKeys.pressedKeys = 0;
                    GameFlow.tick((int) elapsedTime);
                }
                // Clearing gameThread makes this pass the last. The midlet is then destroyed,
                // after first opening platformUrl if it is set; a failed request is ignored.
                if (GameFlow.screenState == 43) {
                    gameThread = null;
                    if (platformUrl != null) {
                        try {
                            midlet.platformRequest(platformUrl);
                        } catch (Exception e) {
                        }
                        midlet.notifyDestroyed();
                    } else {
                        midlet.notifyDestroyed();
                    }
                }
            }
            if (!paused) {
                needsRepaint = true;
                canvas.repaint();
                canvas.serviceRepaints();
            }
            long sleepMs = 100L;
            // Aims for about 80 ms per pass with at least 20 ms of sleep: 30 ms elapsed sleeps 50
            // ms, and 70 ms elapsed sleeps 20 ms.
            if (busyCount == 0) {
                sleepMs = 80L - elapsedTime;
                if (sleepMs < 20L) {
                    sleepMs = 20L;
                }
            }
            totalTime += elapsedTime;
            if (sleepMs > 0L) {
                MathUtil.sleep(sleepMs);
            }
            if (gameThread != runningThread) {
                runningThread = null;
                return;
            }
        } while (true);
    }

    /**
     * Any exception while painting clears gameThread, which stops the loop at its next check.
     */
    public static void paintFrame(Graphics g) {
        if (!needsRepaint) {
            return;
        }
        try {
            Graphics target = g;
            if (useDoubleBuffer && backBuffer != null) {
                target = backBuffer.getGraphics();
            }
            if (needsClear) {
                ClipStack.resetClip(target);
                ClipStack.fillScreen(target, 0);
                needsClear = false;
            }
            synchronized (midlet) {
                GameFlow.paint(target);
                SoftKeys.paintLabels(target);
            }
            // While idle, the real screen is blanked and the back buffer is not copied to it.
            if (idle) {
                ClipStack.resetClip(g);
                ClipStack.fillScreen(g, 0);
            } else if (useDoubleBuffer && backBuffer != null) {
                g.drawImage(backBuffer, 0, 0, 0);
            }
            needsRepaint = false;
        } catch (Exception e) {
            gameThread = null;
        }
    }

    /**
     * With stopLoop true, the loop ends and paused is set. With false, paused stays unchanged, so
     * a later call repeats the side effects. idle is set either way.
     */
    protected static void pauseGame(boolean stopLoop) {
        if (!paused) {
            if (stopLoop) {
                gameThread = null;
                paused = true;
                ArchiveLoader.loadingLocked = true;
            }
            Session.interrupted = true;
            SoftKeys.clearActive(-1);
            needsClear = true;
            MessageDialog.visible = true;
            SoundManager.stop();
        }
        idle = true;
    }

    protected static void startGame() {
        MessageDialog.visible = true;
        // A thread is only started when paused, which avoids a second loop. Resetting lastTickTime
        // keeps the first elapsed time small.
        if (paused) {
            paused = false;
            ArchiveLoader.loadingLocked = false;
            lastTickTime = System.currentTimeMillis();
            tickDelta = 1000;
            gameThread = new Thread(canvas);
            gameThread.start();
        }
    }
}
