public final class PauseToggle {

   /**
    * Clears queueIndex only on the first pause; repeated calls leave the pause state as it is.
    */
   public static void add(GameUnit sprite) {
      if(!sprite.isBoss) {
         sprite.queueIndex = 0;
         sprite.isBoss = true;
      }
   }

   public static void remove(GameUnit sprite) {
      if(sprite.isBoss) {
         sprite.isBoss = false;
      }
   }
}
