/*
 * Recreates project files from a JSONL dump in which each line is a JSON object with a relative
 * "path" and its text "content". The entry point checks for exactly two arguments, then the
 * restore routine reads the dump line by line and writes each file under the root.
 */
package ai.grazie.code.features.cli

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.lineSequence
import kotlin.io.path.createFile
import kotlin.io.path.createParentDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.io.use
import kotlin.text.Charsets

/** Restores a project from a JSONL file: `RestoreProjectByJsonl <project directory> <jsonl file>`. */
fun main(args: Array<String>) {
    runBlocking {
        require(args.size == 2) { "Usage: RestoreProjectByJsonl <project directory> <jsonl file>" }
        val projectRoot: Path = Path.of(args[0])
        val jsonl: Path = Path.of(args[1])
        restoreProjectByJsonl(projectRoot, jsonl)
    }
}

// Each line of the jsonl file holds a record with "path" and "content"; existing files are overwritten with a warning.
private fun restoreProjectByJsonl(projectRoot: Path, jsonl: Path) {
    val defaultJson = Json {}
    val baseDir = projectRoot.toAbsolutePath().normalize()
    Files.newBufferedReader(jsonl, Charsets.UTF_8).use { reader ->
        reader.lineSequence().forEach {
            val record = defaultJson.parseToJsonElement(it)
            val pathString = record.getStringByKey("path")
            // Normalizing after resolving collapses ".." segments before the check, so "../x"
            // under /p becomes /x and stops the whole restore.
            val path = baseDir.resolve(pathString).normalize()
            require(path.startsWith(baseDir)) { "$pathString is outside of the project root" }
            // Only file creation is skipped for an existing path; the content write below runs
            // either way.
            if (path.exists())
                println("WARN: $pathString already exists, skipping")
            else
                path.createParentDirectories().createFile()
            val content = record.getStringByKey("content")
            path.writeText(content)
        }
    }
}

/**
 * Throws if the element is not an object or the key is missing, and require fails for numbers,
 * booleans or JSON null.
 */
private fun JsonElement.getStringByKey(key: String): String =
    jsonObject[key]!!.jsonPrimitive.let { primitive ->
        require(primitive.isString)
        primitive.content
    }
