/*
 * ClientRequester's annotations read these values, so changing one renames the JSON-RPC method the
 * editor must serve.
 */
@file:JvmName("ClientRequesterKt")

package ai.grazie.code.lsp.server.features

const val CLIENT_PREFIX: String = "client"

const val CLIENT_GET_CURRENT_CODE: String = "getCurrentCode"

const val CLIENT_EXECUTION_RESULT: String = "executionResult"
