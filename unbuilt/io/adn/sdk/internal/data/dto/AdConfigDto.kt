/*
 * Kotlinx-serializable holder for the nullable eccs, ece and ecdm strings and a nullable list.
 */
package io.adn.sdk.internal.data.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class AdConfigDto(
    val eccs: String?,
    val ece: String?,
    val ecdm: String?,
    val s: List<CreativeConfigDto>?
)
