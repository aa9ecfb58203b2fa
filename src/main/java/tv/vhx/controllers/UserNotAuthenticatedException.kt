package tv.vhx.controllers

/**
 * Thrown where something needs a signed-in customer and there is none.
 */
class UserNotAuthenticatedException : Exception("No customer is signed in")
