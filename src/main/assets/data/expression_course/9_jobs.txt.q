// Expression course 9: the lesson's questions (field 0 is read)
Che lavoro fa tuo papà?|keh lah-VOH-roh FAH TOO-oh pah-PAH|What does your dad do?|question
Cosa vuoi fare da grande?|KOH-zah VWOY FAH-reh dah GRAHN-deh|What do you want to be when you grow up?|question
Dove lavora il cuoco?|DOH-veh lah-VOH-rah eel KWOH-koh|Where does the cook work?|question
