// Expression course 12: the lesson's questions (field 0 is read)
Quanti gatti ci sono?|KWAHN-tee GAHT-tee chee SOH-noh|How many cats are there?|question
Quante mele hai?|KWAHN-teh MEH-leh AH-ee|How many apples do you have?|question
Quanti fratelli hai?|KWAHN-tee frah-TEL-lee AH-ee|How many brothers do you have?|question
