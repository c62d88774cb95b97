package com.obmevik.caloriesCounter

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SetIntroTest {

    @Test
    fun launcherOpensTargetScreenAfterThreeSeconds() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val intro = Robolectric.buildActivity(launcher, launch).setup().get()
        println("Started " + launcher.simpleName)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(shadowOf(intro).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val next = shadowOf(intro).nextStartedActivity
        assertEquals(SetTargetActivity::class.java.name, next.component!!.className)
        assertTrue(intro.isFinishing)

        val target = Robolectric.buildActivity(SetTargetActivity::class.java, next).setup().get()
        println("Opened " + target.javaClass.simpleName)
        assertTrue(target.findViewById<EditText>(R.id.txt_targetStep).isShown)
    }
}
