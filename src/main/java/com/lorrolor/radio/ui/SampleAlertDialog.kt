/*
 * Supplies preview values covering four AlertDialogState variants, with each dialog flag already
 * true so the dialog renders open.
 */
package com.lorrolor.radio.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import com.lorrolor.radio.ProgramScheduleViewModel.AlertDialogState

class SampleAlertDialog : PreviewParameterProvider<AlertDialogState> {
    override val values: Sequence<AlertDialogState>
        get() {
            // The getter builds a new sequence on each access, with new mutable states, so a
            // preview that dismisses a dialog does not change later values.
            return sequenceOf(
                AlertDialogState.NoPushToken(showDialog = mutableStateOf(true)),
                AlertDialogState.InvalidClientKey(
                    showDialog = mutableStateOf(true),
                    message = "Custom message from API"
                ),
                AlertDialogState.InvalidClientSecret(showDialog = mutableStateOf(true)),
                AlertDialogState.ErrorOccurred(showDialog = mutableStateOf(true), errorCode = "Unknown")
            )
        }

}
