/*
 * Lists the regions a deployment can serve, as read by AreaConfig.
 */
package ai.grazie.cloud.config

enum class Area {
    Global, China
}
