package ai.grazie.code.features.common.cli.completion.samples

// Offsets in text where the middle part occurs between the prefix and the suffix
internal fun guessOffsets(text: String, parts: AiCompletionFeatureSamplePrefixMiddleSuffix) =
    generateSequence(text.indexOf(parts.middle, 0).nullizeOffset()) {
        // Searching from it + 1 keeps overlapping matches; an empty middle yields every offset.
        if (it < text.length) text.indexOf(parts.middle, it + 1).nullizeOffset() else null
    }.filter {
        // A negative start makes startsWith return false rather than throw.
        text.startsWith(parts.prefix, it - parts.prefix.length) && text.startsWith(parts.suffix, it + parts.middle.length)
    }

private fun Int.nullizeOffset() = if(this == -1) null else this
