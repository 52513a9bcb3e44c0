package dev.lanvafen.ui.management

import androidx.compose.runtime.Composer
import dev.lanvafen.data.api.ManagementApiService
import dev.lanvafen.data.local.EncryptedPreferencesManager

/**
 * Captures the same values as GeozoneListLambda but calls geozoneListSection. isEditable
 * and isAdmin share a type, as do the four colors, so their order matters.
 */
class GeozoneListSectionLambda(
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
  override operator fun invoke(composer: Composer, changed: Int) {
    geozoneListSection(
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
