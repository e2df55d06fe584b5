/*
 * Single-method interface mapping text plus an offset to an Int; lambdas can implement it.
 */
package ai.grazie.code.features.common.completion.samples

fun interface CommentSkipper {
  fun skipComments(text: String, offset: Int): Int
}
