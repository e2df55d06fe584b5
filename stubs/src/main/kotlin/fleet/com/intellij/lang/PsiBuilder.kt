// Stands in for the IDE platform's parser: the builder a parse runs on, carrying the text, the
// lexer and user data that a parser wrapper may set.
package fleet.com.intellij.lang

import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.openapi.util.Key

class PsiBuilder(val text: CharSequence, val lexer: Lexer) {
    private val userData = HashMap<Key<*>, Any?>()

    fun <T> putUserData(key: Key<T>, value: T?) {
        userData[key] = value
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getUserData(key: Key<T>): T? = userData[key] as T?
}
