// Expression course 18: the lesson's questions (field 0 is read)
Che tempo fa?|keh TEM-poh FAH|What's the weather like?|question
Piove oggi?|PYOH-veh OD-jee|Is it raining today?|question
