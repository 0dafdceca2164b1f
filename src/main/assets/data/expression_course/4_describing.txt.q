// Expression course 4: the lesson's questions (field 0 is read)
Com'è tuo fratello?|koh-MEH TOO-oh frah-TEL-loh|What is your brother like?|question
