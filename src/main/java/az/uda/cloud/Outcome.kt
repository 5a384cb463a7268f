/*
 * Enumerates four outcome constants, which carry no fields or behaviour.
 */
package az.uda.cloud

enum class Outcome { DONE, RETRY, SIGN_IN, NO_ACCESS }
