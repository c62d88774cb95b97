package com.obmevik.caloriesCounter

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.widget.TableRow
import android.widget.TextView
import com.obmevik.caloriesCounter.DBHelper.DataBaseHandler
import com.obmevik.caloriesCounter.model.Records
import com.obmevik.caloriesCounter.model.TargetData
import com.ramijemli.percentagechartview.PercentageChartView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

// Shared set-up for the main screen's tests: stored data, a step counter and what the screen shows.

fun db() = DataBaseHandler(RuntimeEnvironment.getApplication())

fun day(daysFromToday: Int): Date {
    val calendar = Calendar.getInstance()
    calendar.add(Calendar.DATE, daysFromToday)
    return calendar.time
}

fun key(date: Date): String = SimpleDateFormat("dd-MM-yyyy").format(date)

// The week rows' labels off the current week; Monday is 0 and Sunday 6.
val WEEKDAYS = listOf("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN")

fun weekIndex(date: Date): Int {
    val calendar = Calendar.getInstance()
    calendar.time = date
    return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7
}

fun store(date: Date, steps: Int, lastSteps: Int = 0) = db().insertRecord(Records(key(date), steps, lastSteps))

fun launch(target: Int): MainActivity {
    db().insertTarget(TargetData(target))
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun stepCounter(): Sensor {
    val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
    shadowOf(sensorManager()).addSensor(sensor)
    return sensor
}

fun sensorManager() = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager

fun step(sensor: Sensor, total: Int) =
    shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(total.toFloat())).build())

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun MainActivity.ring() = findViewById<PercentageChartView>(R.id.progressCircle)

fun MainActivity.row(id: Int, index: Int) = findViewById<TableRow>(id).getChildAt(index)

fun MainActivity.weekRing(index: Int) = row(R.id.data_week_row, index) as PercentageChartView

fun MainActivity.weekText(id: Int, index: Int) = (row(id, index) as TextView).text.toString()

// Both target screens refuse blank, 0 and out-of-range input with these toasts; only the blank message differs.
fun assertTargetsRefused(enter: (String) -> Unit, blankMessage: String) {
    for ((input, message) in listOf("  " to blankMessage, "0" to "Your target must be greater than 0!", "99999999999" to blankMessage)) {
        enter(input)
        assertEquals(message, ShadowToast.getTextOfLatestToast())
    }
}
