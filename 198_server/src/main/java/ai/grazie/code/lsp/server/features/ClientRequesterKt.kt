/*
 * Holds the segment and method names that the ClientRequester annotations combine into request
 * names.
 */
@file:JvmName("ClientRequesterKt")

package ai.grazie.code.lsp.server.features

const val CLIENT_PREFIX: String = "client"

const val CLIENT_GET_CURRENT_CODE: String = "getCurrentCode"
const val CLIENT_GET_FILE: String = "getFile"
const val CLIENT_GET_OBJECT: String = "getObject"
