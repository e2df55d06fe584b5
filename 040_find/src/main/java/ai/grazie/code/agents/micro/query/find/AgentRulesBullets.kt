/*
 * List-item content with three rules for explaining each selected result.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

internal object AgentRulesBullets : Function1<MarkdownContentBuilder.ListContext, Unit> by (fun MarkdownContentBuilder.ListContext.() {
    /**
     * SystemPromptBuilder renders these items under its accuracy sentence.
     */
    item("For each result, provide a clear and concise explanation of why it was selected.")
    item("The explanation should state the specific criteria that led to its selection.")
    item("If the match is partial or inferred, clearly state the limitations and potential inaccuracies.")
})
