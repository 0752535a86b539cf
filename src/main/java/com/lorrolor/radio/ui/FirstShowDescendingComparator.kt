package com.lorrolor.radio.ui

import com.lorrolor.networking.models.Show

// Shows flagged as first come before the others
class FirstShowDescendingComparator : Comparator<Show> {
    /**
     * Passing b before a puts true ahead of false.
     */
    override fun compare(a: Show, b: Show) = compareValues(b.isFirstShow, a.isFirstShow)
}
