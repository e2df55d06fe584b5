package ai.grazie.model.task.library.v2.code.completion

import ai.grazie.model.jet.Context
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskName

/** The parameters of the code completion tasks: the text around the caret, the file's path and the context. */
open class CodeCompleteTaskSchema {
    val prefix: TaskParameters.Key<String> = TaskParameters.Key.string("prefix")
    val suffix: TaskParameters.Key<String> = TaskParameters.Key.string("suffix")
    val filepath: TaskParameters.Key<String> = TaskParameters.Key.string("filepath")
    val context: TaskParameters.Key<Context> = TaskParameters.Key("context", Context.serializer())
}

/** Completes the line at the caret, in any language. */
object CodeOneLineAllCompleteTask {
    val name: TaskName = TaskName("code-complete-oneline-all")
    object Schema : CodeCompleteTaskSchema()
}

/** Completes several lines at the caret, in any language. */
object CodeMultiLineJetAllCompleteTask {
    val name: TaskName = TaskName("code-complete-multiline-all")
    object Schema : CodeCompleteTaskSchema()
}

object CodeOneLineKotlinCompleteTask {
    val name: TaskName = TaskName("code-complete-oneline-kotlin")
    object Schema : CodeCompleteTaskSchema()
}

object CodeMultiLineJetKotlinCompleteTask {
    val name: TaskName = TaskName("code-complete-multiline-kotlin")
    object Schema : CodeCompleteTaskSchema()
}

object CodeOneLinePythonJetCompleteTask {
    val name: TaskName = TaskName("code-complete-oneline-python")
    object Schema : CodeCompleteTaskSchema()
}

object CodeMultiLineJetPythonCompleteTask {
    val name: TaskName = TaskName("code-complete-multiline-python")
    object Schema : CodeCompleteTaskSchema()
}

object CodeOneLineHclCompleteTask {
    val name: TaskName = TaskName("code-complete-oneline-hcl")
    object Schema : CodeCompleteTaskSchema()
}
