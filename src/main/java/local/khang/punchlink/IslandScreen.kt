/*
 * Draws a black "island" pill around the detected camera hole, which expands into a small panel
 * when tapped, and provides live calibration of the pill's position and size. IslandScreen keeps
 * the expanded, unseen-count and calibrating flags as saveable state. It derives all pill geometry
 * from cameraHole() plus the saved Calibration. Adjust rows pass each new value back through a
 * local nudge, which updates the state, persists it and resyncs the overlay. The screen suppresses
 * OverlayService for as long as it is composed and lifts the suppression on dispose.
 */
package local.khang.punchlink

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
fun IslandScreen(onBack: () -> Unit) {
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Counts test updates since the island was last tapped; tapping resets it to zero, and the
    // badge shows it only while collapsed.
    var unseen by rememberSaveable { mutableIntStateOf(0) }
    val context = LocalContext.current
    // Read once for this composition because remember has no keys, so a preference change made
    // elsewhere is not seen until the screen is recreated.
    val hideUntilNew = remember { IslandPrefs.hideUntilNew(context) }
    var calibrating by rememberSaveable { mutableStateOf(false) }

    // While this screen is shown, suppress the system overlay and show this island instead.
    DisposableEffect(Unit) {
        OverlayService.setSuppressed(true)
        onDispose { OverlayService.setSuppressed(false) }
    }

    // Example: with hideUntilNew on, nothing expanded, nothing unseen and no calibration, the
    // island is hidden; one test update makes unseen 1 and it appears.
    val visible = expanded || !hideUntilNew || unseen > 0 || calibrating

    // Uses plain remember and reloads from IslandPrefs after recreation; every nudge writes both
    // this state and the prefs so they stay equal.
    var calibrated by remember { mutableStateOf(IslandPrefs.calibration(context)) }
    // Called on every recomposition, so the geometry below is recomputed each time.
    val punchHole = cameraHole()

    // Pill geometry around the detected hole, adjusted by the saved calibration.
    val holeSize = (punchHole.size + calibrated.size.dp).coerceIn(10.dp, 52.dp)
    // Calibration x and y are added as dp offsets to the detected centre.
    val cameraMidY = punchHole.centerY + calibrated.y.dp
    val cameraCenterX = punchHole.offsetX + calibrated.x.dp
    // Leaves 4dp of black above and below the hole circle.
    val pillHeight = 8.dp + holeSize
    // Example: centre at 20dp with a 24dp hole gives height 32dp and top 4dp; a centre at 10dp
    // would give -6dp, so the top is clamped to 2dp.
    val pillTop = (cameraMidY - pillHeight / 2).coerceAtLeast(2.dp)
    // Status bar height minus the pill's bottom edge, floored at zero, plus 14dp. Example: a 40dp
    // bar with top 4dp and height 32dp gives 4 + 14 = 18dp.
    val belowIsland =
        (WindowInsets.statusBars.asPaddingValues().calculateTopPadding() - pillTop - pillHeight).coerceAtLeast(0.dp) + 14.dp

    // BoxWithConstraints supplies maxWidth for the horizontal clamp below.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF3A3A3A)),
    ) {
        // When collapsed, the pill is 52dp wider than the hole, which leaves room for the badge
        // dot on the left and the count on the right.
        val islandWidth = if (expanded) 264.dp else holeSize + 52.dp

        // Follow the hole horizontally, but keep the island inside the screen edges.
        val maximumMovement = ((maxWidth - islandWidth) / 2 - 4.dp).coerceAtLeast(0.dp)
        val boundedOffsetX = cameraCenterX.coerceIn(-maximumMovement, maximumMovement)
        // When hidden, nothing is drawn here, but the centred controls below still appear.
        if (visible) {
            // Padding after offset places the pill's top at pillTop; null indication means taps
            // show no ripple.
            Column(
                Modifier
                    .align(Alignment.TopCenter)
                    .offset(x = boundedOffsetX)
                    .padding(top = pillTop)
                    .clickable(
                        interactionSource = null,
                        indication = null,
                        // The live calibrator owns taps while it's open.
                        enabled = !calibrating,
                    ) { expanded = !expanded; unseen = 0 },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {

                // One black rounded surface wrapping the pill and, when expanded,
                // the panel; animateContentSize animates the size change.
                Column(
                    Modifier
                        .animateContentSize(spring(dampingRatio = 0.80f, stiffness = 400f))
                        .width(islandWidth)
                        .clip(RoundedCornerShape(if (expanded) 24.dp else 50.dp))
                        .background(Color.Black),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Box(Modifier.fillMaxWidth().height(pillHeight)) {
                        // Offsetting by the part of cameraCenterX the island could not follow
                        // keeps the circle over the real hole. Example: a centre of 160dp bounded
                        // to 146dp shifts the circle 14dp inside the pill.
                        Box(
                            Modifier
                                .align(Alignment.Center)
                                .offset(x = cameraCenterX - boundedOffsetX)
                                .size(holeSize)
                                .clip(CircleShape)
                                .background(Color(0xFF161616))
                                .then(
                                    if (calibrating) {
                                        // The white ring marks the circle the user aligns with the
                                        // physical camera while calibrating.
                                        Modifier.border(1.5.dp, Color.White, CircleShape)
                                    } else {
                                        Modifier
                                    },
                                ),
                        )
                        // The badge is hidden while expanded or calibrating, even if updates are
                        // pending.
                        if (!expanded && !calibrating && unseen > 0) {
                            Box(
                                Modifier
                                    .align(Alignment.CenterStart)
                                    .padding(start = 10.dp)
                                    .size(6.dp)
                                    .clip(CircleShape)
                                    .background(Color.White),
                            )
                            Text(
                                unseen.toString(),
                                Modifier.align(Alignment.CenterEnd).padding(end = 10.dp),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    // The panel renders below the pill inside the same rounded surface, so the
                    // size animation covers both.
                    if (expanded) {
                        Column(
                            Modifier.padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Shows at most the first two entries, each cut to one ellipsized
                            // line.
                            fakeClips.take(2).forEach { clip ->
                                Text(
                                    clip,
                                    Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(cardFill)
                                        .clickable {}
                                        .padding(horizontal = 12.dp, vertical = 9.dp),
                                    fontSize = 12.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                            Row(
                                Modifier.fillMaxWidth().padding(top = 2.dp),
                                horizontalArrangement = Arrangement.SpaceEvenly,
                                verticalAlignment = Alignment.Top,
                            ) {
                                CircleIcon(Icons.Filled.Send, "Send clipboard", ringBright = true, size = 34, onClick = {})
                                CircleIcon(Icons.Filled.Add, "Send photo or file", size = 34, onClick = {})
                                // Collapse only clears expanded; it leaves unseen as it is.
                                CircleIcon(Icons.Filled.KeyboardArrowUp, "Collapse", size = 34) { expanded = false }
                            }
                        }
                    }
                }
                // Tap area below the collapsed pill, down past the status bar.
                if (!expanded) Spacer(Modifier.width(holeSize + 52.dp).height(belowIsland))
            }
        } // visible

        // This column is centred on the screen and drawn whether or not the island is visible.
        Column(
            Modifier
                .align(Alignment.Center)
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (calibrating) {
                Text(
                    "Move the white ring onto your real camera hole",
                    color = Color.White,
                    textAlign = TextAlign.Center,
                )
                // Updates the state so the pill redraws at once, persists the value, and resyncs
                // OverlayService only when the overlay preference is on.
                fun nudge(next: Calibration) {
                    calibrated = next
                    IslandPrefs.setCalibration(context, next)
                    if (IslandPrefs.overlay(context)) OverlayService.sync(context)
                }
                // Each row copies just one field, so the other two calibration values are kept.
                Adjust("Left / right", calibrated.x, -200f..200f) { nudge(calibrated.copy(x = it)) }
                Adjust("Up / down", calibrated.y, -30f..30f) { nudge(calibrated.copy(y = it)) }
                Adjust("Size", calibrated.size, -16f..20f) { nudge(calibrated.copy(size = it)) }
                Text(
                    punchHole.report,
                    Modifier.padding(top = 8.dp),
                    color = muted,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )
                // Reset persists Calibration() through the same path, so the overlay resyncs too.
                TextButton({ nudge(Calibration()) }) { Text("Reset") }
                // Leaving calibration re-enables island taps and restores the normal visibility
                // rule.
                Button({ calibrating = false }) { Text("Done") }
            } else {
                Text(
                    if (visible) "Tap the island to open or close it"
                    else "Hidden until something new arrives",
                    color = Color.White,
                )
                // With hideUntilNew on, this is what brings a hidden island back.
                Button(
                    { unseen += 1 },
                    Modifier.padding(top = 16.dp),
                ) { Text("Send 1 test update") }
                // Collapses first so calibration works on the collapsed pill, whose geometry is
                // what the ring shows.
                Button(
                    {
                        expanded = false
                        calibrating = true
                    },
                    Modifier.padding(top = 8.dp),
                ) { Text("Calibrate pill size") }
                Button(onBack, Modifier.padding(top = 8.dp)) { Text("Back") }
            }
        }
    }
}

// One calibration row: label with the rounded value, -/+ steps kept within range, and a slider.
@Composable
private fun Adjust(label: String, value: Float, range: ClosedFloatingPointRange<Float>, nudgeBy: (Float) -> Unit) {
    Column(Modifier.padding(top = 8.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "$label: ${value.roundToInt()}",
                Modifier.weight(1f),
                color = Color.White,
                fontSize = 13.sp,
            )
            // Rounds before stepping, then clamps to the range. Example: 3.6 becomes 4 and then 3,
            // while -200 stays at -200.
            TextButton({ nudgeBy((value.roundToInt() - 1f).coerceIn(range)) }) { Text("−") }
            TextButton({ nudgeBy((value.roundToInt() + 1f).coerceIn(range)) }) { Text("+") }
        }
        // Slider values are rounded to whole numbers before they reach nudgeBy, so stored
        // calibration from the slider is always integral.
        Slider(
            value,
            { nudgeBy(it.roundToInt().toFloat()) },
            valueRange = range,
        )
    }
}

/**
 * The preview wraps the screen in PunchTheme with a no-op back handler.
 */
@Preview
@Composable
private fun IslandPreview() = PunchTheme { IslandScreen(onBack = {}) }
