package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext

suspend fun LocalAgentStageContext.tooLongHistory(): Boolean {
    return llm.readSession {
        // Too long: more than 75 messages or more than 200,000 characters of content in total
        fun isTooBig(cnt: Int, len: Int) = cnt > 75 || len > 200_000

        var messagesLength = 0
        // Sums characters, not tokens; an empty history gives zero.
        prompt.messages.forEach { msg ->
            messagesLength += msg.content.length
        }
        // Limits are strict, so exactly 75 messages or 200,000 characters still pass.
        isTooBig(prompt.messages.size, messagesLength)
    }
}
