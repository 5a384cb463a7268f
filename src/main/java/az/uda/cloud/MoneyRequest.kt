package az.uda.cloud

/** A pending request for payment: its id and the name of the service that asks. */
data class MoneyRequest(val id: String, val source: String)
