// Expression course 8: the lesson's questions (field 0 is read)
Qual è il tuo cibo preferito?|kwah-LEH eel TOO-oh CHEE-boh preh-feh-REE-toh|What's your favourite food?|question
Qual è il tuo animale preferito?|kwah-LEH eel TOO-oh ah-nee-MAH-leh preh-feh-REE-toh|What's your favourite animal?|question
Ti piace il gelato?|tee PYAH-cheh eel jeh-LAH-toh|Do you like ice cream?|question
