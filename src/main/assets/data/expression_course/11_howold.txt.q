// Expression course 11: the lesson's questions (field 0 is read)
Quanti anni hai?|KWAHN-tee AHN-nee AH-ee|How old are you?|question
Quanti anni ha tua sorella?|KWAHN-tee AHN-nee AH TOO-ah soh-REL-lah|How old is your sister?|question
Quando è il tuo compleanno?|KWAHN-doh EH eel TOO-oh kom-pleh-AHN-noh|When is your birthday?|question
