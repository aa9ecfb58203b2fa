package com.valrebex.bigpicturesdk.interactions.exception

/**
 * Why events were not sent: no network, a request the server refused, or anything else.
 */
sealed class Failure {

    class NetworkConnection : Failure() {
        override fun toString() = "NetworkConnection"
    }

    data class ClientError(val message: String) : Failure()

    data class ServerError(val message: String) : Failure()
}
