package com.valrebex.bigpicturesdk.utils.globalinfo

import com.valrebex.bigpicturesdk.utils.extension.currentTimeMillis

/**
 * Builds the global data sent with every event from [attributes], read anew at each call. Events
 * are held back until every key of [requiredKeys] has a non-null value.
 */
class GlobalAttributesProvider(
    private val requiredKeys: Set<String> = emptySet(),
    private val attributes: () -> Map<String, Any?>
) {

    fun isAllDataReady(): Boolean = attributes().hasRequired()

    fun createGlobalData(): EventInfo = EventInfo(
        name = NAME,
        createdAt = currentTimeMillis(),
        version = VERSION,
        attributes = attributes()
    )

    /**
     * Global data cached before a required value was known takes that value from the current
     * attributes; the values it has are kept.
     */
    fun updateEventIfNeeded(info: EventInfo): EventInfo {
        if (info.attributes.hasRequired()) {
            return info
        }
        val current = attributes()
        val missing = requiredKeys.filter { info.attributes[it] == null }
        return info.copy(attributes = info.attributes + missing.associateWith { current[it] })
    }

    private fun Map<String, Any?>.hasRequired() = requiredKeys.all { this[it] != null }

    companion object {
        private const val NAME = "global"
        private const val VERSION = 1
    }
}
