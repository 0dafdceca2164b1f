package app.vocab;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * One vocabulary item, read from a line "word|english|image|audio" of a word file (see
 * loadWordsFromAssets). Kotlin code also names this class TopicQuestion and EKObject (typealiases
 * in VocabTypes.kt).
 *
 * <ul>
 *   <li>word: the Italian headword, e.g. "il cane";</li>
 *   <li>english: the English gloss, e.g. "dog";</li>
 *   <li>imageName: the picture, assets/images/vocab/&lt;imageName&gt;.png;</li>
 *   <li>audioName: the recording, assets/audio/&lt;audioName in lower case&gt;.mp3 (under the
 *   audio folder when one is set). When that file is not among the assets the word has no
 *   recording: isAudioMissing() is true and playItem speaks the word with TextToSpeech.</li>
 * </ul>
 * The other languages come from the optional fifth field (pl=..&amp;es=..).
 */
public class VocabWord {
    /** The names of the files under assets/audio (and its folders), listed once per AssetManager. */
    private static final Map<AssetManager, Set<String>> AUDIO_FILES = new WeakHashMap<>();

    private final AssetManager assets;
    private final String word;
    private final String imageName;
    private final String audio;
    private final Map<String, String> translations;
    private String topic = "";
    private String folder = "";
    private String audioFolder = "";
    private boolean favorite;
    private boolean matched;
    private boolean selected;

    public VocabWord(Context context, String word, String english, String imageName, String audioName) {
        this.assets = context.getAssets();
        this.word = word;
        this.imageName = imageName;
        this.audio = audioName;
        this.translations = new HashMap<>();
        translations.put("en", english);
    }

    private VocabWord(VocabWord other) {
        this.assets = other.assets;
        this.word = other.word;
        this.imageName = other.imageName;
        this.audio = other.audio;
        this.translations = new HashMap<>(other.translations);
        this.topic = other.topic;
        this.folder = other.folder;
        this.audioFolder = other.audioFolder;
        this.favorite = other.favorite;
    }

    /** A copy with the same texts whose matched and selected flags start cleared. */
    public VocabWord duplicate() {
        return new VocabWord(this);
    }

    public String getWord() {
        return word;
    }

    /** The info text the listening games show after a correct answer: the English gloss. */
    public String getDescription() {
        return tr("en");
    }

    public String getImageName() {
        return imageName;
    }

    /** The recording's name without ".mp3", prefixed with the audio folder when one is set. */
    public String getAudioName() {
        return audioFolder.isEmpty() ? audio : audioFolder + "/" + audio;
    }

    public boolean isAudioMissing() {
        if (audio.isEmpty()) {
            return true;
        }
        String path = "audio/" + getAudioName().toLowerCase(Locale.getDefault()) + ".mp3";
        return !audioFiles(assets, path.substring(0, path.lastIndexOf('/'))).contains(path);
    }

    private static Set<String> audioFiles(AssetManager assets, String dir) {
        synchronized (AUDIO_FILES) {
            Set<String> files = AUDIO_FILES.get(assets);
            if (files == null) {
                files = new HashSet<>();
                AUDIO_FILES.put(assets, files);
            }
            if (!files.contains(dir + "/")) {
                files.add(dir + "/");
                try {
                    String[] names = assets.list(dir);
                    if (names != null) {
                        for (String name : names) {
                            files.add(dir + "/" + name);
                        }
                    }
                } catch (IOException e) {
                    // An unreadable folder lists nothing, so its words count as having no audio.
                }
            }
            return files;
        }
    }

    /** A word needs its headword and its picture; lines without them are dropped by the loader. */
    public boolean isInvalid() {
        return word.isEmpty() || imageName.isEmpty();
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getAudioFolder() {
        return audioFolder;
    }

    public void setAudioFolder(String audioFolder) {
        this.audioFolder = audioFolder;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isMatched() {
        return matched;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return word;
    }

    // ----- Translations. A language missing from the word file reads as "". -----

    private String tr(String code) {
        String value = translations.get(code);
        return value == null ? "" : value;
    }

    /** The Italian text is the headword unless the file gives an it= value. */
    public String getItalian() {
        String value = translations.get("it");
        return value == null ? word : value;
    }

    public String getEnglish() { return tr("en"); }

    /** The line under the word on SpeakForm. Word lines give no phonetic text, so it is the English gloss. */
    public String getPhonetic() { return tr("en"); }

    public String getPolish() { return tr("pl"); }
    public String getSpanish() { return tr("es"); }
    public String getFrench() { return tr("fr"); }
    public String getVietnamese() { return tr("vi"); }
    public String getArabic() { return tr("ar"); }
    public String getIndonesian() { return tr("id"); }
    public String getRussian() { return tr("ru"); }
    public String getGerman() { return tr("de"); }
    public String getPortuguese() { return tr("pt"); }
    public String getJapanese() { return tr("ja"); }
    public String getKorean() { return tr("ko"); }
    public String getTurkish() { return tr("tr"); }
    public String getMalay() { return tr("ms"); }
    public String getThai() { return tr("th"); }
    public String getDutch() { return tr("nl"); }
    public String getSwedish() { return tr("sv"); }
    public String getRomanian() { return tr("ro"); }
    public String getHindi() { return tr("hi"); }
    public String getCzech() { return tr("cs"); }
    public String getChineseSimplified() { return tr("cns"); }
    public String getChineseTraditional() { return tr("cnt"); }
    public String getNorwegian() { return tr("nb"); }
    public String getDanish() { return tr("da"); }
    public String getFinnish() { return tr("fi"); }
    public String getGreek() { return tr("gr"); }
    public String getHebrew() { return tr("he"); }
    public String getBengali() { return tr("bn"); }
    public String getUkrainian() { return tr("uk"); }
    public String getHungarian() { return tr("hu"); }

    public void setPolish(String value) { translations.put("pl", value); }
    public void setSpanish(String value) { translations.put("es", value); }
    public void setFrench(String value) { translations.put("fr", value); }
    public void setVietnamese(String value) { translations.put("vi", value); }
    public void setArabic(String value) { translations.put("ar", value); }
    public void setIndonesian(String value) { translations.put("id", value); }
    public void setRussian(String value) { translations.put("ru", value); }
    public void setGerman(String value) { translations.put("de", value); }
    public void setPortuguese(String value) { translations.put("pt", value); }
    public void setJapanese(String value) { translations.put("ja", value); }
    public void setKorean(String value) { translations.put("ko", value); }
    public void setItalian(String value) { translations.put("it", value); }
    public void setTurkish(String value) { translations.put("tr", value); }
    public void setMalay(String value) { translations.put("ms", value); }
    public void setThai(String value) { translations.put("th", value); }
    /** "po=" is stored apart from "pl=": the Polish text that screens read comes from pl. */
    public void setPo(String value) { translations.put("po", value); }
    public void setDutch(String value) { translations.put("nl", value); }
    public void setSwedish(String value) { translations.put("sv", value); }
    public void setRomanian(String value) { translations.put("ro", value); }
    public void setHindi(String value) { translations.put("hi", value); }
    public void setCzech(String value) { translations.put("cs", value); }
    public void setChineseSimplified(String value) { translations.put("cns", value); }
    public void setChineseTraditional(String value) { translations.put("cnt", value); }
    public void setNorwegian(String value) { translations.put("nb", value); }
    public void setDanish(String value) { translations.put("da", value); }
    public void setFinnish(String value) { translations.put("fi", value); }
    public void setGreek(String value) { translations.put("gr", value); }
    public void setHebrew(String value) { translations.put("he", value); }
    public void setBengali(String value) { translations.put("bn", value); }
    public void setUkrainian(String value) { translations.put("uk", value); }
    public void setHungarian(String value) { translations.put("hu", value); }
}
