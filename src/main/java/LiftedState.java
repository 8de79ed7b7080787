/**
 * Plays the stun animation raw. Once the player's state is none of 23, 24, 33 or 35, a living unit
 * is switched to state 11.
 */
public final class LiftedState extends Task {

   public LiftedState() {
      super(5, 3);
   }

   public final void start() {
      int anim = GameUnit.stunAnim(this.host.game);
      this.host.game.playAnimRaw(anim, false);
   }

   public final void stop() {}

   public final Task step() {
      switch(GameUnit.world.player.getStateId()) {
      case 23:
      case 24:
      case 33:
      case 35:
         break;
      default:
         if(!this.host.game.dead) {
            this.host.game.changeState(11);
         }
      }

      return null;
   }
}
