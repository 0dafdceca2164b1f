package app.vocab

import android.content.Context
import android.content.SharedPreferences

/**
 * The user's saved values: SharedPreferences "user_instance_data", each under the key
 * "user_instance_data_<name>". The names follow the old instance.txt (user_id, user_name,
 * user_avatar, score, abc_course, gifts, vocab_course, vocab_course_scene, expression_course).
 */
object Prefs {
    private const val FILE = "user_instance_data"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private fun key(name: String) = FILE + "_" + name

    private fun int(context: Context, name: String, default: Int = 0): Int =
        prefs(context).getInt(key(name), default)

    private fun putInt(context: Context, name: String, value: Int) {
        prefs(context).edit().putInt(key(name), value).apply()
    }

    private fun string(context: Context, name: String, default: String): String =
        prefs(context).getString(key(name), default) ?: default

    private fun putString(context: Context, name: String, value: String) {
        prefs(context).edit().putString(key(name), value).apply()
    }

    // ----- Account -----

    /** The server's id for this user; 0 while the user has no account. */
    fun getUserId(context: Context): Int = int(context, "user_id")
    fun setUserId(context: Context, value: Int) = putInt(context, "user_id", value)

    /** The user's name; "." while none is set. */
    fun getName(context: Context): String = string(context, "user_name", ".")
    fun setName(context: Context, value: String) = putString(context, "user_name", value)

    /** The avatar's name, such as "avatar 5"; "." while none is chosen. */
    fun getAvatar(context: Context): String = string(context, "user_avatar", ".")
    fun setAvatar(context: Context, value: String) = putString(context, "user_avatar", value)

    /** The code of the user's own language (see LanguageDialog), "en" by default. */
    fun getLanguage(context: Context): String = string(context, "language", "en")
    fun setLanguage(context: Context, value: String) = putString(context, "language", value)

    // ----- Score -----

    fun getScore(context: Context): Int = int(context, "score")
    fun setScore(context: Context, value: Int) = putInt(context, "score", value)

    /** Adds points to the score and to the points not yet sent to the leaderboard. */
    fun addScore(context: Context, points: Int) {
        setScore(context, getScore(context) + points)
        setAddScore(context, getAddScore(context) + points)
    }

    /** Points earned since the last leaderboard upload. */
    fun getAddScore(context: Context): Int = int(context, "add_score")
    fun setAddScore(context: Context, value: Int) = putInt(context, "add_score", value)

    fun getGifts(context: Context): Int = int(context, "gifts")
    fun setGifts(context: Context, value: Int) = putInt(context, "gifts", value)
    fun addGifts(context: Context, count: Int) = setGifts(context, getGifts(context) + count)

    /** Whole hours of play, added by accumulateHours. */
    fun getHours(context: Context): Int = int(context, "hours")
    fun setHours(context: Context, value: Int) = putInt(context, "hours", value)

    /** 1 once "remove_ads" is bought; screens show ads while it is 0. */
    fun getAdsRemoved(context: Context): Int = int(context, "ads_removed")
    fun setAdsRemoved(context: Context, value: Int) = putInt(context, "ads_removed", value)

    // ----- Courses: the last lesson completed in each -----

    /** Alphabet course: the last letter level completed, 0-26. */
    fun getCurrentLevel(context: Context): Int = int(context, "abc_course")
    fun setCurrentLevel(context: Context, value: Int) = putInt(context, "abc_course", value)

    /** Preschool (course level 1): the last lesson id completed, 0-80. */
    fun getLevelOneProgress(context: Context): Int = int(context, "preschool")
    fun setLevelOneProgress(context: Context, value: Int) = putInt(context, "preschool", value)

    /** Vocabulary course (course level 2): the last lesson id completed, 0-80. */
    fun getLevelTwoProgress(context: Context): Int = int(context, "vocab_course")
    fun setLevelTwoProgress(context: Context, value: Int) = putInt(context, "vocab_course", value)

    fun setVocabCourseScene(context: Context, value: Int) = putInt(context, "vocab_course_scene", value)

    /** Expression course: the last lesson completed, 0-19. */
    fun getCurrentLesson(context: Context): Int = int(context, "expression_course")
    fun setCurrentLesson(context: Context, value: Int) = putInt(context, "expression_course", value)

    // ----- Within a course lesson -----

    /** The step (game) of the current course lesson that the user has reached. */
    fun getCourseProgress(context: Context): Int = int(context, "course_progress")
    fun setCourseProgress(context: Context, value: Int) = putInt(context, "course_progress", value)

    /** The stars earned in the current course lesson. */
    fun setCourseStars(context: Context, value: Int) = putInt(context, "course_stars", value)

    /** The question a course game resumes at. */
    fun getSavedQuestionIndex(context: Context): Int = int(context, "question_index")
    fun saveQuestionIndex(context: Context, value: Int) = putInt(context, "question_index", value)

    /** Failed attempts at the current lesson of course level 1 and level 2. */
    fun setLevel1Attempts(context: Context, value: Int) = putInt(context, "level1_attempts", value)
    fun setLevel2Attempts(context: Context, value: Int) = putInt(context, "level2_attempts", value)

    /** The country quiz's current question. */
    fun getQuizIndex(context: Context): Int = int(context, "quiz_index")
    fun setQuizIndex(context: Context, value: Int) = putInt(context, "quiz_index", value)
}
