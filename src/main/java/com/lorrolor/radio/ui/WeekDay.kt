/*
 * Lists schedule days with short labels; today calls getToday on every read, so it is never
 * cached.
 */
package com.lorrolor.radio.ui

/**
 * Days in the order of the schedule's pager pages and day tabs, Sunday first.
 */
enum class WeekDay(val shortName: String) {
    SUNDAY("Sun"),
    MONDAY("Mon"),
    TUESDAY("Tue"),
    WEDNESDAY("Wed"),
    THURSDAY("Thu"),
    FRIDAY("Fri"),
    SATURDAY("Sat")
}

val today: WeekDay
    get() = getToday()
