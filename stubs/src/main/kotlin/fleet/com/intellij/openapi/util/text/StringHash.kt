// Stands in for the IDE platform's parser: text hashing (32-bit MurmurHash3 of the UTF-16 chars).
package fleet.com.intellij.openapi.util.text

object StringHash {
    @JvmStatic
    fun murmur(text: CharSequence): Int {
        var h = 0
        for (c in text) {
            var k = c.code * -0x3361d2af
            k = Integer.rotateLeft(k, 15) * 0x1b873593
            h = Integer.rotateLeft(h xor k, 13) * 5 - 0x19ab949c
        }
        h = h xor text.length
        h = (h xor (h ushr 16)) * -0x7a143595
        h = (h xor (h ushr 13)) * -0x3d4d51cb
        return h xor (h ushr 16)
    }
}
