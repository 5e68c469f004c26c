/*
 * Defines two top-level Compose vector icons, each built once when first accessed, on a 24×24
 * viewport that also sets their default size of 24dp. ArrowOutward is drawn only with rounded
 * strokes, while NotificationsOff is a filled shape made of three closed subpaths.
 */
package com.pelsanex.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

// ---------- icons ----------
val ArrowOutward: ImageVector =
    ImageVector.Builder("ArrowOutward", 24.dp, 24.dp, 24f, 24f).apply {
        // This path has a stroke and no fill, so its open lines show only as 2.4-unit rounded
        // strokes.
        path(
            stroke = SolidColor(Color.Black), strokeLineWidth = 2.4f,
            strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
        ) {
            // A diagonal from the lower left (7,17) to the upper right (17,7).
            moveTo(7f, 17f)
            lineTo(17f, 7f)
            // The moveTo lifts the pen, so the corner from (8,7) across to (17,7) and down to
            // (17,16) is drawn as a separate stroke.
            moveTo(8f, 7f)
            lineTo(17f, 7f)
            lineTo(17f, 16f)
        }
    }.build()

val NotificationsOff: ImageVector =
    ImageVector.Builder("NotificationsOff", 24.dp, 24.dp, 24f, 24f).apply {
        // This path is solid black and has no stroke.
        path(fill = SolidColor(Color.Black)) {
            moveTo(20f, 18.69f)
            lineTo(7.84f, 6.14f)
            lineTo(5.27f, 3.49f)
            lineTo(4f, 4.76f)
            lineToRelative(2.8f, 2.8f)
            verticalLineToRelative(0.01f)
            curveTo(6.28f, 8.56f, 6f, 9.73f, 6f, 11f)
            verticalLineToRelative(5f)
            lineToRelative(-2f, 2f)
            verticalLineToRelative(1f)
            horizontalLineToRelative(13.24f)
            lineToRelative(1f, 1f)
            lineTo(20f, 18.69f)
            close()
            // The second closed subpath spans x 10–14 and y 20–22, with a rounded edge at y 22.
            moveTo(12f, 22f)
            curveTo(13.11f, 22f, 14f, 21.11f, 14f, 20f)
            horizontalLineToRelative(-4f)
            curveTo(10f, 21.11f, 10.89f, 22f, 12f, 22f)
            close()
            moveTo(18f, 14.68f)
            verticalLineTo(11f)
            curveTo(18f, 7.92f, 16.36f, 5.36f, 13.5f, 4.68f)
            verticalLineTo(4f)
            curveTo(13.5f, 3.17f, 12.83f, 2.5f, 12f, 2.5f)
            // The control point is mirrored from the previous curve, so the outline continues
            // smoothly around the top at (12,2.5).
            reflectiveCurveTo(10.5f, 3.17f, 10.5f, 4f)
            verticalLineToRelative(0.68f)
            curveTo(10.26f, 4.74f, 10.03f, 4.83f, 9.81f, 4.91f)
            lineTo(18f, 14.68f)
            close()
        }
    }.build()
