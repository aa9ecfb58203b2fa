package tv.vhx.api.models.subscription

/**
 * The sign-in password rule: the server checks it, so any non-empty password may be sent.
 */
object Password {
    fun isValidPassword(password: String?): Boolean = !password.isNullOrEmpty()
}
