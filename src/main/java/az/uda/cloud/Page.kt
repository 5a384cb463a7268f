/*
 * Enumerates four pages, each with a fixed Russian-language title string.
 */
package az.uda.cloud

enum class Page(val title: String) {
    MAIN("Место"),
    SETTINGS("Настройки"),
    FREE_CLOUD("Место в облаке"),
    FREE_PHONE("Место на телефоне"),
}
