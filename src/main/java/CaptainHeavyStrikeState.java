/**
 * Runs the captain's heavy strike, kind 64, in four phases. Anim 12 plays first, then a world
 * sequence is held for 30 counted ticks with a pulse at 15. Next, anim 13 plays, and its end
 * closes the sequence and deals the blow. Finally anim 14 plays, then task 1. stop also ends the
 * sequence, covering an exit before phase 3.
 */
public final class CaptainHeavyStrikeState extends Task {

   private int phase;
   private int counter;


   public CaptainHeavyStrikeState() {
      super(64, 3);
   }

   public final void start() {
      this.host.game.playAnim(12, false);
      this.phase = 1;
      this.counter = 0;
   }

   public final void stop() {
      GameUnit.world.endSequence();
   }

   public final Task step() {
      GameUnit player;
      switch(this.phase) {
      case 1:
         if(this.host.game.isAnimDone()) {
            this.phase = 2;
            GameUnit.world.beginSequence();
         }
         break;
      case 2:
         if(this.counter < 30) {
            ++this.counter;
            if(this.counter == 15) {
               GameUnit.world.pulseSequence();
            }
         } else {
            this.host.game.playAnim(13, false);
            this.phase = 3;
         }
         break;
      case 3:
         if(this.host.game.isAnimDone()) {
            GameUnit.world.endSequence();
            player = GameUnit.world.player;
            // The blow lands only if the player accepts action 23: the player is turned to face
            // the captain, knocked back by 8 and dealt 200 damage.
            if(player.tryAction(23) != 0) {
               player.lastAttacker = this.host.game;
               player.face(this.host.game);
               GameUnit.knockBack(player, 8);
               this.host.game.spawnHitEffect(player, false, true);
               GameUnit.world.player.takeHit(this.host.game, 200);
            }

            this.host.game.playAnim(14, false);
            this.phase = 4;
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
