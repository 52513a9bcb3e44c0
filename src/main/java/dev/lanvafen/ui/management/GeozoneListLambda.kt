/*
 * Captures the arguments of geozoneListContent, including the item list, preferences and API
 * service. It forwards them with the Composer and changed flags when invoked as a composable
 * lambda.
 */
package dev.lanvafen.ui.management

import androidx.compose.runtime.Composer
import dev.lanvafen.data.api.ManagementApiService
import dev.lanvafen.data.local.EncryptedPreferencesManager

class GeozoneListLambda(
  private val items: List<*>,
  private val isEditable: Boolean,
  private val prefs: EncryptedPreferencesManager,
  private val apiService: ManagementApiService,
  private val isAdmin: Boolean,
  private val textPrimary: Long,
  private val textSecondary: Long,
  private val borderColor: Long,
  private val cardColor: Long,
  private val onDone: () -> Unit,
  private val index: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * isEditable and isAdmin are both Boolean, so their order must match geozoneListContent's
   * parameters, and a swap would not be caught at compile time.
   */
  override operator fun invoke(composer: Composer, changed: Int) {
    geozoneListContent(
      items,
      isEditable,
      prefs,
      apiService,
      isAdmin,
      textPrimary,
      textSecondary,
      borderColor,
      cardColor,
      onDone,
      index,
      composer,
      changed
    )
  }
}
