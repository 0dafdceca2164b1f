// Expression course 6: the lesson's questions (field 0 is read)
Di chi è questo zaino?|dee KEE EH KWEH-stoh DZAH-ee-noh|Whose backpack is this?|question
È vostro il pallone?|EH VOS-troh eel pahl-LOH-neh|Is the ball yours?|question
