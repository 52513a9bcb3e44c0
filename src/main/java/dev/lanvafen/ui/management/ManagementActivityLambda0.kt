package dev.lanvafen.ui.management

import androidx.compose.runtime.Composer
import dev.lanvafen.data.api.models.UserListItemDto

/**
 * Packs one row's arguments so the row can be composed later. The order must match userItemRow,
 * because the four colors share a type.
 */
class ManagementActivityLambda0(
    private val dto: UserListItemDto,
    private val text: String,
    private val color1: Long,
    private val color2: Long,
    private val color3: Long,
    private val color4: Long,
    private val onClick: () -> Unit,
    private val onDelete: () -> Unit,
    private val index: Int,
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(p1: Composer, p2: Int) {
    userItemRow(
      dto,
      text,
      color1,
      color2,
      color3,
      color4,
      onClick,
      onDelete,
      index,
      p1,
      p2
    )
  }
}
