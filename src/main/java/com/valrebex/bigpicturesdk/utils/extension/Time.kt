package com.valrebex.bigpicturesdk.utils.extension

/**
 * The wall-clock time in milliseconds since the epoch.
 */
fun currentTimeMillis(): Long = System.currentTimeMillis()
