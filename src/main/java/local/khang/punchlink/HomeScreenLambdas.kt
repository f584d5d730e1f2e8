/*
 * Gathers the home screen's fixed composable lambdas: row-scoped button labels, a two-line section
 * header and a preview entry.
 */
package local.khang.punchlink

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private val CancelTransferLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel transfer")
}

private val CheckConnectionLabel: @Composable RowScope.() -> Unit = {
    Text("Check connection")
}

/**
 * Puts a bold title over a 13 sp caption whose color comes from the package-level muted value.
 */
private val FilesFromMacHeader: @Composable ColumnScope.() -> Unit = {
        Text("Files from your Mac", fontWeight = FontWeight.SemiBold)
        Text("Saved in Download/PunchLink · tap to open Downloads", color = muted, fontSize = 13.sp)
}

private val DeleteLabel: @Composable RowScope.() -> Unit = {
    Text("Delete")
}

/**
 * Calls HomeScreen with a no-op lambda as its first argument.
 */
private val HomeScreenPreview: @Composable () -> Unit = {
    HomeScreen({})
}
