/*
 * Builds the Compose screen that shows one radio station's details, reading the station and the
 * feed's social media list from the view model on each composition. ShowRadioInfoScreen tints the
 * status bar and top bar from a hex color kept in default shared preferences, then renders either
 * StationInfo or a centered fallback message when no station is loaded. AppBar's back icon
 * finishes the hosting activity. StationInfo stacks the image, name, slogan, an optional tappable
 * request line, the description and three social media entries in one vertically scrolling column.
 */
package com.lorrolor.radio.ui

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.preference.PreferenceManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.IconButton
import androidx.compose.material.Icon
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorrolor.R
import com.lorrolor.compose.LoadAndShowImage
import com.lorrolor.networking.models.RadioStation
import com.lorrolor.networking.models.SocialMedia
import com.lorrolor.radio.RadioInfoActivityViewModel
import com.lorrolor.util.extenstion.getActivity
import com.lorrolor.util.extenstion.toPhoneFormat

@Composable
fun ShowRadioInfoScreen(model : RadioInfoActivityViewModel = viewModel()){
    val context = LocalContext.current
    // A null station selects the fallback message below, while a null feed or null sms list
    // becomes an empty list when StationInfo is called.
    val radioStation = model.radioStation.value
    val socialMediaList = model.feedResponse.value?.sms
    // getActivity may yield null, so the safe calls below leave the status bar untouched instead
    // of throwing.
    val currentActivity = context.getActivity()
    // Tint the status bar with the owner's primary color
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    // The preference holds hex digits without the leading '#'. The default "000000" becomes
    // "#000000", which parseColor turns into opaque black 0xFF000000. parseColor throws
    // IllegalArgumentException for a stored value that is not a valid color string.
    val primaryColor = Color.parseColor("#"+prefs.getString("OWNER_PRIMARYCOLOR","000000"))
    // This runs on every recomposition, so the status bar is re-tinted each time the screen
    // recomposes.
    currentActivity?.window?.statusBarColor = primaryColor

    Scaffold(
        topBar = { AppBar(primaryColor) },
        backgroundColor = ComposeColor.White
    ) { padding ->
        radioStation?.let { station ->
            StationInfo(station, Modifier.padding(padding),socialMediaList ?: listOf())
        } ?: run {
            // Shown only when the view model has no station; it fills the area inside the Scaffold
            // padding and centers the message both ways.
            Column(modifier = Modifier.fillMaxSize().padding(padding), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center) {
                Text(
                    text = stringResource(id = R.string.could_not_load_station_information),
                    fontSize = 18.sp,
                    textAlign = TextAlign.Center
                )
            }
        }

    }
}

@Composable
private fun AppBar(primaryColor : Int = 0x000000){
    val context = LocalContext.current
    val currentActivity = context.getActivity()
    TopAppBar(
        title = {
         Text("")
        },
        navigationIcon = {
            IconButton(onClick = {
                currentActivity?.finish()
            }) {
                // White tint keeps the arrow visible against the owner color, which may be dark.
                Icon(
                    imageVector = Icons.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = ComposeColor.White
                )
            }
        },
        backgroundColor = ComposeColor(primaryColor)
    )
}

@Composable
private fun StationInfo(
    @PreviewParameter(SampleRadioStation::class)
    station: RadioStation,
    modifier: Modifier = Modifier,
    socialMediaList : List<SocialMedia> = listOf()
) {
    val context = LocalContext.current

    val textColor = ComposeColor.Black
    // The font family is rebuilt on each composition and is shared by the slogan and the request
    // line.
    val segoeFontLight = FontFamily(
        Font(R.font.segoe_ui_light, FontWeight.Normal)
    )
    Column(modifier = modifier
        .fillMaxWidth().fillMaxHeight().padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp).verticalScroll(rememberScrollState())
        , horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {

        // Station Image
        Row( horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = Modifier
            .width((LocalConfiguration.current.screenWidthDp / 2).dp)
            .padding(start = 0.dp, top = 16.dp, end = 0.dp, bottom = 0.dp)
            .aspectRatio(1f)
            .align(Alignment.CenterHorizontally)
            .clip(RoundedCornerShape(16.dp))) {
            LoadAndShowImage(modifier = modifier.fillMaxWidth().wrapContentHeight(), imageUrl = station.radioImageUrl)
        }

        // Station Name
        Spacer(modifier = Modifier.height(16.dp))

        Row( horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = Modifier) {
            Text(modifier = Modifier.fillMaxWidth(), text = station.name, color = textColor, fontSize = 20.sp, textAlign = TextAlign.Center)
        }

        // Slogan
        Spacer(modifier = Modifier.height(16.dp))

        Row( horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = Modifier) {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top, modifier = Modifier) {
                // A null slogan renders as empty text, so its row and the spacer above it still
                // take space.
                Text(modifier = Modifier.fillMaxWidth(), text = station.slogan ?: "", color = ComposeColor.DarkGray, fontSize = 18.sp, textAlign = TextAlign.Center, fontFamily = segoeFontLight)
            }
        }

        // Request line
        Spacer(modifier = Modifier.height(32.dp))

        Row( horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top, modifier = Modifier.fillMaxWidth()) {
                val phoneNumber = station.phoneNumber ?: ""
                // A null or blank number hides the whole request line together with its 24dp
                // spacer below.
                if(phoneNumber.isNotBlank()){
                    val requestLine = stringResource(id = R.string.request_line)
                    val annotatedPhoneNumber = buildAnnotatedString {
                       append(requestLine)
                        append(" ")
                        // The annotation keeps the raw number while the visible text is the
                        // formatted form, so dialing uses the unformatted digits whatever
                        // toPhoneFormat produces.
                        pushStringAnnotation(tag = "PHONE_NUMBER", annotation = phoneNumber)
                        withStyle(
                            style = SpanStyle(color = ComposeColor(0xFF32A7FF), textDecoration = TextDecoration.Underline)
                        ) {
                            append(phoneNumber.toPhoneFormat())
                        }
                        // pop closes the annotation so that it covers only the styled number and
                        // not the "request line" prefix.
                        pop()
                    }

                    ClickableText(
                        text = annotatedPhoneNumber,
                        style = TextStyle(color = textColor, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = segoeFontLight),
                        onClick = { offset ->
                            annotatedPhoneNumber.getStringAnnotations(tag = "PHONE_NUMBER", start = offset, end = offset)
                                .firstOrNull()?.let { annotation ->
                                    val intent = Intent(Intent.ACTION_DIAL).apply {
                                        // ACTION_DIAL with a tel: URI opens the dialer with the
                                        // number filled in but does not place the call, so no call
                                        // permission is needed.
                                        data = Uri.parse("tel:${annotation.item}")
                                    }
                                    // startActivity throws ActivityNotFoundException when no
                                    // installed app handles ACTION_DIAL.
                                    context.startActivity(intent)
                                }
                        }
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                }
            }
        }

        // A null description is passed on as an empty string.
        DescriptionBox(station.desc ?: "")

        // Social Media Links
        Spacer(modifier = Modifier.height(16.dp))

        Row( horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = Modifier) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top, modifier = Modifier.fillMaxWidth()) {
                // The three fixed station slots are each paired with their id and the same feed
                // list, always in the order 1, 2, 3. The spacers between them are added
                // unconditionally.
                SocialMediaText(station.sm1,station.sm1Id, socialMediaList)

                Spacer(modifier = Modifier.height(16.dp))
                SocialMediaText(station.sm2,station.sm2Id, socialMediaList)

                Spacer(modifier = Modifier.height(16.dp))
                SocialMediaText(station.sm3,station.sm3Id, socialMediaList)

                Spacer(modifier = Modifier.height(8.dp))
            }

        }
    }
}
