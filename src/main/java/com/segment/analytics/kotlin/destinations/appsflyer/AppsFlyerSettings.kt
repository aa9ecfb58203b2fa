package com.segment.analytics.kotlin.destinations.appsflyer

import kotlinx.serialization.Serializable

/**
 * Data class to model AppsFlyer  settings
 *
 * @property appsFlyerDevKey the AppsFlyer  dev key to initialize the SDK
 * @property trackAttributionData flag to track attribution data
 *
 */
@Serializable
data class AppsFlyerSettings(
  var appsFlyerDevKey: String,
  var trackAttributionData: Boolean = false,
)
