// Expression course 17: the lesson's questions (field 0 is read)
Che ore sono?|keh OH-reh SOH-noh|What time is it?|question
A che ora vai a scuola?|ah keh OH-rah VAH-ee ah SKWOH-lah|What time do you go to school?|question
