// Stand-in for the Firebase SDK, which no Maven registry serves: Kotlin helpers of the database.
package com.google.firebase.database.ktx

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.GenericTypeIndicator

inline fun <reified T> DataSnapshot.getValue(): T? = getValue(object : GenericTypeIndicator<T>() {})
