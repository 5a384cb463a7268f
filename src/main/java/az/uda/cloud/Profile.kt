/*
 * Holds account profile fields; hasPassword defaults to true when omitted.
 */
package az.uda.cloud

data class Profile(val phone: String?, val email: String?, val firstName: String?, val lastName: String?, val hasAvatar: Boolean, val hasPassword: Boolean = true)
