package app.vocab

// Other names the screens use for a word: one class, VocabWord.
typealias TopicQuestion = VocabWord
typealias EKObject = VocabWord

/** A topic's progress bar: total steps (entries x games) and the steps done (learned rows). */
class Progress(val total: Int, val progress: Int)

/**
 * One question of the matrix game: four picture cells and three picture choices; kind 3 or 4 says
 * which cell is hidden (the answer), 0 none.
 */
class QuizItem(
    val pic1: String,
    val pic2: String,
    val pic3: String,
    val pic4: String,
    val choice1: String,
    val choice2: String,
    val choice3: String,
    val kind: Int
)

/** One phrase of the expression course. */
class ExpressionItem(
    val italian: String,
    val pronunciation: String,
    val english: String,
    val audioResId: Int,
    val category: String
)
