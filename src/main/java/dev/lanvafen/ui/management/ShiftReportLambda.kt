package dev.lanvafen.ui.management

import androidx.compose.runtime.Composer

class ShiftReportLambda(
  private val summaryItems: List<*>,
  private val sessionItems: List<*>,
  private val canViewReports: Boolean,
  private val isLoading: Boolean,
  private val textPrimary: Long,
  private val textSecondary: Long,
  private val borderColor: Long,
  private val cardColor: Long,
  private val onDone: () -> Unit,
  private val index: Int,
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(composer: Composer, changed: Int) {
    // summaryItems and sessionItems are both List<*>, canViewReports and isLoading both Boolean, so
    // swapping either pair compiles but mixes up the content.
    shiftReportContent(
      summaryItems,
      sessionItems,
      canViewReports,
      isLoading,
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
