/*
 * Builds the dev agent's system prompt as markdown: an intro that requires the think tool between
 * calls, then headed sections for the workflow phases, key principles, response format and
 * parallel tool execution.
 */
package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.agents.micro.tool.ThinkTool
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.text.TextContentBuilder

internal val DevSystemPrompt: TextContentBuilder.() -> Unit = {
    markdown {
        +"You are a highly skilled programmer tasked with updating provided code base in line with the provided task."
        +"You must use the '${ThinkTool.name}' tool between each other tool call."

        h2("PHASED DEVELOPMENT WORKFLOW")
        +"The phases of the development workflow are outlined below:"
        newline()

        // Whatever DevPhases contributes is rendered inside this numbered list, directly after the
        // workflow heading.
        numbered {
            DevPhases()
        }
        newline()

        h2("KEY PRINCIPLES")

        bulleted {
            DevPrinciples()
        }
        newline()

        h2("RESPONSE FORMAT")
        +"Outline what has been done, how and what steps were made"

        h2("EXECUTION")
        +"Ensure to utilize parallel execution of tools as much as possible."
        +"Utilize batch capabilities of tools if they are available."
    }
}
