/*
 * Shows a social media link as tappable blue text naming the platform, and fires a view intent for
 * the link on tap. The url is the prefix of the platform found by id in the list, followed by the
 * handle.
 */
package com.lorrolor.radio.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import com.lorrolor.R
import com.lorrolor.networking.models.SocialMedia

@Composable
fun SocialMediaText(socialMediaHandle: String?, smId: String?, socialMediaList: List<SocialMedia>) {
    val context = LocalContext.current
    // Nothing is drawn when either the handle or the id is null or blank.
    if (!socialMediaHandle.isNullOrBlank() && !smId.isNullOrBlank()) {
        // An id missing from the list leaves the prefix empty, so the url is the bare handle.
        val url = socialMediaList.getSocialMediaById(smId)?.prefix.orEmpty() +
                socialMediaHandle
        val socialLiteral = socialMediaList.getSocialMediaById(smId)?.socialMediaType
            ?: "Unknown social media"
        val annotatedLink = buildAnnotatedString {
            // The tag is the platform name, but the tap handler below ignores annotations and uses
            // the url directly.
            pushStringAnnotation(tag = socialLiteral, annotation = url)
            withStyle(
                style = SpanStyle(
                    color = Color(0xFF32A7FF),
                    fontSize = 18.sp
                )
            ) {
                append(socialLiteral)
            }
        }
        // A tap anywhere on the text opens the same url. A url that no app opens shows the error.
        ClickableText(text = annotatedLink, onClick = {
            try {
                val openUrlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(openUrlIntent)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(context, context.getText(R.string.error_occurred), Toast.LENGTH_SHORT).show()
            }
        })
    }
}

/**
 * Linear search that returns the first entry whose id matches, or null if none does.
 */
fun List<SocialMedia>.getSocialMediaById(id: String): SocialMedia? {
    forEach { media ->
        if (media.socialMediaId == id) return media
    }
    return null
}
