// Stand-in for the Firebase SDK, which no Maven registry serves: the options an app is created with.
package com.google.firebase

class FirebaseOptions private constructor(
    internal val applicationId: String,
    internal val apiKey: String,
    internal val databaseUrl: String
) {
    class Builder {
        private var applicationId = ""
        private var apiKey = ""
        private var databaseUrl = ""

        fun setApplicationId(applicationId: String): Builder = apply { this.applicationId = applicationId }

        fun setApiKey(apiKey: String): Builder = apply { this.apiKey = apiKey }

        fun setDatabaseUrl(databaseUrl: String): Builder = apply { this.databaseUrl = databaseUrl }

        fun build(): FirebaseOptions = FirebaseOptions(applicationId, apiKey, databaseUrl)
    }
}
