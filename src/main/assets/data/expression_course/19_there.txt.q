// Expression course 19: the lesson's questions (field 0 is read)
C'è una mela nel cesto?|CHEH OO-nah MEH-lah nel CHEH-stoh|Is there an apple in the basket?|question
Quanti libri ci sono?|KWAHN-tee LEE-bree chee SOH-noh|How many books are there?|question
