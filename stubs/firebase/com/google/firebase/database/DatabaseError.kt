// Stand-in for the Firebase SDK, which no Maven registry serves: why a listener was cancelled.
package com.google.firebase.database

class DatabaseError(val code: Int, val message: String)
