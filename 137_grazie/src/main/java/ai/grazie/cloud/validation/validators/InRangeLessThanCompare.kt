/*
 * Tests v1 < v2 strictly, so equal values such as 5 and 5 fail.
 */
package ai.grazie.cloud.validation.validators

internal class InRangeLessThanCompare : (Number, Number) -> Boolean {
  override fun invoke(v1: Number, v2: Number): Boolean = (v1 as Comparable<Number>) < v2
}
