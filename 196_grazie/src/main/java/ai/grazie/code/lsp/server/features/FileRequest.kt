package ai.grazie.code.lsp.server.features

import com.google.gson.Gson

/**
 * The arguments of a get_file function call.
 */
sealed interface FileRequest {
    data class WithUri(val uri: String) : FileRequest
}

object FileRequestUtil {
    val gson: Gson = Gson()
}
