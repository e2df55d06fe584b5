// Stands in for the IDE platform's parser: a text range, the end exclusive.
package fleet.com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int)
