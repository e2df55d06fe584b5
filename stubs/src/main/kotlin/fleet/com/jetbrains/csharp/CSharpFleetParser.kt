// Stands in for the IDE platform's C# parser.
package fleet.com.jetbrains.csharp

import fleet.com.intellij.lang.ParserDefinition
import fleet.com.intellij.psi.DefaultPsiParser
import fleet.com.jetbrains.csharp.parser.cSharpTable

class CSharpFleetParser : DefaultPsiParser(ParserDefinition(cSharpTable))
