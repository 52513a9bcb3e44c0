/*
 * Lists the management tabs in display order with their titles.
 */
package dev.lanvafen.ui.management

enum class ManagementTab(val title: String) {
    SHIFTS("Смены"),
    GEOZONES("Геозоны"),
    EMPLOYEES("Сотрудники"),
    PROFILE("Профиль")
}
