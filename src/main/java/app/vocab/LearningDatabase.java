/*
 * Wraps the app's SQLite file with query helpers over four tables. learningprogress rows of word,
 * topic and game record learned words. Data2 rows pair a TopicKind code in Col1 with a string in
 * Col2 for bookmarks and other user entries. Stickers and StickersV2 keep a count per sticker.
 * onCreate and onUpgrade run no SQL; the two sticker tables come from their create methods, which
 * must run before the matching increment and load calls. Each method opens its own connection,
 * closes it on success, and most catch every exception and return a default: false, -1, or an
 * empty or partial collection.
 */
package app.vocab;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtebex.italianforkid.funnyui.StickersForm.NamedSticker;
import com.ixtebex.italianforkid.funnyui.StickersForm.NumberedSticker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LearningDatabase extends SQLiteOpenHelper {
   /**
    * Single instance of the nested Companion; its constructor is private, so this field is the
    * only way to reach getDatabaseName.
    */
   public static final LearningDatabase.Companion companion = new LearningDatabase.Companion();
   private static final int DATABASE_VERSION = 1;
   private static final String DATABASE_NAME = "data.db";
   /**
    * Name of the learned-words table, spliced into the SQL text of every progress query; each row
    * holds one word, topic and game.
    */
   @NotNull
   private static final String PROGRESS_TABLE = "learningprogress";

   /**
    * The database file's name, "data.db", under the app's files directory. A static field, since
    * SQLiteOpenHelper's own getDatabaseName() answers the name a helper was opened with.
    */
   @NotNull
   public static final String databaseName = DATABASE_NAME;

   // The passed version is ignored; the helper always opens DATABASE_VERSION.
   public LearningDatabase(@NotNull Context context, @NotNull String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
      super(context, name, factory, DATABASE_VERSION);
   }

   @Override
   public void onCreate(@NotNull SQLiteDatabase db) {
      Intrinsics.checkNotNullParameter(db, "db");
   }

   @Override
   public void onUpgrade(@NotNull SQLiteDatabase db, int oldVersion, int newVersion) {
      Intrinsics.checkNotNullParameter(db, "db");
   }

   /**
    * Counts learned-word rows stored for one game and topic pair, both bound as parameters.
    * Returns -1 when opening or querying throws, so callers can tell an error from a topic with no
    * words (0).
    */
   public final int countWords(@NotNull String game, @NotNull String topic) {
      Intrinsics.checkNotNullParameter(game, "game");
      Intrinsics.checkNotNullParameter(topic, "topic");

      int count;
      try {
         SQLiteDatabase db = this.getReadableDatabase();
         Cursor rawqry = db.rawQuery("SELECT COUNT(word) FROM " + PROGRESS_TABLE + " WHERE game = ? AND topic = ?", new String[]{game, topic});
         int found;
         // COUNT without GROUP BY always yields one row, so the else branch is only a fallback.
         if (rawqry.moveToFirst()) {
            found = rawqry.getInt(0);
         } else {
            found = 0;
         }

         rawqry.close();
         db.close();
         count = found;
      } catch (Exception e) {
         count = -1;
      }

      return count;
   }

   /**
    * True when at least one Data2 row has the bookmark code in Col1 and this string in Col2; false
    * both when none exists and when the query throws.
    */
   public final boolean isBookmarked(@NotNull String topicStr) {
      Intrinsics.checkNotNullParameter(topicStr, "topicStr");
      boolean result = false;

      try {
         SQLiteDatabase db = this.getReadableDatabase();
         // The kind code is spliced in as a number while the topic string is bound, so any
         // characters in topicStr are passed as data.
         Cursor rawqry = db.rawQuery("SELECT COUNT(*) FROM Data2 WHERE Col1 = " + TopicKind.BOOKMARK_TOPIC.getCode() + " AND Col2 = ?", new String[]{topicStr});
         int cnt;
         if (rawqry.moveToFirst()) {
            cnt = rawqry.getInt(0);
         } else {
            cnt = 0;
         }

         rawqry.close();
         db.close();
         if (cnt > 0) {
            result = true;
         } else {
            result = false;
         }
      } catch (Exception e) {
      }

      return result;
   }

   // Adds the topic to the bookmarks, or removes it when isBookmarked is false.
   public final boolean setBookmark(@NotNull String topicStr, boolean isBookmarked) {
      Intrinsics.checkNotNullParameter(topicStr, "topicStr");

      try {
         SQLiteDatabase db = this.getWritableDatabase();
         TopicKind kind = TopicKind.BOOKMARK_TOPIC;
         String insertQry = "INSERT INTO Data2 (Col1, Col2) VALUES (" + kind.getCode() + ", ?)";
         // The insert does not look for an existing row, so bookmarking twice stores two rows;
         // isBookmarked still reports true, and one delete removes both because it matches every
         // row with that code and string.
         db.execSQL(!isBookmarked ? "DELETE FROM Data2 WHERE Col1 = " + kind.getCode() + " AND Col2 = ?" : insertQry, new Object[]{topicStr});
         db.close();
         // True means the statement ran, not that a row was actually added or removed.
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   // Maps each topic of the category to its total entries and stored progress.
   @NotNull
   public final HashMap<String, Progress> loadTopicCounts(@NotNull Context context, int categoryId) {
      Intrinsics.checkNotNullParameter(context, "context");
      HashMap<String, Progress> retVal = new HashMap<>();
      SQLiteDatabase db = this.getReadableDatabase();

      try {
         int startIndx = 0;
         String subqry = "(";
         Topic[] topics = Topic.values();
         int count = topics.length;

         int index;
         // The scan takes the first topic with this id; the code below assumes the category's
         // topics sit next to each other in Topic.values() order from there.
         for(index = 0; index < count; ++index) {
            Topic topic = topics[index];
            if (topic.getId() == categoryId) {
               startIndx = index;
               break;
            }
         }

         // The topic at this index closes the union subquery.
         int endIndx = startIndx + VocabUtilsKt.countKindsOf(categoryId) - 1;
         topics = Topic.values();
         count = topics.length;

         // Builds a derived table of the category's topic names in lower case. For three topics at
         // indices 4, 5 and 6 named A, B and C, the text grows from "(" to "(SELECT 'a' AS topic
         // UNION SELECT 'b' UNION SELECT 'c') t2". If no topic has this id, nothing is appended,
         // the query fails on the lone "(" and an empty map is returned.
         for(index = 0; index < count; ++index) {
            StringBuilder builder;
            Topic topic = topics[index];
            if (topic.getId() == categoryId) {
               if (index == startIndx) {
                  builder = new StringBuilder();
                  builder = builder.append(subqry).append("SELECT '");
                  String topicName = topic.name().toLowerCase();
                  Intrinsics.checkNotNullExpressionValue(topicName, "this as java.lang.String).toLowerCase()");
                  // A category of one topic closes the subquery here too.
                  subqry = builder.append(topicName).append(index == endIndx ? "' AS topic) t2" : "' AS topic UNION ").toString();
               } else if (index == endIndx) {
                  builder = new StringBuilder();
                  builder = builder.append(subqry).append("SELECT '");
                  String topicName = topic.name().toLowerCase();
                  Intrinsics.checkNotNullExpressionValue(topicName, "this as java.lang.String).toLowerCase()");
                  subqry = builder.append(topicName).append("') t2").toString();
               } else {
                  builder = new StringBuilder();
                  builder = builder.append(subqry).append("SELECT '");
                  String topicName = topic.name().toLowerCase();
                  Intrinsics.checkNotNullExpressionValue(topicName, "this as java.lang.String).toLowerCase()");
                  subqry = builder.append(topicName).append("' UNION ").toString();
               }
            }
         }

         // Each listed topic gets one row holding its number of learned-word rows across all
         // games, 0 when it has none, because the count is a correlated subquery rather than a
         // join.
         Cursor cursor = db.rawQuery("SELECT t2.topic, (SELECT COUNT(*) FROM " + PROGRESS_TABLE + " t1 WHERE t1.topic = t2.topic) AS progress FROM " + subqry, null);

         while(cursor.moveToNext()) {
            String key = cursor.getString(0);
            Intrinsics.checkNotNullExpressionValue(key, "cursor.getString(0)");
            int entries = VocabUtilsKt.countTopicEntries(context, cursor.getString(0));
            int type = VocabUtilsKt.getTopicType(cursor.getString(0));
            // The total is entries times type, e.g. 20 entries and a type of 3 give 60, and the
            // stored row count is kept beside it as progress.
            int total = entries * type;
            int progress = cursor.getInt(1);
            retVal.put(key, new Progress(total, progress));
         }
         cursor.close();
      } catch (Exception e) {
         // Errors are printed, and whatever was put into the map before them is returned.
         System.out.print(e.getMessage());
      }

      // Closed outside the try, so the connection is released even when building or running the
      // query throws.
      db.close();
      return retVal;
   }

   // Maps each game id of the fixed list to the number of words learned in the topic.
   @NotNull
   public final HashMap<String, Integer> loadTopicProgress(@NotNull String topic) {
      Intrinsics.checkNotNullParameter(topic, "topic");
      HashMap<String, Integer> retVal = new HashMap<>();
      SQLiteDatabase db = this.getReadableDatabase();

      try {
         StringBuilder builder = new StringBuilder();
         // Lists twelve fixed game ids as a one-column derived table; only the first SELECT names
         // the column, and UNION carries that name to the rest.
         String subqry = builder.append("(").append("SELECT '15' AS game UNION ").toString();
         builder = new StringBuilder();
         subqry = builder.append(subqry).append("SELECT '13' UNION ").toString();
         builder = new StringBuilder();
         subqry = builder.append(subqry).append("SELECT '14' UNION ").toString();
         builder = new StringBuilder();
         subqry = builder.append(subqry).append("SELECT '5' UNION ").toString();
         builder = new StringBuilder();
         subqry = builder.append(subqry).append("SELECT '6' UNION ").toString();
         builder = new StringBuilder();
         subqry = builder.append(subqry).append("SELECT '7' UNION ").toString();
         builder = new StringBuilder();
         subqry = builder.append(subqry).append("SELECT '9' UNION ").toString();
         builder = new StringBuilder();
         subqry = builder.append(subqry).append("SELECT '16' UNION ").toString();
         builder = new StringBuilder();
         subqry = builder.append(subqry).append("SELECT '17' UNION ").toString();
         builder = new StringBuilder();
         subqry = builder.append(subqry).append("SELECT '19' UNION ").toString();
         builder = new StringBuilder();
         subqry = builder.append(subqry).append("SELECT '20' UNION ").toString();
         builder = new StringBuilder();
         subqry = builder.append(subqry).append("SELECT '10')").toString();
         // Because the ids come from the derived table, every one of the twelve gets a key, with
         // progress 0 when the topic has no rows for that game; keys are the id strings such as
         // "15".
         Cursor cursor = db.rawQuery("SELECT game, (SELECT count(*) FROM " + PROGRESS_TABLE + " t2 WHERE t2.game = t1.game AND t2.topic = ?) AS progress FROM " + subqry + " t1", new String[]{topic});

         while(cursor.moveToNext()) {
            String key = cursor.getString(0);
            Intrinsics.checkNotNullExpressionValue(key, "cursor.getString(0)");
            int progress = cursor.getInt(1);
            retVal.put(key, progress);
         }
         cursor.close();
      } catch (Exception e) {
      }

      db.close();
      return retVal;
   }

   /**
    * Returns every Col2 string stored under the given kind, duplicates included. There is no try
    * block, so a failing open or query throws to the caller.
    */
   @NotNull
   public final ArrayList<String> loadUserTopics(@NotNull TopicKind userVarType) {
      Intrinsics.checkNotNullParameter(userVarType, "userVarType");
      ArrayList<String> retVal = new ArrayList<>();
      String qry = "SELECT Col2 FROM Data2 WHERE Col1 = " + userVarType.getCode();
      SQLiteDatabase db = this.getReadableDatabase();
      Cursor rawquery = db.rawQuery(qry, null);

      while(rawquery.moveToNext()) {
         retVal.add(rawquery.getString(0));
      }

      rawquery.close();
      db.close();
      return retVal;
   }

   /**
    * Turns each bookmarked string into a TopicItem through Topic.valueOf, so stored strings must
    * be exact Topic constant names, then sorts by name ignoring case. A string matching no
    * constant throws; the error is printed and the items read so far come back unsorted.
    */
   @NotNull
   public final ArrayList<TopicItem> loadBookmarkTopics() {
      ArrayList<TopicItem> retVal = new ArrayList<>();

      try {
         SQLiteDatabase db = this.getReadableDatabase();
         Cursor rawquery = db.rawQuery("SELECT Col2 FROM Data2 WHERE Col1 = " + TopicKind.BOOKMARK_TOPIC.getCode(), null);

         while(rawquery.moveToNext()) {
            Topic topic = Topic.valueOf(rawquery.getString(0));
            Intrinsics.checkNotNullExpressionValue(topic, "valueOf(rawquery.getString(0))");
            TopicItem tpi = new TopicItem(topic);
            retVal.add(tpi);
         }

         rawquery.close();
         db.close();
         // sortedWith returns a new list, which is copied into an ArrayList to match the declared
         // return type.
         List<TopicItem> sorted = CollectionsKt.sortedWith(retVal, new TopicComparator<>());
         retVal = new ArrayList<>(sorted);
      } catch (Exception e) {
         System.out.print(e.getMessage());
      }

      return retVal;
   }

   // Records the word as learned; returns false when it was already stored or on error.
   public final boolean addWord(@NotNull VocabWord wordObj, @NotNull String topicString, @NotNull String game) {
      Intrinsics.checkNotNullParameter(wordObj, "wordObj");
      Intrinsics.checkNotNullParameter(topicString, "topicString");
      Intrinsics.checkNotNullParameter(game, "game");
      boolean result = false;

      try {
         // The word is stored trimmed and lower-cased, so "Cat " and "cat" are one entry; the
         // topic is trimmed only for the "-" test and otherwise stored as passed, as is game.
         String word = StringsKt.trim(wordObj.getWord()).toString().toLowerCase();
         Intrinsics.checkNotNullExpressionValue(word, "this as java.lang.String).toLowerCase()");
         String topic = topicString;
         String trimmedTopic = StringsKt.trim(topic).toString();
         // "-" means no topic was chosen, so the word's own topic is used.
         if (StringsKt.equals(trimmedTopic, "-", true)) {
            topic = StringsKt.trim(wordObj.getTopic()).toString().toLowerCase();
            Intrinsics.checkNotNullExpressionValue(topic, "this as java.lang.String).toLowerCase()");
         }

         SQLiteDatabase db = this.getWritableDatabase();
         // The count check on the same connection keeps one row per word, topic and game: calls
         // with "Dog" and " dog" for the same topic and game insert only once.
         Cursor cursor = db.rawQuery("SELECT COUNT(word) FROM " + PROGRESS_TABLE + " WHERE word = ? AND topic = ? AND game = ?", new String[]{word, topic, game});
         boolean inserted = false;
         int count;
         if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
         } else {
            count = 0;
         }

         if (count <= 0) {
            inserted = true;
         }

         cursor.close();
         if (inserted) {
            db.execSQL("INSERT INTO " + PROGRESS_TABLE + " (word, topic, game) VALUES (?, ?, ?)", new Object[]{word, topic, game});
         }

         db.close();
         result = inserted;
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * Creates the id-keyed sticker table if absent; incrementSticker and loadStickerCounts need it,
    * and without it their queries fail, so they return silently or empty.
    */
   public final void createStickersTable() {
      SQLiteDatabase db = this.getWritableDatabase();
      db.execSQL("CREATE TABLE IF NOT EXISTS `Stickers` ( `sticker_id` INTEGER, `count` INTEGER)");
      db.close();
   }

   /**
    * Creates the name-keyed sticker table if absent; the name-based increment and load methods
    * need it to exist.
    */
   public final void createStickersV2Table() {
      SQLiteDatabase db = this.getWritableDatabase();
      db.execSQL("CREATE TABLE IF NOT EXISTS `StickersV2` ( `sticker_name` VARCHAR, `count` INTEGER)");
      db.close();
   }

   /**
    * Adds one to the count for this id, inserting a row with count 1 the first time. The id is an
    * int, concatenated straight into the SQL. Failures, including a missing table, are swallowed.
    */
   public final void incrementSticker(int stickerId) {
      try {
          SQLiteDatabase db = this.getWritableDatabase();
          String qry = "SELECT COUNT(sticker_id) FROM Stickers WHERE sticker_id = " + stickerId;
          Cursor cnt = db.rawQuery(qry, null);
          // COUNT returns exactly one row, so qry is always replaced by the UPDATE or INSERT
          // before it runs.
          if (cnt.moveToNext()) {
              if (cnt.getInt(0) > 0) {
                  qry = "UPDATE Stickers SET count = count + 1 WHERE sticker_id = " + stickerId;
              } else {
                  StringBuilder builder = new StringBuilder();
                  builder = builder.append("INSERT INTO Stickers (sticker_id, count) VALUES (").append(stickerId).append(", 1)");
                  qry = builder.toString();
              }
          }
          cnt.close();

          db.execSQL(qry);
          db.close();
      } catch (Exception e) {
      }

   }

   /**
    * Reads every id and count from Stickers; an empty list comes back when the table is empty or
    * the read fails.
    */
   @NotNull
   public final ArrayList<NumberedSticker> loadStickerCounts() {
      ArrayList<NumberedSticker> stickers = new ArrayList<>();

      try {
         SQLiteDatabase db = this.getReadableDatabase();
         Cursor cursor = db.rawQuery("SELECT sticker_id, count FROM Stickers", null);

         while(cursor.moveToNext()) {
            stickers.add(new NumberedSticker(cursor.getInt(0), cursor.getInt(1)));
         }

         cursor.close();
         db.close();
      } catch (Exception e) {
      }

      return stickers;
   }

   /**
    * Same count-then-update-or-insert step as incrementSticker, keyed by name in StickersV2. Both
    * write statements have exactly one placeholder, matching the one-element argument array.
    */
   public final void incrementStickerName(@NotNull String stickerName) {
      Intrinsics.checkNotNullParameter(stickerName, "stickerName");

      try {
         SQLiteDatabase db = this.getWritableDatabase();
         String qry = "SELECT COUNT(sticker_name) FROM StickersV2 WHERE sticker_name = ?";
         Cursor cnt = db.rawQuery(qry, new String[]{stickerName});
         if (cnt.moveToNext()) {
            if (cnt.getInt(0) > 0) {
               qry = "UPDATE StickersV2 SET count = count + 1 WHERE sticker_name = ?";
            } else {
               StringBuilder builder = new StringBuilder();
               builder = builder.append("INSERT INTO StickersV2 (sticker_name, count) VALUES (").append("?").append(", 1)");
               qry = builder.toString();
            }
         }
         cnt.close();

         db.execSQL(qry, new Object[]{stickerName});
         db.close();
      } catch (Exception e) {
      }

   }

   /**
    * Returns every named sticker with its count; failures give an empty list.
    */
   @NotNull
   public final ArrayList<NamedSticker> loadStickerNames() {
      ArrayList<NamedSticker> stickers = new ArrayList<>();

      try {
         SQLiteDatabase db = this.getReadableDatabase();
         Cursor cursor = db.rawQuery("SELECT sticker_name, count FROM StickersV2", null);

         while(cursor.moveToNext()) {
            String name = cursor.getString(0);
            Intrinsics.checkNotNullExpressionValue(name, "cursor.getString(0)");
            int count = cursor.getInt(1);
            stickers.add(new NamedSticker(name, count));
         }

         cursor.close();
         db.close();
      } catch (Exception e) {
      }

      return stickers;
   }

    /**
     * In LIKE, "_" matches any one character, so 's3_%' selects names of at least three characters
     * starting with "s3", such as "s3_star" and also "s3xstar", but not "s3". SQLite's LIKE
     * ignores ASCII case, so "S3_star" matches too.
     */
    @NotNull
    public final ArrayList<NamedSticker> loadS3StickerNames() {
        ArrayList<NamedSticker> stickers = new ArrayList<>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT sticker_name, count FROM StickersV2 WHERE sticker_name LIKE 's3_%'", null);

            while(cursor.moveToNext()) {
                String name = cursor.getString(0);
                Intrinsics.checkNotNullExpressionValue(name, "cursor.getString(0)");
                int count = cursor.getInt(1);
                stickers.add(new NamedSticker(name, count));
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
        }

        return stickers;
    }

   // Stores the value once for the given kind, replacing an equal existing entry.
   public final void addUserEntry(@NotNull TopicKind userVarType, @NotNull String value) {
      Intrinsics.checkNotNullParameter(userVarType, "userVarType");
      Intrinsics.checkNotNullParameter(value, "value");

      try {
         SQLiteDatabase db = this.getWritableDatabase();
         StringBuilder builder = new StringBuilder();
         // Deleting before inserting keeps at most one row per kind and value, so repeating the
         // call still leaves one row. Errors are swallowed; if the insert fails after the delete,
         // no row remains.
         String qry = builder.append("DELETE FROM Data2 WHERE Col1 = ").append(userVarType.getCode()).append(" AND Col2 = ?").toString();
         db.execSQL(qry, new Object[]{value});
         builder = new StringBuilder();
         qry = builder.append("INSERT INTO Data2 (Col1, Col2) VALUES (").append(userVarType.getCode()).append(", ?)").toString();
         db.execSQL(qry, new Object[]{value});
         db.close();
      } catch (Exception e) {
      }

   }

   /**
    * Deletes every row with this kind and string; with no try block, errors reach the caller.
    */
   public final void removeUserEntry(@NotNull TopicKind userVarType, @NotNull String col2) {
      Intrinsics.checkNotNullParameter(userVarType, "userVarType");
      Intrinsics.checkNotNullParameter(col2, "col2");
      String qry = "DELETE FROM Data2 WHERE Col1=" + userVarType.getCode() + " AND Col2 = ?";
      SQLiteDatabase db = this.getWritableDatabase();
      db.execSQL(qry, new Object[]{col2});
      db.close();
   }

   /**
    * Lists the stored words for one topic and game. A topic of "-" in any case returns an empty
    * list without opening the database; errors also give an empty list.
    */
   @NotNull
   public final ArrayList<String> loadWords(@NotNull String topic, @NotNull String game) {
      Intrinsics.checkNotNullParameter(topic, "topic");
      Intrinsics.checkNotNullParameter(game, "game");
      ArrayList<String> retVal = new ArrayList<>();

      try {
         if (StringsKt.equals(topic, "-", true)) {
            return retVal;
         }

         SQLiteDatabase db = this.getReadableDatabase();
         Cursor rawquery = db.rawQuery("SELECT word FROM " + PROGRESS_TABLE + " WHERE topic = ? AND game = ?", new String[]{topic, game});

         while(rawquery.moveToNext()) {
            retVal.add(rawquery.getString(0));
         }

         rawquery.close();
         db.close();
      } catch (Exception e) {
      }

      return retVal;
   }

    /**
     * Static accessor for the database file name; it returns the same constant as the databaseName
     * field.
     */
    public static final class Companion {
        @NotNull
      public final String getDatabaseName() {
         return DATABASE_NAME;
      }

       private Companion() {
        }
    }
}
