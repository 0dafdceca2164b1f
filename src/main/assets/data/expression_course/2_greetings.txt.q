// Expression course 2: the lesson's questions (field 0 is read)
Come stai?|KOH-meh STAH-ee|How are you?|question
