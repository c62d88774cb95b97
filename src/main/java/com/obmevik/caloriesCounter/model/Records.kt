package com.obmevik.caloriesCounter.model

/**
 * The empty constructor leaves day null.
 */
class Records() {

    // Identifier of each record.
    var id: Int = 0

    // Date of the day record.
    var day: String? = null

    // How many steps you have made in that day.
    var stepsOfDay: Int = 0


    var lastNumSteps: Int = 0

    //Constructor of records
    constructor(day: String, stepsOfDay: Int, lastNumSteps: Int) : this() {

        // id stays 0 here; only the three fields below are set.
        this.day = day
        this.stepsOfDay = stepsOfDay
        this.lastNumSteps = lastNumSteps
    }


}
