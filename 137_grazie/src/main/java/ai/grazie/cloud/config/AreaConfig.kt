/*
 * Exposes the configured area, falling back to Global when "area" is unset.
 */
package ai.grazie.cloud.config

import tanvd.konfy.ConfigView
import tanvd.konfy.provided

object AreaConfig : ConfigView {
    val area: Area by provided("area", Area.Global)
}
