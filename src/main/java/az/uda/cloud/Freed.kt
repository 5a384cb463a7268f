/*
 * Pairs a count with a byte total as a data value.
 */
package az.uda.cloud

data class Freed(val count: Int, val bytes: Long)
