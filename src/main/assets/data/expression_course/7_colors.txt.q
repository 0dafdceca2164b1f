// Expression course 7: the lesson's questions (field 0 is read)
Di che colore è?|dee keh koh-LOH-reh EH|What colour is it?|question
Di che colore è la banana?|dee keh koh-LOH-reh EH lah bah-NAH-nah|What colour is the banana?|question
Qual è il tuo colore preferito?|kwah-LEH eel TOO-oh koh-LOH-reh preh-feh-REE-toh|What's your favourite colour?|question
