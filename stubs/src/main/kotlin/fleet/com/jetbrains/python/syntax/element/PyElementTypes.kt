// Stands in for the IDE platform's Python parser: the platform-syntax names of the Python types, the
// same objects as the Fleet ones.
package fleet.com.jetbrains.python.syntax.element

typealias PyElementTypes = fleet.com.jetbrains.python.PyElementTypes

typealias PyTokenTypes = fleet.com.jetbrains.python.PyTokenTypes
