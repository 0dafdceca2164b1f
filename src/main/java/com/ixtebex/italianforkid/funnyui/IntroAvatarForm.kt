/*
 * Shows the avatar choices in a grid and hands the chosen one on to the home screen. The adapter's
 * getView binds each grid cell, an ImageView. It loads the avatar picture from the app's assets
 * through Glide and sets a click that calls openHome with the avatar name. openHome stores the
 * show_intro flag, passes on the language extra this screen received, and starts StartScreenForm
 * as a new task.
 */
package com.ixtebex.italianforkid.funnyui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.vocab.FontLoader
import app.vocab.NamedImage
import app.vocab.loadAvatarOptions
import com.bumptech.glide.Glide
import com.ixtebex.italianforkid.R

/**
 * The last step of the first run, after ChooseLanguageForm's Continue: the child picks an avatar,
 * and the home screen opens with the chosen language ("langid_intro") and avatar ("avatar_intro").
 */
class IntroAvatarForm : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_intro_avatar)
        findViewById<TextView>(R.id.txtTitle).typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)

        val avatars = loadAvatarOptions()
        // The layout resource id 0 is not used, because getView builds the views itself.
        findViewById<GridView>(R.id.gridAvatars).adapter = object : ArrayAdapter<NamedImage?>(this, 0, avatars) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val image = convertView as ImageView? ?: ImageView(context)
                val item = getItem(position)!!
                image.contentDescription = item.name
                // The listener is set again on every bind, so a recycled view opens the avatar now
                // at its position.
                image.setOnClickListener { openHome(item.name) }
                Glide.with(this@IntroAvatarForm)
                    .load(Uri.parse("file:///android_asset/images/avatars/" + item.imageName + ".png"))
                    .into(image)
                return image
            }
        }
    }

    private fun openHome(avatar: String) {
        getSharedPreferences("MyApp", Context.MODE_PRIVATE).edit().putBoolean("show_intro", true).apply()
        val intent = Intent(this, StartScreenForm::class.java)
        intent.putExtra("langid_intro", getIntent().getStringExtra("langid_intro"))
        intent.putExtra("avatar_intro", avatar)
        // Clearing the task drops the intro screens, so Back from the home screen does not return
        // here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }
}
