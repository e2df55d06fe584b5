package ai.grazie.model.cloud.ip

import java.net.InetAddress

/**
 * An IPv4 or IPv6 address in its canonical text form.
 */
@JvmInline
value class IPAddress(val text: String) {
    override fun toString(): String = text

    companion object {
        private val ipv4 = Regex("""^(25[0-5]|2[0-4]\d|1?\d?\d)(\.(25[0-5]|2[0-4]\d|1?\d?\d)){3}$""")
        private val ipv6 = Regex("""^[0-9a-fA-F:.]+(%\w+)?$""")

        /**
         * Null unless [text] is an address literal; host names are never looked up.
         */
        fun parseOrNull(text: String): IPAddress? = when {
            ipv4.matches(text) -> IPAddress(text)
            text.contains(':') && ipv6.matches(text) ->
                runCatching { IPAddress(InetAddress.getByName(text).hostAddress) }.getOrNull()
            else -> null
        }
    }
}
