/*
 * Names the chat function identifiers and the status strings sent to the client while a function
 * call searches.
 */
package ai.grazie.code.lsp.server.services

const val GET_CURRENT_CODE_LLM_FUNCTION_NAME = "get_current_code"
const val GET_FILE_LLM_FUNCTION_NAME = "get_file"
const val GET_OBJECT_LLM_FUNCTION_NAME = "get_object"
const val SEARCH_STARTED_MESSAGE = "Search started"
const val NOT_FOUND_MESSAGE = "Not found"
const val FOUND_MESSAGE = "Found"
