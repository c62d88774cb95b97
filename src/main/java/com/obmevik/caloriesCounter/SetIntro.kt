/*
 * Shows the intro layout in portrait for three seconds, then starts SetTargetActivity and finishes
 * itself so that Back does not return to it.
 */
package com.obmevik.caloriesCounter

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

class SetIntro : AppCompatActivity() {

    /**
     * The delay is in milliseconds.
     */
    private val SPLASH_TIME_OUT: Long = 3000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.intro)

        Handler().postDelayed({
            startActivity(Intent(this, SetTargetActivity::class.java))
            finish()

        }, SPLASH_TIME_OUT)

    }
}
