@file:JvmName("DataBaseHandlerKt")

package com.obmevik.caloriesCounter.DBHelper

/**
 * Raising this runs onUpgrade, which drops and recreates every table.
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
