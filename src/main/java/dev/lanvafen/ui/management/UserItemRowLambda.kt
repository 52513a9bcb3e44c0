/*
 * Captures one user row's arguments and forwards them to userItemRow when invoked with a Composer,
 * in the Function2 shape Compose uses for composable lambdas.
 */
package dev.lanvafen.ui.management

import androidx.compose.runtime.Composer
import dev.lanvafen.data.api.models.UserListItemDto

class UserItemRowLambda(
    private val dto: UserListItemDto,
    private val text: String,
    private val textPrimary: Long,
    private val textSecondary: Long,
    private val borderColor: Long,
    private val cardColor: Long,
    private val onClick: () -> Unit,
    private val onDelete: () -> Unit,
    private val index: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * onClick and onDelete share a type, so their order must match userItemRow's parameters.
   */
  override operator fun invoke(composer: Composer, changed: Int) {
    userItemRow(
      dto,
      text,
      textPrimary,
      textSecondary,
      borderColor,
      cardColor,
      onClick,
      onDelete,
      index,
      composer,
      changed
    )
  }
}
