// Expression course 14: the lesson's questions (field 0 is read)
Sai nuotare?|SAH-ee nwoh-TAH-reh|Can you swim?|question
Sai andare in bicicletta?|SAH-ee ahn-DAH-reh een bee-chee-KLET-tah|Can you ride a bike?|question
Puoi aiutarmi?|PWOY ah-yoo-TAR-mee|Can you help me?|question
