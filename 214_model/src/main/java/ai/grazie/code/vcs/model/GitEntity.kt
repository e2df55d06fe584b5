/*
 * Gives String the alias File, so the two types stay fully interchangeable.
 */
package ai.grazie.code.vcs.model

typealias File = String
