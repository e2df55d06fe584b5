/*
 * Contract for turning an execution result into a single display string.
 */
package ai.grazie.code.exec.tools.formatters

import ai.grazie.code.exec.tools.ExecuteOutput

interface OutputFormatter {
    fun format(result: ExecuteOutput): String
}
