package tv.vhx.api.models.live

import java.io.Serializable

/**
 * Firebase model; every field has a default so the class has the no-argument constructor
 * deserialization needs. Serializable, so a poll whose answers hold votes can go into a Bundle.
 */
data class Vote (
    val userId: String? = null
) : Serializable
