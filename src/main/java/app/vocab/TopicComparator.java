/*
 * Gives LearningDatabase.loadBookmarkTopics its sort order through sortedWith.
 */
package app.vocab;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

// Orders topic items by name, ignoring case.
public final class TopicComparator<T> implements Comparator {
   @Override
   public final int compare(Object t, Object t1) {
      String a = ((TopicItem)t).getName().toLowerCase();
      Intrinsics.checkNotNullExpressionValue(a, "this as java.lang.String).toLowerCase()");
      String b = ((TopicItem)t1).getName().toLowerCase();
      Intrinsics.checkNotNullExpressionValue(b, "this as java.lang.String).toLowerCase()");
      // Compares Topic constant names, not display titles; any argument that is not a TopicItem
      // makes the cast throw ClassCastException.
      return ComparisonsKt.compareValues(a, b);
   }

}
