package com.obmevik.caloriesCounter

import android.view.View
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RingColourTest {

    private fun pick(main: MainActivity, swatch: Int) {
        main.findViewById<View>(R.id.btn_setting).performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        popup.contentView.findViewById<View>(swatch).performClick()
        assertFalse(popup.isShowing)
    }

    private fun assertRings(main: MainActivity, colour: Int) {
        val expected = ContextCompat.getColor(main, colour)
        assertEquals(expected, main.ring().getProgressColor())
        for (i in 0 until 7) assertEquals(expected, main.weekRing(i).getProgressColor())
    }

    private fun relaunch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun pickedColourColoursRingsAndIsKeptForNextLaunch() {
        val main = launch(8000)
        assertRings(main, R.color.yellow)
        pick(main, R.id.color_green)
        assertRings(main, R.color.green)
        assertRings(relaunch(), R.color.green)
    }

    @Test
    fun secondPickIsWhatNextLaunchShows() {
        val main = launch(8000)
        pick(main, R.id.color_green)
        pick(main, R.id.color_pink)
        assertRings(relaunch(), R.color.pink)
    }
}
