package com.obmevik.caloriesCounter

import android.view.View
import android.widget.EditText
import android.widget.PopupWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChangeTargetTest {

    private fun openPopup(main: MainActivity): PopupWindow {
        main.findViewById<View>(R.id.btn_changeTarget).performClick()
        return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
    }

    private fun save(popup: PopupWindow, text: String) {
        popup.contentView.findViewById<EditText>(R.id.txt_target).setText(text)
        popup.contentView.findViewById<View>(R.id.btn_save).performClick()
    }

    @Test
    fun newTargetIsStoredAndMainScreenRestartsWithIt() {
        store(day(-1), 3000, 10000)
        val sensor = stepCounter()
        val main = launch(8000)
        val popup = openPopup(main)
        assertEquals("8000", popup.contentView.findViewById<EditText>(R.id.txt_target).text.toString())

        save(popup, " 10000 ")
        assertFalse(popup.isShowing)
        assertEquals(10000, db().getTarget().target)
        val restart = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        val again = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        assertEquals("Based on daily target: 10000 steps per day", again.text(R.id.txt_note))
        step(sensor, 12500)
        assertEquals(25f, again.ring().progress, 0.001f)
    }

    @Test
    fun wrongInputsCancelAndCloseKeepTheTarget() {
        val main = launch(8000)
        val popup = openPopup(main)
        assertTargetsRefused({ save(popup, it) }, "Please enter new daily goal !")
        assertTrue(popup.isShowing)

        popup.contentView.findViewById<View>(R.id.btn_cancel).performClick()
        assertFalse(popup.isShowing)
        val again = openPopup(main)
        again.contentView.findViewById<View>(R.id.txtClose).performClick()
        assertFalse(again.isShowing)
        assertEquals(8000, db().getTarget().target)
    }
}
