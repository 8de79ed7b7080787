public final class StringUtil {

   /**
    * Replaces %0s, %1s and so on in order, then turns any leftover %s into a plain s.
    */
   public static String replaceArgs(String text, String[] args) {
      for(int i = 0; i < args.length; ++i) {
         text = replaceAll(text, new StringBuffer().append("%").append(i).append("s").toString(), args[i]);
      }

      return replaceAll(text, "%s", "s");
   }

   /**
    * A null replacement counts as empty; each search starts after the text just inserted, so a
    * replacement that contains target is kept as it is.
    */
   public static String replaceAll(String text, String target, String replacement) {
      if(replacement == null) {
         replacement = "";
      }

      int index = text.indexOf(target);

      String head;
      String result;
      for(result = text; index != -1; index = result.indexOf(target, head.length() + replacement.length())) {
         head = result.substring(0, index);
         String tail = result.substring(index + target.length());
         result = new StringBuffer().append(head).append(replacement).append(tail).toString();
      }

      return result;
   }

   public static boolean parseBoolean(String value) {
      // Only true in any case or exactly 1 count as true; null is false.
      if(value != null && ("true".equals(value.toLowerCase()) || "1".equals(value))) {
         return true;
      } else {
         return false;
      }
   }
}
