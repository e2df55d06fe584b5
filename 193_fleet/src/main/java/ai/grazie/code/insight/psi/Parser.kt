package ai.grazie.code.insight.psi

import com.intellij.platform.syntax.CancellationProvider
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

/**
 * Parses a text into a syntax tree, checking [CancellationProvider] (when given) while it works.
 */
fun interface Parser {
    fun parse(text: CharSequence, cancellationProvider: CancellationProvider?): SyntaxNode
}

/** Cancels the parse once [job] is cancelled. */
fun cancellationProvider(job: Job): CancellationProvider = CancellationProvider { job.ensureActive() }
