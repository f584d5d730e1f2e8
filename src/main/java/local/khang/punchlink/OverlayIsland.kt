/*
 * Draws an overlay that is a black pill while closed and morphs into a panel while expanded. One
 * Animatable, progress, runs from 0 to 1 and drives the panel's scale and the fade of its content,
 * while showOpen chooses which layout is composed at all. showOpen is set true before the open
 * animation starts and false only after the close animation ends, so the panel stays visible while
 * it shrinks. Both layouts read LinkState for waiting files, the status message and clips. The
 * panel uses the private WaitingFiles and PillAction helpers for the offered files and their
 * actions.
 */
package local.khang.punchlink

import android.text.format.Formatter
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Largest badge diameter in dp. The real size is minOf(BADGE, pillHeight - 8), so a 20dp pill gets
 * a 12dp badge and a 30dp pill gets 16dp.
 */
private const val BADGE = 16f
/**
 * Width in dp of the open panel, and also the base for the scale that shrinks the panel back to
 * the closed pill's width.
 */
private const val OPEN_WIDTH = 264f

/**
 * The overlay's island: a black pill that morphs into a panel when expanded.
 * The panel content stays composed until the close animation has finished.
 */
@Composable
fun OverlayIsland(
    layout: OverlayLayout,
    expanded: Boolean,
    onToggle: () -> Unit,
    onOpenApp: () -> Unit,
    onSaveTo: () -> Unit,
) {
    // 0 = capsule, 1 = full panel.
    val progress = remember { Animatable(0f) }
    // Tracks whether the panel layout is composed, apart from expanded, so the close animation can
    // finish before the layout switches back to the pill.
    var showOpen by remember { mutableStateOf(false) }
    // Keyed on expanded, so a toggle cancels the running animation and starts a new one. animateTo
    // continues from the current value, so reversing halfway goes on from that point.
    LaunchedEffect(expanded) {
        if (expanded) {
            showOpen = true
            // A damping ratio below 1 lets the spring overshoot 1 a little. The alpha below clamps
            // for this.
            progress.animateTo(1f, spring(dampingRatio = 0.75f, stiffness = 380f))
        } else {
            // The close uses a 180 ms tween, which does not overshoot, and showOpen is cleared
            // only after it reaches 0.
            progress.animateTo(0f, tween(180))
            showOpen = false
        }
    }
    // The whole island toggles on tap, with no ripple. The panel's own buttons have their own
    // clickables.
    Column(
        modifier =
            Modifier
                .semantics { contentDescription = "PunchLink island" }
                .clickable(interactionSource = null, indication = null, onClick = onToggle),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The layout width jumps to OPEN_WIDTH as soon as showOpen is set. The graphicsLayer scale
        // changes only the drawing, so the visible width still starts at the pill's size.
        Column(
            modifier =
                Modifier
                    .width((if (showOpen) OPEN_WIDTH else layout.closedWidth).dp)
                    .graphicsLayer {
                        // Grow out of the top edge from the closed pill's width.
                        if (showOpen) {
                            // Example: closedWidth 132 gives closedScale 0.5. At progress 0 the
                            // scale is 0.5, so it draws 132dp and matches the pill. At 0.5 it is
                            // 0.75, which is 198dp, and at 1 it is the full 264dp.
                            val closedScale = layout.closedWidth / OPEN_WIDTH
                            scaleX = closedScale + (1 - closedScale) * progress.value
                            // Height scale goes from 0.3 up to 1. With the origin at the top
                            // center, the panel grows downward from the pill.
                            scaleY = progress.value * 0.7f + 0.3f
                            transformOrigin = TransformOrigin(0.5f, 0f)
                        }
                    }.clip(RoundedCornerShape((if (showOpen) 24 else 50).dp))
                    .background(Color.Black),
            horizontalAlignment = Alignment.Start,
        ) {
            // Closed branch: only the pill row and the badge. The panel content is not composed.
            if (!showOpen) {
                // Closed-state badge counting the files waiting to be claimed.
                Box(
                    modifier = Modifier.fillMaxWidth().height(layout.pillHeight.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Only the count is needed here. The files themselves are listed in the open
                    // panel.
                    val waiting = LinkState.waiting.size
                    // Keeps at least 4dp above and below the badge. The end padding of (pillHeight
                    // - badge) / 2 makes the right gap equal the vertical gap: a 24dp pill with a
                    // 16dp badge gets 4dp on every side.
                    val badge = minOf(BADGE, layout.pillHeight - 8)
                    if (waiting > 0) {
                        Box(
                            modifier =
                                Modifier
                                    .align(Alignment.CenterEnd)
                                    .padding(end = ((layout.pillHeight - badge) / 2).dp)
                                    .size(badge.dp)
                                    .clip(CircleShape)
                                    .background(Color.White)
                                    .semantics { contentDescription = "$waiting files waiting on your Mac" },
                            contentAlignment = Alignment.Center,
                        ) {
                            // Text sized from the badge's dp size so it stays inside the circle.
                            val textSize = with(LocalDensity.current) { (badge * 0.65f).dp.toSp() }
                            // Counts above 9 show "9+" so the text fits the circle. Font padding
                            // is removed and the line height is trimmed at both ends so the digits
                            // sit at the circle's vertical center.
                            Text(
                                text = if (waiting > 9) "9+" else waiting.toString(),
                                color = Color.Black,
                                textAlign = TextAlign.Center,
                                style =
                                    TextStyle(
                                        fontSize = textSize,
                                        fontWeight = FontWeight.Bold,
                                        lineHeight = textSize,
                                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                                        lineHeightStyle =
                                            LineHeightStyle(
                                                alignment = LineHeightStyle.Alignment.Center,
                                                trim = LineHeightStyle.Trim.Both,
                                            ),
                                    ),
                            )
                        }
                    }
                }
            } else {
                // Keep content below the notch/pill.
                Spacer(Modifier.height(if (layout.belowBar) 6.dp else (layout.pillHeight + layout.openInset).dp))
                // Content fades in over the last part of the open animation.
                Column(
                    modifier =
                        Modifier
                            .graphicsLayer {
                                // Maps progress 0.4 to alpha 0, 0.7 to 0.5 and 1 to 1. coerceIn
                                // hides the content below 0.4 and caps the spring's overshoot at
                                // full opacity.
                                alpha = ((progress.value - 0.4f) / 0.6f).coerceIn(0f, 1f)
                            }.padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // When files are waiting, they take the top of the panel and the recent clips
                    // below are left out.
                    val waiting = LinkState.waiting
                    if (waiting.isNotEmpty()) WaitingFiles(waiting, onSaveTo)
                    // Status is only shown while busy or after a save.
                    LinkState.message?.takeIf { LinkState.busy || it.startsWith("Saved") }?.let {
                        // A message that does not start with "Saved" is hidden once the work is no
                        // longer busy.
                        Text(it, Modifier.padding(horizontal = 4.dp), color = muted, fontSize = 12.sp)
                    }
                    // Recent clips are only shown when no files are waiting.
                    val recents = if (waiting.isEmpty()) LinkState.clips.take(2) else emptyList()
                    // This placeholder appears only when there are no waiting files and no clips
                    // at all. While files are waiting, recents is forced empty, but this line
                    // stays hidden.
                    if (waiting.isEmpty() && recents.isEmpty()) {
                        Text("No clips yet", Modifier.padding(horizontal = 4.dp), color = muted, fontSize = 12.sp)
                    }
                    // At most two clips, each on one line and cut off with an ellipsis.
                    recents.forEach { clip ->
                        Text(
                            clip.text,
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(cardFill)
                                .padding(horizontal = 12.dp, vertical = 9.dp),
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The two round buttons share the row's width with even spacing.
                    Row(
                        Modifier.fillMaxWidth().padding(top = 2.dp),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.SpaceEvenly,
                    ) {
                        // Passes the tap to the caller's onOpenApp. The island itself does not
                        // change state here.
                        CircleIcon(
                            icon = Icons.Filled.ExitToApp,
                            description = "Open PunchLink",
                            dangerous = true,
                            size = 34,
                            onClick = onOpenApp,
                        )
                        // Calls the same onToggle as tapping the island, so closing runs through
                        // the same animation.
                        CircleIcon(
                            icon = Icons.Filled.KeyboardArrowUp,
                            description = "Close island",
                            size = 34,
                            onClick = onToggle,
                        )
                    }
                }
            }
        }
        // Closed only: reserve the rest of the closed overlay's height below the pill.
        if (!showOpen) {
            // Gives the closed column the full closed overlay's height. Example: closedHeight 40
            // and pillHeight 24 give a 26dp spacer under the pill.
            Spacer(Modifier.width(layout.closedWidth.dp).height((layout.closedHeight - layout.pillHeight + 10).dp))
        }
    }
}

/** Lists the offered files with Download / Save to actions. */
@Composable
private fun WaitingFiles(
    files: List<Offer>,
    onSaveTo: () -> Unit,
) {
    // The application context is used for size formatting and for the download. The download runs
    // on LinkState.scope, which can outlive this composable.
    val context = LocalContext.current.applicationContext
    // Caps the list at 140dp. Longer lists scroll inside the panel instead of pushing the buttons
    // down.
    Column(
        Modifier.fillMaxWidth().heightIn(max = 140.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        files.forEach {
            // Each row shows the name passed through safeName, then the size in short form from
            // Android's Formatter, in at most two lines.
            Text(
                "${safeName(it.name)} · ${Formatter.formatShortFileSize(context, it.size)}",
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(cardFill)
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    // While LinkState is busy the actions are not composed, so no second download or save can
    // start from here.
    if (!LinkState.busy) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Starts the download of the whole list in LinkState's own scope, not the
            // composition's, so closing the panel does not cancel it.
            PillAction("Download", Modifier.weight(1f)) {
                LinkState.scope.launch { LinkState.download(context, files) }
            }
            // Passes the caller's onSaveTo through unchanged. The folder choice happens outside
            // this file.
            PillAction("Save to…", Modifier.weight(1f), onSaveTo)
        }
    }
}

/**
 * A fully rounded, tappable pill. The caller's modifier comes first, so a Row weight sizes it. The
 * clip comes before clickable, so the ripple stays inside the rounded shape. The padding comes
 * after clickable, so the padded area also takes taps.
 */
@Composable
private fun PillAction(
    title: String,
    modifier: Modifier,
    onClick: () -> Unit,
) = Box(
    modifier =
        modifier
            .clip(RoundedCornerShape(50))
            .background(cardFill)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
    contentAlignment = Alignment.Center,
) {
    // White 12sp label, centered in the box by contentAlignment.
    Text(title, color = Color.White, fontSize = 12.sp)
}
