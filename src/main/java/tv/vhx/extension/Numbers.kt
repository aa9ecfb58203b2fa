package tv.vhx.extension

fun Int?.orZero(): Int = this ?: 0
