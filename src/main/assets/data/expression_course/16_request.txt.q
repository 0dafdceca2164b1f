// Expression course 16: the lesson's questions (field 0 is read)
Posso avere un po' d'acqua?|POS-soh ah-VEH-reh oon POH DAHK-kwah|Can I have some water?|question
Posso andare in bagno?|POS-soh ahn-DAH-reh een BAH-nyoh|May I go to the toilet?|question
Posso giocare?|POS-soh joh-KAH-reh|Can I play?|question
Mi passi la palla, per favore?|mee PAHS-see lah PAHL-lah pehr fah-VOH-reh|Can you pass me the ball, please?|question
