/*
 * Shows a step counter screen: one day's steps with distance, time and calories, a progress ring
 * toward the daily target, and seven rings for the Monday-to-Sunday week holding the shown day.
 * Counts come from the device's cumulative step counter sensor. onSensorChanged turns each raw
 * reading into today's steps by subtracting a baseline (sumStepsYesterday), writes today's row
 * through DataBaseHandler, redraws, and posts a notification when the percentage is exactly 25,
 * 50, 75 or 100. Temp.lastNumberStep carries the latest raw total from the sensor callback to the
 * navigation handlers, which show other days from stored rows. onCreate must run first: it sets
 * the dates, database, target and baseline that every other method reads, then arms an alarm that
 * ends the process at 23:59:55 and starts a foreground service.
 */
package com.obmevik.caloriesCounter

import android.Manifest
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.obmevik.caloriesCounter.DBHelper.DataBaseHandler
import com.obmevik.caloriesCounter.model.ColorData
import com.obmevik.caloriesCounter.model.Records
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.ramijemli.percentagechartview.PercentageChartView
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Each unit starts with a newline, so the TextView shows the unit on its own line under the
 * number.
 */
const val STEP_UNIT="\nSteps"
const val CALORIES_UNIT="\nCal"
const val TIME_UNIT="\nMin"
const val DISTANCE_UNIT="\nKm"

class MainActivity : AppCompatActivity(), SensorEventListener {

    /**
     * Gets the broadcast from the alarm set at the end of onCreate and ends the whole process. The
     * today, yesterday and baseline values fixed in onCreate are therefore not used by this
     * process past that moment.
     */
    class Receiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            System.exit(0)
        }
    }

    /**
     * Does no work of its own. It only holds a foreground notification, and START_STICKY asks the
     * system to recreate it after it is killed. onBind returns null, so it can be started but not
     * bound.
     */
    class MyService: Service() {
        override fun onBind(intent: Intent?): IBinder? {
            return null
        }

        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            super.onStartCommand(intent, flags, startId)
            return START_STICKY
        }

        override fun onCreate() {
            super.onCreate()
            // Before Android O there are no channels, so a bare Notification with id 1 is used.
            // From O on, startMyOwnForeground builds one on its own channel and posts it with id
            // 2.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startMyOwnForeground()
            } else {
                startForeground(1,Notification())
            }
        }

        /**
         * Creates a silent channel and posts an ongoing notification; tapping it opens
         * MainActivity. Creating a channel whose id already exists adds no second channel, so
         * repeated service creation leaves one.
         */
        @RequiresApi(Build.VERSION_CODES.O)
        private fun startMyOwnForeground() {
            val activity = PendingIntent.getActivity(this, 0,
                Intent(this, MainActivity::class.java),0)
            val notificationChannelId = "com.example.simpleapp"
            val channelName = "My Background Service"
            val chan = NotificationChannel(
                notificationChannelId,
                channelName,
                NotificationManager.IMPORTANCE_NONE
            )
            val manager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(chan)
            val notificationBuilder =
                NotificationCompat.Builder(this, notificationChannelId)
            val notif = notificationBuilder.setOngoing(true) //Set App is always on
                .setPriority(NotificationCompat.PRIORITY_HIGH) //Set using high priority
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(activity)
                .build()
            // After startForegroundService the service has to call startForeground within a short
            // system deadline. Calling it from onCreate meets that deadline.
            startForeground(2, notif)
        }
    }

    /**
     * Set in onCreate. onResume registers through it and the target-save handler unregisters
     * through it.
     */
    private var sensorManager: SensorManager? = null
    private var running = false
    /**
     * Today's steps as a float (raw total minus baseline). It is also the numerator of the
     * notification percentage.
     */
    private var currentStep = 0f

    /**
     * targetNumber is the divisor in every percentage on the screen. The save handler rejects 0,
     * so a stored target is never replaced by 0.
     */
    lateinit var db: DataBaseHandler
    var targetNumber = 0f
    lateinit var today: Date
    /**
     * The day on screen. The arrows and the date picker store it at midnight through a format and
     * parse round trip, so it compares equal to other midnight dates. onSensorChanged redraws only
     * while it formats to today.
     */
    lateinit var shownDate: Date

    lateinit var yesterday: Date
    lateinit var formattedToday: String
    lateinit var formattedYesterday: String
    /**
     * The raw sensor total counted as zero steps today. It can be negative after a reboot, so that
     * the fresh raw count adds to steps already stored today.
     */
    var sumStepsYesterday = 0

    /**
     * Set to the activity itself just before the alarm is armed. The target-save handler uses it
     * to start the new instance, and it can only fire after onCreate has finished.
     */
    lateinit var context: Context
    lateinit var alarmManager: AlarmManager

    private var mAdView : AdView? = null
    private var mInterstitialAd: InterstitialAd? = null

    //Notification
    private val description = "Notification for app"
    /**
     * Assigned again on every makeNotification call and never read elsewhere.
     */
    lateinit var notificationManager : NotificationManager
    lateinit var notificationChannel :NotificationChannel
    private val channelId="com.example.notification"
    lateinit var  builder :Notification.Builder

    /**
     * Each goal percentage notifies at most once per activity instance. A new instance, such as
     * the one started after a target change, starts with all four flags true again.
     */
    private var notify25 = true
    private var notify50 = true
    private var notify75 = true
    private var notify100 = true

    /**
     * The order of steps matters: dates first, then database and target, then baseline.
     * setDetailForToday, setWeekDataToLayout and the listeners all read these values.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_main)

        //Ask user to ignore battery optimization
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // While the app is not exempt, every onCreate opens the system dialog for the
            // exemption. That action needs "package:" plus the package name as its data.
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                val intent = Intent()
                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                intent.data = Uri.parse("package:" + packageName)
                startActivity(intent)
            }
        }

        val calendar = Calendar.getInstance()
        // today keeps the current time of day. addDays moves it by one calendar date and keeps
        // that time. The dd-MM-yyyy strings are the keys for database rows.
        today = calendar.time
        yesterday = addDays(today,-1)
        formattedToday = SimpleDateFormat("dd-MM-yyyy").format(today)
        formattedYesterday = SimpleDateFormat("dd-MM-yyyy").format(yesterday)
        shownDate = today

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // requestPermissions does not wait for the user's answer, so onCreate goes on and the
        // sensor is registered later in onResume either way.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_DENIED){ // Permission is not granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),1)
            }
        }

        db = DataBaseHandler(this)
        // The stored target is read once here. A later change restarts the activity instead of
        // updating this field.
        targetNumber = db.getTarget().target.toFloat()
        setTodayText()
        val txtNote = findViewById<TextView>(R.id.txt_note)
        txtNote.text = "Based on daily target: " + targetNumber.toInt() + " steps per day"
        // The step counter sensor reports a running total, not a daily count. Yesterday's last
        // stored raw total is the baseline, so today's steps are the current raw value minus it; a
        // raw 12400 against a baseline of 10000 shows 2400. Once today has a row, the baseline it
        // was counted from is its raw total less its steps.
        val todayRecord = db.getRecordByDay(formattedToday)
        sumStepsYesterday = if (todayRecord.day != null) todayRecord.lastNumSteps - todayRecord.stepsOfDay
            else db.getRecordByDay(formattedYesterday).lastNumSteps
        // Seeding the last raw total with the baseline makes "Temp.lastNumberStep -
        // sumStepsYesterday" equal 0 until the first sensor event, so today shows 0 rather than a
        // stale difference.
        Temp.lastNumberStep = sumStepsYesterday
        setDetailForToday(0)

        val firstDayOfWeek = getFirstDayOfWeek(today)
        // presentMondayString stays fixed for the life of the activity. Comparing the shown week's
        // Monday to it decides whether the label row marks "TODAY" or shows plain day names.
        val presentMondayString = SimpleDateFormat("dd-MM-yyyy").format(firstDayOfWeek)

        // shownMonday and shownMondayString are vars captured by the listeners below, which move
        // them as the shown week changes.
        var shownMonday: Date = getFirstDayOfWeek(today)
        var shownMondayString = SimpleDateFormat("dd-MM-yyyy").format(shownMonday)
        setWeekDataToLayout(shownMonday, this)
        setDetailForDateRow(shownMonday)

        //Button Previous and Next Day
        val btnPre: Button = findViewById(R.id.btnPre)
        // Moves the view back one day. The format and parse of shownDate and today strip the time
        // of day, so the equality checks below compare midnights.
        btnPre.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val date1: Date
                val temp = SimpleDateFormat("dd-MM-yyyy").format(shownDate)
                date1 = SimpleDateFormat("dd-MM-yyyy").parse(temp)

                val temp2 = SimpleDateFormat("dd-MM-yyyy").format(today)
                val d2 = SimpleDateFormat("dd-MM-yyyy").parse(temp2)

                shownDate = addDays(date1,-1)
                val previousDay = SimpleDateFormat("dd-MM-yyyy").format(shownDate)
                if (shownDate == addDays(d2,-1)){
                    val txtDay = findViewById<TextView>(R.id.textDay)
                    txtDay.text = "Yesterday"
                } else {
                    val txtDay = findViewById<TextView>(R.id.textDay)
                    txtDay.text = previousDay
                }
                // Earlier days are always read from stored rows, never from the live sensor value.
                setDetailInformation(db.getRecordByDay(previousDay).stepsOfDay)

                //Change previous Week data if need
                val tempMondayToCompare = SimpleDateFormat("dd-MM-yyyy").format(addDays(shownMonday,-1))
                // The check runs after shownDate has moved. It matches only when the view has just
                // stepped back from shownMonday to the Sunday before it, and then the week row
                // reloads for that Sunday's week.
                val mondayToCompare = SimpleDateFormat("dd-MM-yyyy").parse(tempMondayToCompare)
                if (shownDate == mondayToCompare){
                    shownMonday = getFirstDayOfWeek(shownDate)
                    shownMondayString = SimpleDateFormat("dd-MM-yyyy").format(shownMonday)
                    setWeekDataToLayout(shownMonday,this@MainActivity)
                    setDetailForDateRow(shownMonday)
                }

                //Set default data for week row if needed
                if (shownMondayString != presentMondayString){
                    // Outside the present week, the plain labels are restored. Inside it, today's
                    // label is set to "TODAY" again.
                    setWeekdayDefault()
                } else {
                    setTodayText()
                }

                val btnNext: Button = findViewById(R.id.btnNext)
                // A step back always leaves shownDate before today, so the next button is always
                // usable again here.
                btnNext.isEnabled = true
                findViewById<Button>(R.id.btnNext).setTextColor(Color.parseColor("#ffffff"))
            }
        })

        val btnNext: Button = findViewById(R.id.btnNext)
        // Moves the view forward one day. The button is disabled on reaching today, so these steps
        // never pass today.
        btnNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val date1: Date
                val temp = SimpleDateFormat("dd-MM-yyyy").format(shownDate)
                date1 = SimpleDateFormat("dd-MM-yyyy").parse(temp)

                val temp2 = SimpleDateFormat("dd-MM-yyyy").format(today)
                val d2 = SimpleDateFormat("dd-MM-yyyy").parse(temp2)

                shownDate = addDays(date1,1)
                val nextDay = SimpleDateFormat("dd-MM-yyyy").format(shownDate)
                if (shownDate == d2){ //Next day is today
                    val txtDay = findViewById<TextView>(R.id.textDay)
                    txtDay.text = "Today"

                    val btnN: Button = findViewById(R.id.btnNext)
                    btnN.setTextColor(Color.parseColor("#5c5c5c"))

                    val btnNe: Button = findViewById(R.id.btnNext)
                    btnNe.isEnabled = false
                } else if (shownDate == addDays(d2,-1)){
                    val txtDay = findViewById<TextView>(R.id.textDay)
                    txtDay.text = "Yesterday"
                } else {
                    val txtDay = findViewById<TextView>(R.id.textDay)
                    txtDay.text = nextDay
                }

                if (shownDate == d2) {
                    // For today the count is the latest raw total minus the baseline, worked the
                    // same way as in onSensorChanged. With raw 8300 and baseline 5000 it shows
                    // 3300.
                    setDetailInformation(Temp.lastNumberStep - sumStepsYesterday)
                } else {
                    setDetailInformation(db.getRecordByDay(nextDay).stepsOfDay)
                }

                //Change next Week data if need
                val tempSundayToCompare = SimpleDateFormat("dd-MM-yyyy").format(addDays(shownMonday,6))
                // Moving forward from a Sunday, shownMonday plus 6, lands on the next Monday. That
                // date is after the Sunday, so the week row reloads.
                val sundayToCompare = SimpleDateFormat("dd-MM-yyyy").parse(tempSundayToCompare)
                if (shownDate > sundayToCompare){
                    shownMonday = getFirstDayOfWeek(shownDate)
                    shownMondayString = SimpleDateFormat("dd-MM-yyyy").format(shownMonday)
                    setWeekDataToLayout(shownMonday,this@MainActivity)
                    setDetailForDateRow(shownMonday)
                }

                //Set default data for week row if needed
                if (shownMondayString != presentMondayString){
                    setWeekdayDefault()
                } else {
                    setTodayText()
                }
            }
        })

        val btnTarget: Button = findViewById(R.id.btn_changeTarget)
        btnTarget.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val popUp =  PopupWindow(this@MainActivity)
                popUp.width = WindowManager.LayoutParams.MATCH_PARENT
                popUp.height = WindowManager.LayoutParams.WRAP_CONTENT
                popUp.isFocusable = true

                val view = layoutInflater.inflate(R.layout.change_target_popup,null)
                popUp.contentView = view

                val txtClose: TextView = view.findViewById(R.id.txtClose)
                txtClose.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        popUp.dismiss()
                    }
                })

                val btn_cancel: Button = view.findViewById(R.id.btn_cancel)
                btn_cancel.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        popUp.dismiss()
                    }
                })

                // The popup opens with the current target as the editable text.
                val target = db.getTargetDataByTarget(targetNumber.toInt())
                val txtTargetStep: EditText = view.findViewById(R.id.txt_target)
                txtTargetStep.setText(target.target.toString(), TextView.BufferType.EDITABLE)

                val btn_save: Button = view.findViewById(R.id.btn_save)
                btn_save.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        // This check comes first so toInt is only given a trimmed whole number in
                        // Int range.
                        if (txtTargetStep.text.trim().toString().toIntOrNull() == null){
                            Toast.makeText(applicationContext,"Please enter new daily goal !",Toast.LENGTH_SHORT).show()
                        } else if (txtTargetStep.text.trim().toString().toInt() == 0){
                            Toast.makeText(applicationContext,"Your target must be greater than 0!",Toast.LENGTH_SHORT).show()
                        } else {
                            val newTarget = txtTargetStep.text.trim().toString().toInt()
                            // The stored target changes first, so the new instance started below
                            // reads it in its own onCreate.
                            db.updateTargetDataByTarget(targetNumber.toInt(),newTarget)
                            popUp.dismiss()
                            // The restarted copy counts with the new target, so this one stops
                            // listening to the sensor.
                            sensorManager?.unregisterListener(this@MainActivity)
                            val intent = Intent(context, MainActivity::class.java)
                            context.startActivity(intent)
                        }
                    }
                })
                popUp.showAtLocation(findViewById<View>(R.id.btn_changeTarget), Gravity.CENTER,0,0)
            }
        })

        //Show a DatePickerDialog when user click on the Date Text
        val c = Calendar.getInstance()
        // The picker opens on the date when onCreate ran, not the date of the click.
        val calendarYear = c.get(Calendar.YEAR)
        val calendarMonth = c.get(Calendar.MONTH)
        val calendarDay = c.get(Calendar.DAY_OF_MONTH)
        val txtDay: TextView = findViewById(R.id.textDay)
        txtDay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val datePickerDialog = DatePickerDialog(this@MainActivity,DatePickerDialog.
                OnDateSetListener { view, year, month, dayOfMonth ->
                    val tempMonth = (month+1).toString()
                    // Builds the dd-MM-yyyy key used by the database, padding day and month to two
                    // digits. Day 5 of month index 2 becomes "05-03-" followed by the year.
                    val tempDay = dayOfMonth.toString()
                    var date = tempMonth

                    if (month + 1 < 10){
                        date = "0$tempMonth"
                    }
                    if (tempDay.toInt() < 10){
                        date = "0$tempDay" + "-" + date
                    } else {
                        date = tempDay + "-" + date
                    }
                    date += "-$year"

                    // Today shows the live count and locks the next button. Yesterday and older
                    // days unlock it and read stored rows.
                    if (date == formattedToday){
                        val txtDay: TextView = findViewById(R.id.textDay)
                        txtDay.text = "Today"

                        val btnN: Button = findViewById(R.id.btnNext)
                        btnN.setTextColor(Color.parseColor("#5c5c5c"))

                        val btnNe: Button = findViewById(R.id.btnNext)
                        btnNe.isEnabled = false
                        setDetailInformation(Temp.lastNumberStep - sumStepsYesterday)
                    } else if (date == formattedYesterday){
                        val txtDay: TextView = findViewById(R.id.textDay)
                        txtDay.text = "Yesterday"
                        val btnN: Button = findViewById(R.id.btnNext)
                        btnN.isEnabled = true
                        findViewById<Button>(R.id.btnNext).setTextColor(Color.parseColor("#ffffff"))
                        setDetailInformation(
                            db.getRecordByDay(formattedYesterday).stepsOfDay)
                    } else { // if user selected a day older, but not yesterday
                        val btnN: Button = findViewById(R.id.btnNext)
                        btnN.isEnabled = true
                        findViewById<Button>(R.id.btnNext).setTextColor(Color.parseColor("#ffffff"))
                        val txtDay: TextView = findViewById(R.id.textDay)
                        txtDay.text = date
                        setDetailInformation(db.getRecordByDay(date).stepsOfDay)
                    }

                    // Parsing the built string stores shownDate at midnight, like the arrow
                    // handlers do. The week row always reloads, because the picked day can be in
                    // any week.
                    shownDate = SimpleDateFormat("dd-MM-yyyy").parse(date)
                    shownMonday = getFirstDayOfWeek(shownDate)
                    shownMondayString = SimpleDateFormat("dd-MM-yyyy").format(shownMonday)

                    if (SimpleDateFormat("dd-MM-yyyy").format(shownMonday) != presentMondayString){
                        setWeekDataToLayout(shownMonday,this@MainActivity)
                        setDetailForDateRow(shownMonday)
                        setWeekdayDefault()
                    } else {
                        setWeekDataToLayout(shownMonday,this@MainActivity)
                        setDetailForDateRow(shownMonday)
                        setTodayText()
                    }
                },calendarYear,calendarMonth,calendarDay)
                // Days after now cannot be picked, which matches the rule that the next button
                // stops at today.
                datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
                datePickerDialog.show()
            }
        })

        //Set color when start app and when finish changing color
        val colorRecord = db.getColor()
        // A stored colour code of 0 means no colour is saved yet, so the screen falls back to
        // yellow. The insert-or-update choice in the pickers below uses the same rule.
        if (colorRecord.colorCode == 0){
            setColorToLayout(R.color.yellow)
        } else {
            setColorToLayout(colorRecord.colorCode)
        }

        //Color setting
        val btnSetting: ImageView = findViewById(R.id.btn_setting)
        // Each of the six swatches follows one pattern: recolour the screen, insert or update the
        // stored colour, then close the popup.
        btnSetting.setOnClickListener(object: View.OnClickListener{

            override fun onClick(v: View?) {
                val popUp =  PopupWindow(this@MainActivity)
                popUp.width = WindowManager.LayoutParams.WRAP_CONTENT
                popUp.height = WindowManager.LayoutParams.WRAP_CONTENT
                popUp.isFocusable = true

                val view = layoutInflater.inflate(R.layout.setting_popup,null)
                popUp.contentView = view

                val color_red: View = view.findViewById(R.id.color_red)
                val color_yellow: View = view.findViewById(R.id.color_yellow)
                val color_green: View = view.findViewById(R.id.color_green)
                val color_purple: View = view.findViewById(R.id.color_purple)
                val color_lightBlue: View = view.findViewById(R.id.color_lightBlue)
                val color_pink: View = view.findViewById(R.id.color_pink)

                color_yellow.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        setColorToLayout(R.color.yellow)
                        val color_yellow = ColorData(R.color.yellow)
                        // The stored colour is read again at each pick. A 0 selects insert and any
                        // other value selects update.
                        if (db.getColor().colorCode == 0){
                            db.insertColor(color_yellow)
                        } else {
                            db.updateColor(R.color.yellow)
                        }
                        popUp.dismiss()
                    }

                })

                color_green.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        setColorToLayout(R.color.green)
                        val color_green = ColorData(R.color.green)
                        if (db.getColor().colorCode == 0){
                            db.insertColor(color_green)
                        } else {
                            db.updateColor(R.color.green)
                        }
                        popUp.dismiss()
                    }

                })

                color_red.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        setColorToLayout(R.color.red)
                        val color_red = ColorData(R.color.red)
                        if (db.getColor().colorCode == 0){
                            db.insertColor(color_red)
                        } else {
                            db.updateColor(R.color.red)
                        }
                        popUp.dismiss()
                    }

                })

                color_purple.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        setColorToLayout(R.color.purple)
                        val color_purple = ColorData(R.color.purple)
                        if (db.getColor().colorCode == 0){
                            db.insertColor(color_purple)
                        } else {
                            db.updateColor(R.color.purple)
                        }
                        popUp.dismiss()
                    }

                })

                color_lightBlue.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        setColorToLayout(R.color.lightBlue)
                        val color_lightBlue = ColorData(R.color.lightBlue)
                        if (db.getColor().colorCode == 0){
                            db.insertColor(color_lightBlue)
                        } else {
                            db.updateColor(R.color.lightBlue)
                        }
                        popUp.dismiss()
                    }

                })

                color_pink.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        setColorToLayout(R.color.pink)
                        val color_pink = ColorData(R.color.pink)
                        if (db.getColor().colorCode == 0){
                            db.insertColor(color_pink)
                        } else {
                            db.updateColor(R.color.pink)
                        }
                        popUp.dismiss()
                    }

                })

                popUp.showAsDropDown(findViewById<View>(R.id.btn_setting), 0, 0)
            }
        })

        //Exit the app at 23:59:55 via an alarm
        this.context = this
        alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // FLAG_CANCEL_CURRENT replaces any earlier pending broadcast for Receiver, so each
        // onCreate leaves one armed alarm.
        val intent = PendingIntent.getBroadcast(context,0,Intent(context, Receiver::class.java),PendingIntent.FLAG_CANCEL_CURRENT)

        // The calendar keeps today's date and only moves hour, minute and second, so the trigger
        // is 23:59:55 on the day onCreate runs. setAlarmClock fires even when the device is idle.
        val calendar2: Calendar = Calendar.getInstance()
        calendar2.set(Calendar.HOUR_OF_DAY,23)
        calendar2.set(Calendar.MINUTE,59)
        calendar2.set(Calendar.SECOND,55)
        val triggerAt = calendar2.timeInMillis

        alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAt, intent), intent)

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
            // From Android O on, a service meant to run in the foreground is started with
            // startForegroundService, and MyService.onCreate then calls startForeground.
            startForegroundService(Intent(context, MyService::class.java))
        } else {
            context.startService(Intent(context, MyService::class.java))
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // After the default back handling, finishAffinity also finishes the other activities of
        // this task that share its affinity.
        finishAffinity()
    }

    override fun onResume() {
        super.onResume()
        running = true

        // The listener is registered again on every resume. onPause does not unregister it, so
        // readings keep arriving while paused until the target-save handler unregisters it or the
        // process ends.
        val stepSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        if (stepSensor == null){
            Toast.makeText(this,"No Step Counter Sensor !",Toast.LENGTH_LONG).show()
        } else {
            sensorManager?.registerListener(this,stepSensor,SensorManager.SENSOR_DELAY_FASTEST)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Readings are dropped while another day is on screen. No row is written and
        // Temp.lastNumberStep is not updated, but the sensor is cumulative, so the first reading
        // after returning to today includes the missed steps.
        val shownDay = SimpleDateFormat("dd-MM-yyyy").format(shownDate)

        if (shownDay == formattedToday) {
            val todayRecord = db.getRecordByDay(formattedToday)
            // With no row for yesterday or today there is no baseline yet, so today starts at this
            // reading. A total below the baseline means the device rebooted and the sensor counts
            // again from 0, so the steps since boot add to those stored today.
            if (todayRecord.day == null && db.getRecordByDay(formattedYesterday).day == null) {
                // For example, a first-ever raw reading of 4200 becomes the baseline, so today
                // starts at 0.
                sumStepsYesterday = event.values[0].toInt()
            } else if (event.values[0] < sumStepsYesterday) {
                // If today has 3000 stored steps and the raw total drops to 150, the baseline
                // becomes -3000 and today shows 3150.
                sumStepsYesterday = -todayRecord.stepsOfDay
            }
            // Saved before the UI update, so the arrow and picker handlers compute today from this
            // same raw total.
            Temp.lastNumberStep = event.values[0].toInt()
            currentStep = event.values[0] - sumStepsYesterday
            val currentStepInInt = currentStep.toInt()
            setDetailForToday(currentStepInInt)

            // getRecordByDay leaves day null while today has no row yet, so the row is inserted
            // once and updated afterwards.
            if (todayRecord.day == null){
                val newRecord = Records(formattedToday,
                    Temp.lastNumberStep - sumStepsYesterday,Temp.lastNumberStep)
                db.insertRecord(newRecord)
            } else {
                val newRecord = Records(formattedToday,
                    Temp.lastNumberStep - sumStepsYesterday,Temp.lastNumberStep)
                db.updateRecord(newRecord)
            }

            // The ratio is truncated to a whole percent. With a target of 10000, every count from
            // 2500 to 2599 gives 25, so the first of them notifies and the flag stops repeats. A
            // jump of several steps that skips a whole percent never hits its exact value.
            val percent = (currentStep/targetNumber*100).toInt()
            if (percent == 25 && notify25){
                makeNotification(25)
            } else if (percent == 50 && notify50){
                makeNotification(50)
            } else if (percent == 75 && notify75){
                makeNotification(75)
            } else if (percent == 100 && notify100){
                makeNotification(100)
            }
        }
    }

    /**
     * DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Subtracting 1 and mapping Sunday's 0 to 7
     * gives Monday=1 to Sunday=7, matching a Monday-first row. On a Wednesday, 4-1=3 labels child
     * index 2. It reads the clock now, not the today field, and changes no other label.
     */
    fun setTodayText(){ // show "TODAY" text under the current day
        val calendar = Calendar.getInstance()
        val day = calendar[Calendar.DAY_OF_WEEK] - 1
        var today = 7
        if (day != 0) today = day
        val weekRow = findViewById<TableRow>(R.id.weekDayRow)
        val rowCount = weekRow.childCount
        for (i in 1..rowCount) {
            if (i == today) {
                val textWeekDay = weekRow.getChildAt(i - 1)
                (textWeekDay as TextView).text = "TODAY"
            }
        }
    }

    /**
     * Calendar arithmetic rolls over months and years and keeps the time of day: the first of a
     * month minus 1 is the last day of the month before.
     */
    private fun addDays(date: Date, days: Int): Date {
        val cal = Calendar.getInstance()
        cal.time = date
        cal.add(Calendar.DATE, days)
        return cal.time
    }

    /**
     * The detail panel and main ring are derived from one step count. With 2000 steps: 1.4 km,
     * 2000*0.8/60 gives "26.67" min, and 1.4*50 gives 70 Cal. "#.##" drops trailing zeros, so 0
     * steps shows "0".
     */
    fun setDetailInformation(steps: Int){
        val txtSteps = findViewById<TextView>(R.id.txtSteps)
        txtSteps.text = steps.toString() + STEP_UNIT

        val km = steps*0.7/1000
        val txtDistance: TextView = findViewById(R.id.txtDistance)
        txtDistance.text = DecimalFormat("#.##").format(km) + DISTANCE_UNIT

        val minute = steps*0.8/60
        val txtTime: TextView = findViewById(R.id.txtTime)
        txtTime.text = DecimalFormat("#.##").format(minute) + TIME_UNIT

        val calories = km*50
        val txtCalories: TextView = findViewById(R.id.txtCalories)
        txtCalories.text = calories.toInt().toString() + CALORIES_UNIT

        // Int divided by Float gives a Float percentage. With a target of 8000, 2000 steps give
        // 25. The ring is capped at 100 so counts past the target draw a full ring.
        val process_value = (steps/targetNumber*100)
        if (process_value > 100){
            findViewById<PercentageChartView>(R.id.progressCircle).setProgress(100f,true)
        } else {
            findViewById<PercentageChartView>(R.id.progressCircle).setProgress(process_value,true)
        }
    }

    /**
     * Steps back to the Monday of the same week. A Monday matches no branch and is returned as
     * given. The time of day carries through unchanged.
     */
    fun getFirstDayOfWeek(tempDay: Date): Date{
        var currentDay: Date = tempDay
        val calendar: Calendar = Calendar.getInstance()
        calendar.time = tempDay

        when (calendar.get(Calendar.DAY_OF_WEEK)){
            Calendar.TUESDAY -> currentDay = addDays(tempDay, -1)
            Calendar.WEDNESDAY -> currentDay = addDays(tempDay,-2)
            Calendar.THURSDAY -> currentDay = addDays(tempDay,-3)
            Calendar.FRIDAY -> currentDay = addDays(tempDay,-4)
            Calendar.SATURDAY -> currentDay = addDays(tempDay,-5)
            Calendar.SUNDAY -> currentDay = addDays(tempDay,-6)
        }
        return currentDay
    }

    /**
     * Fills one ring per child of the row, starting at firstDayOfWeek. A day equal to today at
     * midnight uses the live raw total minus the baseline, and every other day uses its stored
     * row. It opens its own DataBaseHandler from the given context.
     */
    fun setWeekDataToLayout(firstDayOfWeek: Date, context: Context){
        val dB = DataBaseHandler(context)

        val dataWeekRow = findViewById<TableRow>(R.id.data_week_row)
        val rowCount = dataWeekRow.childCount
        for (i in 0 until rowCount){
            val d1 = addDays(firstDayOfWeek,i)
            // The format and parse drop the time of day, so d2 is today at midnight.
            val s1 = SimpleDateFormat("dd-MM-yyyy").format(today)
            val d2 = SimpleDateFormat("dd-MM-yyyy").parse(s1)

            val process_value: Float = if (d1 == d2){
                (((Temp.lastNumberStep - sumStepsYesterday)/targetNumber)*100)
            } else {
                (dB.getRecordByDay(SimpleDateFormat("dd-MM-yyyy").
                format(d1)).stepsOfDay/targetNumber*100)
            }
            val percentageCircle = dataWeekRow.getChildAt(i)

            if (process_value > 100){
                (percentageCircle as PercentageChartView).setProgress(100f,true)
            } else {
                (percentageCircle as PercentageChartView).setProgress(process_value,true)
            }
        }
    }

    /**
     * Restores plain names, undoing the "TODAY" label that setTodayText writes when a week other
     * than the present one is shown.
     */
    fun setWeekdayDefault() {
        findViewById<TextView>(R.id.txtMon).text = "MON"
        findViewById<TextView>(R.id.txtTue).text = "TUE"
        findViewById<TextView>(R.id.txtWed).text = "WED"
        findViewById<TextView>(R.id.txtThu).text = "THU"
        findViewById<TextView>(R.id.txtFri).text = "FRI"
        findViewById<TextView>(R.id.txtSat).text = "SAT"
        findViewById<TextView>(R.id.txtSun).text = "SUN"
    }

    /**
     * Labels each column with its dd/MM date, counting forward one day per child from
     * firstDayOfWeek.
     */
    fun setDetailForDateRow(firstDayOfWeek: Date){
        val dateRow = findViewById<TableRow>(R.id.dateRow)
        val rowCount = dateRow.childCount

        for (index in 0 until rowCount){
            val currentDate = SimpleDateFormat("dd/MM").format(addDays(firstDayOfWeek,index))
            val dateView = dateRow.getChildAt(index)
            (dateView as TextView).text = currentDate
        }
    }

    /**
     * Updates the detail panel and only today's ring in the week row. dayDate comes from today
     * with the same time of day, so adding whole days reaches a value equal to today on today's
     * column.
     */
    private fun setDetailForToday(currentStepInInt: Int){
        setDetailInformation(currentStepInInt)

        val dayDate = getFirstDayOfWeek(today)

        val dataWeekRow = findViewById<TableRow>(R.id.data_week_row)
        val process_value = (currentStepInInt/targetNumber*100)
        val rowCount = dataWeekRow.childCount

        for (index in 0 until rowCount){
            val currentDate = addDays(dayDate,index)
            if (currentDate == today){
                val percentageCircle = dataWeekRow.getChildAt(index)
                if (process_value > 100){
                    (percentageCircle as PercentageChartView).setProgress(100f,true)
                } else {
                    (percentageCircle as PercentageChartView).setProgress(process_value,true)
                }
            }
        }
    }

    /**
     * Every goal notification uses id 1234, so each one replaces the previous one. Recreating the
     * channel on each call leaves a single channel with that id.
     */
    private fun makeNotification(processPercent: Int){
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this,0,intent, PendingIntent.FLAG_UPDATE_CURRENT)

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val title: String
        val content: String
        if (processPercent == 100){
            title = "Congratulation !!!"
            content = "You reached 100% daily goal."
        } else {
            title = "Keep moving !!!"
            content = "You earned $processPercent% daily goal."
        }

        //beyond android 26 (that is android oreo) the notification channel is mandatory
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationChannel = NotificationChannel(channelId,description,NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.GREEN
            notificationChannel.enableVibration(true)
            notificationManager.createNotificationChannel(notificationChannel)

            builder = Notification.Builder(this,channelId)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.speed_64)
                .setContentIntent(pendingIntent)
        }else {
            builder = Notification.Builder(this)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.speed_64)
                .setContentIntent(pendingIntent)
        }

        notificationManager.notify(1234,builder.build())

        // The flag is cleared only after posting, so a percentage repeated by later readings in
        // this instance posts nothing.
        if (processPercent == 25){
            notify25 = false
        } else if (processPercent == 50){
            notify50 = false
        } else if (processPercent == 75){
            notify75 = false
        } else if (processPercent == 100){
            notify100 = false
        }
    }

    /**
     * colorId is a colour resource id, resolved with ContextCompat.getColor. The main ring gets
     * both progress and text colour, and the week rings only progress colour. apply() makes each
     * chart take the new colours.
     */
    fun setColorToLayout(colorId: Int){
        findViewById<PercentageChartView>(R.id.progressCircle).progressColor(ContextCompat.getColor(this,colorId))
        findViewById<PercentageChartView>(R.id.progressCircle).textColor(ContextCompat.getColor(this,colorId))
        findViewById<PercentageChartView>(R.id.progressCircle).apply()

        val dataWeek = findViewById<TableRow>(R.id.data_week_row)
        val rowCount = dataWeek.childCount
        for (i in 0 until rowCount){
            val week = dataWeek.getChildAt(i)
            (week as PercentageChartView).progressColor(ContextCompat.getColor(this,colorId))
            week.apply()
        }
    }
}
