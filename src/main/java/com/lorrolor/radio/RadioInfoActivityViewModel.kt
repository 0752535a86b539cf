/*
 * Takes the selected radio station and the retrieved feed response from the FeedAccount singleton
 * and exposes them as LiveData. Both are read once, when the view model is created.
 */
package com.lorrolor.radio

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorrolor.networking.models.RadioStation
import com.lorrolor.networking.models.RetrieveFeedResponse

class RadioInfoActivityViewModel :ViewModel() {

    private val _radioStation = MutableLiveData<RadioStation?>(null)
    /**
     * The backing value starts as null, so observers can still get null through this non-null type
     * if nothing was loaded.
     */
    val radioStation: LiveData<RadioStation> get() = _radioStation as LiveData<RadioStation>

    private val _feedResponse = MutableLiveData<RetrieveFeedResponse?>(null)
    val feedResponse: LiveData<RetrieveFeedResponse> get() = _feedResponse as LiveData<RetrieveFeedResponse>

    init {
        getFeedAccountItems()
    }

    private fun getFeedAccountItems() {
        val radioStations = FeedAccount.getInstance().radioStations
        var feedAccountPos = FeedAccount.getInstance().selectionIndex
        // A negative selection index, for example -1, falls back to the first station.
        if (feedAccountPos < 0) {
            feedAccountPos = 0
        }
        // If either source is null, its LiveData keeps its initial null.
        radioStations?.let { _radioStation.value = radioStations[feedAccountPos] }
        FeedAccount.getInstance().retrieveFeedResponse?.apply { _feedResponse.value = this }
    }
}
