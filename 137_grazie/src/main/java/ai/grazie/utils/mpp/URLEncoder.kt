package ai.grazie.utils.mpp

import java.nio.charset.StandardCharsets

object URLEncoder {
    /**
     * Percent-encodes [text] as a URL component in UTF-8; a space becomes "%20".
     */
    fun encode(text: String): String = java.net.URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20")
}
