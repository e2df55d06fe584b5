package ai.grazie.code.features.cli

import ai.grazie.code.files.model.Language
import com.github.ajalt.clikt.core.subcommands

/**
 * Starts the code engine: `code-engine <language> <command> [options]`, e.g. `code-engine kotlin split -i src -o splits.jsonl`.
 * Each language offers split, context, single-context and index (Kotlin and Java); files of no known language can be split
 * with `unknown`. `repomap-on-references` and `repomap-on-references-eval` build the RepoMap of a project.
 */
fun main(args: Array<String>) = CodeEngine()
    .subcommands(
        Language.registeredLanguages().map { language ->
            LanguageCommand(language).subcommands(
                SplitCommand(language),
                ContextCommand(language),
                SingleContextCommand(language),
                BuildIndexCommand(language),
            )
        } + LanguageCommand(Language.Unknown).subcommands(SplitCommand(Language.Unknown)) +
            RepoMapOnAllReferencesCommand() + RepoMapOnAllReferencesEvalCommand()
    )
    .main(args)
