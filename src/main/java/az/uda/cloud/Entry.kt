package az.uda.cloud

import java.time.LocalDate

/** Something in the grid: a day's head or a photo. */
sealed interface Entry {
    /**
     * As data classes, two headers with the same day and label are equal.
     */
    data class Header(val day: LocalDate, val label: String) : Entry
    data class Tile(val shot: Shot) : Entry
}
