/*
 * Shows a Material alert dialog with an optional title and message, plus one or two BVButton
 * buttons. Each button runs its callback and then hides the dialog by setting the shared
 * showDialogState to false. A back press or outside tap goes through dismissAction instead.
 * flipButtonText swaps which button sits in the confirm slot.
 */
package com.lorrolor.compose

import android.preference.PreferenceManager
import androidx.compose.material.AlertDialog
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.lorrolor.R
import java.util.Locale

@Composable
fun BVAlertDialog(
    showDialogState: MutableState<Boolean>,
    onPositiveButtonClick: (() -> Unit)?,
    onDismiss: (() -> Unit)?,
    title: String? = null,
    message: String? = null,
    positiveButtonText: String,
    dismissButtonText: String? = null,
    flipButtonText: Boolean = false
) {
    // A null or blank title gives a null slot, so AlertDialog leaves out the title area entirely;
    // the message slot works the same way.
    val titleComposable: (@Composable () -> Unit)? = if (title.isNullOrBlank()) null else {
        {
            Text(
                text = title,
                color = Color.Black,
                fontSize = 18.sp,
                fontFamily = FontFamily(Font(R.font.segoe_ui_semi_bold))
            )
        }
    }

    val messageComposable: (@Composable () -> Unit)? = if (message.isNullOrBlank()) null else {
        {
            Text(
                text = message,
                color = Color.Black,
                fontFamily = FontFamily(Font(R.font.segoe_ui_semi_bold))
            )
        }
    }

    // When onDismiss is given, a back press or outside tap only calls it and leaves
    // showDialogState unchanged. The callback must clear the state itself to close the dialog.
    val dismissAction = remember(onDismiss, showDialogState) {
        {
            if (onDismiss != null) {
                onDismiss()
            } else {
                showDialogState.value = false
            }
        }
    }

    // When flipped, the dismiss button takes the confirm slot and the positive button the dismiss slot.
    AlertDialog(
        onDismissRequest = dismissAction,
        confirmButton = {
            if (flipButtonText && !dismissButtonText.isNullOrBlank()) {
                // When flipped and dismissButtonText is null or blank, the confirm slot stays
                // empty and only the positive button shows, in the dismiss slot.
                BVButton(onDismiss, showDialogState, dismissButtonText)
            } else if (!flipButtonText) {
                // Without a positive callback, the positive button falls back to onDismiss. The
                // dialog still closes even if both callbacks are null.
                BVButton(onPositiveButtonClick ?: onDismiss, showDialogState, positiveButtonText)
            }
        },
        dismissButton = {
            if (flipButtonText) {
                val action = onPositiveButtonClick ?: onDismiss
                BVButton(action, showDialogState, positiveButtonText)
            } else if (!dismissButtonText.isNullOrBlank()) {
                BVButton(onDismiss, showDialogState, dismissButtonText)
            }
        },
        title = titleComposable,
        text = messageComposable
    )
}

@Composable
fun BVButton(
    action: (() -> Unit)?,
    showDialogState: MutableState<Boolean>,
    text: String
) {
    val context = LocalContext.current
    // The color comes from a hex string stored without '#'. A missing preference gives "000000",
    // which is black. parseColor throws on a string it cannot parse.
    val primaryColor = android.graphics.Color.parseColor(
        "#" + PreferenceManager.getDefaultSharedPreferences(context)
            .getString("OWNER_PRIMARYCOLOR", "000000")
    )

    val onClick = remember(action, showDialogState) {
        {
            // The callback runs first, then the dialog hides, whether or not an action was
            // supplied.
            action?.invoke()
            showDialogState.value = false
        }
    }

    OutlinedButton(onClick = onClick) {
        // Locale.ROOT keeps the uppercasing the same on every device locale.
        Text(
            text = text.uppercase(Locale.ROOT),
            color = Color(primaryColor),
            fontSize = 16.sp,
            fontFamily = FontFamily(Font(R.font.segoe_ui_semi_bold))
        )
    }
}
