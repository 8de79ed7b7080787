/**
 * Waits until the unit is on the ground, then plays animation 16 for the seven listed types and -1
 * for any other type. Once that animation is done, it calls startSpawn.
 */
public final class LandingState extends Task {

   private int phase = 0;


   public LandingState() {
      super(14, 0);
   }


   public final void start() {
      this.phase = 1;
   }


   public final void stop() {}


   public final Task step() {
      int animId;
      if(this.phase == 1) {
         if(this.host.game.isOnGround()) {
            animId = -1;
            switch(this.host.game.typeId) {
            case 114:
            case 116:
            case 165:
            case 166:
            case 167:
            case 176:
            case 177:
               animId = 16;
               break;
            default:
               break;
            }

            this.host.game.playAnim(animId, false);
            this.phase = 2;
         }
      } else if(this.phase == 2 && this.host.game.isAnimDone()) {
         // The phase stays 2, so startSpawn is called again on every later step.
         this.host.game.startSpawn();
      }

      return null;
   }
}
