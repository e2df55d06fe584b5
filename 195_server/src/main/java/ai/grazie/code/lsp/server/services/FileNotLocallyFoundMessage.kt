/*
 * Builds the log text for a file that is missing locally, only when the message is asked for.
 */
package ai.grazie.code.lsp.server.services

class FileNotLocallyFoundMessage(private val fileName: String) : () -> String {
    override fun invoke(): String {
        return "File $fileName was not found locally. Sending request to client."
    }
}
