// Stand-in for the Firebase SDK, which no Maven registry serves: hears the direct children of a location.
package com.google.firebase.database

/** Children are always ordered by key here, so onChildMoved is never called. */
interface ChildEventListener {
    fun onChildAdded(dataSnapshot: DataSnapshot, prevChildKey: String?)

    fun onChildChanged(dataSnapshot: DataSnapshot, prevChildKey: String?)

    fun onChildRemoved(dataSnapshot: DataSnapshot)

    fun onChildMoved(dataSnapshot: DataSnapshot, prevChildKey: String?)

    fun onCancelled(databaseError: DatabaseError)
}
