/*
 * Decodes JSON into a PromotedAppDto with kotlinx.serialization and checks that explicit JSON
 * nulls for description and ctaText come out as null properties.
 */
package io.adn.sdk.internal.data.dto

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class PromotedAppDtoTest {
    @Test
    fun decodesPromotedAppWithNullFields() {
        val json = """{"icon":"https://cdn.test/icon.png","name":"Rail Run","description":null,"ctaText":null}"""

        assertEquals(
            PromotedAppDto("https://cdn.test/icon.png", "Rail Run", null, null),
            Json.decodeFromString<PromotedAppDto>(json)
        )
    }
}
