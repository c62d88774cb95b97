package com.obmevik.caloriesCounter.model

/**
 * The empty constructor leaves colorCode at 0, which means no colour has been chosen.
 */
class ColorData() {

    // Identifier of the colour row.
    var id: Int = 0

    // Colour resource id of the chosen ring colour.
    var colorCode: Int = 0

    constructor(colorCode: Int) : this() {
        this.colorCode = colorCode
    }
}
