package ai.grazie.code.features.repomap.imports

import ai.grazie.code.features.java.completion.context.providers.RegexJavaImportsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.RegexKotlinImportsProvider
import ai.grazie.code.features.python.PythonParser
import ai.grazie.code.features.python.completion.providers.PsiPythonImportsProvider
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.model.ComposedReferenceProvider
import ai.grazie.code.insight.model.ImportedQualifiedName
import ai.grazie.code.insight.model.ReferenceProvider
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import java.nio.file.Path

/** The imports of the Java, Kotlin and Python files of the project as references. */
class ImportComposedReferenceProvider : ReferenceProvider<Path, ImportedQualifiedName> by ComposedReferenceProvider(
    listOf(
        JavaImportReferenceProvider(RegexJavaImportsProvider(JVMDocumentProvider), JVMLanguageProvider),
        KotlinImportReferenceProvider(RegexKotlinImportsProvider(JVMDocumentProvider), JVMLanguageProvider),
        PythonImportReferenceProvider(
            PsiPythonImportsProvider(
                JVMDocumentProvider,
                CachedSyntaxNodeProvider(JVMLanguageProvider, JVMDocumentProvider, mapOf(Language.Python to { PythonParser() })),
            ),
            JVMLanguageProvider,
        ),
    )
)
