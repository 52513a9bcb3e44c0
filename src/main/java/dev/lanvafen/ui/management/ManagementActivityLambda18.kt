package dev.lanvafen.ui.management

import androidx.compose.runtime.Composer
import dev.lanvafen.data.api.ManagementApiService
import dev.lanvafen.data.local.EncryptedPreferencesManager

class ManagementActivityLambda18(
  private val items: List<*>,
  private val isEditable: Boolean,
  private val prefs: EncryptedPreferencesManager,
  private val apiService: ManagementApiService,
  private val isAdmin: Boolean,
  private val color1: Long,
  private val color2: Long,
  private val color3: Long,
  private val color4: Long,
  private val onDone: () -> Unit,
  private val index: Int,
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(p1: Composer, p2: Int) {
    // Passes the captured values through unchanged, with the Composer and Int last. isEditable and
    // isAdmin are both Boolean and the colors all Long, so a wrong order still compiles.
    geozoneListContent(
      items,
      isEditable,
      prefs,
      apiService,
      isAdmin,
      color1,
      color2,
      color3,
      color4,
      onDone,
      index,
      p1,
      p2
    )
  }
}
