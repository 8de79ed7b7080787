/*
 * A full-screen canvas that forwards its system callbacks. Key presses, releases and soft-key
 * commands go to SoftKeys, while painting, the run loop, resizes and visibility changes go to
 * GameEngine; pointer events are ignored.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

   public GameCanvas() {
      this.setFullScreenMode(true);
   }

   /**
    * Hiding pauses the game and showing starts it, except while GameEngine.ignoreNotify is set,
    * when neither call is made.
    */
   public final void hideNotify() {
      if(!GameEngine.ignoreNotify) {
         GameEngine.pauseGame(true);
      }
   }

   public final void showNotify() {
      if(!GameEngine.ignoreNotify) {
         GameEngine.startGame();
      }
   }

   public final void keyPressed(int keyCode) {
      SoftKeys.onKey(keyCode, true);
   }

   public final void keyReleased(int keyCode) {
      SoftKeys.onKey(keyCode, false);
   }

   public final void run() {
      GameEngine.runGameLoop();
   }

   public final void paint(Graphics graphics) {
      GameEngine.paintFrame(graphics);
   }

   public final void commandAction(Command command, Displayable displayable) {
      SoftKeys.onCommand(command);
   }

   public final void sizeChanged(int width, int height) {
      GameEngine.setScreenSize(width, height);
   }

   public final void pointerDragged(int x, int y) {}

   public final void pointerPressed(int x, int y) {}

   public final void pointerReleased(int x, int y) {}
}
