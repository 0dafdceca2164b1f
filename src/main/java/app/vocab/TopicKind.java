/*
 * Kinds of user entries, each with the number stored in Data2's Col1.
 */
package app.vocab;

public enum TopicKind {
   BOOKMARK_TOPIC(0),
   SPEAKING_TOPICS(23);

   private int code;

   private TopicKind(int c) {
      this.code = c;
   }

   public final int getCode() {
      return this.code;
   }
}
