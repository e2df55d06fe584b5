/*
 * Decodes a JSON classpath resource into tool descriptors, repeating the lookup and parse on every
 * read of the property.
 */
package ai.grazie.code.agents.ideformer.model.tools

import com.jetbrains.ideformer.model.tools.ToolDescriptor
import com.jetbrains.ideformer.model.tools.ToolListDescriptorSerializer
import java.io.FileNotFoundException
import kotlinx.serialization.json.Json

class ToolDescriptorProviderFromResources(private val path: String) : ToolDescriptorProvider {
    override val toolDescriptors: List<ToolDescriptor> get() {
        // Resolved from the classpath root, so path takes no leading slash; a missing resource
        // gives null and throws below.
        val resource = object {}.javaClass.classLoader.getResource(path)
        if (resource != null) {
            return Json.decodeFromString(ToolListDescriptorSerializer, resource.readText())
        }
        throw FileNotFoundException()
    }
}
