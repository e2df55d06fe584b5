// Stands in for the IDE platform's JavaScript parser: the platform-syntax names of the JavaScript
// types, the same objects as the Fleet ones.
package fleet.com.intellij.lang.javascript.syntax

typealias JSElementTypes = fleet.com.intellij.lang.javascript.JSElementTypes

typealias JSTokenTypes = fleet.com.intellij.lang.javascript.JSTokenTypes
