/*
 * Kotlinx-serializable record of an app's icon, name, description and call-to-action text, each
 * nullable.
 */
package io.adn.sdk.internal.data.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class PromotedAppDto(
        val icon: String?,
        val name: String?,
        val description: String?,
        val ctaText: String?
)
