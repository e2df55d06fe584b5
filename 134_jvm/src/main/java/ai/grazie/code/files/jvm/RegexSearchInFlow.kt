/*
 * Runs a regex search into a given flow collector, using the provider's filter and pre-filter
 * limit, with a matcher built from the regex.
 */
package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.TextMatch
import java.nio.file.Path
import kotlinx.coroutines.flow.FlowCollector

// Flow body used by JVMTextSearchProvider.Regex.searchIn: emits the regex matches found under the path.
internal class RegexSearchInFlow(
    private val path: Path,
    private val recursive: Boolean,
    private val provider: JVMTextSearchProvider.Regex,
    private val regex: Regex,
) {

    suspend operator fun invoke(scope: FlowCollector<TextMatch<Path>>) {
        // The with block brings JVMTextSearchProvider's members into scope, so that searchIn and
        // regexSearchInFilter resolve.
        with(JVMTextSearchProvider) {
            scope.searchIn(
                path,
                recursive,
                provider.filter,
                provider.preFilterLimit,
                matcher = regexSearchInFilter(regex)
            )
        }
    }

}
