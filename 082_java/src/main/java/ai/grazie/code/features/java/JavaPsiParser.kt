package ai.grazie.code.features.java

import fleet.com.intellij.lang.java.JavaParserDefinition
import fleet.com.intellij.psi.DefaultPsiParser

/**
 * Parses Java code into Fleet syntax nodes with the Fleet Java parser definition.
 */
public class JavaPsiParser : DefaultPsiParser(JavaParserDefinition())
