/*
 * Builds calls of two dataframe tasks: one explains a dataframe and one writes code for a chart of
 * it. Both take only a text description of the dataframe.
 */
package ai.grazie.model.task.library.v2.data

import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.library.v2.Default

/** Explains a dataframe from its [description][Schema.dataframeInfo]. */
public object DataExplainDataframeTask {
    public val name: TaskName = TaskName("data-explain-dataframe")

    public object Schema {
        public val dataframeInfo: TaskParameters.Key<String> = TaskParameters.Key.string("dataframeInfo")
    }

    public fun default(dataframeInfo: String): TaskCall = TaskCall(name tag Default.tag, TaskParameters.build { add(Schema.dataframeInfo, dataframeInfo) })
}

/** Writes the code of a chart of a dataframe from its [description][Schema.dataframeInfo]. */
public object DataGenerateChartTask {
    public val name: TaskName = TaskName("data-generate-chart")

    public object Schema {
        // A separate key, but with the same name and serializer as the explain task's key, so
        // parameters built for either task decode with the other task's key.
        public val dataframeInfo: TaskParameters.Key<String> = TaskParameters.Key.string("dataframeInfo")
    }

    /**
     * Only the task name tells the two calls apart; their parameters are equal for the same
     * dataframeInfo.
     */
    public fun default(dataframeInfo: String): TaskCall = TaskCall(name tag Default.tag, TaskParameters.build { add(Schema.dataframeInfo, dataframeInfo) })
}
