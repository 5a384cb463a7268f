/*
 * Enumerates three values, LOGIN, REGISTER and RESET, with no data or behaviour attached.
 */
package az.uda.cloud

enum class Mode { LOGIN, REGISTER, RESET }
