/*
 * Loads an image from a URL with Coil and shows it cropped to the modifier's bounds. A spinning
 * drawable is the placeholder while the image loads, and the optional painter is shown if loading
 * fails.
 */
package com.lorrolor.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest

@Composable
fun LoadAndShowImage(
    modifier: Modifier,
    imageUrl: String,
    errorImage: Painter? = null,
) {
    val context = LocalContext.current

    val loader = CircularProgressDrawable(context).apply {
        setStyle(CircularProgressDrawable.LARGE)
        strokeWidth = 5f
        centerRadius = 30f
        // Without start() the placeholder would show as a still arc.
        start()
    }

    AsyncImage(
        model = ImageRequest.Builder(context)
            .data(imageUrl)
            .placeholder(loader)
            .diskCachePolicy(CachePolicy.ENABLED)
            .build(),
        contentDescription = "An image",
        modifier = modifier,
        error = errorImage,
        contentScale = ContentScale.Crop
    )
}
