/*
 * Marks the validation DSL so nested lambdas cannot implicitly reach outer validator receivers.
 */
package ai.grazie.cloud.validation

@DslMarker
public annotation class ValidationDSLMarker
