/*
 * Tests a path's extension to choose TSX handling in parsing and extraction.
 */
@file:JvmName("TypeScriptParserKt")

package ai.grazie.code.indexing.lang.javascript.impl

import java.nio.file.Path
import kotlin.text.substringAfterLast
import kotlin.text.equals

/**
 * The test ignores case, so App.TSX matches. A path with no file name or no dot yields false.
 */
fun Path.isTypeScriptJsx(): Boolean = fileName?.toString()?.substringAfterLast('.', "")?.equals("tsx", ignoreCase = true) ?: false
