/*
 * Holds a "−1" label lambda for RowScope slots, written with a true minus sign rather than a
 * hyphen.
 */
package local.khang.punchlink

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val MinusOneLabel: @Composable RowScope.() -> Unit = {
                    Text("−1")
                }
