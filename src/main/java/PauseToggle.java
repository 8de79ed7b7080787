public final class PauseToggle {

   /**
    * Clears queueIndex only on the first pause; repeated calls leave the pause state as it is.
    */
   public static void pause(GameUnit sprite) {
      if(!sprite.isBoss) {
         sprite.queueIndex = 0;
         sprite.isBoss = true;
      }
   }

   public static void resume(GameUnit sprite) {
      if(sprite.isBoss) {
         sprite.isBoss = false;
      }
   }
}
