/*
 * Renders a text button whose click writes false into the shared showGeozoneDialog state; its
 * content is the geozoneDialogButtonLabel composable.
 */
package dev.lanvafen.ui.shift

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ShiftTrackingDialogButton(
    private val showGeozoneDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = { showGeozoneDialog.value = false },
            content = geozoneDialogButtonLabel
        )
    }
}
