/*
 * Turns a null Int or Long into zero; non-null values pass through unchanged.
 */
package tv.vhx.extension

fun Int?.orZero(): Int = this ?: 0

fun Long?.orZero(): Long = this ?: 0L
