/*
 * Stores per-day step records, a daily target and a color code in three SQLite tables through
 * Android's SQLiteOpenHelper. Writes use ContentValues with insert or update. Reads run a raw
 * query, copy at most the first row into a new model object, and return that object with its
 * default values when nothing matches. Records are found and updated by their day string, target
 * rows by their own value, and the color row by id 1.
 */
package com.obmevik.caloriesCounter.DBHelper

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.obmevik.caloriesCounter.model.ColorData
import com.obmevik.caloriesCounter.model.Records
import com.obmevik.caloriesCounter.model.TargetData

/**
 * Raising this number makes onUpgrade run on devices that hold an older file, and that wipes all
 * stored data.
 */
internal const val DATABASE_VER = 1
internal const val DATABASE_NAME = "Records_Helper.db"
internal const val TABLE_NAME = "Records"
internal const val TABLE_TARGET = "Target"
internal const val TABLE_COLOR = "Color"

internal const val COL_ID= "id"
internal const val COL_DAY = "day"
internal const val COL_STEPS = "steps"
internal const val COL_LAST_STEPS = "lastSteps"
internal const val COL_TARGET="target"
internal const val COL_COLOR="color"

class DataBaseHandler(var context :Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VER) {

    override fun onCreate(db: SQLiteDatabase?) {

        // The day column has no UNIQUE constraint, so inserting the same day twice adds a second
        // row. getRecordByDay then reads only the first match, while updateRecord changes every
        // match.
        db?.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_DAY + " VARCHAR(256), " +
                COL_STEPS + " INTEGER, " +
                COL_LAST_STEPS + " INTEGER" + ")")

        db?.execSQL("CREATE TABLE " + TABLE_TARGET + " (" +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_TARGET + " INTEGER" + ")")

        db?.execSQL("CREATE TABLE " + TABLE_COLOR + " (" +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_COLOR + " INTEGER" + ")")
    }

    /**
     * Upgrades discard every row instead of migrating it. The tables have no links between them,
     * so the drop order does not matter.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

        db?.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME)
        db?.execSQL("DROP TABLE IF EXISTS " + TABLE_TARGET)
        db?.execSQL("DROP TABLE IF EXISTS " + TABLE_COLOR)
        onCreate(db)
    }

    fun insertRecord(records: Records){
        val db = this.writableDatabase
        val cv = ContentValues()
        cv.put(COL_DAY, records.day)
        cv.put(COL_STEPS, records.stepsOfDay)
        cv.put(COL_LAST_STEPS, records.lastNumSteps)

        db.insert(
                    TABLE_NAME, null, cv

        )
    }

    fun insertTarget(targetRecord: TargetData){
        val db = this.writableDatabase
        val cv = ContentValues()
        cv.put(COL_TARGET, targetRecord.target)

        db.insert(TABLE_TARGET,
                null, cv)

    }

    fun insertColor(colorData: ColorData){
        val db = this.writableDatabase
        val cv = ContentValues()
        cv.put(COL_COLOR, colorData.colorCode)
        db.insert(TABLE_COLOR,
                null, cv)
    }





    @SuppressLint("Range")
    fun getRecordByDay(day:String): Records {

        val db = this.writableDatabase
        val cursor: Cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COL_DAY + " = ? ", arrayOf(day));

        val records = Records()
        // The while loop with break acts as an if. On an empty result moveToFirst is false, so
        // records keeps its defaults. Columns are read as strings and parsed, so a NULL column
        // gives null, and toInt fails on it.
        while (cursor.moveToFirst()) {
            records.id = cursor.getString(cursor.getColumnIndex(COL_ID)).toInt()
            records.day = cursor.getString(cursor.getColumnIndex(COL_DAY))
            records.stepsOfDay = cursor.getString(cursor.getColumnIndex(COL_STEPS)).toInt()
            records.lastNumSteps = cursor.getString(cursor.getColumnIndex(COL_LAST_STEPS)).toInt()
            break
        }
        cursor.close()
       return records

    }

    @SuppressLint("Range")
    fun getTarget(): TargetData {

        val db = this.writableDatabase
        val cursor: Cursor = db.rawQuery("SELECT * FROM " + TABLE_TARGET + " ", null);

        val targetData = TargetData()
        // When there are several target rows, only the first row of the query result is used.
        while (cursor.moveToFirst()) {
            targetData.target = cursor.getString(cursor.getColumnIndex(COL_TARGET)).toInt()
            break
        }
        cursor.close()
        // The helper opens a new connection on the next call to writableDatabase after this close.
        db.close()
        return targetData
    }

    @SuppressLint("Range")
    fun getColor(): ColorData {

        val db = this.writableDatabase
        val cursor: Cursor = db.rawQuery("SELECT * FROM " + TABLE_COLOR, null);

        val colorData = ColorData()
        while (cursor.moveToFirst()) {
            // The row key is copied along with the color, so callers get both values of the stored
            // row.
            colorData.id = cursor.getString(cursor.getColumnIndex(COL_ID)).toInt()
            colorData.colorCode = cursor.getString(cursor.getColumnIndex(COL_COLOR)).toInt()
            break
        }
        cursor.close()
        db.close()
        return colorData
    }
    fun updateRecord(records: Records){

        val db = this.writableDatabase
        val cv = ContentValues()
        cv.put(COL_STEPS, records.stepsOfDay)
        cv.put(COL_LAST_STEPS, records.lastNumSteps)

        // This changes every row whose day equals records.day. When no row matches, nothing is
        // written and no row is inserted.
        db.update(
                TABLE_NAME,
                cv,
                COL_DAY + "=?",
                arrayOf(records.day.toString())
        )
    }

    @SuppressLint("Range")
    fun getTargetDataByTarget(targetNumber:Int): TargetData {
        val db = this.writableDatabase
        // targetNumber is an Int, so concatenating it gives a numeric literal, for example "WHERE
        // target = 5000".
        val cursor: Cursor = db.rawQuery("SELECT * FROM " + TABLE_TARGET + " WHERE " + COL_TARGET + " = " + targetNumber, null)

        val targetData = TargetData()
        while (cursor.moveToFirst()) {
            targetData.target = cursor.getString(cursor.getColumnIndex(COL_TARGET)).toInt()
            break
        }
        cursor.close()
        db.close()
        return targetData
    }

    /**
     * This rewrites every target row that holds oldTargetNumber. For example, (5000, 8000) turns
     * each 5000 row into 8000, and a value with no matching row changes nothing.
     */
    fun updateTargetDataByTarget(oldTargetNumber: Int, newTargetNumber: Int) {
        val db = this.writableDatabase
        val cv = ContentValues()
        cv.put(COL_TARGET, newTargetNumber)

        db.update(
                TABLE_TARGET,
                cv,
                COL_TARGET + "=" + oldTargetNumber,
                null
        )
    }

    /**
     * This changes only the row with id 1. In a fresh table the first insertColor gets id 1
     * through AUTOINCREMENT, so calling this before that insert has no effect.
     */
    fun updateColor(newColorCode :Int) {
        val db = this.writableDatabase
        val cv = ContentValues()
        cv.put(COL_COLOR, newColorCode)

        db.update(
                TABLE_COLOR,
                cv,
                "id = 1",
                null
        )
    }
}
