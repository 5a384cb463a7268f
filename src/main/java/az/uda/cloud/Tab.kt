/*
 * Three fixed tab values; their ordinals follow declaration order.
 */
package az.uda.cloud

enum class Tab { GALLERY, PLACE, PROFILE }
