/*
 * Global mutable state for the view pager: the current page, which tabs hold the two audio sources
 * and each source's type. From these it derives whether podcast controls apply.
 */
package com.lorrolor.util

import android.util.Log

object ControlValues {
    var currentViewPagerPosition = 0
    var audioSource1TabPosition = -1
    var audioSource2TabPosition = -1
    lateinit var audioSourceType: String
    lateinit var audioSourceType2: String
    var canBlogsShowRequestButton = false

    @get:JvmName("getIsPodCastControlsEnabled")
    val isPodCastControlsEnabled: Boolean
        get() = try {
            // If either lateinit type has not been set yet, this access throws
            // UninitializedPropertyAccessException, so the getter returns false.
            Log.d(ControlValues::class.java.simpleName, "AudioSource1 is podcast? " + audioSourceType + " AudioSource2 is podcast? " + audioSourceType2)
            // True only when the current page is one of the two audio source tabs and that
            // source's type equals "1". The -1 defaults never match the starting page of 0.
            currentViewPagerPosition == audioSource1TabPosition && audioSourceType.equals("1", ignoreCase = true) //is podcast
                    || currentViewPagerPosition == audioSource2TabPosition && audioSourceType2.equals("1", ignoreCase = true)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
}
