package ai.grazie.code.features.cli

import ai.grazie.code.files.model.Language
import com.github.ajalt.clikt.core.subcommands

/**
 * Starts the code engine: `code-engine <language> <command> [options]`, e.g. `code-engine kotlin split -i src -o splits.jsonl`.
 * Each language offers split, context, single-context and index (Kotlin and Java); files of no known language can be split
 * with `unknown`; process-splits changes the splits of a language that has split processing strategies (Python).
 * `repomap-on-references`, `repomap-on-references-eval` and `repomap-on-imports` build the RepoMap of a project;
 * `build-symbol-index` indexes the symbols of a repository, and `evaluate-with-index` resolves the references of a patch by it.
 */
fun main(args: Array<String>) = CodeEngine()
    .subcommands(
        Language.registeredLanguages().map { language ->
            LanguageCommand(language).subcommands(
                SplitCommand(language),
                ContextCommand(language),
                SingleContextCommand(language),
                BuildIndexCommand(language),
            ).subcommands(splitProcessingStrategies.keys.filter { it == language }.map { SplitProcessingCommand(it) })
        } + LanguageCommand(Language.Unknown).subcommands(SplitCommand(Language.Unknown)) +
            RepoMapOnAllReferencesCommand() + RepoMapOnAllReferencesEvalCommand() + RepoMapOnImportsCommand() +
            BuildSymbolIndexArtifactCommand() + EvaluateWithIndexCommand()
    )
    .main(args)
