/*
 * Declares a Clikt subcommand, named after the lowercased language name, whose run does nothing.
 */
package ai.grazie.code.features.cli

import ai.grazie.code.files.model.Language

import com.github.ajalt.clikt.core.CliktCommand

class LanguageCommand(language: Language) : CliktCommand(name = language.name.lowercase()) {
    override fun run() {
    }
}
