package az.uda.cloud

/** The account's e-mail and phone numbers, as the account page shows them. */
data class AccountContacts(val email: String?, val phones: List<AccountPhone>)

/** One phone number of the account. */
data class AccountPhone(val phoneNumber: String)
