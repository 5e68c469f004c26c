package com.pelsanex.app

/** Background check intervals offered in Settings, in minutes. */
object Intervals {
    val options = listOf(15, 30, 60, 180, 720)

    /** For example, 15 gives "15 min" and 180 gives "3 h". */
    fun label(min: Int): String = if (min < 60) "$min min" else "${min / 60} h"
}
