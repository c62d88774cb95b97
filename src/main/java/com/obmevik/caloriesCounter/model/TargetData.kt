package com.obmevik.caloriesCounter.model

/**
 * The empty constructor leaves target at 0, which means no target has been set.
 */
class TargetData() {

    // Daily steps goal.
    var target: Int = 0

    constructor(target: Int) : this() {
        this.target = target
    }
}
