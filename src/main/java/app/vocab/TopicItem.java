/*
 * Wraps one Topic for list display, copying its label and display name when built and exposing the
 * constant name that the bookmark sort compares.
 */
package app.vocab;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TopicItem {
   @NotNull
   private final Topic topic;
   @NotNull
   private String title;
   @Nullable
   private String label;

   public TopicItem(@NotNull Topic topic) {
      Intrinsics.checkNotNullParameter(topic, "topic");
      this.topic = topic;
      this.label = this.topic.getLabel();
      this.title = this.topic.getDisplayName();
   }

   @NotNull
   public final String getTitle() {
      return this.title;
   }

   @Nullable
   public final String getLabel() {
      return this.label;
   }

   /**
    * The enum constant name, the same string Topic.valueOf accepts when bookmarks are loaded.
    */
   @NotNull
   public final String getName() {
      String name = this.topic.name();
      Intrinsics.checkNotNullExpressionValue(name, "topic.name");
      return name;
   }

   @NotNull
   public final Topic getTopic() {
      return this.topic;
   }
}
