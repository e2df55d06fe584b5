/*
 * Defines a single object key for storing and reading a DoubleArray in a DataHolder.
 */
package ai.grazie.code.features.common.completion.context.scorer

import ai.grazie.DataHolder

internal object TfidfKey: DataHolder.Key<DoubleArray>()
