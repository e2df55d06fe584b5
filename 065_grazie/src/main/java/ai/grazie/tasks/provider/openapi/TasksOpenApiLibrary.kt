/*
 * Returns string-paired OpenAPI models by delegating to a Classpath reader given this object's
 * class.
 */
package ai.grazie.tasks.provider.openapi

import ai.grazie.tasks.codegen.model.TasksOpenApiLibrary.Classpath
import io.swagger.v3.oas.models.OpenAPI

object TasksOpenApiLibrary {
    fun read(): List<Pair<String, OpenAPI>> = Classpath(javaClass).read()
}
