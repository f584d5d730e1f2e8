/*
 * Builds the settings page: a cloud-only link switch that appears only when a relay is paired,
 * island overlay controls, new-item notifications, pill placement and the tap-area reach. Switch
 * changes are written straight to IslandPrefs and usually followed by OverlayService.sync. Turning
 * the island on runs a permission chain: the notification permission first on API 33+, then a
 * dialog that opens the system overlay-permission page. The overlay and explain states are shared
 * by the launcher callbacks and the helpers below, so the switch reflects granted permission, not
 * only the stored preference.
 */
package local.khang.punchlink

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
fun SettingsScreen(onBack: () -> Unit, open: (Screen) -> Unit = {}) {
  val ctx = LocalContext.current
  // Starts true only when the preference is on and overlay permission is already granted, so the
  // switch stays off until both hold.
  val overlay = remember { mutableStateOf(overlayActive(ctx)) }
  // Saveable, so an open explanation dialog survives a configuration change.
  val explain = rememberSaveable { mutableStateOf(false) }
  val permissionPage =
      rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        syncOverlay(ctx, overlay)
      }
  val notifications =
      rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        askOverlay(ctx, overlay, explain)
      }
  if (explain.value) {
    AlertDialog(
        onDismissRequest = { explain.value = false },
        title = { Text("Display over other apps") },
        text = { Text("The island floats over other apps, so it needs the “Display over other apps” permission.") },
        confirmButton = {
          TextButton(
              onClick = {
                explain.value = false
                permissionPage.launch(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${ctx.packageName}")),
                )
              },
          ) { Text("Open settings") }
        },
        dismissButton = { TextButton(onClick = { explain.value = false }) { Text("Not now") } },
    )
  }
  Page("Settings", onBack) {
    if (LinkState.pairing?.relay != null) {
      val cloudOnly = remember { mutableStateOf(LinkProtocol.alwaysCloud) }
      Card {
        ToggleRow(
            stringResource(R.string.always_cloud_title),
            stringResource(R.string.always_cloud_hint),
            cloudOnly.value,
        ) {
          cloudOnly.value = it
          LinkState.setAlwaysCloud(ctx, it)
          // Restarts the link so the new cloud-only setting takes effect.
          MacLink.restart(ctx, remap = false)
        }
      }
    }
    // Keyed on open, so the card keeps the same click lambda across recompositions until a
    // different callback is passed.
    val go = remember(open) { { open(Screen.Check) } }
    Card(onClick = go) { Text("Device health: check both devices", style = MaterialTheme.typography.titleMedium) }
    SectionTitle("Island")
    Card {
    val shown = overlay.value
    val tapArea = remember { mutableFloatStateOf(IslandPrefs.tapArea(ctx)) }
    ToggleRow(
        "Show camera island",
        "Floats over other apps. Needs “Display over other apps”.",
        shown,
    ) {
      IslandPrefs.setOverlay(ctx, it)
      // Switching off writes the preference and re-syncs, which leaves the switch false. Switching
      // on does not set the state directly: it only becomes true once overlayActive sees both the
      // preference and the permission.
      if (!it) syncOverlay(ctx, overlay)
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
          ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
              PackageManager.PERMISSION_GRANTED
      )
          notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
      else askOverlay(ctx, overlay, explain)
    }
    Text(
        when {
          OverlayService.visibleToUser -> "Status: the island is on."
          !IslandPrefs.overlay(ctx) -> "Status: off."
          !Settings.canDrawOverlays(ctx) ->
            "Status: waiting for “Display over other apps”. Tap the switch to try again."
          else -> "Status: starting…"
        },
        modifier = Modifier.padding(vertical = 6.dp),
        fontSize = 13.sp,
    )
    if (OverlayService.visibleToUser)
        // The tap count and last tap time are shown only while the island is visible, to confirm
        // that the pill receives touches.
        Text(
            "Pill taps received: ${OverlayService.touches}${if (OverlayService.touches > 0) " · last at ${OverlayService.lastTouch}" else " · tap the pill, then check here"}",
            modifier = Modifier.padding(bottom = 6.dp),
            fontSize = 13.sp,
        )
    Text(
        "Reach below the status bar: ${tapArea.floatValue.roundToInt()}",
        modifier = Modifier.padding(top = 8.dp),
    )
    Text("Make it longer if tapping the pill does nothing", color = muted, fontSize = 12.sp)
    // The preference is written on every drag step, but the service is synced only when the drag
    // ends. The label rounds the value, so 37.6 shows as 38.
    Slider(
        value = tapArea.floatValue,
        onValueChange = {
          tapArea.floatValue = it
          IslandPrefs.setTapArea(ctx, it)
        },
        onValueChangeFinished = { OverlayService.sync(ctx) },
        valueRange = 0f..80f,
    )
    val notifyNew = remember { mutableStateOf(IslandPrefs.notifyNew(ctx)) }
    ToggleRow(
        "Notify when the Mac has something new",
        "Works with or without the island. Checks every few seconds while the screen is on",
        notifyNew.value,
    ) {
      notifyNew.value = it
      IslandPrefs.setNotifyNew(ctx, it)
      OverlayService.sync(ctx)
    }
    // A null status shows "not running."
    val watchStatus = MacWatcher.status
    Text(
        "Last check: ${watchStatus ?: "not running."}",
        modifier = Modifier.padding(bottom = 6.dp),
        fontSize = 13.sp,
    )
    val below = remember { mutableStateOf(IslandPrefs.belowBar(ctx)) }
    ToggleRow("Put the pill below the status bar", "Away from the camera, easiest to tap", below.value) {
      below.value = it
      IslandPrefs.setBelowBar(ctx, it)
      OverlayService.sync(ctx)
    }
    val hideUntilNew = remember { mutableStateOf(IslandPrefs.hideUntilNew(ctx)) }
    // Only the preference is saved here, with no OverlayService.sync, unlike the other island
    // switches.
    ToggleRow("Hide until something new", "In-app preview only for now", hideUntilNew.value) {
      hideUntilNew.value = it
      IslandPrefs.setHideUntilNew(ctx, it)
    }
  }
    Text(
        "Wrong position? Open Camera island → Calibrate position.",
        color = muted,
        fontSize = 13.sp,
    )
    PermissionChecklist()
  }
}

/**
 * True only when the user enabled the island and the system overlay permission is granted.
 */
private fun overlayActive(ctx: Context): Boolean =
    IslandPrefs.overlay(ctx) && Settings.canDrawOverlays(ctx)

/**
 * Syncs the service first, then refreshes the switch state from the current preference and
 * permission.
 */
private fun syncOverlay(ctx: Context, state: MutableState<Boolean>) {
  OverlayService.sync(ctx)
  state.value = overlayActive(ctx)
}

private fun askOverlay(ctx: Context, state: MutableState<Boolean>, explain: MutableState<Boolean>) {
  // With permission already present it just syncs; otherwise it opens the explanation dialog,
  // whose button leads to the system page.
  if (Settings.canDrawOverlays(ctx)) syncOverlay(ctx, state) else explain.value = true
}

@Composable
private fun ToggleRow(title: String, subtitle: String, checked: Boolean, onToggle: (Boolean) -> Unit) {
  Row(
      Modifier.fillMaxWidth()
          .toggleable(checked, role = Role.Switch, onValueChange = onToggle)
          .padding(vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.weight(1f).padding(end = 12.dp)) {
      Text(title)
      Text(subtitle, color = muted, fontSize = 12.sp)
    }
    Switch(checked = checked, onCheckedChange = null)
  }
}

@Preview(showBackground = true, backgroundColor = 0xFF000000)
@Composable private fun SettingsPreview() { PunchTheme { SettingsScreen(onBack = {}) } }
