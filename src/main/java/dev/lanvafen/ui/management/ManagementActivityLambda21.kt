package dev.lanvafen.ui.management

import androidx.compose.runtime.Composer
import dev.lanvafen.data.api.models.CompanyInfoDto
import dev.lanvafen.data.local.EncryptedPreferencesManager

class ManagementActivityLambda21(
  private val dto: CompanyInfoDto,
  private val isEditable: Boolean,
  private val prefs: EncryptedPreferencesManager,
  private val isAdmin: Boolean,
  private val color1: Long,
  private val color2: Long,
  private val color3: Long,
  private val color4: Long,
  private val onDone: () -> Unit,
  private val index: Int,
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(p1: Composer, p2: Int) {
    // Passes the captured values through in companyInfoContent's order. isEditable and isAdmin are
    // both Boolean and the four colors all Long, so a swap goes unnoticed.
    companyInfoContent(
      dto,
      isEditable,
      prefs,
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
