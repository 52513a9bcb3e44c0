/*
 * Wraps a call to companyInfoContent in an object with the Function2 shape of a composable lambda.
 * It holds the arguments as fields and adds the Composer and changed flags supplied at invoke
 * time.
 */
package dev.lanvafen.ui.management

import androidx.compose.runtime.Composer
import dev.lanvafen.data.api.models.CompanyInfoDto
import dev.lanvafen.data.local.EncryptedPreferencesManager

class CompanyInfoLambda(
  private val dto: CompanyInfoDto,
  private val isEditable: Boolean,
  private val prefs: EncryptedPreferencesManager,
  private val isAdmin: Boolean,
  private val textPrimary: Long,
  private val textSecondary: Long,
  private val borderColor: Long,
  private val cardColor: Long,
  private val onDone: () -> Unit,
  private val index: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * The four colour Longs share a type, so a swap in this argument order would still compile.
   */
  override operator fun invoke(composer: Composer, changed: Int) {
    companyInfoContent(
      dto,
      isEditable,
      prefs,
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
