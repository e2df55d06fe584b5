package ai.grazie.code.ml.fuzzy.resolve.dataset

import java.io.File
import kotlinx.serialization.Serializable

@Serializable sealed class Config {
    companion object {
        fun load(path: String): Config {
            val json = File(path).readText()
            // Sealed serializer picks the concrete subclass from the JSON's discriminator.
            return jsonSerializer.decodeFromString(Config.serializer(), json)
        }
    }
}
