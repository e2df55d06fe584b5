/*
 * Converts between `Split` and its line-level JSON form. On the way out, paths are made relative
 * to a root and written with forward slashes. On the way in, they are resolved against a root
 * again, so using the same root in both directions restores the path.
 */
package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.code.features.common.completion.samples.CODE_ENGINE_VERSION
import ai.grazie.code.files.model.Language
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

fun Split.toJsonString(root: Path, language: Language): String =
    toJsonObject(this, root, language).toJsonStringBasic()

private fun toJsonObject(split: Split, root: Path, language: Language): SplitJson = split.run {
    // For example, root /repo and path /repo/src/A.kt give src/A.kt.
    val relativePath = root.relativize(path)
    SplitJson(
        relativePath.invariantSeparatorsPathString,
        parts.prefix,
        parts.middle,
        parts.suffix,
        CodeEngineSplitPayloadJson(
            type,
            endType,
            language.name,
            CODE_ENGINE_VERSION,
            postprocessing
        )
    )
}


/**
 * `reified` lets `encodeToString` pick the serializer for `T` at the call site. A new `Json`
 * instance is built on every call.
 */
inline fun <reified T> T.toJsonStringBasic(): String {
    val format = Json { toJsonStringBasicFormat() }
    return format.encodeToString(this)
}

fun SplitJson.toInternalObject(root: Path): Split {
    // A relative stored path is joined onto root, while an absolute one is returned unchanged by
    // `resolve`.
    val path = root.resolve(this.path)
    return Split(
        path,
        codeEngine.type,
        codeEngine.endType,
        Split.Parts(prefix, middle, suffix),
        codeEngine.postprocessing
    )
}
