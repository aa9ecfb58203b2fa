package com.valrebex.bigpicturesdk.interactions.services

import com.valrebex.bigpicturesdk.db.dao.EventDao
import com.valrebex.bigpicturesdk.interactions.exception.Failure
import com.valrebex.bigpicturesdk.interactions.functional.Either

/**
 * Sends events to one analytics backend; what it cannot send it keeps in the cache.
 */
interface Service {
    fun track(events: List<EventConvertible>, cache: EventDao): Either<Failure, Unit>
}

/**
 * The type under which [service] keeps its rows in the event cache, so that services sharing the
 * cache do not retry or delete each other's events.
 */
internal fun type(service: Service): String = when (service) {
    is FresnelService -> "fresnel"
    else -> service.javaClass.name
}
