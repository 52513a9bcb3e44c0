package dev.lanvafen.ui.management

import androidx.compose.runtime.Composer
import dev.lanvafen.data.api.models.TimeLogSessionDto

class ManagementActivityLambda10(
  private val dto: TimeLogSessionDto,
  private val color1: Long,
  private val color2: Long,
  private val color3: Long,
  private val color4: Long,
  private val index: Int,
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(p1: Composer, p2: Int) {
    // Passes the captured values through unchanged. The four Long colors share a type, so
    // reordering them still compiles but swaps colors.
    timeLogSessionContent(
      dto,
      color1,
      color2,
      color3,
      color4,
      index,
      p1,
      p2
    )
  }
}
