package ai.grazie.model.task.library.code

import ai.grazie.model.jet.Context
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.library.v2.code.completion.CodeCompleteTaskSchema

/** The first generation of the code completion tasks, whose parameters the Jet models take. */
object CodeOneLineCompleteTask {
    object Jet {
        val name: TaskName = TaskName("code-complete-oneline-jet")

        object Schema : CodeCompleteTaskSchema()

        data class Params(val prefix: String, val suffix: String, val filepath: String?, val context: Context?)
    }
}

object CodeMultiLineCompleteTask {
    object Jet {
        val name: TaskName = TaskName("code-complete-multiline-jet")

        object Schema : CodeCompleteTaskSchema()
    }
}
