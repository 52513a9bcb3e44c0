package dev.lanvafen.ui.management

import androidx.compose.runtime.Composer

class ManagementActivityLambda36(
  private val items1: List<*>,
  private val items2: List<*>,
  private val flag1: Boolean,
  private val flag2: Boolean,
  private val color1: Long,
  private val color2: Long,
  private val color3: Long,
  private val color4: Long,
  private val onDone: () -> Unit,
  private val index: Int,
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(p1: Composer, p2: Int) {
    // items1 and items2 are both List<*>, flag1 and flag2 both Boolean, so swapping either pair
    // compiles but mixes up the content.
    listsContent(
      items1,
      items2,
      flag1,
      flag2,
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
