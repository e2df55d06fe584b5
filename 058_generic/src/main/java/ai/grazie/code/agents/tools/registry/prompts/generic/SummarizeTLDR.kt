/*
 * Holds a fixed prompt that asks the model to condense the chat into a detailed summary that keeps
 * the user's original request.
 */
package ai.grazie.code.agents.tools.registry.prompts.generic

/**
 * Each joined piece ends in a newline except the last. The text warns that only this summary and
 * the system message will remain, so tools, prompts and results must be listed.
 */
val PromptSummarizeInTLDR = "Summarize all the main achievements and the main information in the chat.\n" +
        "The summarization should be detailed, but concise.\n" +
        "Mention all the tools you have already used, prompts that has been sent and the results that has been received.\n" +
        "Describe the outcomes that you come so far.\n" +
        "The generated summary would be used to continue the chat.\n" +
        "That would be the only information, other than current system message that will be available for you to continue.\n" +
        "So, make sure you will be as detailed as possible.\n" +
        "You MUST retain the original user request in your summary, so you would be able to continue."
