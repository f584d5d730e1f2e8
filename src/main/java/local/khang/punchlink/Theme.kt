package local.khang.punchlink

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/** Translucent whites for secondary text and cards. */
val muted = Color.White.copy(alpha = 0.55f)
/**
 * On the black background, 0.08 white comes out near #141414 and the 0.07 stroke near #121212.
 */
val cardFill = Color.White.copy(alpha = 0.08f)
val CardStroke = Color.White.copy(alpha = 0.07f)

// AMOLED black. primary is white, onPrimary black: no accent color and no dynamic theming.
private val AmoledColors =
    darkColorScheme(
        primary = Color.White,
        onPrimary = Color.Black,
        secondaryContainer = Color(0xFF2C2C2C),
        onSecondaryContainer = Color.White,
        background = Color.Black,
        onBackground = Color.White,
        surface = Color.Black,
        onSurface = Color.White,
        surfaceVariant = Color(0xFF1C1C1C),
        onSurfaceVariant = Color(0xFF9A9A9A),
        outline = Color(0xFF6A6A6A),
        surfaceContainerHighest = Color(0xFF2C2C2C),
    )

/** The app's theme: a fixed dark scheme, no dynamic color. */
@Composable
fun PunchTheme(content: @Composable () -> Unit) {
    // The scheme is a constant, so colors follow neither system light mode nor the wallpaper.
    MaterialTheme(colorScheme = AmoledColors) {
        // Text and icons are always white.
        CompositionLocalProvider(LocalContentColor provides Color.White, content = content)
    }
}
