package az.uda.cloud

/** The cloud's answer to a code request: false when no letter went out this time. */
data class EmailCode(val sent: Boolean)
