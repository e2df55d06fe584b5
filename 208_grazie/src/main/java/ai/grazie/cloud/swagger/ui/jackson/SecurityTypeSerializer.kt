/*
 * Jackson serializer that writes a SecurityScheme.Type as a JSON string. It takes the text from
 * toString, not from the constant's name.
 */
package ai.grazie.cloud.swagger.ui.jackson

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import io.swagger.v3.oas.models.security.SecurityScheme

@Suppress("UNUSED")
class SecurityTypeSerializer : StdSerializer<SecurityScheme.Type>(SecurityScheme.Type::class.java) {
    override fun serialize(value: SecurityScheme.Type, gen: JsonGenerator, provider: SerializerProvider?) {
        // A null value never reaches this method, because Jackson handles nulls separately.
        gen.writeString(value.toString())
    }
}
