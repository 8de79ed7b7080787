/**
 * A task that calls playAnim(0, true) on start. On each step it lets BallBossAi rechoose after 28
 * still ticks in state 1, or raises flag 16 for a pending action in states 2 and 3.
 */
public final class ResetAction extends Task {

   public ResetAction() {
      super(1, 2);
   }

   public final void start() {
      this.host.game.playAnim(0, true);
   }

   public final void stop() {}

   public final Task step() {
      GameUnit unit;
      switch((unit = this.host.game).moveStyle) {
      case 1:
         if(unit.stillTicks > 28) {
            BallBossAi.choose(unit);
         }
         break;
      case 2:
      case 3:
         if(unit.actionPending) {
            unit.aiKeys |= 16;
            unit.actionPending = false;
         }
      }

      // aiKeys is read and cleared in one step, so each flag causes one transition: task 57 in
      // state 2 and task 58 otherwise.
      int flags = this.host.game.aiKeys;
      this.host.game.aiKeys = 0;
      if(GameUnit.hasFlag(flags, 16)) {
         if(this.host.game.moveStyle == 2) {
            return this.host.find(57);
         }
         if(this.host.game.moveStyle == 3) {
            return this.host.find(58);
         }
         return this.host.find(58);
      }

      return null;
   }
}
