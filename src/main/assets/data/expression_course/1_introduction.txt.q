// Expression course 1: the lesson's questions (field 0 is read)
Come ti chiami?|KOH-meh tee KYAH-mee|What's your name?|question
E tu?|eh TOO|And you?|question
Come si chiama lei?|KOH-meh see KYAH-mah LAY|What's her name?|question
