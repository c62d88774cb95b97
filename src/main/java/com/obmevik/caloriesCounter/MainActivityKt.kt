@file:JvmName("MainActivityKt")

package com.obmevik.caloriesCounter

/**
 * The leading newline puts each unit on the line below the value it follows.
 */
const val STEP_UNIT="\nSteps"
const val CALORIES_UNIT="\nCal"
const val TIME_UNIT="\nMin"
const val DISTANCE_UNIT="\nKm"
