/*
 * A git commit author's name and email address.
 */
package ai.grazie.code.indexing.ce.model

data class EmbGitUser(val name: String, val email: String)
