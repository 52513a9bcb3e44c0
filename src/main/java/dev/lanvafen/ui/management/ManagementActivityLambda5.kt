package dev.lanvafen.ui.management

import androidx.compose.runtime.Composer
import dev.lanvafen.data.api.models.GeozoneDto

class ManagementActivityLambda5(
  private val dto: GeozoneDto,
  private val color1: Long,
  private val color2: Long,
  private val color3: Long,
  private val color4: Long,
  private val onDelete: () -> Unit,
  private val index: Int,
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(p1: Composer, p2: Int) {
    // Passes the captured values through unchanged. The four Long colors share a type, so their
    // order must match geozoneItemContent.
    geozoneItemContent(
      dto,
      color1,
      color2,
      color3,
      color4,
      onDelete,
      index,
      p1,
      p2
    )
  }
}
