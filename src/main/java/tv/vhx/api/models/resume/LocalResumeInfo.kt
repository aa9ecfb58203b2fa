/*
 * Pairs a collection and video id with a timestamp defaulting to now.
 */
package tv.vhx.api.models.resume

import java.util.Date

data class LocalResumeInfo(
    val collectionId: Long,
    val videoId: Long,
    val updatedAt: Date = Date()
)
