// Expression course 13: the lesson's questions (field 0 is read)
Quanto costa?|KWAHN-toh KOS-tah|How much is it?|question
Quanto costa il gelato?|KWAHN-toh KOS-tah eel jeh-LAH-toh|How much is the ice cream?|question
Quanto costano le caramelle?|KWAHN-toh KOS-tah-noh leh kah-rah-MEL-leh|How much are the sweets?|question
Quanta acqua vuoi?|KWAHN-tah AHK-kwah VWOY|How much water do you want?|question
