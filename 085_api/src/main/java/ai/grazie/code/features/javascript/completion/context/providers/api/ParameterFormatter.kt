/*
 * Turns one map entry into key=value text, as a function object usable with joinToString.
 */
package ai.grazie.code.features.javascript.completion.context.providers.api

private object ParameterFormatter : (Map.Entry<String, String>) -> CharSequence {
  /**
   * Key and value go in unchanged, so entry "a" to "1" gives a=1.
   */
  override fun invoke(entry: Map.Entry<String, String>): CharSequence = "${entry.key}=${entry.value}"
}
