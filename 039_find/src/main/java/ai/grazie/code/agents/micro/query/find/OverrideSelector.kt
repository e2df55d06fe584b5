/*
 * A three-string function that ignores the key and the current value and always returns the
 * override value.
 */
package ai.grazie.code.agents.micro.query.find

object OverrideSelector : (String, String, String) -> String {
    override fun invoke(key: String, value: String, overrideValue: String): String = overrideValue
}
