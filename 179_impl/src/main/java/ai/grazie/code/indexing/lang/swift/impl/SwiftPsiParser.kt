/*
 * Provides a Swift PSI parser by configuring DefaultPsiParser with SwiftParserDefinition.
 */
package ai.grazie.code.indexing.lang.swift.impl

import fleet.com.intellij.psi.DefaultPsiParser
import fleet.com.jetbrains.swift.parser.SwiftParserDefinition

class SwiftPsiParser : DefaultPsiParser(SwiftParserDefinition())
