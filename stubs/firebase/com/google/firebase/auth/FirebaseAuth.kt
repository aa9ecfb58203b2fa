// Stand-in for the Firebase SDK, which no Maven registry serves: sign-in with a custom token.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

/** The sign-in service is not rebuilt: any non-empty token is accepted and no session is kept. */
class FirebaseAuth private constructor() {

    fun signInWithCustomToken(token: String): Task<Void> =
        if (token.isEmpty()) Tasks.forException(IllegalArgumentException("The custom token is empty"))
        else Tasks.forResult(null)

    /** Nothing to end, as no session is kept. */
    fun signOut() = Unit

    companion object {
        fun getInstance(app: FirebaseApp): FirebaseAuth {
            app.checkNotDeleted()
            return FirebaseAuth()
        }
    }
}
