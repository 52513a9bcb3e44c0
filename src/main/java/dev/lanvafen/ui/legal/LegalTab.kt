/*
 * Three legal tabs, each carrying the Russian title shown on its button.
 */
package dev.lanvafen.ui.legal

enum class LegalTab(val title: String) {
    PRIVACY("152-ФЗ РФ"),
    TERMS("Условия"),
    LOCATION("Геолокация")
}
