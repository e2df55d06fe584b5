// Stands in for the IDE platform's Rust parser.
package org.rust.lang

import fleet.com.intellij.psi.DefaultPsiParser
import org.rust.lang.core.parser.RustParserDefinition

class RustPsiParser : DefaultPsiParser(RustParserDefinition())
