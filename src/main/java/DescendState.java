public final class DescendState extends Task {

   public DescendState() {
      super(13, 0);
   }


   public final void start() {}


   public final void stop() {}


   /**
    * Raises depth by 2048 per step until it reaches zero, then clamps it to zero and starts
    * spawning.
    */
   public final Task step() {
      // From -5000 the depth goes to -2952, then -904, then 1144, which the check below clamps to
      // 0.
      if(this.host.game.depth < 0) {
         GameUnit unit = this.host.game;
         unit.depth += 2048;
      }

      // Runs in the same step as the raise, so the step that crosses zero also spawns.
      if(this.host.game.depth >= 0) {
         this.host.game.depth = 0;
         this.host.game.startSpawn();
      }

      return null;
   }
}
