/*
 * Provides a single Show for previews, built from fixed positional arguments: two time strings,
 * several flags, labeled pairs and a Podcast with mostly empty fields.
 */
package com.lorrolor.radio.ui

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import com.lorrolor.networking.models.Podcast
import com.lorrolor.networking.models.Show

class SampleShowProvider : PreviewParameterProvider<Show> {
    private val show = Show("123",
        "My Demo Show",
        "",
        "13:00 EST",
        "16:00 EST",
        true,
        false,
        true,
        false,
        false,
        false,
        false,
        "test description goes here",
        "2",
        "Social1",
        "5",
        "Social2",
        "1",
        "Social3",
        false,
        Podcast("", "podcast name","","", ""))

    /**
     * Wraps the stored show in a new sequence, so every read returns the same Show instance.
     */
    override val values: Sequence<Show>
        get() = sequenceOf(show)

}
