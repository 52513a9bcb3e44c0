package dev.lanvafen.location.model

/**
 * Стратегии опроса GPS-провайдера.
 */
enum class PollingStrategy {
    /** Далеко от зоны */
    FAR,
    /** Приближаемся к зоне */
    APPROACH,
    /** Внутри геозоны */
    INSIDE
}
