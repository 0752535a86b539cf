/*
 * Builds the detail screen for one radio show in Jetpack Compose: a background image, the show
 * artwork, name and airtime, a notification toggle, a description, social media buttons and an
 * optional podcast card that opens a music listing. ShowProgramDetailedView reads the selected
 * station from the FeedAccount singleton and loads the background with Glide into remembered
 * Compose state. ProgramScheduleViewModel is shared by the screen, HandleAlertDialog and
 * NotificationButton through its alert dialog flow, notification button flow and
 * openNotificationDialog state. A requestPending flag owned by the screen is set when a toggle
 * request starts and cleared when a dialog from either path appears, so only one toggle request is
 * sent at a time.
 */
package com.lorrolor.radio.ui

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.toUpperCase
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.lorrolor.R
import com.lorrolor.compose.BVAlertDialog
import com.lorrolor.compose.BVProgressIndicator
import com.lorrolor.compose.LoadAndShowImage
import com.lorrolor.music.MusicGridActivity
import com.lorrolor.music.MusicListingHelper
import com.lorrolor.networking.models.Show
import com.lorrolor.networking.models.SocialMedia
import com.lorrolor.radio.FeedAccount
import com.lorrolor.radio.ProgramScheduleViewModel
import com.lorrolor.util.extenstion.blurBitmapExt
import com.lorrolor.util.extenstion.convertESTToLocal
import com.lorrolor.util.extenstion.getActivity
import com.lorrolor.util.extenstion.getTimeZone
import com.lorrolor.util.extenstion.to12HourFormat

private const val TAG = "ShowProgramDetailedView"

/**
 * Screen entry point for a Show. socialMediaList supplies the prefix and type for each of the
 * show's social handles, and the view model is shared with the notification toggle and the alert
 * dialogs so they all see the same flows. The Image and the Box are emitted as siblings into the
 * caller's layout, so how they overlap depends on that parent.
 */
@Composable
fun ShowProgramDetailedView(
    @PreviewParameter(SampleShowProvider::class)
    show: Show,
    modifier: Modifier = Modifier,
    socialMediaList: List<SocialMedia> = emptyList(),
    programScheduleViewModel: ProgramScheduleViewModel = viewModel()
) {
    val context = LocalContext.current
    val font = FontFamily(Font(resId = R.font.segoe_ui_light, weight = FontWeight.Normal))
    val selectionIndex = FeedAccount.getInstance().selectionIndex
    val radioStations = FeedAccount.getInstance().radioStations
    // A selectionIndex of -1 falls back to the first station. If radioStations is null, station is
    // null and only the show picture can supply a background.
    val station = if (selectionIndex != -1) radioStations?.get(selectionIndex) else radioStations?.get(0)
    // Holds the processed background. Writing it from the Glide callback triggers a recomposition
    // that draws the Image below.
    val bitmapState = remember { mutableStateOf<ImageBitmap?>(null) }
    val bitmap = bitmapState.value
    // Once true, this stops the branches below from starting another Glide request on later
    // recompositions.
    val hasLoadedBitmap = remember { mutableStateOf(false) }
    val alertDialogState by programScheduleViewModel.alertDialogState.collectAsState()
    // Set by NotificationButton when a toggle request starts. It is cleared by HandleAlertDialog
    // and by NotificationButton's dialog effect, and while it is true further taps are ignored.
    val requestPending = remember {
        mutableStateOf(false)
    }
    // Called before the layout so that any error state from the view model shows its dialog and
    // releases requestPending.
    HandleAlertDialog(alertDialogState, requestPending)

    // Use the show's picture if available, otherwise fall back to the station's
    // radioImageUrl and blur it.
    if (!show.picture.isNullOrBlank() && !hasLoadedBitmap.value) {
        // Glide decodes the show picture off the main thread and passes it to blurBitmapExt before
        // it is stored. The resulting state write recomposes the screen with the new background.
        Glide.with(context)
            .asBitmap()
            .load(show.picture)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    val blurredBitmap = resource.blurBitmapExt(context)
                    bitmapState.value = blurredBitmap.asImageBitmap()
                    hasLoadedBitmap.value = true
                }

                // Left empty, so the image already stored in bitmapState stays on screen when
                // Glide clears the target.
                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    } else if (!station?.radioImageUrl.isNullOrBlank() && !hasLoadedBitmap.value) {
        Glide.with(context)
            .asBitmap()
            .load(station!!.radioImageUrl)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    val blurredBitmap = resource.blurBitmapExt(context)
                    bitmapState.value = blurredBitmap.asImageBitmap()
                    hasLoadedBitmap.value = true
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }

    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = "",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
    Box(
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier
                    .width((LocalConfiguration.current.screenWidthDp / 2).dp)
                    .padding(
                        start = 0.dp,
                        top = 16.dp,
                        end = 0.dp,
                        bottom = 0.dp
                    )
                    .aspectRatio(1f)
                    .align(Alignment.CenterHorizontally)
                    .clip(
                        RoundedCornerShape(
                            16.dp
                        )
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null or blank picture shows a text placeholder instead of calling
                // LoadAndShowImage.
                if (show.picture.isNullOrBlank()) {
                    Text(modifier = Modifier.fillMaxWidth(), text = "No show image", color = Color.White, fontSize = 18.sp, textAlign = TextAlign.Center, fontFamily = font)
                } else {
                    LoadAndShowImage(modifier = Modifier.fillMaxSize(), imageUrl = show.picture)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            Row(
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    modifier = Modifier.fillMaxWidth(),
                    text = show.showName,
                    color = Color.White,
                    fontSize = 20.sp,
                    textAlign = TextAlign.Center
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Both times go through convertESTToLocal and then to12HourFormat before TimeText lays
            // them out next to the time zone label.
            TimeText(show.startTime.convertESTToLocal().to12HourFormat(),
                show.endTime.convertESTToLocal().to12HourFormat()
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The comparison ignores case, so the notification toggle is hidden on any device
            // whose manufacturer string is "amazon" in any letter case.
            if (!Build.MANUFACTURER.equals("amazon", ignoreCase = true)) {
                NotificationButton(show, programScheduleViewModel, requestPending)
            }
            Spacer(modifier = Modifier.height(16.dp))
            if (!show.description.isNullOrBlank()) {
                val fontLight = FontFamily(Font(resId = R.font.segoe_ui_light, weight = FontWeight.Normal))
                Text(
                    modifier = Modifier.fillMaxWidth(),
                    text = show.description,
                    color = Color.White,
                    fontSize = 18.sp,
                    fontFamily = fontLight,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(32.dp))
            }
            // outlined social media buttons
            Row(
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Only the handle is tested here. OutlinedSmButton also needs a non-blank id
                    // and draws nothing without one, but the spacer after it is still added.
                    if (!show.sm1.isNullOrBlank()) {
                        OutlinedSmButton(socialMediaList, show.sm1, show.sm1Id)
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                    if (!show.sm2.isNullOrBlank()) {
                        OutlinedSmButton(socialMediaList, show.sm2, show.sm2Id)
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                    if (!show.sm3.isNullOrBlank()) {
                        OutlinedSmButton(socialMediaList, show.sm3, show.sm3Id)
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Podcast card.
            val podcast = show.podcast
            // The card appears only when the podcast exists and has a non-blank name, because the
            // name is the card's only text.
            if (podcast != null && !podcast.name.isNullOrBlank()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White, RoundedCornerShape(16.dp))
                        .clip(
                            RoundedCornerShape(
                                16.dp
                            )
                        )
                        .padding(4.dp)
                        .clickable {
                            // Opens MusicGridActivity for this podcast. The podcast URL is passed
                            // as musicSourceOverride, dictSource and dictKey alike, the flag
                            // extras use the string "Y", and the audio source enum is turned into
                            // a string through MusicListingHelper.
                            val intent = android.content.Intent(
                                context.getActivity(),
                                MusicGridActivity::class.java
                            )
                                .putExtra("title", podcast.name)
                                .putExtra("bRemoveRegHeader", "Y")
                                .putExtra(
                                    "musicTypeOverride",
                                    MusicListingHelper.TranslateAudioSourceToString(podcast.audioSource)
                                )
                                .putExtra("musicSourceOverride", podcast.url)
                                .putExtra("dictSource", podcast.url)
                                .putExtra("dictKey", podcast.url)
                                .putExtra("rowAdapter", R.layout.music_listing_row_title_only)
                                .putExtra("bHideHeader", "Y")
                            context.startActivity(intent)
                        },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    LoadAndShowImage(
                        modifier = Modifier
                            .size(80.dp)
                            .background(Color.LightGray, RoundedCornerShape(12.dp))
                            .clip(
                                RoundedCornerShape(
                                    12.dp
                                )
                            ),
                        imageUrl = podcast.image
                    )

                    Spacer(modifier = Modifier.width(8.dp))

                    Text(
                        text = podcast.name,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
        // Declared after the Column inside the Box, so it is drawn on top of the content and
        // centred over it.
        BVProgressIndicator(programScheduleViewModel.showProgressIndicator, Modifier.align(Alignment.Center))
    }

}

/**
 * Turns the view model's current AlertDialogState into a dialog. Each handled state draws only
 * while its own showDialog flag is true, and while it does it clears requestPending so the
 * notification button accepts taps again. Any other state draws nothing. The onDismiss lambdas are
 * remembered per state object, so the same instance is reused until a new state arrives.
 */
@Composable
private fun HandleAlertDialog(
    @PreviewParameter(SampleAlertDialog::class)
    data: ProgramScheduleViewModel.AlertDialogState,
    requestPending: MutableState<Boolean> = mutableStateOf(false)
) {
    val context = LocalContext.current
    when(data) {
        is ProgramScheduleViewModel.AlertDialogState.NoPushToken -> {
            if (data.showDialog.value) {
                // The flag is written during composition, so it resets whenever this branch
                // recomposes with the dialog visible.
                requestPending.value = false
                BVAlertDialog(
                    showDialogState = data.showDialog,
                    onPositiveButtonClick = {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            try {
                                // Names the app notification settings screen by its action string
                                // and passes this app's package. If no activity handles it, the
                                // catch shows a toast instead.
                                val intent =
                                    android.content.Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                intent.putExtra(
                                    "android.provider.extra.APP_PACKAGE",
                                    context.applicationContext.packageName
                                )
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Toast.makeText(
                                    context,
                                    context.getText(R.string.error_occurred),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    },
                    onDismiss = remember(data) { { data.showDialog.value = false} },
                    title = stringResource(R.string.push_notifications_disabled_title),
                    message = stringResource(R.string.push_notifications_disabled),
                    positiveButtonText = stringResource(R.string.settings).uppercase(),
                    dismissButtonText = stringResource(R.string.ok).uppercase()
                )
            }
        }
        is ProgramScheduleViewModel.AlertDialogState.InvalidClientKey -> {
            if (data.showDialog.value) {
                requestPending.value = false
                BVAlertDialog(
                    showDialogState = data.showDialog,
                    onPositiveButtonClick = null,
                    onDismiss = remember(data) { { data.showDialog.value = false} },
                    title = stringResource(R.string.error),
                    message = data.message,
                    positiveButtonText = stringResource(R.string.ok).uppercase()
                )
            }
        }
        is ProgramScheduleViewModel.AlertDialogState.InvalidClientSecret -> {
            if (data.showDialog.value) {
                requestPending.value = false
                BVAlertDialog(
                    showDialogState = data.showDialog,
                    onPositiveButtonClick = {
                        try {
                            val intent = android.content.Intent(
                                android.content.Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=${context.packageName}")
                            )
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(
                                context,
                                context.getText(R.string.error_occurred),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    },
                    onDismiss = remember(data) { { data.showDialog.value = false} },
                    title = stringResource(R.string.update_app),
                    message = stringResource(R.string.update_app_text),
                    positiveButtonText = stringResource(R.string.update).uppercase(),
                    dismissButtonText = stringResource(R.string.cancel).uppercase()
                )
            }
        }
        is ProgramScheduleViewModel.AlertDialogState.ErrorOccurred -> {
            if (data.showDialog.value) {
                requestPending.value = false
                // No dismiss callback is passed, unlike the other branches.
                BVAlertDialog(
                    showDialogState = data.showDialog,
                    onPositiveButtonClick = null,
                    onDismiss = null,
                    title = stringResource(R.string.error),
                    message = stringResource(R.string.error_occurred, data.errorCode ?: "Unknown"),
                    positiveButtonText = stringResource(R.string.ok)
                )
            }
        }
        else -> {}
    }
}

/**
 * Draws one rounded, outlined button for a social handle. If either the handle or the id is blank,
 * it draws nothing.
 */
@Composable
private fun OutlinedSmButton(socialMediaList: List<SocialMedia>, socialMediaHandle: String, smId: String?) {
    val context = LocalContext.current
    if (socialMediaHandle.isBlank() || smId.isNullOrBlank()) return

    // The result of getSocialMediaById supplies the URL prefix and the label. When it is null, the
    // label becomes "Unknown social media" and the URL is the bare handle.
    val socialMedia = socialMediaList.getSocialMediaById(smId)
    // The URL is the prefix with the handle appended. For example, a prefix "P" and a handle "h"
    // give "Ph".
    val url = (socialMedia?.prefix ?: "") + socialMediaHandle
    val text: String = socialMedia?.socialMediaType ?: "Unknown social media"
    // The annotation is tagged with the label and holds the URL. onClick below does not read it
    // and opens url directly whatever character is tapped.
    val annotatedString = buildAnnotatedString {
        pushStringAnnotation(
            tag = text,
            annotation = url
        )
        withStyle(
            style = SpanStyle(
                color = Color.White,
                fontSize = 14.sp
            )
        ) {
            append(text)
        }
    }
    val buttonModifier = Modifier
        .background(
            color = Color.Black.copy(alpha = .2f),
            shape = RoundedCornerShape(40.dp)
        )
        .border(2.dp, Color.White, RoundedCornerShape(40.dp))
    Row(
        modifier = buttonModifier,
        verticalAlignment = Alignment.Top
    ) {
        ClickableText(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 14.dp),
            text = annotatedString.toUpperCase(),
            style = TextStyle(
                fontWeight = FontWeight.SemiBold
            ),
            onClick = {
                        try {
                            // Uri.parse accepts any string. A URL that no installed app can open
                            // throws from startActivity, and the catch turns that into a toast.
                            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url))
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(context, context.getText(R.string.error_occurred), Toast.LENGTH_SHORT).show()
                        }
            },
        )
    }

}

/**
 * Shows the bell toggle for one show and the confirmation dialog that follows a toggle. The on/off
 * state comes from the view model's notificationButtonState flow, and the dialog's visibility
 * comes from its openNotificationDialog state.
 */
@Composable
private fun NotificationButton(
    data: Show,
    model: ProgramScheduleViewModel = viewModel(),
    requestPending: MutableState<Boolean> = mutableStateOf(false)
) {
    val context = LocalContext.current
    val openDialog = model.openNotificationDialog
    val notificationEnabled by model.notificationButtonState.collectAsState()
    val painter = if (notificationEnabled) {
        painterResource(R.drawable.notifications_on)
    } else {
        painterResource(R.drawable.notifications_off)
    }
    // Keyed on showId, so the enabled state is checked again only when a different show is passed
    // in, not on each recomposition.
    LaunchedEffect(data.showId) {
        model.checkNotificationEnabledForShowId(data.showId, context)
    }

    // Runs on first composition and whenever the dialog opens or closes, so a finished toggle
    // request always releases requestPending.
    LaunchedEffect(openDialog.value) {
        requestPending.value = false
    }

    if (openDialog.value) {
        BVAlertDialog(
            showDialogState = openDialog,
            onPositiveButtonClick = remember(openDialog) { { openDialog.value = false } },
            onDismiss = remember(openDialog) { { openDialog.value = false } },
            title = if (notificationEnabled) stringResource(R.string.notification_alert_on_title) else stringResource(R.string.notification_alert_off_title),
            message = if (notificationEnabled) stringResource(R.string.notification_alert_on, data.showName) else stringResource(
                R.string.notification_alert_off, data.showName),
            positiveButtonText = stringResource(R.string.ok)
        )
    }

    // Passing indication = null removes the ripple. A MutableInteractionSource is still needed by
    // this overload of clickable.
    Row(modifier = Modifier.clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null
    ) {
        // Blocks repeat taps while a request is in flight. The flag is set before
        // toggleNotification is called, so a second tap in the same frame is also ignored.
        if (!requestPending.value) {
            requestPending.value = true
            model.toggleNotification(data.showId, context)
        }
    }, verticalAlignment = Alignment.CenterVertically) {
        Text(text = stringResource(R.string.notification_button), color = Color.White, fontSize = 14.sp)
        Spacer(modifier = Modifier.width(8.dp))
        Image(painter = painter, contentDescription = "", modifier = Modifier.size(40.dp))
    }

}

/**
 * Lays out "start — end" followed by the time zone label in a centred row aligned on the bottoms
 * of its children.
 */
@Composable
private fun TimeText(startTime: String, endTime: String) {
    val timeFont = FontFamily(Font(resId = R.font.segoe_ui_semi_bold, weight = FontWeight.Normal))
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Bottom
    ) {
        Text(text = startTime, color = Color.White, fontSize = 18.sp, fontFamily = timeFont)
        // The dash and the smaller time zone text are padded at the bottom, lifting them 3dp and
        // 4dp above the bottom edge of the 18sp time texts beside them.
        Text(
            text = " — ",
            color = Color.White,
            fontSize = 18.sp,
            modifier = Modifier.padding(bottom = 3.dp)
        )
        Text(
            text = endTime,
            color = Color.White,
            fontSize = 18.sp,
            fontFamily = timeFont
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The label comes from getTimeZone and is shown at 14sp, smaller than the times.
        Text(
            modifier = Modifier.padding(bottom = 4.dp),
            text = getTimeZone(),
            color = Color.White,
            fontSize = 14.sp
        )

    }
}
