import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the canvas once, shows it and starts the game loop; boot goes on inside the
 * loop (GameFlow states 2 and 3). Hiding the app pauses the loop.
 */
public class GluMIDletwatchMen extends MIDlet {

    protected void startApp() {
        GameEngine.midlet = this;
        // The canvas is made once. A resume after pauseApp reuses it.
        if (GameEngine.canvas == null) {
            GameEngine.createCanvas();
        }
        // startGame runs on every startApp, both the first and each resume.
        GameEngine.display.setCurrent(GameEngine.canvas);
        GameEngine.startGame();
    }

    protected void pauseApp() {
        GameEngine.pauseGame(true);
    }

    protected void destroyApp(boolean unconditional) {
        // Destroying does the same as pauseApp: it only pauses the loop.
        GameEngine.pauseGame(true);
    }

    // The JAD or manifest property, trimmed, or def when it is absent.
    public String getJadProperty(String key, String def) {
        String value = getAppProperty(key);
        if (value == null) {
            return def;
        }
        return value.trim();
    }
}
