package com.obmevik.caloriesCounter

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetTargetActivityTest {

    private fun enter(activity: SetTargetActivity, text: String) {
        activity.findViewById<EditText>(R.id.txt_targetStep).setText(text)
        activity.findViewById<Button>(R.id.btn_start).performClick()
    }

    @Test
    fun firstLaunchStoresTargetAndLaterLaunchSkipsIt() {
        val first = Robolectric.buildActivity(SetTargetActivity::class.java).setup().get()
        assertNull(shadowOf(first).nextStartedActivity)
        enter(first, " 8000 ")
        val main = shadowOf(first).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(8000, db().getTarget().target)

        val screen = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        assertEquals("Based on daily target: 8000 steps per day", screen.text(R.id.txt_note))

        val later = Robolectric.buildActivity(SetTargetActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(later).nextStartedActivity.component!!.className)
    }

    @Test
    fun emptyOrZeroTargetIsRefusedAndNotStored() {
        val activity = Robolectric.buildActivity(SetTargetActivity::class.java).setup().get()
        assertTargetsRefused({ enter(activity, it) }, "Please enter daily goal !")
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(0, db().getTarget().target)
    }
}
