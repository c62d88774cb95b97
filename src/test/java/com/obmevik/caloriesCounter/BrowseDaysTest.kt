package com.obmevik.caloriesCounter

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class BrowseDaysTest {

    private val todayIndex = weekIndex(day(0))
    private lateinit var main: MainActivity

    // Day -n holds 80 * n steps, n % of the 8000 target; today counts 500 live.
    @Before
    fun storeTwoWeeks() {
        for (n in 1..todayIndex + 14) store(day(-n), 80 * n, if (n == 1) 10000 else 0)
        val sensor = stepCounter()
        main = launch(8000)
        step(sensor, 10500)
    }

    private fun label(n: Int) = when (n) { 0 -> "Today"; 1 -> "Yesterday"; else -> key(day(-n)) }

    private fun assertDay(n: Int) {
        assertEquals(label(n), main.text(R.id.textDay))
        assertEquals((if (n == 0) 500 else 80 * n).toString() + "\nSteps", main.text(R.id.txtSteps))
        assertEquals(n != 0, main.findViewById<Button>(R.id.btnNext).isEnabled)
    }

    // Checks the week rows for the week holding day -n.
    private fun assertWeekOf(n: Int) {
        val monday = n + weekIndex(day(-n))
        for (i in 0 until 7) {
            val m = monday - i
            assertEquals(if (m == 0) "TODAY" else WEEKDAYS[i], main.weekText(R.id.weekDayRow, i))
            assertEquals(SimpleDateFormat("dd/MM").format(day(-m)), main.weekText(R.id.dateRow, i))
            if (m > 0) assertEquals(m.toFloat(), main.weekRing(i).progress, 0.001f)
        }
    }

    @Test
    fun previousAndNextStepThroughDaysAcrossWeeks() {
        for (n in 1..todayIndex + 1) {
            main.findViewById<Button>(R.id.btnPre).performClick()
            assertDay(n)
        }
        assertWeekOf(todayIndex + 1)
        for (n in todayIndex downTo 0) {
            main.findViewById<Button>(R.id.btnNext).performClick()
            assertDay(n)
        }
        assertWeekOf(0)
    }

    @Test
    fun pickedDateShowsItsDayAndWeek() {
        for (n in listOf(todayIndex + 9, 1, 0)) {
            main.findViewById<View>(R.id.textDay).performClick()
            val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
            assertTrue(dialog.datePicker.maxDate <= System.currentTimeMillis())
            val calendar = Calendar.getInstance()
            calendar.time = day(-n)
            dialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertDay(n)
            assertWeekOf(n)
        }
    }
}
