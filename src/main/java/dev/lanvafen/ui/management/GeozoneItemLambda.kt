/*
 * Holds the arguments for one geozoneItemContent call and replays them when invoked with a
 * Composer, in the Function2 shape Compose uses for composable lambdas.
 */
package dev.lanvafen.ui.management

import androidx.compose.runtime.Composer
import dev.lanvafen.data.api.models.GeozoneDto

class GeozoneItemLambda(
  private val dto: GeozoneDto,
  private val textPrimary: Long,
  private val textSecondary: Long,
  private val borderColor: Long,
  private val cardColor: Long,
  private val onDelete: () -> Unit,
  private val index: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * onDelete is passed through unchanged, not invoked here.
   */
  override operator fun invoke(composer: Composer, changed: Int) {
    geozoneItemContent(
      dto,
      textPrimary,
      textSecondary,
      borderColor,
      cardColor,
      onDelete,
      index,
      composer,
      changed
    )
  }
}
