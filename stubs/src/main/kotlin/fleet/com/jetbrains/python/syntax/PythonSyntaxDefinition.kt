// Stands in for the IDE platform's Python parser: the Python syntax definition.
package fleet.com.jetbrains.python.syntax

import com.intellij.platform.syntax.LanguageSyntaxDefinition
import com.intellij.platform.syntax.SyntaxLanguage
import fleet.com.jetbrains.python.pythonTable

object PythonSyntaxDefinition : LanguageSyntaxDefinition(pythonTable, SyntaxLanguage("Python"))
