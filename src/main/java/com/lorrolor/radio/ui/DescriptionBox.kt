/*
 * Renders a description block: a centered header with rounded corners, showing the localized
 * short-description label, above the caller's text. Both texts share the given color and an 18 sp
 * size. Callers can override the fonts, text color and header background. When they don't, the
 * fonts are loaded from app resources and the header uses a light gray.
 */
package com.lorrolor.radio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrolor.R

/**
 * Kotlin evaluates default arguments on every call, so when no font is passed, a new FontFamily is
 * built from the resource font on each composition.
 */
@Composable
fun DescriptionBox(
    text: String,
    textColor: Color = Color.Black,
    fontFamilyHeader: FontFamily = FontFamily(Font(R.font.segoe_ui_semi_bold, FontWeight.Normal)),
    fontFamilyBody: FontFamily = FontFamily(Font(R.font.segoe_ui_light, FontWeight.Normal)),
    headerBackgroundColor: Color = Color(0xFFF8F8F8)
) {
    // The Row holds only one Column, so its top alignment only places that column vertically.
    Row(verticalAlignment = Alignment.Top) {
        // The padding here insets both the header and the body, so the header's rounded band stops
        // 16 dp short of each side.
        Column(
            modifier = Modifier.padding(vertical = 8.dp, horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The clip comes before the background so the fill is drawn with rounded corners;
            // reversing them would paint a square band. fillMaxWidth lets the centered text center
            // across the whole column.
            Text(
                text = stringResource(id = R.string.short_description),
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(headerBackgroundColor),
                fontFamily = fontFamilyHeader,
                color = textColor,
                fontSize = 18.sp,
                textAlign = TextAlign.Center
            )

            // Adds a 4 dp gap between the header band and the body text.
            Spacer(modifier = Modifier.height(4.dp))
            // The body has no width modifier, so it stays start-aligned and wraps inside the
            // padded column.
            Text(
                text = text,
                fontFamily = fontFamilyBody,
                color = textColor,
                fontSize = 18.sp,
            )
        }
    }
}
