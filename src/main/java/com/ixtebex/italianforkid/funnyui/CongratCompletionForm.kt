/*
 * Shows a congratulation screen after a course is finished. It reads course_type, course_title
 * and, for non-zero types, level from the launching intent's extras, and uses them to fill the
 * bonus text and the course title. Back, the back layout and Continue all simply finish the
 * activity.
 */
package com.ixtebex.italianforkid.funnyui

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.vocab.AppSetup
import app.vocab.FontLoader
import com.ixtebex.italianforkid.R
import com.google.android.gms.ads.AdView

class CongratCompletionForm : AppCompatActivity(), View.OnClickListener {
    private val nTitleFont: Typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
    private var adView: AdView? = null
    private var level: Int = 0
    private var courseTitle: String = ""
    private var courseType:Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_congrat_completion)
        // The extras and course_title are required: both are read with !!, so launching without
        // them throws.
        courseType = intent.extras!!.getInt("course_type")
        // Course type 0 always shows a bonus of +60 and ignores level.
        if(courseType == 0) {
            courseTitle = intent.extras!!.getString("course_title")!!
            val bonus = 60
            val txtBonus: TextView = findViewById(R.id.bonusText)
            txtBonus.text = "+" + bonus
        } else {
            level = intent.extras!!.getInt("level")
            // Other types read level: level 1 shows +100, and any other value, including the
            // default 0 when the key is absent, shows +180.
            val bonus = if(level == 1) 100 else 180
            val txtBonus: TextView = findViewById(R.id.bonusText)
            txtBonus.text = "+" + bonus
            courseTitle = intent.extras!!.getString("course_title")!!
        }
        val txtFormTitle: TextView = findViewById(R.id.form_title)
        txtFormTitle.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)

        val btnBack: ImageButton = findViewById(R.id.backbutton)
        btnBack!!.setOnClickListener(this)
        val relBack: RelativeLayout = this.findViewById(R.id.relBack)
        relBack.setOnClickListener(this)

        val txtTitle1:TextView = findViewById(R.id.txtText1)
        txtTitle1.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)

        // The same view whose text was set above; here only its font is applied.
        val txtBonus:TextView = findViewById(R.id.bonusText)
        txtBonus.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        val txtTitle2:TextView = findViewById(R.id.txtText2)
        txtTitle2.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        val txtTitle3:TextView = findViewById(R.id.txtText3)
        txtTitle3.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        val btnContinue: TextView = findViewById(R.id.btnContinue)
        btnContinue.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        btnContinue.setOnClickListener(this)

        // The course title goes into the middle text line.
        txtTitle2.text = courseTitle

        AppSetup.setup(this)
    }

    /**
     * Continue and both back targets end the screen; other ids are ignored.
     */
    override fun onClick(v: View) {
        when(v.getId()){
            R.id.backbutton,R.id.relBack -> {
                closeScreen()
            }
            R.id.btnContinue -> {
                finish()
            }

            else -> {}
        }
    }

    override fun onBackPressed() {
        closeScreen()
    }

    private fun closeScreen() {
        finish()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (adView != null) {
            adView!!.resume()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
