public final class AiRegistry {

   /**
    * Registers a unit with the AI and restarts its warm-up count; a unit already registered keeps
    * its count.
    */
   public static void add(GameUnit unit) {
      if(!unit.aiRegistered) {
         unit.warmupTicks = 0;
         unit.aiRegistered = true;
      }
   }

   /**
    * Unregistering leaves warmupTicks as it is; a later add resets it to 0.
    */
   public static void remove(GameUnit unit) {
      if(unit.aiRegistered) {
         unit.aiRegistered = false;
      }
   }
}
