package ai.grazie.code.agents.project.generate.model.local

import ai.grazie.code.files.model.Documents
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Passes on only the files whose content is present and not blank.
class NonBlankContentFlow<Path>(
    private val source: Flow<Path>,
    private val agent: ProjectGenerationLocalAgent<Path, *, *>,
) : Flow<Path> {
    override suspend fun collect(collector: FlowCollector<Path>) {
        source.collect {
            val fileContent = Documents.charsByPath(agent.documentProvider, it)
            // Files whose content cannot be read (null) are dropped like blank ones; source order
            // is kept.
            if (!fileContent.isNullOrBlank()) collector.emit(it)
        }
    }
}
