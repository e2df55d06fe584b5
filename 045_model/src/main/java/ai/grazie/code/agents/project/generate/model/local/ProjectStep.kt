/*
 * Names each project-generation stage along with the progress text shown for it.
 */
package ai.grazie.code.agents.project.generate.model.local

sealed class ProjectStep(val progress: String) {
    object Reasoning : ProjectStep("Generating plan…")
    object FileTree : ProjectStep("Generating file tree…")
    /**
     * Only the name after the last slash is shown, so "src/App.kt" gives "Generating App.kt…".
     */
    data class FileContent(val path: String) : ProjectStep("Generating ${path.substringAfterLast("/")}…")
    data class FileValidation(val path: String) : ProjectStep("Validating ${path.substringAfterLast("/")}…")
}
