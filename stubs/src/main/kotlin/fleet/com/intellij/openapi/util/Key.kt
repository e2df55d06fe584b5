// Stands in for the IDE platform's parser: a typed key of user data.
package fleet.com.intellij.openapi.util

class Key<T>(val name: String) {
    override fun toString(): String = name
}
