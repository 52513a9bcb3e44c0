/*
 * Lays out the legal dialog body: a row of tab buttons with one per LegalTab entry, a scrollable
 * area holding the selected document, and a full-width close button. The selected tab lives in the
 * caller's MutableState. Each tab click writes to that state, and the recomposition swaps the
 * shown document. The choice therefore outlives this composable for as long as the caller keeps
 * the state.
 */
package dev.lanvafen.ui.legal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Вкладки, прокручиваемый текст выбранного документа и кнопка закрытия
@Composable
fun LegalDialogContent(
    onDismissRequest: () -> Unit,
    selectedTab: MutableState<LegalTab>
) {
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // legalTabTitle receives the tab and whether it is the selected one, and returns the
            // button's content.
            LegalTab.entries.forEach { tab ->
                TextButton(
                    onClick = { selectedTab.value = tab },
                    content = legalTabTitle(tab, selectedTab.value == tab)
                )
            }
        }
        HorizontalDivider()
        // Прокручивается только текст, кнопка «Закрыть» всегда видна
        Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            // Each LegalTab entry needs a branch here.
            when (selectedTab.value) {
                LegalTab.PRIVACY -> PrivacyPolicyContent()
                LegalTab.TERMS -> TermsContent()
                LegalTab.LOCATION -> LocationDisclosureContent()
            }
        }
        Button(onClick = onDismissRequest, modifier = Modifier.fillMaxWidth()) {
            Text("Закрыть")
        }
    }
}
