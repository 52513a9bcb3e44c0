/*
 * Shows a button that hides a broadcast by setting the shared dismissed flag to true.
 */
package dev.lanvafen.ui.shift

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class DismissBroadcastButton(
    private val isBroadcastDismissed: MutableState<Boolean>
) {
    @Composable
    fun DismissBroadcastButton() {
        Button(
            onClick = remember {
                {
                    // Only ever sets the flag to true; nothing here clears it again.
                    isBroadcastDismissed.value = true
                }
            }
        ) { Text("Скрыть") }
    }
}
