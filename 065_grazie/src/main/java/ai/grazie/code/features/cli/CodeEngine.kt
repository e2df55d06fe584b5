/*
 * Clikt command whose run does nothing, so calling it alone does no work.
 */
package ai.grazie.code.features.cli

import com.github.ajalt.clikt.core.CliktCommand

class CodeEngine : CliktCommand() {
    override fun run() = Unit
}
