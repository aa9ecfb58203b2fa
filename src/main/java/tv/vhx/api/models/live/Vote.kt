package tv.vhx.api.models.live

/**
 * Firebase model; every field has a default so the class has the no-argument constructor
 * deserialization needs.
 */
data class Vote (
    val userId: String? = null
)
