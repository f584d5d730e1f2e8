/*
 * Holds the "+1" label as a composable lambda with a RowScope receiver.
 */
package local.khang.punchlink

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val PlusOneLabel: @Composable RowScope.() -> Unit = {
                    Text("+1")
                }
