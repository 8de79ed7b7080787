/**
 * Runs a fixed sequence: animation 34, then 35 with drawing turned off, then a screen-wide marker
 * sweep, then 36 and 37, and returns to task 1. The phase is a static field, so all instances
 * share it.
 */
public final class FirstPlayerSpecialState extends Task {

   public static int phase;


   public FirstPlayerSpecialState() {
      super(22, 1);
   }

   /**
    * Holds the scene and turns the cinematic mode on; stop turns it off (which frees the scroll)
    * and re-enables drawing.
    */
   public final void start() {
      this.host.game.playAnim(34, false);
      phase = 0;
      World.resetCombo();
      GameUnit.world.holdScene();
      GameUnit.world.setCinematic(true);
      this.host.game.stopMotion();
   }

   public final void stop() {
      this.host.game.setDrawEnabled(true);
      GameUnit.world.setCinematic(false);
   }

   public final Task step() {
      switch(phase) {
      case 0:
         if(this.host.game.isAnimDone()) {
            this.host.game.playAnim(35, false);
            phase = 1;
            this.host.game.setDrawEnabled(false);
         }
         break;
      case 1:
         if(this.host.game.isAnimDone()) {
            phase = 2;
            Effects.startMarkers(this.host.game.worldX >> 10, this.host.game.worldY >> 10, GameEngine.screenWidth, 6, 1);
         }
         break;
      case 2:
         // Phase 2 waits for the marker sweep to end, not for an animation.
         if(!Effects.markersActive) {
            this.host.game.playAnim(36, false);
            phase = 3;
         }
         break;
      case 3:
         if(this.host.game.isAnimDone()) {
            this.host.game.playAnim(37, false);
            phase = 4;
         }
         break;
      case 4:
         if(this.host.game.isAnimDone()) {
            return this.host.find(1);
         }
      }

      return null;
   }
}
