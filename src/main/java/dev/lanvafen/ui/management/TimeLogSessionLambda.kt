/*
 * Captures one TimeLogSessionDto with its four colour values and index, and forwards them to
 * timeLogSessionContent along with the Composer and changed flags.
 */
package dev.lanvafen.ui.management

import androidx.compose.runtime.Composer
import dev.lanvafen.data.api.models.TimeLogSessionDto

class TimeLogSessionLambda(
  private val dto: TimeLogSessionDto,
  private val textPrimary: Long,
  private val textSecondary: Long,
  private val borderColor: Long,
  private val cardColor: Long,
  private val index: Int,
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(composer: Composer, changed: Int) {
    timeLogSessionContent(
      dto,
      textPrimary,
      textSecondary,
      borderColor,
      cardColor,
      index,
      composer,
      changed
    )
  }
}
