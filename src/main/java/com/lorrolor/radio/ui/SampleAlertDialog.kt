package com.lorrolor.radio.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import com.lorrolor.radio.ProgramScheduleViewModel.AlertDialogState

/**
 * Supplies one preview per dialog state, each with show already true so the dialog renders instead
 * of staying hidden.
 */
private class SampleAlertDialog : PreviewParameterProvider<AlertDialogState> {
    override val values: Sequence<AlertDialogState>
        get() {
            return sequenceOf(
                AlertDialogState.NoPushToken(show = mutableStateOf(true)),
                AlertDialogState.InvalidClientKey(
                    show = mutableStateOf(true),
                    message = "Custom message from API"
                ),
                AlertDialogState.InvalidClientSecret(show = mutableStateOf(true)),
                AlertDialogState.ErrorOccurred(show = mutableStateOf(true), message = "Unknown")
            )
        }

}
