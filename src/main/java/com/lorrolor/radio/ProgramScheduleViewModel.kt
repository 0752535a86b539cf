/*
 * Tracks and toggles whether the user gets a push notification for one show on the program
 * schedule, along with the dialog, progress and screen states that the Compose UI observes. A show
 * counts as enabled when default shared preferences hold a non-blank push ID under "show_id_" plus
 * the show ID. checkNotificationEnabledForShowId must run for a show before toggleNotification,
 * because the toggle reads the button state to choose between removal and addition. Each toggle
 * makes one asynchronous Retrofit request. Its callback clears the progress indicator, then either
 * updates the stored push ID and button state or sets a dialog state from the server status code.
 */
package com.lorrolor.radio

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.lorrolor.CommonFunctions
import com.lorrolor.R
import com.lorrolor.networking.BVRetrofit
import com.lorrolor.networking.BVService
import com.lorrolor.networking.models.BVResponse
import com.lorrolor.networking.models.EmptyResponse
import com.lorrolor.networking.models.Show
import com.lorrolor.networking.models.programschedule.AddNotificationRequest
import com.lorrolor.networking.models.programschedule.AddNotificationResponse
import com.lorrolor.networking.models.programschedule.RemoveNotificationRequest
import com.lorrolor.util.extenstion.getActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProgramScheduleViewModel() : ViewModel() {


    private val TAG = "ProgramScheduleVM"

    private val bvService = BVRetrofit.apiService

    /**
     * True while a push ID is stored for the show last checked or toggled, and read by
     * toggleNotification to pick the request.
     */
    private val _notificationButtonState = MutableStateFlow(false)
    val notificationButtonState: StateFlow<Boolean> get() = _notificationButtonState

    private val _openNotificationDialog = mutableStateOf(false)
    val openNotificationDialog get() = _openNotificationDialog

    /**
     * Each dialog variant carries its own MutableState flag, so the UI can hide it by setting the
     * flag false without replacing the state; Empty means no dialog has been raised yet.
     */
    private val _alertDialogState = MutableStateFlow<AlertDialogState>(AlertDialogState.Empty)
    val alertDialogState: StateFlow<AlertDialogState> get() = _alertDialogState

    /**
     * Starts on the list; DetailedView carries the Show to display.
     */
    private val _programScheduleState = mutableStateOf<ProgramScheduleState>(ProgramScheduleState.List)
    val programScheduleState get() = _programScheduleState

    private val _showProgressIndicator = mutableStateOf(false)
    val showProgressIndicator get() = _showProgressIndicator


    companion object {
        /**
         * Prefix for the per-show preference key, so show "42" is stored under "show_id_42".
         */
        const val SHOW_NOTIFICATION_KEY : String = "show_id_"
    }

    fun checkNotificationEnabledForShowId(showId: String, context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing key and the empty string written by onRemoveNotificationSuccess both read as
        // disabled.
        val showAlarmId = prefs.getString(SHOW_NOTIFICATION_KEY + showId, "") ?: ""
        _notificationButtonState.value = showAlarmId.isNotBlank()
    }

    /**
     * Collects credentials from preferences and string resources, then sends either a remove or an
     * add request depending on the current button state.
     */
    fun toggleNotification(showId: String, context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val clientKey = prefs.getString("OWNER_RADIO_RECORDING_KEY", "") ?: ""
        val pushToken = prefs.getString("PUSH_TOKEN", "") ?: ""
        val clientSecret = CommonFunctions.getAPIKey(context.getActivity() as Activity, "BV_SECRET_KEY")
        val userId = context.resources.getString(R.string.userid)
        val userName = context.resources.getString(R.string.username)
        val clientId = context.resources.getString(R.string.client_id)
        val showAlarmId = prefs.getString(SHOW_NOTIFICATION_KEY + showId, "") ?: ""

        // A blank push token ends the toggle before any request starts or the progress indicator
        // turns on; only the NoPushToken dialog is raised.
        if (pushToken.isBlank()) {
            _alertDialogState.value = AlertDialogState.NoPushToken(mutableStateOf(true))
            return
        }

        // Every onResponse and onFailure path below sets this back to false.
        _showProgressIndicator.value = true

        // Removal sends the stored push ID so the server can find the subscription, while addition
        // sends the device push token.
        if (_notificationButtonState.value) {
            val deleteNotificationRequest = RemoveNotificationRequest(clientId, userId, userName, showAlarmId, showId, clientKey, clientSecret!!)
            removeNotification(showId, prefs, deleteNotificationRequest)
        } else {
            val addNotificationRequest = AddNotificationRequest(clientId, userId, userName, pushToken, showId, clientKey, clientSecret!!)
            addNotification(showId, prefs, addNotificationRequest)
        }
    }

    /**
     * Sends the add request with enqueue, so the method returns at once and the callback decides
     * the outcome.
     */
    private fun addNotification(showId: String, prefs: SharedPreferences, addNotificationRequest: AddNotificationRequest) {
        bvService.addNotification(addNotificationRequest.clientId, addNotificationRequest.userId, addNotificationRequest.username, addNotificationRequest.pushToken, showId, addNotificationRequest.clientKey, addNotificationRequest.clientSecret).enqueue(object : Callback<BVResponse<AddNotificationResponse>> {

            override fun onResponse(call: Call<BVResponse<AddNotificationResponse>>, response: Response<BVResponse<AddNotificationResponse>>) {
                _showProgressIndicator.value = false
                Log.d(TAG, response.toString())
                response.body()?.let { response ->
                    Log.d(TAG, response.toString())
                    // "0" is success, "-600" and "-700" map to dedicated dialogs, and any other
                    // code, for example "-100", is shown in a generic error dialog.
                    when (response.status.statusCode) {
                        "0" -> {
                            // A success with no pushId goes to this callback's own onFailure, so
                            // it ends in the same generic dialog as a network failure.
                            response.body?.pushId?.let { alarmId ->
                                onAddNotificationSuccess(prefs, showId, alarmId)
                            } ?: onFailure(call, IllegalArgumentException("Push ID returned as ${response.body?.pushId}"))
                        }
                        "-600" -> {
                            handleInvalidClientKey(response.status.statusDesc)
                        }
                        "-700" -> {
                            handleInvalidClientSecret()
                        }
                        else -> {
                            _alertDialogState.value = AlertDialogState.ErrorOccurred(mutableStateOf(true), response.status.statusCode)
                        }
                    }
                } ?: run {
                    // A response with no parsed body reports the HTTP status code as the error
                    // code, for example "500".
                    Log.e(TAG, "Response body is null")
                    _alertDialogState.value = AlertDialogState.ErrorOccurred(mutableStateOf(true), response.code().toString())
                }
            }

            override fun onFailure(call: Call<BVResponse<AddNotificationResponse>>, t: Throwable) {
                _showProgressIndicator.value = false
                t.printStackTrace()
                // No code is passed here, so errorCode keeps its default empty string.
                _alertDialogState.value = AlertDialogState.ErrorOccurred(mutableStateOf(true))
            }
        })
    }

    /**
     * Storing the server's push ID is what later lets checkNotificationEnabledForShowId report
     * enabled and lets removeNotification name the subscription.
     */
    private fun onAddNotificationSuccess(prefs: SharedPreferences, showId: String, alarmId: String) {
        val edit = prefs.edit()
        edit.putString(SHOW_NOTIFICATION_KEY + showId, alarmId)
        edit.apply()
        _notificationButtonState.value = true
        // Asks the UI to show its confirmation dialog.
        _openNotificationDialog.value = true
    }

    /**
     * Same flow as addNotification, but success carries no data, and only the "0" status clears
     * the stored push ID.
     */
    private fun removeNotification(showId: String, prefs: SharedPreferences, removeNotificationRequest: RemoveNotificationRequest) {
        bvService.deleteNotification(removeNotificationRequest.clientId, removeNotificationRequest.userId, removeNotificationRequest.username, removeNotificationRequest.pushId, showId, removeNotificationRequest.clientKey, removeNotificationRequest.clientSecret).enqueue(object : Callback<BVResponse<EmptyResponse>> {

            override fun onResponse(call: Call<BVResponse<EmptyResponse>>, response: Response<BVResponse<EmptyResponse>>) {
                _showProgressIndicator.value = false
                Log.d(TAG, response.toString())
                response.body()?.let { response ->
                    Log.d(TAG, response.toString())
                    when (response.status.statusCode) {
                        "0" -> {
                            // Any other status leaves the stored push ID and the button state
                            // unchanged, so the show still counts as enabled.
                            onRemoveNotificationSuccess(prefs, showId)
                        }
                        "-600" -> {
                            handleInvalidClientKey(response.status.statusDesc)
                        }
                        "-700" -> {
                            handleInvalidClientSecret()
                        }
                        else -> {
                            _alertDialogState.value = AlertDialogState.ErrorOccurred(mutableStateOf(true), response.status.statusCode)
                        }
                    }
                } ?: run {
                    Log.e(TAG, "Response body is null")
                    _alertDialogState.value = AlertDialogState.ErrorOccurred(mutableStateOf(true), response.code().toString())
                }
            }

            override fun onFailure(call: Call<BVResponse<EmptyResponse>>, t: Throwable) {
                _showProgressIndicator.value = false
                t.printStackTrace()
                _alertDialogState.value = AlertDialogState.ErrorOccurred(mutableStateOf(true))
            }
        })

    }

    private fun onRemoveNotificationSuccess(prefs: SharedPreferences, showId: String) {
        val edit = prefs.edit()
        // Writes an empty value instead of removing the key, and the blank check in
        // checkNotificationEnabledForShowId treats this as disabled.
        edit.putString(SHOW_NOTIFICATION_KEY + showId, "")
        edit.apply()
        _notificationButtonState.value = false
        // Uses the same dialog flag as the add path, so the UI can tell the two apart only by
        // notificationButtonState.
        _openNotificationDialog.value = true
    }

    private fun handleInvalidClientKey(statusDesc: String?) {
        // A null description becomes an empty message.
        _alertDialogState.value = AlertDialogState.InvalidClientKey(mutableStateOf(true), statusDesc ?: "")
    }

    private fun handleInvalidClientSecret() {
        _alertDialogState.value = AlertDialogState.InvalidClientSecret(mutableStateOf(true))
    }


    /**
     * The dialog types the UI can show, one per outcome of a toggle that needs the user's
     * attention.
     */
    sealed class AlertDialogState {
        class ErrorOccurred(val showDialog: MutableState<Boolean> = mutableStateOf(false), val errorCode: String? = ""): AlertDialogState()
        class InvalidClientKey(val showDialog: MutableState<Boolean> = mutableStateOf(false), val message: String = ""): AlertDialogState()
        class InvalidClientSecret(val showDialog: MutableState<Boolean> = mutableStateOf(false)): AlertDialogState()
        class NoPushToken(val showDialog: MutableState<Boolean> = mutableStateOf(false)): AlertDialogState()
        data object Empty : AlertDialogState()
    }

    sealed class ProgramScheduleState {
        data object List : ProgramScheduleState()
        class DetailedView(val show: Show) : ProgramScheduleState()
    }
}
