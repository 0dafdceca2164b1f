package com.ixtebex.italianforkid.funnyui

import androidx.appcompat.app.AppCompatActivity

/**
 * Plural nouns lesson, named by CuteLessonsForm's lesson id 12, which no lesson row carries.
 */
class PluralNounsForm : AppCompatActivity()
