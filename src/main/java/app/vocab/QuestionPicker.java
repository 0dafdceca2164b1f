/*
 * Builds one multiple-choice round: a pick method records the target and fills words with other
 * entries from a base list plus the target, in random order. Callers then read getWords and
 * getTarget and mark the round through the solved flag; each pick call replaces the previous list.
 */
package app.vocab;

import java.util.ArrayList;
import java.util.Collections;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.Nullable;

public final class QuestionPicker {
   /**
    * Choices for the current round, null until a pick method runs; getWords hands out this list
    * itself, not a copy.
    */
   @Nullable
   private ArrayList<VocabWord> words;
   @Nullable
   private VocabWord target;
   /**
    * Only pickWordsUnfiltered and setSolved change this flag; pickWords leaves it as it was.
    */
   private boolean solved;

   @Nullable
   public final ArrayList<VocabWord> getWords() {
      return this.words;
   }

   public final boolean isSolved() {
      return this.solved;
   }

   public final void setSolved(boolean solved) {
      this.solved = solved;
   }

   public final VocabWord getTarget() {
      return this.target;
   }

   // Takes up to count - 1 words other than the target, adds the target and shuffles.
   public final void pickWords(int count, @Nullable ArrayList<VocabWord> baseset, @Nullable VocabWord target) {
      this.words = new ArrayList<>();
      this.target = target;
      Intrinsics.checkNotNull(baseset);
      int size = baseset.size();
      int picked = 0;

      for (int i = 0; i < size; i++) {
         String lowerCase = "this as java.lang.String).toLowerCase()";
         String w = baseset.get(i).getWord().toLowerCase();
         Intrinsics.checkNotNullExpressionValue(w, lowerCase);
         Intrinsics.checkNotNull(target);
         String targetWord = target.getWord().toLowerCase();
         Intrinsics.checkNotNullExpressionValue(targetWord, lowerCase);
         // Words equal to the target, ignoring case, are skipped. With count 4, base [cat, dog,
         // Cat, sun, hat] and target cat, the loop keeps dog, sun and hat, stops at three, and the
         // target makes four.
         if (!StringsKt.equals(w, targetWord, true)) {
            ArrayList<VocabWord> list = this.words;
            Intrinsics.checkNotNull(list);
            list.add(baseset.get(i));
            ++picked;
         }

         if (picked >= count - 1) {
            break;
         }
      }

      ArrayList<VocabWord> chosen = this.words;
      Intrinsics.checkNotNull(chosen);
      VocabWord answer = this.target;
      Intrinsics.checkNotNull(answer);
      // The target is added last and the shuffle moves it to a random place; a short base yields
      // fewer than count choices.
      chosen.add(answer);
      chosen = this.words;
      Intrinsics.checkNotNull(chosen);
      Collections.shuffle(chosen);
   }

   // Takes the first count - 1 words as they are, adds the target and shuffles.
   public final void pickWordsUnfiltered(int count, @Nullable ArrayList<VocabWord> baseset, @Nullable VocabWord target) {
      this.words = new ArrayList<>();
      this.target = target;
      Intrinsics.checkNotNull(baseset);
      int size = baseset.size();
      int picked = 0;

      for (int i = 0; i < size; i++) {
         ArrayList<VocabWord> list = this.words;
         Intrinsics.checkNotNull(list);
         // Every base word is taken, the target included, so it can appear twice: count 3, base
         // [cat, dog] and target cat give cat, dog and cat in some order.
         list.add(baseset.get(i));
         ++picked;
         if (picked >= count - 1) {
            break;
         }
      }

      ArrayList<VocabWord> chosen = this.words;
      Intrinsics.checkNotNull(chosen);
      VocabWord answer = this.target;
      Intrinsics.checkNotNull(answer);
      chosen.add(answer);
      chosen = this.words;
      Intrinsics.checkNotNull(chosen);
      Collections.shuffle(chosen);
      this.solved = false;
   }
}
