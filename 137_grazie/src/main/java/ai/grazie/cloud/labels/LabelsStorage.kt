/*
 * Gives each ApplicationCall one LabelsStorage kept in its attributes, created on first read and
 * returned by later reads. Also runs a block with selected labels copied into the SLF4J MDC for
 * its logging.
 */
package ai.grazie.cloud.labels

import io.ktor.server.application.ApplicationCall
import io.ktor.util.AttributeKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.slf4j.MDCContext
import kotlinx.coroutines.withContext

suspend inline fun <T> LabelsStorage.withLabelsInMDC(crossinline block: suspend CoroutineScope.() -> T): T {
    // Null values and labels without putInMDC are skipped; the rest are keyed by label name with
    // the value's toString.
    val labelsMDCContext = labels
        .asSequence()
        .filter { (label, _) -> label.putInMDC }
        .mapNotNull { (label, value) -> value?.let { label.name to it.toString() } }
        .toMap()
    return withContext(MDCContext(labelsMDCContext)) { block() }
}

val ApplicationCall.labelsStorage: LabelsStorage
    get() = attributes.computeIfAbsent(labelsStorageKey) { LabelsStorage() }

private val labelsStorageKey = AttributeKey<LabelsStorage>("labelsStorage")
