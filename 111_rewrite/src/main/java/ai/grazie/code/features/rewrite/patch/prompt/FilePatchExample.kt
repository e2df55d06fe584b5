package ai.grazie.code.features.rewrite.patch.prompt

import ai.grazie.code.features.rewrite.patch.FilePatch

/** An example for the LLM: the [patches] that turn file [before] into [after], as [description] asks. */
data class FilePatchExample(
    val before: String,
    val after: String,
    val patches: List<FilePatch>,
    val description: String,
) {
    /** The example's patches as one collection. */
    val patch: FilePatch.Collection get() = FilePatch.Collection(patches)
}
