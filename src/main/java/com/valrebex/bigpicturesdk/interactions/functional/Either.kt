package com.valrebex.bigpicturesdk.interactions.functional

/**
 * A result that is either a [Left] (by convention a failure) or a [Right] (a success).
 */
sealed class Either<out L, out R> {

    data class Left<out L>(val value: L) : Either<L, Nothing>()

    data class Right<out R>(val value: R) : Either<Nothing, R>()

    /**
     * Calls [fnL] with the value of a [Left] or [fnR] with the value of a [Right].
     */
    fun <T> either(fnL: (L) -> T, fnR: (R) -> T): T = when (this) {
        is Left -> fnL(value)
        is Right -> fnR(value)
    }
}
