// Expression course 15: the lesson's questions (field 0 is read)
Puoi chiudere la finestra?|PWOY KYOO-deh-reh lah fee-NEH-strah|Can you close the window?|question
