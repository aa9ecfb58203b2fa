// Stand-in for the Firebase SDK, which no Maven registry serves: hears every new value of a location.
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}
