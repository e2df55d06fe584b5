// Stands in for the IDE platform's message bundles: formats a bundle message.
package fleet.com.intellij.util

import java.text.MessageFormat
import java.util.ResourceBundle

object BundleHelper {
    @JvmStatic
    fun message(bundle: ResourceBundle, key: String, vararg params: Any?): String =
        MessageFormat.format(bundle.getString(key), *params)
}
