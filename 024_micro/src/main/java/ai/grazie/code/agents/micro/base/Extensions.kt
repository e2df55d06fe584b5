/*
 * Adds an ONLINE MODE markdown section telling the model that requests arrive one after another,
 * to focus on the latest and reuse earlier history.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

fun MarkdownContentBuilder.OnlineModeEnabled() {
    h2("ONLINE MODE")
    +"You will be getting a number of user's requests. After each answer, you will get next the request to execute."
    +"You MUST concentrate on the last request."
    +"You MUST use previous history as well."
    +"Since the requests are semantically related, you can  address the new request using information you've already gathered from previous ones."
}
