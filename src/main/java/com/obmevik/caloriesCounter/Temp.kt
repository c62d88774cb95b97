package com.obmevik.caloriesCounter

class Temp {

    //Static holder for the last step count.
    companion object {
        /**
         * Lives only in memory, so it is back to 0 after the process restarts.
         */
        var lastNumberStep = 0

    }

}
