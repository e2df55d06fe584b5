package ai.grazie.code.files.model.search

/** The search providers of [ai.grazie.code.files.model] under this package's names. */
object TextSearchProvider {
    typealias Plain<Path> = ai.grazie.code.files.model.TextSearchProvider.Plain<Path>
    typealias Regex<Path> = ai.grazie.code.files.model.TextSearchProvider.Regex<Path>
}

typealias TextMatch<Path> = ai.grazie.code.files.model.TextMatch<Path>

typealias FileSearchProvider<Path> = ai.grazie.code.files.model.FileSearchProvider<Path>
