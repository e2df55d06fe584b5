/*
 * Turns one context path into at most one declarations context. The provider renders the file's
 * public declarations, and a non-blank result is emitted under the path's origin.
 */
package ai.grazie.code.features.kotlin.completion.context.extractor

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextType
import ai.grazie.code.features.common.completion.context.extractor.ContextExtractor
import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinDeclarationsProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The public declarations of a file, as one context; none for a file without them. */
class KotlinDeclarationsContextExtractor<Path>(private val declarationsProvider: KotlinDeclarationsProvider<Path>) : ContextExtractor<Path> {
    override fun extract(contextPath: ContextPath<Path>, path: Path, offset: Int): Flow<CollectedContext<Path>> = flow {
        // The context file is read, not [path]; path and offset go unused here.
        val declarations = declarationsProvider.publicDeclarations(contextPath.path)
        if (declarations.isNotBlank()) emit(CollectedContext(contextPath.path, declarations, contextPath.origin, contextType))
    }

    companion object {
        /**
         * Every emitted context carries this type.
         */
        val contextType: ContextType = ContextType.Declarations
    }
}
