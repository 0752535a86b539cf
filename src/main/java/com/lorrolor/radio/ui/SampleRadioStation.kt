/*
 * Provides a single RadioStation for previews. Its positional arguments hold a name, slogan, long
 * description and a number, while most other strings and the final list are empty.
 */
package com.lorrolor.radio.ui

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import com.lorrolor.networking.models.RadioStation

class SampleRadioStation : PreviewParameterProvider<RadioStation> {
    /**
     * Built once per provider instance, so each read of values returns the same station object.
     */
    private val radioStations = sequenceOf(
        RadioStation(
            "",
            "My radio Station Name",
            "",
            "",
            "",
            "My slogan goes here",
            "My description goes here My description goes here My description goes here My description goes here.",
            "1231231234",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            listOf(),
        )
    )
    override val values: Sequence<RadioStation>
        get() = radioStations

}
