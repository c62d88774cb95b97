package com.obmevik.caloriesCounter

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class StepCountingTest {

    private fun rowsOfToday(): Int {
        val cursor = db().readableDatabase.rawQuery("SELECT COUNT(*) FROM Records WHERE day = ?", arrayOf(key(day(0))))
        cursor.moveToFirst()
        return cursor.getInt(0)
    }

    @Test
    fun sensorEventsShowTodayAndStoreItsRow() {
        store(day(-1), 3000, 10000)
        val sensor = stepCounter()
        val main = launch(8000)

        step(sensor, 12400)
        assertEquals("2400\nSteps", main.text(R.id.txtSteps))
        assertEquals("1.68\nKm", main.text(R.id.txtDistance))
        assertEquals("32\nMin", main.text(R.id.txtTime))
        assertEquals("84\nCal", main.text(R.id.txtCalories))
        assertEquals(30f, main.ring().progress, 0.001f)

        step(sensor, 12500)
        assertEquals("2500\nSteps", main.text(R.id.txtSteps))
        val today = db().getRecordByDay(key(day(0)))
        assertEquals(2500, today.stepsOfDay)
        assertEquals(12500, today.lastNumSteps)
        assertEquals(1, rowsOfToday())
    }

    @Test
    fun firstEventOfZeroStepsStillUpdatesOneRow() {
        store(day(-1), 3000, 10000)
        val sensor = stepCounter()
        launch(8000)

        step(sensor, 10000)
        step(sensor, 10040)
        assertEquals(40, db().getRecordByDay(key(day(0))).stepsOfDay)
        assertEquals(1, rowsOfToday())
    }

    @Test
    fun withoutYesterdayTheFirstReadingStartsTodayAndAResetTotalAddsOn() {
        val sensor = stepCounter()
        val main = launch(8000)
        step(sensor, 5000)
        step(sensor, 5100)
        assertEquals("100\nSteps", main.text(R.id.txtSteps))
        step(sensor, 40)
        assertEquals("140\nSteps", main.text(R.id.txtSteps))

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        step(sensor, 100)
        assertEquals("200\nSteps", again.text(R.id.txtSteps))
        assertEquals(200, db().getRecordByDay(key(day(0))).stepsOfDay)
    }

    @Test
    fun weekRowsShowTodayDatesAndStoredRings() {
        val todayIndex = weekIndex(day(0))
        for (i in 0 until 7) if (i != todayIndex) store(day(i - todayIndex), 800 * (i + 1))
        val main = launch(8000)

        for (i in 0 until 7) {
            assertEquals(if (i == todayIndex) "TODAY" else WEEKDAYS[i], main.weekText(R.id.weekDayRow, i))
            assertEquals(SimpleDateFormat("dd/MM").format(day(i - todayIndex)), main.weekText(R.id.dateRow, i))
            assertEquals(if (i == todayIndex) 0f else 10f * (i + 1), main.weekRing(i).progress, 0.001f)
        }
    }

    @Test
    fun milestonesAreNotifiedOnceEach() {
        store(day(-1), 0, 0)
        val sensor = stepCounter()
        launch(8000)
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager)

        for ((steps, percent) in listOf(2000 to 25, 4000 to 50, 6000 to 75, 8000 to 100)) {
            step(sensor, steps)
            val extras = notifications.allNotifications.single().extras
            assertEquals(if (percent == 100) "Congratulation !!!" else "Keep moving !!!", extras.getString(Notification.EXTRA_TITLE))
            assertEquals(if (percent == 100) "You reached 100% daily goal." else "You earned $percent% daily goal.",
                extras.getString(Notification.EXTRA_TEXT))
            manager.cancelAll()
            step(sensor, steps + 1)
            assertTrue(notifications.allNotifications.isEmpty())
        }
    }

    @Test
    fun startAsksPermissionStartsServiceAndSetsExitAlarm() {
        val main = launch(8000)
        assertEquals("No Step Counter Sensor !", ShadowToast.getTextOfLatestToast())
        assertArrayEquals(arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
            shadowOf(main).lastRequestedPermission.requestedPermissions)
        val opened = generateSequence { shadowOf(main).nextStartedActivity }.map { it.action }.toList()
        assertTrue(opened.contains(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS))

        val serviceIntent = shadowOf(main).nextStartedService
        val service = Robolectric.buildService(MainActivity.MyService::class.java, serviceIntent).create().get()
        assertEquals(2, shadowOf(service).lastForegroundNotificationId)
        assertTrue(shadowOf(service).lastForegroundNotification.flags and Notification.FLAG_ONGOING_EVENT != 0)

        val alarm = shadowOf(main.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        val exit = Calendar.getInstance()
        exit.set(Calendar.HOUR_OF_DAY, 23)
        exit.set(Calendar.MINUTE, 59)
        exit.set(Calendar.SECOND, 55)
        assertEquals(exit.timeInMillis / 1000, alarm.triggerAtTime / 1000)
        assertTrue(shadowOf(alarm.operation).isBroadcast)
        assertEquals(MainActivity.Receiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test
    fun grantedAndExemptAppAsksForNothing() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val main = launch(8000)
        assertNull(shadowOf(main).lastRequestedPermission)
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
