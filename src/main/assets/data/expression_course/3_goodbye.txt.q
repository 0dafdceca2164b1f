// Expression course 3: the lesson's questions (field 0 is read)
Te ne vai già?|teh neh VAH-ee JAH|Are you leaving already?|question
