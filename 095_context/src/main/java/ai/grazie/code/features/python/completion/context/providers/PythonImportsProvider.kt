package ai.grazie.code.features.python.completion.context.providers

import ai.grazie.code.insight.model.ImportedQualifiedName
import kotlinx.coroutines.flow.Flow

/** The modules and names that a Python file imports. */
interface PythonImportsProvider<Path> {
    /**
     * Each imported name as a dotted path: `a.b` of `import a.b as c`, `a.b.c` of `from a.b import c`, `a.b` of
     * `from a.b import *`; a relative import keeps its leading dots.
     */
    suspend fun collectImports(path: Path): Flow<ImportedQualifiedName>
}
