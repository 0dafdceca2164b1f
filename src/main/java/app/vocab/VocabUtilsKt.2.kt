package app.vocab

import android.content.Context
import java.util.Locale

// Picks the item list for a topic name; "-" combines most topics into one list.
// Every list except Numbers and Alphabet is sorted by item name.
fun wordsForTopic(pThis: Context, topicStr: String): ArrayList<TopicQuestion>? {
    val selectedWords: ArrayList<TopicQuestion>?

    selectedWords = when {
        // Matching is case-insensitive, so "colors" and "COLORS" both pick this branch. The
        // caller's string is passed on to the helper in whatever case it arrived, while the "-"
        // branch passes fixed names.
        topicStr.equals("Colors".lowercase(Locale.getDefault()), ignoreCase = true) -> itemsForTopic(pThis, topicStr)

        topicStr.equals("Numbers".lowercase(Locale.getDefault()), ignoreCase = true) ->
            numberWords(pThis, topicStr)

        topicStr.equals("Alphabet".lowercase(Locale.getDefault()), ignoreCase = true) ->
            getTopicItems(pThis, topicStr)

        topicStr.equals("Animals".lowercase(Locale.getDefault()), ignoreCase = true) ->
            animalWords(pThis, topicStr)

        topicStr.equals("Fruits".lowercase(Locale.getDefault()), ignoreCase = true) ->
            fruitWords(pThis, topicStr)

        topicStr.equals("Shapes".lowercase(Locale.getDefault()), ignoreCase = true) ->
            loadTopicList(pThis, topicStr)

        topicStr.equals("Food".lowercase(Locale.getDefault()), ignoreCase = true) ->
            foodWords(pThis, topicStr)

        topicStr.equals("Drinks".lowercase(Locale.getDefault()), ignoreCase = true) ->
            drinkWords(pThis, topicStr)

        topicStr.equals("BodyParts".lowercase(Locale.getDefault()), ignoreCase = true) ->
            bodyPartWords(pThis, topicStr)

        topicStr.equals("Transport".lowercase(Locale.getDefault()), ignoreCase = true) ->
            transportWords(pThis, topicStr)

        topicStr.equals("ClothesAndAccessories".lowercase(Locale.getDefault()), ignoreCase = true) ->
            loadTopicWordsFallback(pThis, topicStr)

        topicStr.equals("Sport".lowercase(Locale.getDefault()), ignoreCase = true) ->
            queryTopicItems(pThis, topicStr)

        topicStr.equals("Appliances".lowercase(Locale.getDefault()), ignoreCase = true) ->
            applianceWords(pThis, topicStr)

        topicStr.equals("Vegetables".lowercase(Locale.getDefault()), ignoreCase = true) ->
            vegetableWords(pThis, topicStr)

        topicStr.equals("Nature".lowercase(Locale.getDefault()), ignoreCase = true) ->
            natureWords(pThis, topicStr)

        topicStr.equals("Verbs".lowercase(Locale.getDefault()), ignoreCase = true) ->
            verbWords(pThis, topicStr)

        topicStr.equals("Flowers".lowercase(Locale.getDefault()), ignoreCase = true) ->
            flowerWords(pThis, topicStr)

        topicStr.equals("Occupations".lowercase(Locale.getDefault()), ignoreCase = true) ->
            occupationWords(pThis, topicStr)

        topicStr.equals("Emotions".lowercase(Locale.getDefault()), ignoreCase = true) ->
            emotionWords(pThis, topicStr)

        topicStr.equals("School".lowercase(Locale.getDefault()), ignoreCase = true) ->
            schoolWords(pThis, topicStr)

        topicStr.equals("Places".lowercase(Locale.getDefault()), ignoreCase = true) ->
            placeWords(pThis, topicStr)

        topicStr.equals("Kitchen".lowercase(Locale.getDefault()), ignoreCase = true) ->
            readTopicWords(pThis, topicStr)

        topicStr.equals("Insects".lowercase(Locale.getDefault()), ignoreCase = true) ->
            fetchTopicWords(pThis, topicStr)

        topicStr.equals("Weather".lowercase(Locale.getDefault()), ignoreCase = true) ->
            weatherWords(pThis, topicStr)

        topicStr.equals("Flags".lowercase(Locale.getDefault()), ignoreCase = true) ->
            fetchTopicItems(pThis, topicStr)

        topicStr.equals("Bathroom".lowercase(Locale.getDefault()), ignoreCase = true) ->
            bathroomWords(pThis, topicStr)

        topicStr.equals("LivingRoom".lowercase(Locale.getDefault()), ignoreCase = true) ->
            livingRoomWords(pThis, topicStr)

        topicStr.equals("Technology".lowercase(Locale.getDefault()), ignoreCase = true) ->
            technologyWords(pThis, topicStr)

        topicStr.equals("Health".lowercase(Locale.getDefault()), ignoreCase = true) ->
            getTopicWords(pThis, topicStr)

        topicStr.equals("Medicine".lowercase(Locale.getDefault()), ignoreCase = true) ->
            medicineWords(pThis, topicStr)

        topicStr.equals("Christmas".lowercase(Locale.getDefault()), ignoreCase = true) ->
            loadTopicWordsAltCopy(pThis, topicStr)

        topicStr.equals("DaysOfWeek".lowercase(Locale.getDefault()), ignoreCase = true) ->
            daysOfWeekWords(pThis, topicStr)

        topicStr.equals("Months".lowercase(Locale.getDefault()), ignoreCase = true) ->
            monthWords(pThis, topicStr)

        topicStr.equals("Easter".lowercase(Locale.getDefault()), ignoreCase = true) ->
            loadEasterWords(pThis, topicStr)

        topicStr.equals("Halloween".lowercase(Locale.getDefault()), ignoreCase = true) ->
            halloweenWords(pThis, topicStr)

        topicStr.equals("Graduation".lowercase(Locale.getDefault()), ignoreCase = true) ->
            graduationWords(pThis, topicStr)

        topicStr.equals("Family".lowercase(Locale.getDefault()), ignoreCase = true) ->
            familyWords(pThis, topicStr)

        topicStr.equals("MusicalInstruments".lowercase(Locale.getDefault()), ignoreCase = true) ->
            musicalInstrumentWords(pThis, topicStr)

        topicStr.equals("HealthyBreakfast".lowercase(Locale.getDefault()), ignoreCase = true) ->
            healthyBreakfastWords(pThis, topicStr)

        topicStr.equals("SummerTime".lowercase(Locale.getDefault()), ignoreCase = true) ->
            openTopicItems(pThis, topicStr)

        topicStr.equals("PartsOfHorse".lowercase(Locale.getDefault()), ignoreCase = true) ->
            horsePartWords(pThis, topicStr)

        topicStr.equals("Landmarks".lowercase(Locale.getDefault()), ignoreCase = true) ->
            queryTopicWords(pThis, topicStr)

        topicStr.equals("DailyRoutines".lowercase(Locale.getDefault()), ignoreCase = true) ->
            dailyRoutineWords(pThis, topicStr)

        topicStr.equals("AncientEgypt".lowercase(Locale.getDefault()), ignoreCase = true) ->
            ancientEgyptWords(pThis, topicStr)

        topicStr.equals("AncientGreece".lowercase(Locale.getDefault()), ignoreCase = true) ->
            ancientGreeceWords(pThis, topicStr)

        topicStr.equals("SolarSystem".lowercase(Locale.getDefault()), ignoreCase = true) ->
            readTopicItems(pThis, topicStr)

        topicStr.equals("FairyTales".lowercase(Locale.getDefault()), ignoreCase = true) ->
            fairyTaleWords(pThis, topicStr)

        topicStr.equals("PrepositionsOfPlace".lowercase(Locale.getDefault()), ignoreCase = true) ->
            prepositionWords(pThis, topicStr)

        topicStr.equals("ChildrenBedroom".lowercase(Locale.getDefault()), ignoreCase = true) ->
            loadTopicWords(pThis, topicStr)

        topicStr.equals("CleaningSupplies".lowercase(Locale.getDefault()), ignoreCase = true) ->
            loadTopicWordsAlt(pThis, topicStr)

        topicStr.equals("Containers".lowercase(Locale.getDefault()), ignoreCase = true) ->
            listTopicItems(pThis, topicStr)

        topicStr.equals("SpecialEvents".lowercase(Locale.getDefault()), ignoreCase = true) ->
            buildTopicItems(pThis, topicStr)

        topicStr.equals("Stationery".lowercase(Locale.getDefault()), ignoreCase = true) ->
            collectTopicItems(pThis, topicStr)

        topicStr.equals("Tools".lowercase(Locale.getDefault()), ignoreCase = true) ->
            toolWords(pThis, topicStr)

        topicStr.equals("Landform".lowercase(Locale.getDefault()), ignoreCase = true) ->
            listTopicWords(pThis, topicStr)

        topicStr.equals("Camping".lowercase(Locale.getDefault()), ignoreCase = true) ->
            campingWords(pThis, topicStr)

        topicStr.equals("Winter".lowercase(Locale.getDefault()), ignoreCase = true) ->
            loadTopicWordsCopy(pThis, topicStr)

        topicStr.equals("Plants".lowercase(Locale.getDefault()), ignoreCase = true) ->
            plantWords(pThis, topicStr)

        topicStr.equals("SeaAnimals".lowercase(Locale.getDefault()), ignoreCase = true) ->
            loadTopicItems(pThis, topicStr)

        topicStr.equals("Toys".lowercase(Locale.getDefault()), ignoreCase = true) ->
            toyWords(pThis, topicStr)

        topicStr.equals("Shops".lowercase(Locale.getDefault()), ignoreCase = true) ->
            shopWords(pThis, topicStr)

        topicStr.equals("AmusementPark".lowercase(Locale.getDefault()), ignoreCase = true) ->
            getTopicEntries(pThis, topicStr)

        // This combines every topic above except Alphabet, HealthyBreakfast, SummerTime,
        // PartsOfHorse, PrepositionsOfPlace, Shops and AmusementPark. A new topic must be added
        // here as well as above if it belongs in the combined list. Items that appear in several
        // topics are kept once per topic, not merged.
        topicStr.equals("-", ignoreCase = true) -> {
            // The Numbers list is the accumulator: every other topic is appended to this same list
            // in place. The order of the addAll calls only settles ties, because the whole
            // combined list is sorted by name afterwards.
            val combinedWords = numberWords(pThis, "Numbers")

            combinedWords.addAll(loadTopicList(pThis, "Shapes"))
            combinedWords.addAll(itemsForTopic(pThis, "Colors"))
            combinedWords.addAll(bodyPartWords(pThis, "BodyParts"))
            combinedWords.addAll(animalWords(pThis, "Animals"))
            combinedWords.addAll(fetchTopicWords(pThis, "Insects"))
            combinedWords.addAll(emotionWords(pThis, "Emotions"))
            combinedWords.addAll(fruitWords(pThis, "Fruits"))
            combinedWords.addAll(foodWords(pThis, "Food"))
            combinedWords.addAll(drinkWords(pThis, "Drinks"))
            combinedWords.addAll(vegetableWords(pThis, "Vegetables"))
            combinedWords.addAll(natureWords(pThis, "Nature"))
            combinedWords.addAll(flowerWords(pThis, "Flowers"))
            combinedWords.addAll(transportWords(pThis, "Transport"))
            combinedWords.addAll(loadTopicWordsFallback(pThis, "ClothesAndAccessories"))
            combinedWords.addAll(queryTopicItems(pThis, "Sport"))
            combinedWords.addAll(applianceWords(pThis, "Appliances"))
            combinedWords.addAll(bathroomWords(pThis, "Bathroom"))
            combinedWords.addAll(livingRoomWords(pThis, "LivingRoom"))
            combinedWords.addAll(verbWords(pThis, "Verbs"))
            combinedWords.addAll(occupationWords(pThis, "Occupations"))
            combinedWords.addAll(schoolWords(pThis, "School"))
            combinedWords.addAll(graduationWords(pThis, "Graduation"))
            combinedWords.addAll(placeWords(pThis, "Places"))
            combinedWords.addAll(readTopicWords(pThis, "Kitchen"))
            combinedWords.addAll(weatherWords(pThis, "Weather"))
            combinedWords.addAll(fetchTopicItems(pThis, "Flags"))
            combinedWords.addAll(technologyWords(pThis, "Technology"))
            combinedWords.addAll(getTopicWords(pThis, "Health"))
            combinedWords.addAll(medicineWords(pThis, "Medicine"))
            combinedWords.addAll(loadTopicWordsAltCopy(pThis, "Christmas"))
            combinedWords.addAll(daysOfWeekWords(pThis, "DaysOfWeek"))
            combinedWords.addAll(monthWords(pThis, "Months"))
            combinedWords.addAll(loadEasterWords(pThis, "Easter"))
            combinedWords.addAll(halloweenWords(pThis, "Halloween"))
            combinedWords.addAll(familyWords(pThis, "Family"))
            combinedWords.addAll(queryTopicWords(pThis, "Landmarks"))
            combinedWords.addAll(musicalInstrumentWords(pThis, "MusicalInstruments"))
            combinedWords.addAll(dailyRoutineWords(pThis, "DailyRoutines"))
            combinedWords.addAll(ancientEgyptWords(pThis, "AncientEgypt"))
            combinedWords.addAll(ancientGreeceWords(pThis, "AncientGreece"))
            combinedWords.addAll(readTopicItems(pThis, "SolarSystem"))
            combinedWords.addAll(fairyTaleWords(pThis, "FairyTales"))
            combinedWords.addAll(loadTopicWords(pThis, "ChildrenBedroom"))
            combinedWords.addAll(loadTopicWordsAlt(pThis, "CleaningSupplies"))
            combinedWords.addAll(listTopicItems(pThis, "Containers"))
            combinedWords.addAll(buildTopicItems(pThis, "SpecialEvents"))
            combinedWords.addAll(collectTopicItems(pThis, "Stationery"))
            combinedWords.addAll(toolWords(pThis, "Tools"))
            combinedWords.addAll(listTopicWords(pThis, "Landform"))
            combinedWords.addAll(campingWords(pThis, "Camping"))
            combinedWords.addAll(loadTopicWordsCopy(pThis, "Winter"))
            combinedWords.addAll(plantWords(pThis, "Plants"))
            combinedWords.addAll(loadTopicItems(pThis, "SeaAnimals"))
            combinedWords.addAll(toyWords(pThis, "Toys"))

            combinedWords
        }

        else -> null
    }

    // This test is on the topic string, not on the contents. So "-" is sorted even though it
    // contains the Numbers items, and those items lose the order they have when Numbers is shown
    // alone.
    if (!topicStr.equals("Numbers".lowercase(Locale.getDefault()), ignoreCase = true) &&
        !topicStr.equals("Alphabet".lowercase(Locale.getDefault()), ignoreCase = true)
    ) {
        // sortedBy is stable, so items whose lowercased names are equal keep their order from the
        // helper or from the append order above. For example, "Orange" from Colors comes before
        // "orange" from Fruits. The sorted result is copied into a new ArrayList, so the helper's
        // list itself is not reordered.
        return ArrayList(selectedWords!!.sortedBy { it.name.lowercase(Locale.getDefault()) })
    }

    // Numbers and Alphabet come back exactly as their helpers built them, in their own order and
    // without copying.
    return selectedWords
}
