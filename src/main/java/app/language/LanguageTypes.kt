package app.language

/** A language the user can pick: its code (as stored by Prefs.setLanguage) and its label. */
class LanguageObj(val code: String, val name: String)

/** A capital-city question: the country, four shuffled answers and the right one. */
class CountryQuiz(val question: String, val answers: ArrayList<String>, val correctAnswer: String)

/** A compound word and the four pictured parts offered for it (two of them right). */
class CompoundWord(
    val word: String,
    val parts: ArrayList<CompoundPart>,
    val explanation: String,
    val pronunciation: String,
    val image: String = word.lowercase(),
    val sound: String = word.lowercase()
)

/** A part of a compound word: its text, its picture and the file's third field. */
class CompoundPart(val text: String, val image: String, val extra: String)

/** A letter of the alphabet with how it sounds and a tip. */
class CharacterItem(val character: String, val pronunciation: String, val tip: String)
