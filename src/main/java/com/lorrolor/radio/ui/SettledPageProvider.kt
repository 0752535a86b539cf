/*
 * Lets callers read the pager's current settled page as a plain function.
 */
package com.lorrolor.radio.ui

import androidx.compose.foundation.pager.PagerState

class SettledPageProvider(private val pagerState: PagerState) : (() -> Int) {
    override fun invoke(): Int {
        return pagerState.settledPage
    }
}
