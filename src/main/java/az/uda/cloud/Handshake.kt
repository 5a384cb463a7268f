package az.uda.cloud

// Which sign-in options the server offers.
data class Handshake(
    val open: Boolean,
    val inviteRequired: Boolean,
    val emailSignup: Boolean,
    val googleClientId: String?,
)
