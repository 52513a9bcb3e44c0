package dev.lanvafen.location

import android.content.Context
import android.location.Location
import android.os.Build

/**
 * Проверка геопозиции на подмену: точка, помеченная Android как полученная от фиктивного
 * провайдера (Mock Location).
 */
object AntiSpoofValidator {

    // first — подмена обнаружена, second — причина
    @Suppress("UNUSED_PARAMETER")
    fun evaluateSpoofRisk(context: Context, location: Location): Pair<Boolean, String?> {
        val isMock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            location.isMock
        } else {
            @Suppress("DEPRECATION")
            location.isFromMockProvider
        }
        return if (isMock) Pair(true, "MOCK_PROVIDER_DETECTED") else Pair(false, null)
    }
}
