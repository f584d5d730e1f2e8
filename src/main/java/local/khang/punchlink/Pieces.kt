package local.khang.punchlink

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A screen: a header (back, title, settings slot) over a scrolling column, clear of the system bars. */
@Composable
fun Page(
    title: String,
    onBack: (() -> Unit)? = null,
    settings: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .windowInsetsPadding(WindowInsets.systemBars)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (onBack != null) {
                CircleIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back", size = 40, onClick = onBack)
            }
            Text(
                title,
                Modifier.weight(1f).padding(start = if (onBack != null) 12.dp else 4.dp),
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
            settings?.invoke()
        }
        content()
    }
}

/** A rounded card, clickable when given [onClick]. */
@Composable
fun Card(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(cardFill)
            .border(1.dp, CardStroke, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
        content = content,
    )
}

/** An icon in a circle; the ring is brighter with [ringBright], red-tinted when [dangerous]. */
@Composable
fun CircleIcon(
    icon: ImageVector,
    description: String?,
    ringBright: Boolean = false,
    dangerous: Boolean = false,
    size: Int = 44,
    onClick: (() -> Unit)? = null,
) {
    Box(
        Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(if (dangerous) Color(0xFF4A1414) else cardFill)
            .border(1.dp, if (ringBright) Color.White else CardStroke, CircleShape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, description, Modifier.size((size / 2).dp), tint = if (dangerous) Color(0xFFFF8A80) else Color.White)
    }
}

@Composable
fun SectionTitle(text: String) {
    Text(text, Modifier.padding(start = 4.dp, top = 8.dp), color = muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/** A tile row: title, text and icon; [live] shows as a percentage while it is an Int above 0. */
@Composable
fun CountTile(title: String, icon: ImageVector, text: String, live: Any, extra: @Composable RowScope.() -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(text, color = muted, fontSize = 13.sp)
        }
        if (live is Int && live > 0) Text("$live%", Modifier.padding(end = 12.dp), fontWeight = FontWeight.Bold)
        extra()
        CircleIcon(icon, null, size = 36)
    }
}

/** The island tile's text. */
fun liveSummary(): String =
    if (OverlayService.visibleToUser) "On: floating over other apps" else "Off: tap to preview"

/** The Home pairing card: not paired, or where clips and files go. */
@Composable
fun PairingContent(pairing: Pairing?) {
    if (pairing == null) {
        Text("Not paired", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text("Tap to pair with your Mac", color = muted, fontSize = 13.sp)
        return
    }
    val relay = pairing.relay?.let { Uri.parse(it).host }
    Text("Paired with your Mac", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    Text(
        "Sends to " + (pairing.hosts + listOfNotNull(relay?.let { "the relay $it" })).joinToString(),
        color = muted,
        fontSize = 13.sp,
    )
}

@Composable
fun ClipContent(clip: Clip) {
    Text(clip.text, maxLines = 3, overflow = TextOverflow.Ellipsis)
    Text(clip.source, color = muted, fontSize = 12.sp)
}

@Composable
fun NearbyMacRow(mac: NearbyMac) {
    Text(mac.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    Text("${mac.host}:${mac.port}", color = muted, fontSize = 13.sp)
}

/** A handshake in progress; once [pin] holds the code, it is shown to compare with the Mac's. */
@Composable
fun PairingWithRow(mac: NearbyMac, pin: MutableState<String?>) {
    Text("Pairing with ${mac.name}…", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    val code = pin.value
    if (code == null) Text("Asking your Mac…", color = muted, fontSize = 13.sp)
    else {
        Text(code, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("Approve on your Mac if it shows the same code.", color = muted, fontSize = 13.sp)
    }
}
