// Expression course 5: the lesson's questions (field 0 is read)
Che cos'è?|keh koh-ZEH|What is it?|question
Che cosa sono?|keh KOH-zah SOH-noh|What are they?|question
Dov'è la palla?|doh-VEH lah PAHL-lah|Where is the ball?|question
Questo è un libro?|KWEH-stoh EH oon LEE-broh|Is this a book?|question
