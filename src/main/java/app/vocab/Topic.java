/*
 * Each constant carries its category, its English name and its Italian name, all fixed by the
 * constructor; when the class loads, a static block fills NAMES with the Spanish, French, German
 * and Portuguese names. The per-language methods at the end return the English or Italian field,
 * or read NAMES through localName, or fall back to the English name. getLabel derives the picture
 * name from the constant name, so renaming a constant changes its picture path and breaks stored
 * names that valueOf reads back.
 */
package app.vocab;

import java.util.Locale;

/**
 * The topics. The constant names are stored (Data2.Col2, intent extra "Topic") and read back with
 * valueOf, and their lower-case forms key learningprogress and name the word files (fileForTopic).
 *
 * <p>getId() is the topic's category: 0 the topic grid (FunController), 1 the lessons of
 * CuteLessonsForm, 2 the alphabet, 3 the lessons of CuteLessonsForm that are games of their own
 * with no word file. LearningDatabase.loadTopicCounts finds a category's topics by
 * position, so each category's constants stand together.
 */
public enum Topic {
    /**
     * The arguments are the category, the English title and the Italian title. A new grid topic
     * goes inside this run of category-0 constants, and it also needs a names() call in the static
     * block to get its four other translations.
     */
    Numbers(0, "Numbers", "Numeri"),
    Shapes(0, "Shapes", "Forme"),
    Colors(0, "Colors", "Colori"),
    DaysOfWeek(0, "Days of the Week", "Giorni della settimana"),
    Months(0, "Months", "Mesi"),
    BodyParts(0, "Body Parts", "Parti del corpo"),
    Family(0, "Family", "Famiglia"),
    Animals(0, "Animals", "Animali"),
    Insects(0, "Insects", "Insetti"),
    Emotions(0, "Emotions", "Emozioni"),
    Fruits(0, "Fruits", "Frutta"),
    Food(0, "Food", "Cibo"),
    Drinks(0, "Drinks", "Bevande"),
    Vegetables(0, "Vegetables", "Verdure"),
    Nature(0, "Nature", "Natura"),
    Flowers(0, "Flowers", "Fiori"),
    Transport(0, "Transport", "Trasporti"),
    Technology(0, "Technology", "Tecnologia"),
    ClothesAndAccessories(0, "Clothes and Accessories", "Vestiti e accessori"),
    Sport(0, "Sport", "Sport"),
    Appliances(0, "Appliances", "Elettrodomestici"),
    Bathroom(0, "Bathroom", "Bagno"),
    LivingRoom(0, "Living Room", "Soggiorno"),
    Verbs(0, "Verbs", "Verbi"),
    Occupations(0, "Occupations", "Mestieri"),
    School(0, "School", "Scuola"),
    Graduation(0, "Graduation", "Diploma"),
    Places(0, "Places", "Luoghi"),
    Kitchen(0, "Kitchen", "Cucina"),
    Weather(0, "Weather", "Meteo"),
    Flags(0, "Flags", "Bandiere"),
    Health(0, "Health", "Salute"),
    Medicine(0, "Medicine", "Medicina"),
    Christmas(0, "Christmas", "Natale"),
    Easter(0, "Easter", "Pasqua"),
    Halloween(0, "Halloween", "Halloween"),
    MusicalInstruments(0, "Musical Instruments", "Strumenti musicali"),
    ChildrenBedroom(0, "Children's Bedroom", "Cameretta"),
    CleaningSupplies(0, "Cleaning Supplies", "Prodotti per la pulizia"),
    Containers(0, "Containers", "Contenitori"),
    SpecialEvents(0, "Special Events", "Eventi speciali"),
    Stationery(0, "Stationery", "Cancelleria"),
    Tools(0, "Tools", "Attrezzi"),
    Landform(0, "Landforms", "Forme del paesaggio"),
    Camping(0, "Camping", "Campeggio"),
    Winter(0, "Winter", "Inverno"),
    Plants(0, "Plants", "Piante"),
    SeaAnimals(0, "Sea Animals", "Animali marini"),
    Toys(0, "Toys", "Giocattoli"),
    Shops(0, "Shops", "Negozi"),
    AmusementPark(0, "Amusement Park", "Parco divertimenti"),
    /**
     * The category-1 lessons start here and run through PrepositionsOfPlace.
     */
    PairOfPictures(1, "Pair of Pictures", "Coppie di immagini"),
    FairyTales(1, "Fairy Tales", "Fiabe"),
    SolarSystem(1, "Solar System", "Sistema solare"),
    AncientGreece(1, "Ancient Greece", "Antica Grecia"),
    AncientEgypt(1, "Ancient Egypt", "Antico Egitto"),
    DailyRoutines(1, "Daily Routines", "Routine quotidiana"),
    Landmarks(1, "Landmarks", "Monumenti"),
    PartsOfHorse(1, "Parts of a Horse", "Parti del cavallo"),
    HealthyBreakfast(1, "Healthy Breakfast", "Colazione sana"),
    SummerTime(1, "Summer Time", "Estate"),
    PrepositionsOfPlace(1, "Prepositions of Place", "Preposizioni di luogo"),
    /**
     * Category 3 is declared before category 2, so the categories are not in numeric order. Only
     * the grouping of each category's constants matters, not which group comes first.
     */
    CompoundWords(3, "Compound Words", "Parole composte"),
    Capitals(3, "Capitals", "Capitali"),
    Sentences(3, "Sentences", "Frasi"),
    /**
     * Alphabet is the only category-2 constant. The semicolon ends the constant list; the fields
     * and methods follow it.
     */
    Alphabet(2, "Alphabet", "Alfabeto");

    /**
     * Category number, English title and Italian title, set once per constant by the constructor.
     * The English title is also the fallback for every language without a translation.
     */
    private final int id;
    private final String displayName;
    private final String italian;

    /**
     * An enum constructor runs while its constant is created, before NAMES exists, so it can only
     * store the three fields. The other languages are added later by the static block.
     */
    Topic(int id, String displayName, String italian) {
        this.id = id;
        this.displayName = displayName;
        this.italian = italian;
    }

    /** The category: 0 grid topics, 1 lessons, 2 the alphabet, 3 lessons with no word file. */
    public int getId() {
        return id;
    }

    /** The English name shown as a screen title, e.g. "Days of the Week". */
    public String getDisplayName() {
        return displayName;
    }

    /** The topic's picture: assets/images/vocab/&lt;label&gt;.png, e.g. "daysofweek". */
    public String getLabel() {
        // Locale.ROOT makes the lower-casing the same on every device. Under a Turkish default
        // locale, "Insects" would start with a dotless i, so the picture would not be found.
        // Example: DaysOfWeek gives "daysofweek".
        return name().toLowerCase(Locale.ROOT);
    }

    // Names in the languages the word files translate (es, fr, de, pt); the others show English.
    private static final java.util.Map<Topic, String[]> NAMES = new java.util.EnumMap<>(Topic.class);

    /**
     * The array slots are fixed: 0 Spanish, 1 French, 2 German, 3 Portuguese. localName reads them
     * by these indexes, so the argument order here must match the accessors below. A second call
     * for the same topic replaces its first entry.
     */
    private static void names(Topic t, String es, String fr, String de, String pt) { NAMES.put(t, new String[]{es, fr, de, pt}); }

    static {
        // Java runs the constants' constructors first, then the NAMES initialiser, then this
        // block. NAMES is already an empty EnumMap when the first names() call runs. There is one
        // call per constant, in declaration order.
        names(Numbers, "Números", "Nombres", "Zahlen", "Números");
        names(Shapes, "Formas", "Formes", "Formen", "Formas");
        names(Colors, "Colores", "Couleurs", "Farben", "Cores");
        names(DaysOfWeek, "Días de la semana", "Jours de la semaine", "Wochentage", "Dias da semana");
        names(Months, "Meses", "Mois", "Monate", "Meses");
        names(BodyParts, "Partes del cuerpo", "Parties du corps", "Körperteile", "Partes do corpo");
        names(Family, "Familia", "Famille", "Familie", "Família");
        names(Animals, "Animales", "Animaux", "Tiere", "Animais");
        names(Insects, "Insectos", "Insectes", "Insekten", "Insetos");
        names(Emotions, "Emociones", "Émotions", "Gefühle", "Emoções");
        names(Fruits, "Frutas", "Fruits", "Obst", "Frutas");
        names(Food, "Comida", "Nourriture", "Essen", "Comida");
        names(Drinks, "Bebidas", "Boissons", "Getränke", "Bebidas");
        names(Vegetables, "Verduras", "Légumes", "Gemüse", "Legumes");
        names(Nature, "Naturaleza", "Nature", "Natur", "Natureza");
        names(Flowers, "Flores", "Fleurs", "Blumen", "Flores");
        names(Transport, "Transporte", "Transports", "Verkehrsmittel", "Transportes");
        names(Technology, "Tecnología", "Technologie", "Technik", "Tecnologia");
        names(ClothesAndAccessories, "Ropa y accesorios", "Vêtements et accessoires", "Kleidung und Accessoires", "Roupas e acessórios");
        names(Sport, "Deporte", "Sport", "Sport", "Esporte");
        names(Appliances, "Electrodomésticos", "Électroménager", "Haushaltsgeräte", "Eletrodomésticos");
        names(Bathroom, "Baño", "Salle de bain", "Badezimmer", "Banheiro");
        names(LivingRoom, "Sala de estar", "Salon", "Wohnzimmer", "Sala de estar");
        names(Verbs, "Verbos", "Verbes", "Verben", "Verbos");
        names(Occupations, "Profesiones", "Métiers", "Berufe", "Profissões");
        names(School, "Escuela", "École", "Schule", "Escola");
        names(Graduation, "Graduación", "Remise des diplômes", "Abschluss", "Formatura");
        names(Places, "Lugares", "Lieux", "Orte", "Lugares");
        names(Kitchen, "Cocina", "Cuisine", "Küche", "Cozinha");
        names(Weather, "Tiempo", "Météo", "Wetter", "Tempo");
        names(Flags, "Banderas", "Drapeaux", "Flaggen", "Bandeiras");
        names(Health, "Salud", "Santé", "Gesundheit", "Saúde");
        names(Medicine, "Medicina", "Médecine", "Medizin", "Medicina");
        names(Christmas, "Navidad", "Noël", "Weihnachten", "Natal");
        names(Easter, "Pascua", "Pâques", "Ostern", "Páscoa");
        names(Halloween, "Halloween", "Halloween", "Halloween", "Halloween");
        names(MusicalInstruments, "Instrumentos musicales", "Instruments de musique", "Musikinstrumente", "Instrumentos musicais");
        names(ChildrenBedroom, "Dormitorio infantil", "Chambre d'enfant", "Kinderzimmer", "Quarto infantil");
        names(CleaningSupplies, "Productos de limpieza", "Produits ménagers", "Putzmittel", "Produtos de limpeza");
        names(Containers, "Recipientes", "Récipients", "Behälter", "Recipientes");
        names(SpecialEvents, "Eventos especiales", "Événements spéciaux", "Besondere Anlässe", "Eventos especiais");
        names(Stationery, "Papelería", "Papeterie", "Schreibwaren", "Papelaria");
        names(Tools, "Herramientas", "Outils", "Werkzeuge", "Ferramentas");
        names(Landform, "Relieves", "Reliefs", "Landschaftsformen", "Relevos");
        names(Camping, "Camping", "Camping", "Camping", "Acampamento");
        names(Winter, "Invierno", "Hiver", "Winter", "Inverno");
        names(Plants, "Plantas", "Plantes", "Pflanzen", "Plantas");
        names(SeaAnimals, "Animales marinos", "Animaux marins", "Meerestiere", "Animais marinhos");
        names(Toys, "Juguetes", "Jouets", "Spielzeug", "Brinquedos");
        names(Shops, "Tiendas", "Magasins", "Geschäfte", "Lojas");
        names(AmusementPark, "Parque de atracciones", "Parc d'attractions", "Freizeitpark", "Parque de diversões");
        names(PairOfPictures, "Parejas de imágenes", "Paires d'images", "Bilderpaare", "Pares de imagens");
        names(FairyTales, "Cuentos de hadas", "Contes de fées", "Märchen", "Contos de fadas");
        names(SolarSystem, "Sistema solar", "Système solaire", "Sonnensystem", "Sistema solar");
        names(AncientGreece, "Antigua Grecia", "Grèce antique", "Antikes Griechenland", "Grécia Antiga");
        names(AncientEgypt, "Antiguo Egipto", "Égypte ancienne", "Altes Ägypten", "Egito Antigo");
        names(DailyRoutines, "Rutinas diarias", "Routines quotidiennes", "Tagesablauf", "Rotinas diárias");
        names(Landmarks, "Monumentos", "Monuments", "Sehenswürdigkeiten", "Monumentos");
        names(PartsOfHorse, "Partes del caballo", "Parties du cheval", "Teile des Pferdes", "Partes do cavalo");
        names(HealthyBreakfast, "Desayuno saludable", "Petit-déjeuner sain", "Gesundes Frühstück", "Café da manhã saudável");
        // Some entries differ from a word-for-word translation; for example, this one's French and
        // German are not the plain word for summer. These strings are shown to the user as they
        // are, so a change here changes the screen title.
        names(SummerTime, "Verano", "L'été", "Sommerzeit", "Verão");
        names(PrepositionsOfPlace, "Preposiciones de lugar", "Prépositions de lieu", "Ortspräpositionen", "Preposições de lugar");
        names(CompoundWords, "Palabras compuestas", "Mots composés", "Zusammengesetzte Wörter", "Palavras compostas");
        names(Capitals, "Capitales", "Capitales", "Hauptstädte", "Capitais");
        names(Sentences, "Frases", "Phrases", "Sätze", "Frases");
        // Alphabet's German and French entries are the same as its English name, but they are
        // still stored. localName returns them from the map rather than falling back to
        // displayName.
        names(Alphabet, "Alfabeto", "Alphabet", "Alphabet", "Alfabeto");
    }

    /**
     * The topic's four-language array, or null if no names() call covered it. A missing topic gets
     * its English title instead of an exception. Example: Colors.french() reads slot 1 and gives
     * "Couleurs"; a new constant without an entry gives its displayName.
     */
    private String localName(int i) { String[] n = NAMES.get(this); return n == null ? displayName : n[i]; }

    // The topic's name in the user's language (the codes of Prefs.getLanguage).
    public String italian() { return italian; }
    public String english() { return displayName; }
    public String arabic() { return displayName; }
    public String bengali() { return displayName; }
    public String czech() { return displayName; }
    public String danish() { return displayName; }
    /**
     * German is slot 2. Example: Animals.german() gives "Tiere".
     */
    public String german() { return localName(2); }
    /**
     * Spanish is slot 0. Example: Weather.spanish() gives "Tiempo".
     */
    public String spanish() { return localName(0); }
    public String finnish() { return displayName; }
    /**
     * French is slot 1. Example: Toys.french() gives "Jouets".
     */
    public String french() { return localName(1); }
    public String greek() { return displayName; }
    public String hebrew() { return displayName; }
    public String hindi() { return displayName; }
    public String hungarian() { return displayName; }
    public String indonesian() { return displayName; }
    public String japanese() { return displayName; }
    public String korean() { return displayName; }
    public String malay() { return displayName; }
    public String norwegian() { return displayName; }
    public String dutch() { return displayName; }
    public String polish() { return displayName; }
    /**
     * Portuguese is slot 3, the last of the four. Example: Camping.portuguese() gives
     * "Acampamento", while the Spanish, French and German entries keep "Camping".
     */
    public String portuguese() { return localName(3); }
    public String romanian() { return displayName; }
    public String russian() { return displayName; }
    public String swedish() { return displayName; }
    public String thai() { return displayName; }
    public String turkish() { return displayName; }
    public String ukrainian() { return displayName; }
    public String vietnamese() { return displayName; }
    public String chineseSimplified() { return displayName; }
    public String chineseTraditional() { return displayName; }
}
