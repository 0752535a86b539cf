/*
 * Provides one preview list that holds two shows taken from SampleShowProvider.
 */
package com.lorrolor.radio.ui

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import com.lorrolor.networking.models.Show

class SampleShowList : PreviewParameterProvider<List<Show>> {
    /**
     * Each first() call uses a new SampleShowProvider, so the list holds two separate but
     * identical Show objects.
     */
    private val shows = sequenceOf(listOf(SampleShowProvider().values.first(), SampleShowProvider().values.first()))

    override val values: Sequence<List<Show>>
        get() = shows
}
