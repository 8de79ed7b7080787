/**
 * Drives an enemy through three states held in moveStyle: 0 idle, 1 wander and 2 strike. update
 * counts stillTicks and calls choose once the count passes 100, while runState acts on the current
 * state each tick. idle, wander and strike set moveStyle and call clearStillTicks. The inputs that
 * runState produces are ORed into aiKeys as bits.
 */
public final class EnemyAi {

   /**
    * These are cumulative cut-offs for choose: a roll below 10 idles, 10 to 49 wanders and 50 to
    * 99 strikes, while a roll of 100 or more leaves the state as it is.
    */
   private static int[] stateThresholds = new int[]{10, 50, 100};
   /**
    * These are the cut-offs for the strike level: a roll below 30 gives 5, 30 to 79 gives 6 and 80
    * to 99 gives 7.
    */
   private static int[] levelThresholds = new int[]{30, 80, 100};


   public static void update(GameUnit unit) {
      if(++unit.stillTicks > 100) {
         choose(unit);
      }
   }

   /**
    * Idle rechooses after 5 ticks and wander after 10; strike raises flag 16 once while actionPending is
    * set.
    */
   public static void runState(GameUnit unit) {
      switch(unit.moveStyle) {
      case 0:
         if(unit.stillTicks > 5) {
            choose(unit);
            return;
         }

         unit.clearVelocityY();
         break;
      case 1:
         if(unit.stillTicks > 10) {
            choose(unit);
            return;
         }

         if(unit.movingUp) {
            // When staysInLane returns false for the current direction, the unit flips movingUp
            // and presses no key on that tick.
            if(unit.staysInLane(-4096)) {
               unit.aiKeys |= 256;
            } else {
               unit.movingUp = false;
            }
         } else if(unit.staysInLane(4096)) {
            unit.aiKeys |= 128;
         } else {
            unit.movingUp = true;
         }
         break;
      case 2:
         if(unit.actionPending) {
            unit.aiKeys |= 16;
            unit.actionPending = false;
         }
      }

   }

   public static void choose(GameUnit unit) {
      int roll;
      if((roll = RandomUtil.randomPercent()) < stateThresholds[0]) {
         idle(unit);
      } else if(roll < stateThresholds[1]) {
         wander(unit);
      } else if(roll < stateThresholds[2]) {
         strike(unit);
      }

   }

   public static void idle(GameUnit unit) {
      unit.moveStyle = 0;
      unit.clearStillTicks();
   }

   public static void wander(GameUnit unit) {
      unit.moveStyle = 1;
      boolean followPlayer = (RandomUtil.randomPercent() & 1) == 0;
      boolean belowPlayer = unit.worldY - GameUnit.world.player.worldY > 0;
      if(followPlayer) {
         if(belowPlayer) {
            unit.movingUp = true;
         } else {
            unit.movingUp = false;
         }
      } else if((RandomUtil.randomPercent() & 1) == 0) {
         unit.movingUp = true;
      } else {
         unit.movingUp = false;
      }

      unit.clearStillTicks();
   }

   public static void strike(GameUnit unit) {
      if(!unit.canAct()) {
         // A roll is drawn and discarded, so this branch uses as many rolls as the acting branch.
         RandomUtil.randomPercent();
         idle(unit);
      } else {
         unit.moveStyle = 2;
         int roll = RandomUtil.randomPercent();
         if(roll < levelThresholds[0]) {
            unit.level = 5;
         } else if(roll < levelThresholds[1]) {
            unit.level = 6;
         } else if(roll < levelThresholds[2]) {
            unit.level = 7;
         }

         unit.clearStillTicks();
         unit.actionPending = true;
      }
   }
}
