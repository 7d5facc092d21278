/*
 * Defines Compose text composables with fixed typography. Each one wraps material Text with a set
 * font, size, weight and line height, while callers supply the text, modifier, color and
 * decoration. The fonts are created once as private Font values and wrapped in a new FontFamily on
 * each call.
 */
package com.welvofen.privirel.ui.compose

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.welvofen.privirel.R

object ElisaTextStyles {

    //Fonts
    private val jost_regular_400 = Font(R.font.jost_regular, weight = FontWeight.W400)
    private val jost_medium_500 = Font(R.font.jost_medium, weight = FontWeight.W500)
    private val jost_bold_700 = Font(R.font.jost_bold, weight = FontWeight.W700)
    private val open_sans_regular_400 =
        Font(R.font.open_sans_regular, weight = FontWeight.W400)

    @Composable
    fun TextBodyMMobile(
        text: String,
        modifier: Modifier = Modifier,
        color: Color = Color.Unspecified,
        decoration: TextDecoration? = null
    ) {
        Text(
            text = text,
            modifier = modifier,
            color = color,
            fontSize = 16.sp,
            fontFamily = FontFamily(open_sans_regular_400),
            fontWeight = FontWeight.W400,
            letterSpacing = (-0.01875).em,
            textDecoration = decoration,
            lineHeight = 24.sp
        )
    }

    @Composable
    fun TextH4Mobile(
        text: String,
        modifier: Modifier = Modifier,
        color: Color = Color.Unspecified,
        decoration: TextDecoration? = null
    ) {
        // No letterSpacing is given here, so Text keeps its default spacing. W500 matches
        // jost_medium_500, the only font in the family.
        Text(
            text = text,
            modifier = modifier,
            color = color,
            fontSize = 18.sp,
            fontWeight = FontWeight.W500,
            fontFamily = FontFamily(jost_medium_500),
            textDecoration = decoration,
            lineHeight = 24.sp
        )
    }
}
