/*
 * Jackson serializer that writes a SecurityScheme.In as a JSON string. Whatever toString returns
 * becomes the value.
 */
package ai.grazie.cloud.swagger.ui.jackson

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import io.swagger.v3.oas.models.security.SecurityScheme

@Suppress("UNUSED")
class SecurityInSerializer : StdSerializer<SecurityScheme.In>(SecurityScheme.In::class.java) {
    override fun serialize(value: SecurityScheme.In, gen: JsonGenerator, provider: SerializerProvider?) {
        // The provider is not consulted, so this output does not depend on serializer
        // configuration.
        gen.writeString(value.toString())
    }
}
