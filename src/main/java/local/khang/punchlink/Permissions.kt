/*
 * Shows the permission onboarding: a one-time dialog that asks for notification permission, and a
 * checklist of four system states (notifications, drawing over other apps, battery optimization
 * exemption and the island accessibility service). Each checklist row shows a status and a button
 * that opens the matching system screen or request. The states are read when the window focus
 * changes or a request result arrives, because the user changes them in other screens. Every
 * settings intent goes through open, which falls back to the app's details page when the target
 * screen cannot be started.
 */
package local.khang.punchlink

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import androidx.core.net.toUri

@Composable
fun FirstRunNotifications() {
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("island", Context.MODE_PRIVATE) }
    // The dialog shows only when all three hold: the "welcomed" flag is unset, the device runs API
    // 33 or later, and POST_NOTIFICATIONS is not granted. On older versions the dialog never
    // appears and the flag is never written. The value is remembered without keys, so it is
    // computed once and only done() changes it.
    val visible = remember {
        mutableStateOf(
            !preferences.getBoolean("welcomed", false) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // Registered before the early return, so the launcher exists on every composition. Its result
    // callback is empty, so granting or denying changes nothing here.
    val request =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    fun done() {
        // Every button and dismissal goes through done(). The flag is written before the request
        // is launched, so after any choice the dialog does not come back, even if the user denies
        // the request.
        preferences.edit { putBoolean("welcomed", true) }
        visible.value = false
    }
    if (!visible.value) return
    AlertDialog(
        onDismissRequest = { done() },
        confirmButton = {
            TextButton(
                onClick = {
                    done()
                    request.launch(Manifest.permission.POST_NOTIFICATIONS)
                },
            ) { Text("Allow notifications") }
        },
        dismissButton = { TextButton(onClick = { done() }) { Text("Later") } },
        title = { Text("Enable notifications") },
        text = {
            Text(
                "PunchLink uses a foreground service while connected. Notifications let " +
                    "Android explain the service and show the island’s \u201cTurn off\u201d button.",
            )
        },
    )
}

@Composable
fun PermissionChecklist() {
    val context = LocalContext.current
    // Focus is lost while a system settings screen is in front and regained on return. Using it as
    // a remember key makes the four states below be read again.
    val focused = LocalWindowInfo.current.isWindowFocused
    // Bumped after a permission request so the states below are read again
    val refresh = remember { mutableIntStateOf(0) }
    val notifications =
        remember(focused, refresh.intValue) {
            // This reports the app-level notification switch. On API 33 and later it also reflects
            // whether POST_NOTIFICATIONS is granted.
            context.getSystemService(NotificationManager::class.java).areNotificationsEnabled()
        }
    val overlay =
        remember(focused, refresh.intValue) {
            Settings.canDrawOverlays(context)
        }
    val unrestricted =
        remember(focused, refresh.intValue) {
            context.getSystemService(PowerManager::class.java)
                .isIgnoringBatteryOptimizations(context.packageName)
        }
    val island =
        remember(focused, refresh.intValue) {
            // True whenever the service has set its static instance. It does not query
            // accessibility settings.
            IslandAccessibilityService.instance != null
        }
    val guide = remember { mutableStateOf(false) }
    val notificationSettings =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
    // After the prompt closes, the refresh bump re-reads the states. If the request was denied,
    // this sends the user to the app's notification settings instead.
    val requestNotification =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            refresh.intValue++
            if (!it) open(context, notificationSettings)
        }
    SectionTitle("Permissions")
    Card {
        Check("Notifications", "Shows the island's \u201cTurn off\u201d button", notifications) {
            // The in-app request is used only on API 33 and later while the permission is missing.
            // Older versions, or a granted permission with notifications switched off, open the
            // notification settings screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                requestNotification.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                open(context, notificationSettings)
            }
        }
        // The package URI makes the overlay screen open directly on this app's entry rather than
        // on the full app list.
        Check("Display over other apps", "Required for the floating island", overlay) {
            open(
                context,
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    "package:${context.packageName}".toUri(),
                ),
            )
        }
        Check("No battery restriction", "Optional: helps the island stay on", unrestricted) {
            // This action opens the general battery optimization list, where the user must find
            // the app. No app-specific request is made.
            open(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }
        // Opens the guide dialog instead of going straight to settings, because enabling the
        // service may first need the restricted-settings step in App info.
        Check("PunchLink island", "Optional: lets the island sit over the status bar", island) {
            guide.value = true
        }
        Text(
            "Xiaomi extras (an app can't read these): in the system settings, allow " +
                "Autostart, and under Other permissions the pop-up window ones. Set battery " +
                "saver to No restrictions.",
            modifier = Modifier.padding(top = 8.dp),
            color = muted,
            fontSize = 12.sp,
        )
        OutlinedButton(
            onClick = { open(context, appSettings(context)) },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        ) { Text("Open app info") }
    }
    if (guide.value) {
        AccessibilityGuide(
            openAppInfo = { open(context, appSettings(context)) },
            openAccessibility = { open(context, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
            close = { guide.value = false },
        )
    }
}

/**
 * Used both for the "Open app info" button and as the fallback target in open().
 */
private fun appSettings(context: Context): Intent =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:${context.packageName}".toUri())

// Falls back to the app's info page when the requested settings screen can't be opened
private fun open(context: Context, intent: Intent) {
    // runCatching catches failures from startActivity. The fallback launch is not wrapped in
    // runCatching, so an exception from it propagates.
    runCatching { context.startActivity(intent) }
        .onFailure { context.startActivity(appSettings(context)) }
}

@Composable
private fun AccessibilityGuide(openAppInfo: () -> Unit, openAccessibility: () -> Unit, close: () -> Unit) {
    // Closing, dismissing or pressing a step button leaves the guide state unchanged except
    // through close. The step buttons open settings while the dialog stays open for the next step.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("Close") } },
        title = { Text("Accessibility setup") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "This is a powerful permission. Only continue if you trust this copy of PunchLink.",
                    fontSize = 13.sp,
                )
                Text("1. If “PunchLink island” is greyed out: open App info, scroll to the bottom and allow restricted settings.")
                Button(onClick = openAppInfo, modifier = Modifier.fillMaxWidth()) {
                    Text("Open App info")
                }
                Text("2. In Accessibility, open Downloaded apps → PunchLink island and switch it on.")
                Button(onClick = openAccessibility, modifier = Modifier.fillMaxWidth()) {
                    Text("Open Accessibility")
                }
            }
        },
    )
}

@Composable
private fun Check(title: String, detail: String, allowed: Boolean, setup: () -> Unit) {
    // The text column takes the remaining width with weight(1f), so the button keeps its natural
    // size at the row's end.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(title)
            Text(
                (if (allowed) "✓ Allowed · " else "✗ Not allowed · ") + detail,
                color = if (allowed) muted else Color.White,
                fontSize = 12.sp,
            )
        }
        // Both button styles call the same setup lambda. Only the label and emphasis differ: a
        // filled "Set up" for a missing state, an outlined "Review" for a granted one.
        if (allowed) OutlinedButton(onClick = setup) { Text("Review") }
        else Button(onClick = setup) { Text("Set up") }
    }
}
