// Stands in for the IDE platform's Swift parser: the Swift parser definition.
package fleet.com.jetbrains.swift.parser

import fleet.com.intellij.lang.ParserDefinition
import fleet.com.jetbrains.swift.swiftTable

class SwiftParserDefinition : ParserDefinition(swiftTable)
