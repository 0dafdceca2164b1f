// Expression course 10: the lesson's questions (field 0 is read)
Hai un cane?|AH-ee oon KAH-neh|Do you have a dog?|question
Sei stanco?|SEH-ee STAHN-koh|Are you tired?|question
Ti piace la musica?|tee PYAH-cheh lah MOO-zee-kah|Do you like music?|question
